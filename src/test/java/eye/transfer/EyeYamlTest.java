/*
 * Builds a record with nested data, a mixed list argument and a typed table holding NaN, null and
 * list cells, dumps it to YAML, loads it back and checks that nothing changed. The plain helper
 * turns tables, data objects, maps and arrays into LinkedHashMaps and ArrayLists, so that
 * assertEquals compares the two records by value.
 */
package eye.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EyeYamlTest {

	@Test
	void recordWithNestedDataAndTableLoadsBackEqual() throws Exception {
		EyeRecord record = new EyeRecord();
		record.setId(101L);
		record.setLabel("Large Cap");
		record.set("begin-date", new Date(1589388800000L));
		EyeData statistics = new EyeData();
		statistics.set("average", 3.1);
		statistics.set("min", -12.0);
		EyeData strategy = new EyeData("root");
		strategy.set("args", new ArrayList<>(Arrays.asList("filter-stocks", 7, 2.5)));
		strategy.set("statistics", statistics);
		record.set("strategy", strategy);

		EyeTable table = new EyeTable("tickers");
		table.addColumn("id", EyeType.Long);
		table.addColumn("Close", EyeType.Float);
		table.addColumn("Start_Date", EyeType.Date);
		table.addColumn("Ticker", EyeType.String);
		table.addColumn("reason", EyeType.StringList);
		table.addColumnDescription("Close", "Last close");
		long day = new SimpleDateFormat("yyyy-MM-dd").parse("2020-01-02").getTime();
		table.addRow(1L, 187.5, day, "AAPL", new String[] {"cheap", "growing"});
		// The NaN close and the null list cell must survive the round trip; boxed Double.equals
		// treats NaN as equal to NaN, so the row comparison can pass.
		table.addRow(22L, Double.NaN, day, "GE", null);
		table.addRow(333L, -0.25, null, null, new String[] {"one"});
		record.add(table);

		String yaml = new EyeYaml().dumpRecord(record);
		// The dump must hold more than one YAML document, split by a "---" line; the assertion
		// message prints the whole YAML on failure.
		assertTrue(yaml.contains("\n---\n"), yaml);
		EyeRecord loaded = new EyeYaml().loadRecord(yaml);

		assertEquals(Long.valueOf(101), loaded.getId());
		// The loaded record keeps the exact text it was loaded from.
		assertEquals(yaml, loaded.source);
		assertEquals(plain(record), plain(loaded));
		assertEquals(3, ((EyeTable) loaded.get("tickers")).getRowCount());
	}

	/** the record as maps and lists, rows included, so that it can be compared with equals */
	private static Object plain(Object value) {
		if (value instanceof EyeTable) {
			EyeTable table = (EyeTable) value;
			// The table's own contents become the map, and the column names, types and rows are
			// added next to them.
			Map<String, Object> out = (Map<String, Object>) plain(table.contents);
			out.put("columnNames", table.getColumnNames());
			out.put("columnTypes", table.getColumnTypes());
			List<Object> rows = new ArrayList<>();
			for (Object[] row : table.getRows()) {
				rows.add(plain(row));
			}
			out.put("rows", rows);
			return out;
		} else if (value instanceof EyeData) {
			return plain(((EyeData) value).contents);
		} else if (value instanceof Map) {
			Map<String, Object> out = new LinkedHashMap<>();
			((Map<String, Object>) value).forEach((k, v) -> out.put(k, plain(v)));
			return out;
		} else if (value instanceof Object[]) {
			// Arrays go through the List branch, so a cell such as {"cheap", "growing"} is
			// compared element by element and not by array identity.
			return plain(Arrays.asList((Object[]) value));
		} else if (value instanceof List) {
			List<Object> out = new ArrayList<>();
			for (Object item : (List<?>) value) {
				out.add(plain(item));
			}
			return out;
		}
		// Numbers, strings, dates and nulls come back unchanged and are compared with their own
		// equals.
		return value;
	}
}
