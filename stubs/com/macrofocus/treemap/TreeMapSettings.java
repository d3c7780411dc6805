// Stand-in for com.macrofocus.treemap, written from the project's call sites only.
package com.macrofocus.treemap;

import com.macrofocus.colormap.SimpleColorMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a treemap shows: the field that sizes the rectangles, the one that colours them (through a
 * colour map), the one that labels them, the fields that group them, and each field's settings.
 * Every change makes the treemap lay out and paint again.
 */
public final class TreeMapSettings {

	private final TreeMapModel model;
	private final Map<TreeMapField, TreeMapFieldSettings> fieldSettings = new HashMap<>();
	private final List<TreeMapField> groupByFields = new ArrayList<>();
	private TreeMapField sizeField;
	private TreeMapField colorField;
	private TreeMapField labelField;
	private SimpleColorMap colorMap;

	TreeMapSettings(TreeMapModel model) {
		this.model = model;
	}

	/**
	 * The settings of a field. Numeric fields are averaged over a group unless set otherwise;
	 * other fields keep the value all leaves share.
	 */
	public TreeMapFieldSettings getFieldSettings(TreeMapField field) {
		TreeMapFieldSettings s = fieldSettings.get(field);
		if (s == null) {
			Aggregation aggregation = Number.class.isAssignableFrom(field.getType())
					? AggregationFactory.AVERAGE_AGGREGATION
					: AggregationFactory.SAME_AGGREGATION;
			s = new TreeMapFieldSettings(this, aggregation);
			fieldSettings.put(field, s);
		}
		return s;
	}

	/** The field whose values size the rectangles; null sizes every leaf alike. */
	public TreeMapField getSizeField() {
		return sizeField;
	}

	public void setSizeField(TreeMapField sizeField) {
		this.sizeField = sizeField;
		changed();
	}

	/** The field whose values colour the rectangles; null paints them all in one colour. */
	public TreeMapField getColorField() {
		return colorField;
	}

	public void setColorField(TreeMapField colorField) {
		this.colorField = colorField;
		changed();
	}

	/** The field whose values are written on the leaves; null writes nothing. */
	public TreeMapField getLabelField() {
		return labelField;
	}

	public void setLabelField(TreeMapField labelField) {
		this.labelField = labelField;
		changed();
	}

	/** The fields that nest the leaves into groups, outermost first. */
	public List<TreeMapField> getGroupByFields() {
		return new ArrayList<>(groupByFields);
	}

	public void setGroupByFields(TreeMapField... fields) {
		groupByFields.clear();
		groupByFields.addAll(Arrays.asList(fields));
		changed();
	}

	/**
	 * The colour map of the colour field's values; null spreads red to green over the values'
	 * range.
	 */
	public SimpleColorMap getColorMap() {
		return colorMap;
	}

	public void setColorMap(SimpleColorMap colorMap) {
		this.colorMap = colorMap;
		changed();
	}

	void changed() {
		model.settingsChanged();
	}

	/** Forgets every field that is not among the given ones (after the table's columns changed). */
	void retain(Collection<TreeMapField> fields) {
		fieldSettings.keySet().retainAll(fields);
		groupByFields.retainAll(fields);
		if (!fields.contains(sizeField))
			sizeField = null;
		if (!fields.contains(colorField))
			colorField = null;
		if (!fields.contains(labelField))
			labelField = null;
	}
}
