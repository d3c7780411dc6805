package eye.vodel.common.graph;

import com.jidesoft.chart.util.Pair;

import eye.client.yaml.TimeTableModel;
import eye.page.stock.StockPickPage;
import eye.transfer.EyeData;
import eye.util.charactoristic.HasDataSource;
import eye.vodel.DataVodel;
import eye.vodel.common.DateBoxVodel;
import eye.vodel.common.DateRangeVodel;
import eye.vodel.common.TextBoxVodel;
import eye.vodel.page.Env;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A chart of time series: the source table holds one row per date, and the given columns are
 * drawn as lines over the date range.
 */
public class TimeChartVodel extends DataVodel implements HasDataSource {

	/**
	 * Creates a chart showing the given dates.
	 */
	public static TimeChartVodel createGraph(String name, String label, Date begin, Date end) {
		TimeChartVodel chart = new TimeChartVodel(name, begin, end);
		chart.setLabel(label);
		return chart;
	}

	/**
	 * The dates shown. Moving within the loaded data does not make the page out of date; the view
	 * asks for an update when it needs more data.
	 */
	public final DateRangeVodel range;

	/** whether the range may grow past the loaded data, which then has to be fetched */
	public boolean allowDataFetch = true;

	/**
	 * Final, so callers add bands to this list instead of replacing it.
	 */
	public final List<TimeIndicator> indicators = new ArrayList<TimeIndicator>();

	/** the column the lines are compared with */
	public final TextBoxVodel benchmark;

	/** the columns of the tilt chart's axes */
	public final TextBoxVodel tiltX;
	public final TextBoxVodel tiltY;

	/**
	 * Final, so anything holding the model keeps seeing the chart's data.
	 */
	private final TimeTableModel source = new TimeTableModel();

	/** the columns of source drawn as lines */
	private List<Integer> columns = new ArrayList<Integer>();

	/**
	 * Set only by updateRange; both are 0 until it first runs.
	 */
	private double minY;
	private double maxY;

	/** shows and holds data for the given dates */
	public TimeChartVodel(String name, Date begin, Date end) {
		setName(name);
		// Every box gets its own copy of begin or end, so neither the boxes nor the caller share a
		// Date object.
		range = add(new DateRangeVodel(pageDate("meta-start-date", begin), pageDate("meta-end-date", end),
				localDate(begin), localDate(end)));
		range.setIgnoreForOutOfDate(true);
		benchmark = createPart("benchmark", new TextBoxVodel());
		tiltX = createPart("tiltX", new TextBoxVodel());
		tiltY = createPart("tiltY", new TextBoxVodel());
	}

	/**
	 * Applies the best (0) or worst (1) strategy choices, which the stock pick's chart holds as its
	 * "choices" list, to the stock pick page.
	 */
	@SuppressWarnings("unchecked")
	public void applyChoices(int bestOrWorst) {
		// "choices" must be a list with an entry at the given index. A missing list throws a
		// NullPointerException here.
		List<EyeData> choices = (List<EyeData>) source.getTable().get("choices");
		((StockPickPage) getRootVodel()).applyChoices(choices.get(bestOrWorst));
	}

	/** the source column of the benchmark, or -1 when there is none */
	public int getBenchmarkIndex() {
		// With no benchmark set, the source is not asked.
		return benchmark.getValue() == null ? -1 : source.findColumn(benchmark.getValue());
	}

	public List<Integer> getColumns() {
		return columns;
	}

	public double getMaxY() {
		return maxY;
	}

	public double getMinY() {
		return minY;
	}

	public TimeTableModel getSource() {
		return source;
	}

	public void setColumns(List<Integer> columns) {
		// The list is kept, not copied. Call updateRange afterwards so minY and maxY follow it.
		this.columns = columns;
	}

	/**
	 * Sets the y range to span the values of the drawn columns in the rows of the source; with no
	 * values it is 0 to 0.
	 */
	public void updateRange() {
		// Null until a column with a range is found, so an empty chart is not mixed up with 0.
		Double min = null;
		Double max = null;
		for (int col : columns) {
			Pair<Double, Double> r = source.getRange(col);
			if (r != null) {
				// Columns without a range are skipped. E.g. ranges (2, 5) and (-1, 3) give minY -1
				// and maxY 5.
				min = min == null ? r.getFirst() : Math.min(min, r.getFirst());
				max = max == null ? r.getSecond() : Math.max(max, r.getSecond());
			}
		}
		minY = min == null ? 0 : min;
		maxY = max == null ? 0 : max;
	}

	/**
	 * The date is set before the range exists, so its handlers do not run yet. Like the range, the
	 * box leaves the page's out of date state to the view.
	 */
	private static DateBoxVodel localDate(Date date) {
		return localDate(new DateBoxVodel(), date);
	}

	private static DateBoxVodel localDate(DateBoxVodel box, Date date) {
		// Local, so the box is not registered by name.
		box.setLocal(true);
		box.setIgnoreForOutOfDate(true);
		// The value is set without the range's handlers, which do not exist yet.
		box.setValue(new Date(date.getTime()), false);
		return box;
	}

	/**
	 * The shown dates go to the server as the page's evaluation period, under the names it reads,
	 * unless the page already holds that period (a homework's summary does). A date typed for a
	 * run, like one picked from the popup, does not mark the record changed.
	 */
	private static DateBoxVodel pageDate(String name, Date date) {
		// setDirty does nothing, so changing these dates never marks the record changed.
		DateBoxVodel box = localDate(new DateBoxVodel() {
			@Override
			public void setDirty(boolean dirty) {
			}
		}, date);
		box.setName(name);
		// This replaces the true set by localDate. The date is registered only when the page has
		// nothing under this name.
		box.setLocal(Env.get(name) != null);
		return box;
	}

}
