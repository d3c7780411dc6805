package eye.transfer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.introspector.BeanAccess;

/**
 * Reads and writes records as YAML. Both the client and the stand-in server use this layout:
 * <ul>
 * <li>Document 1 is the record, a mapping. Nested data are mappings. A table is a mapping of its
 * metadata only: its contents (name, dataType: Table, label, statistics, columnDescriptions, ...),
 * plus columnNames, columnTypes (EyeType names) and, when the table is indexed, useIndex: true.</li>
 * <li>Document 2, after "---", is present only when the record holds tables. It maps each table's
 * name to its rows as one TSV string, the way TsvExportVisitor writes them and TsvLoader reads
 * them: one header line (skipped on load), then one tab-separated line per row; null is NULL,
 * booleans TRUE/FALSE, Date columns yyyy-MM-dd, DateTime epoch milliseconds, lists joined with
 * "##". SnakeYAML writes the string double-quoted, as it holds tabs. Table names must therefore be
 * unique within a record.</li>
 * </ul>
 * On load, "id" and keys ending in ".id" become Long (other integers stay Integer), mappings become
 * EyeData, or EyeTable when their dataType is Table; a table gets its column types before its TSV
 * rows, which are parsed on first use.
 */
public class EyeYaml {

	private static final String USE_INDEX = "useIndex";

	/** table name to TSV rows, filled while dumping or loading a record */
	public final Map<String, String> tableRefs = new LinkedHashMap<>();

	/** the metadata of a table, to which the column names and types are added */
	public static LinkedHashMap<String, Object> createDefaultMapping(EyeTable table) {
		// A copy, so adding column names and types never changes the table's own contents.
		LinkedHashMap<String, Object> mapping = new LinkedHashMap<>(table.contents);
		if (table.useIndex) {
			mapping.put(USE_INDEX, true);
		}
		return mapping;
	}

	public String dumpData(EyeData data) {
		// Cleared first, as the representer adds to tableRefs while dumping; a map left over from
		// an earlier call would put its tables into this output.
		tableRefs.clear();
		Yaml yaml = new Yaml(new YamlRepresenter(this), new DumperOptions());
		// the representer only looks up bean properties; reading fields avoids the java.beans
		// introspection that SnakeYAML cannot open on Java 17
		yaml.setBeanAccess(BeanAccess.FIELD);
		String out = yaml.dump(data);
		// The second document is written only when a table was met, so a record without tables
		// stays a single document.
		if (!tableRefs.isEmpty()) {
			out += "---\n" + yaml.dump(tableRefs);
		}
		return out;
	}

	public String dumpRecord(EyeRecord record) {
		return dumpData(record);
	}

	public EyeData loadData(String yaml) {
		EyeData data = new EyeData();
		fill(data, parse(yaml));
		return data;
	}

	/** the record, with the text it came from as its source */
	public EyeRecord loadRecord(String yaml) {
		EyeRecord record = new EyeRecord();
		fill(record, parse(yaml));
		record.source = yaml;
		return record;
	}

	private Object convert(String key, Object value) {
		if (value instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) value;
			// Only a dataType of exactly "Table" makes a table; any other mapping becomes plain
			// data.
			if ("Table".equals(map.get(EyeData.DATA_TYPE))) {
				return toTable(map);
			}
			EyeData data = new EyeData();
			fill(data, map);
			return data;
		}
		if (value instanceof List) {
			ArrayList<Object> list = new ArrayList<>();
			for (Object item : (List<?>) value) {
				// List items have no key, so integer ids inside a list stay Integer.
				list.add(convert(null, item));
			}
			return list;
		}
		// Example: "id: 42" and "owner.id: 7" load as Long, while "count: 3" stays Integer.
		if (value instanceof Integer && key != null && (key.equals(EyeData.ID) || key.endsWith(".id"))) {
			return ((Integer) value).longValue();
		}
		return value;
	}

	private void fill(EyeData data, Map<?, ?> map) {
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			// A key that is not a string, such as a number, is stored as its text.
			String key = String.valueOf(entry.getKey());
			data.contents.put(key, convert(key, entry.getValue()));
		}
	}

	/** reads both documents; the first (the record) is returned, the second fills tableRefs */
	private Map<?, ?> parse(String text) {
		// The second document is read here, before fill converts the first one, because toTable
		// takes each table's rows from tableRefs.
		tableRefs.clear();
		Iterator<Object> documents = new Yaml().loadAll(text).iterator();
		// Text with no document at all loads as an empty record.
		Object body = documents.hasNext() ? documents.next() : null;
		if (documents.hasNext()) {
			// Only the second document is read and any later one is ignored; it must be a mapping.
			Map<?, ?> rows = (Map<?, ?>) documents.next();
			if (rows != null) {
				for (Map.Entry<?, ?> entry : rows.entrySet()) {
					// Each value must be a string; a table name given twice keeps only the last
					// rows.
					tableRefs.put(String.valueOf(entry.getKey()), (String) entry.getValue());
				}
			}
		}
		if (body == null) {
			return new LinkedHashMap<>();
		}
		if (!(body instanceof Map)) {
			throw new IllegalStateException("A record must be a YAML mapping, not: " + body);
		}
		return (Map<?, ?>) body;
	}

	private EyeTable toTable(Map<?, ?> map) {
		EyeTable table = new EyeTable();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			String key = String.valueOf(entry.getKey());
			Object value = entry.getValue();
			if (key.equals(EyeTable.COLUMN_NAMES)) {
				table.setColumnNames(new ArrayList<>((List<String>) value));
			} else if (key.equals(EyeTable.COLUMN_TYPES)) {
				table.setColumnTypes(new ArrayList<>((List<?>) value));
			} else if (key.equals(USE_INDEX)) {
				table.useIndex = (Boolean) value;
			} else {
				table.contents.put(key, convert(key, value));
			}
		}
		// A table whose name has no entry in the second document gets null as rawData.
		table.rawData = tableRefs.get(table.getName());
		return table;
	}
}
