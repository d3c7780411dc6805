package eye.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;

class TsvLoaderTest {

	@Test
	void shortRowStopsTheLoadNamingTheLine() {
		EyeTable table = new EyeTable("prices");
		table.setColumnNames(new ArrayList<>(List.of("Ticker", "Shares", "Close")));
		table.setColumnTypes(EyeType.String, EyeType.Long, EyeType.Float);

		// The header line is skipped; GE has two fields for three columns, so the load must stop
		// with that line quoted and the index error kept as cause.
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> TsvLoader.load(table, "hdr\nAAPL\t10\t187.5\nGE\t5\n"));

		assertEquals("'GE\t5' was not processed correctly", e.getMessage());
		assertInstanceOf(IndexOutOfBoundsException.class, e.getCause());
	}

	@Test
	void twoDigitYearIsReadInThisCentury() {
		EyeTable table = new EyeTable("trades");
		table.setColumnNames(new ArrayList<>(List.of("Ticker", "Date")));
		table.setColumnTypes(EyeType.String, EyeType.Date);

		// "09" must be read as 2009.
		TsvLoader.load(table, "hdr\nGE\t9/25/09\n");

		Calendar date = Calendar.getInstance();
		date.setTimeInMillis((Long) table.getValueAt(0, 1));
		assertEquals(2009, date.get(Calendar.YEAR));
	}
}
