package eye.client.service.stock;

import eye.EyeConstants;
import eye.service.EyeService;
import eye.transfer.EyeTable;
import eye.util.ObjectUtil;
import eye.vodel.common.TickerMapVodel;
import eye.vodel.page.Env;

import java.util.Comparator;

/**
 * Orders the rows of a ticker map: by the map's groups (the custom group column when the server
 * sent one, else sector and industry), and within a group by score, best first.
 */
public class TickerSorterService extends EyeService {

	/** null when the page has none */
	public static TickerSorterService get() {
		return Env.get().getService(TickerSorterService.class);
	}

	public TickerSorterService() {
		globalService = true;
	}

	/** picks the map's groups and sorts its table's rows by them */
	public void sort(TickerMapVodel map) {
		EyeTable table = map.getTable();
		if (table == null) {
			return;
		}
		table.init();
		// A SORT_BY column sent by the server takes the place of the default sector and industry
		// grouping.
		if (table.containsColumn(EyeConstants.SORT_BY)) {
			map.setSortBy(EyeConstants.SORT_BY);
		} else {
			map.useDefaultSort();
		}
		final int[] groups = map.getSortByIndexes();
		// -1 when the table lacks the map's return column; rows are then ordered by their groups
		// only.
		final int score = table.containsColumn(map.returnCol) ? table.findColumn(map.returnCol) : -1;
		table.sortBy(new Comparator<Object[]>() {
			@Override
			public int compare(Object[] row1, Object[] row2) {
				for (int col : groups) {
					// Negative group indexes are skipped.
					if (col < 0) {
						continue;
					}
					int c = ObjectUtil.compare(row1[col], row2[col]);
					if (c != 0) {
						return c;
					}
				}
				if (score < 0) {
					return 0;
				}
				// Negated so the best comes first, e.g. scores 0.3 and 0.1 order as 0.3, then 0.1.
				return -ObjectUtil.compare(row1[score], row2[score]);
			}
		});
	}

	@Override
	protected void init() {
		// nothing to prepare: the sort only reads the map it is given
	}

}
