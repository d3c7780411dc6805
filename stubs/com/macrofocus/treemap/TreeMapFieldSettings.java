// Stand-in for com.macrofocus.treemap, written from the project's call sites only.
package com.macrofocus.treemap;

/**
 * The settings of one field: how its values combine over a group.
 */
public final class TreeMapFieldSettings {

	private final TreeMapSettings settings;
	private Aggregation aggregation;

	TreeMapFieldSettings(TreeMapSettings settings, Aggregation aggregation) {
		this.settings = settings;
		this.aggregation = aggregation;
	}

	public Aggregation getAggregation() {
		return aggregation;
	}

	public void setAggregation(Aggregation aggregation) {
		this.aggregation = aggregation;
		settings.changed();
	}
}
