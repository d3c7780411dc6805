/*
 * Customizes SnakeYAML output for this program's types: Modelable values are written as their id,
 * Prop values as their name, an EyeData as its contents map, and an EyeTable as a mapping of its
 * metadata, column names and column type names. The table's row data is not put into that mapping;
 * addTableRef instead records the table's raw data in the owning EyeYaml's tableRefs under the
 * table name. Scalars over 40 characters with no chosen style are written in literal block style.
 */
package eye.transfer;

import eye.prop.Prop;
import eye.util.Modelable;
import eye.util.Namable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.introspector.Property;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Represent;
import org.yaml.snakeyaml.representer.Representer;

class YamlRepresenter extends Representer {

	private final EyeYaml eyeYaml;

	public YamlRepresenter(final EyeYaml eyeYaml) {
		super();
		this.eyeYaml = eyeYaml;
		// multiRepresenters match subclasses too, so every Modelable implementation is written
		// through this representer.
		this.multiRepresenters.put(Modelable.class, new Represent() {
			@Override
			public Node representData(Object data) {
				// models are written as their id
				Modelable model = (Modelable) data;
				return YamlRepresenter.this.representData(model.getId());
			}
		});	
		this.multiRepresenters.put(Prop.class, new Represent() {
			@Override
			public Node representData(Object data) {
				// Prop values are cast to Namable and emitted as their name string.
				Namable model = (Namable) data;
				String id1 = model.getName();
				return YamlRepresenter.this.representData(id1);
			}
		});
	}

	@Override
	protected MappingNode representJavaBean(Set<Property> properties, Object javaBean) {
		
		if (javaBean instanceof EyeTable) {
			// The table is first turned into a plain LinkedHashMap, then represented like any
			// other map.
			return (MappingNode) super.representData(representTable((EyeTable) javaBean));
		} else if (javaBean instanceof EyeData) {
			return (MappingNode) super.representData(((EyeData) javaBean).contents);
		} else {
			return super.representJavaBean(properties, javaBean);
		}
	}
	
	@Override
	protected Node representScalar(Tag tag, String value, Character style) {
		// E.g. a 41-character string is emitted as a | block, while a 40-character one keeps the
		// default style.
		if (style == null) { // only when no style was requested
			if (value.length() > 40) {
				style = DumperOptions.ScalarStyle.LITERAL.getChar();
			}
		}
		return super.representScalar(tag, value, style);
	}
	
	/**
	 * A table without a name cannot be referenced by name, so it fails here.
	 */
	private void addTableRef(EyeTable eyeTable) {
		String rawData = eyeTable.ensureRawData();
		String name = eyeTable.getName();
		if (name == null) {
			throw new IllegalStateException("How come our table " + eyeTable.getColumnNames() + " does not have a name?");
		}
		this.eyeYaml.tableRefs.put(name, rawData);
	}

	private LinkedHashMap<String, Object> representTable(EyeTable eyeTable) {
		LinkedHashMap<String, Object> mapping = EyeYaml.createDefaultMapping(eyeTable);
		
		mapping.put("dataType", eyeTable.getDataType());
		mapping.put(EyeTable.COLUMN_NAMES, eyeTable.getColumnNames());
		ArrayList<String> stringTypes = new ArrayList<String>();

		// Tables without column types get String for every column, and this list is stored back on
		// the table itself.
		if (eyeTable.getColumnTypes() == null) {
			ArrayList<EyeType> columnTypes = new ArrayList<EyeType>();
			for (int i=0; i<eyeTable.getColumnNames().size(); i++) {
				columnTypes.add(EyeType.String);
			}
			eyeTable.columnTypes = columnTypes;
		}
		
		for (EyeType type: eyeTable.getColumnTypes()) {
			stringTypes.add(type.name());
		}

		mapping.put(EyeTable.COLUMN_TYPES, stringTypes);
		
		addTableRef(eyeTable);
		return mapping;
	}
}
