/*
 * Tests that TsvLoader fills a typed EyeTable from tab-separated text, treating the first line as
 * a header and not as a row.
 */
package eye.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;

class TsvLoaderTest {

	@Test
	void shortRowLoadsItsMissingFieldsEmptyAndABadValueStopsTheLoadNamingTheLine() {
		EyeTable table = prices();
		TsvLoader.load(table, "hdr\nAAPL\t10\t187.5\nGE\t5\n");
		assertEquals(5L, table.getValueAt(1, 1));
		// The GE row has only two fields, so row 1 holds its Shares of 5 and a Close, a Float
		// column, read back as NaN.
		assertTrue(Double.isNaN((Double) table.getValueAt(1, 2)));

		RuntimeException e = assertThrows(RuntimeException.class,
				() -> TsvLoader.load(prices(), "hdr\nGE\tfive\t187.5\n"));
		// The outer message quotes the raw row, tab included, and the NumberFormatException sits
		// two causes deep.
		assertEquals("'GE\tfive\t187.5' was not processed correctly", e.getMessage());
		assertInstanceOf(NumberFormatException.class, e.getCause().getCause());
	}

	private static EyeTable prices() {
		EyeTable table = new EyeTable("prices");
		table.setColumnNames(new ArrayList<>(List.of("Ticker", "Shares", "Close")));
		table.setColumnTypes(EyeType.String, EyeType.Long, EyeType.Float);
		return table;
	}

	@Test
	void twoDigitYearIsReadInThisCentury() {
		EyeTable table = new EyeTable("trades");
		table.setColumnNames(new ArrayList<>(List.of("Ticker", "Date")));
		table.setColumnTypes(EyeType.String, EyeType.Date);

		TsvLoader.load(table, "hdr\nGE\t9/25/09\n");

		Calendar date = Calendar.getInstance();
		// Date cells hold epoch milliseconds, read back through a Calendar.
		date.setTimeInMillis((Long) table.getValueAt(0, 1));
		// The year 09 must come back as 2009.
		assertEquals(2009, date.get(Calendar.YEAR));
	}
}
