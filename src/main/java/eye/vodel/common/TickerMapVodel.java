/*
 * Presents a ticker table as a read-only vodel whose value is the selected row, held as a map from
 * column name to cell value. Data lives in a TickerTableModel source that this vodel creates and
 * owns; the row, range and selection lookups all read through it. Child vodels hold the chart
 * axes, sizing and bucket settings, plus two percent thresholds for bad and great returns. Editing
 * either threshold runs updateData, which re-sorts the source and then refreshes it. The sort
 * columns in sortByCols start as Sector then Industry, and setSortBy replaces them.
 */
package eye.vodel.common;

import com.jidesoft.chart.util.Pair;
import com.macrofocus.treemap.AbstractTreeMapNode;

import eye.EyeConstants;
import eye.client.service.stock.TickerTableModel;
import eye.service.stock.TickerService;
import eye.service.stock.TickerTable;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.util.EyeMap;
import eye.util.ObjectUtil;
import eye.util.logging.Log;
import eye.vodel.FieldVodel;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.term.TermInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TickerMapVodel extends HasValueTableVodel<EyeMap<Object>> {

	public String nameCol;
	/**
	 * Reassigned to the same "score" in the constructor; the Y axis default also uses "score".
	 */
	public String returnCol = "score";

	public DoubleVodel badReturn;
	public DoubleVodel greatReturn;
	public TextBoxVodel sizeCol;

    public TextBoxVodel scatterChartX;
	public TextBoxVodel scatterChartY;
	public TextBoxVodel scatterChartColor;
	public TextBoxVodel barChartYAxis;

    public final TextBoxVodel sortBy;
	/**
	 * Ordered grouping columns, coarsest first; getSortByColumn reads the last entry and
	 * getSortByIndexes maps each entry to a source column index.
	 */
	protected String[] sortByCols;
	public IntBoxVodel sortByMax;
	public DoubleListVodel sortByList;

	/**
	 * By default, changing the scoring indicators will rescore the table.
	 */
	private final ValueChangeEvent.ValueChangeHandler rescore = new ValueChangeEvent.ValueChangeHandler() {
		@Override
		public void onVodelChange(ValueChangeEvent event) {
			// One handler is shared by both return boxes, so a change to either threshold re-sorts
			// and refreshes the whole table.
			updateData();
		}
	};

	public TickerMapVodel(String name) {
		this(name, "badScore", "greatScore");
	}

	/**
	 * The two reader strings become the names of the bad and great return boxes, which default to
	 * -10 and 10 and are displayed as percentages.
	 */
	public TickerMapVodel(String name, String reader1, String reader2) {
		setName(name);
		setIgnoreForOutOfDate(true);

		setReadOnly(true);

		// The model is built with this vodel as its owner; setSource asserts the type, which is
		// what lets getSource cast without checking.
		TickerTableModel model = new TickerTableModel(this);
		setSource(model);

		returnCol = "score";

		nameCol = "Ticker";
		String toolTip = getReturnToolTipText();

		badReturn = createReturnBox(reader1, "Bad return", -10,
				"<HTML>Sets the threshold for what counts as a  'bad' return"
						+ toolTip);
		greatReturn = createReturnBox(reader2,
				"Great return", 10,
				"<HTML> Sets the threshold for what counts as a 'great' return"
						+ toolTip);

		sortBy = new TextBoxVodel();
		sortBy.setLabel("Sort By");
		sortBy.setInstructions("Use a plotted variable to define a custom catagorization");
		sortBy.setIgnoreForOutOfDate(true);
		add(sortBy);

		sortByMax = new IntBoxVodel();
		sortByMax.setLabel("How many buckets?");
		sortByMax.labelPos = FieldVodel.LabelPos.Section;
		sortByMax
				.setInstructions("<HTML>The maximum number of buckets we will use to sort your results. "
						+ "<br> <br> Will be ignored if you supply a list");
		add(sortByMax);
		sortByMax.setIgnoreForOutOfDate(true);
		// Starts at 10 buckets; per its instructions text, a supplied list overrides this count.
		sortByMax.setValue(10, false);
		sortByMax.setIgnoreForOutOfDate(true);

		sortByList = new DoubleListVodel();
		sortByList.setLabel("Or you can give us a list");
		sortByList
				.setDefaultContent("<HTML><i>(for example)<br>Low:1<br>Medium:4<br>High:7");
		sortByList.labelPos = FieldVodel.LabelPos.Section;
		sortByList.setIgnoreForOutOfDate(true);

		sizeCol = new TextBoxVodel();
		sizeCol.setLabel("Size By");
		sizeCol.setValue(EyeConstants.CUSTOM_SIZE_EQUALS, false);
		sizeCol.setIgnoreForOutOfDate(true);
		add(sizeCol);
		add(sortByList);

		scatterChartX = add(new TextBoxVodel());
		scatterChartX.setLabel("X axis");
		scatterChartY = add(new TextBoxVodel());
		scatterChartY.setLabel("Y axis");
		scatterChartY.setValue("score", false);
		scatterChartColor = add(new TextBoxVodel());
		scatterChartColor.setLabel("Color by");
		scatterChartColor.setValue(EyeConstants.UNUSED, false);
		scatterChartColor.setIgnoreForOutOfDate(true);

		barChartYAxis = add(new TextBoxVodel());
		barChartYAxis.setLabel("Score by");

		// add a default sort
		useDefaultSort();

		// Runs last, so the sort, bucket, size and list controls end up with the EyeConstants
		// names.
		configureNames();
	}

	public void configureNames() {
		sortBy.setName(EyeConstants.SORT_BY);
		sortByMax.setName(EyeConstants.SORT_BY_MAX);
		sizeCol.setName(EyeConstants.CUSTOM_SIZE);
		sortByList.setName(EyeConstants.SORT_BY_LIST);
	}

	public Pair<Double, Double> getRange(String columnName) {
		int col = source.findColumn(columnName);
		return source.getRange(col);
	}

	/* convenience method */
	public Object[] getRow(AbstractTreeMapNode node) {
		// Uses the node's row directly as a table row index, with no translation through the
		// ROW_ID column.
		int row = node.getRow();
		Object[] x = source.getTable().getRow(row);
		return x;
	}

	public Object[] getRow(int row) {
		Object[] x = getSource().getTable().getRow(row);
		return x;
	}

	public int getRowCount() {
		return getSource().getTable().getRowCount();
	}

	public int getRowIndex(int row) {
		// Reads the ROW_ID cell at the given row and narrows it to int; a stored 42L, for example,
		// returns 42.
		return ((Number) source.getValueAt(row, TickerService.ROW_ID))
				.intValue();
	}

	public Object getSelectedColumn(String name) {
		// Returns null when there is no selection; a name that is missing from a non-null
		// selection throws instead, so mistyped column names fail loudly.
		HashMap<String, Object> hash = (HashMap<String, Object>) getValue();
		if (hash == null)
			return null;
		if (!hash.containsKey(name))
			throw new IllegalStateException("We do not hava column:" + name);
		Object object = hash.get(name);
		return object;
	}

	public Object getSelectedId() {
		return getSelectedColumn(TickerService.ROW_ID);
	}

	public int getSelectedIndex() {
		// Scans every row for the first whose ROW_ID equals the selection's id and returns its
		// index, or -1 after logging a warning.
		Object id = getSelectedColumn(TickerService.ROW_ID);
		EyeTable table = source.getTable();

		int idCol = table.findColumn(TickerService.ROW_ID);
		for (int i = 0; i < table.getRowCount(); i++) {
			// Matches by equals, so an equal but distinct boxed value or string counts as a hit.
			if (ObjectUtil.equals(table.getValueAt(i, idCol), id)) {
				return i;
			}
		}
		Log.warning("Could not find row id" + id);
		return -1;
	}

	public String getSelectedTickerId() {
		return (String) getSelectedColumn("TickerId");
	}

	public String getSelectedTickerName() {
		return (String) getSelectedColumn("Ticker");
	}

	public String getSortByColumn() {
		// With the default sort this returns "Industry"; it requires sortByCols to be set, which
		// the constructor does.
		return sortByCols[sortByCols.length - 1];
	}

	public int[] getSortByIndexes() {
		// Returns null before any sort is set, otherwise one source column index per sort column,
		// in the same order.
		if (sortByCols == null)
			return null;
		int[] x = new int[sortByCols.length];
		for (int i = 0; i < sortByCols.length; i++) {
			x[i] = source.findColumn(sortByCols[i]);
		}
		return x;
	}

	@Override
	public TickerTableModel getSource() {
		return (TickerTableModel) super.getSource();
	}

	public EyeTable getTable() {
		if (source == null)
			return null;

		return source.getTable();
	}

	public List<Map.Entry<String, Object>> getTearSheetVars() {
		// Keeps only the entries whose key TermInfo.isDetail accepts and orders them longest key
		// first, so "price" precedes "pe"; Collections.sort is stable, so equal-length keys keep
		// the map's iteration order.
		HashMap<String, Object> hash = (HashMap<String, Object>) getValue();
		List<Map.Entry<String, Object>> set = new ArrayList<Map.Entry<String, Object>>();
		for (Map.Entry<String, Object> entry : hash.entrySet()) {
			if (TermInfo.isDetail(entry.getKey()))
				set.add(entry);
		}
		Collections.sort(set, new Comparator<Map.Entry<String, Object>>() {
			@Override
			public int compare(Map.Entry<String, Object> o1,
					Map.Entry<String, Object> o2) {
				// reverse sort
				return Integer.compare(o2.getKey().length(), o1.getKey()
						.length());
			}
		});
		return set;
	}

	public TickerTable getTickerTable() {
		return getSource().getTickerTable();
	}

	public boolean isPrimary() {
		return true;
	}

	@Override
	public void populate(String mark) {
	}

	public void refreshData() {
		// Reloads the source and then fires a DATA refresh; updateData adds a re-sort before this.
		getSource().refreshData();
		refresh(VodelRefreshEvent.DATA);
	}

	public void setSortBy(String column) {
		// Replaces the whole column array rather than appending; the null check is an assert, so
		// it runs only when assertions are enabled.
		assert column != null;
		String[] x = { column };
		this.sortByCols = x;
	}

	public void setSortBy(String column1, String column2) {
		assert column1 != null;
		assert column2 != null;
		String[] x = { column1, column2 };
		this.sortByCols = x;
	}

	@Override
	public void setSource(EyeTableModel map) {
		assert map instanceof TickerTableModel;
		super.setSource(map);
	}

	public void updateData() {
		getSource().updateSort();
		refreshData();
	}

	public void useDefaultSort() {
		setSortBy("Sector", "Industry");
	}

	protected String getReturnToolTipText() {
		// Appended after the opening sentence of both return-box tooltips.
		StringBuffer sb = new StringBuffer();
		sb.append("<br> By default, return is the % change <br>");
		sb.append("from <b>Bought on</b> date to the <b>Returned on </b> date");
		return sb.toString();
	}

	private DoubleVodel createReturnBox(String name, String label, double defaultVal,
                                        String toolTip) {
		// Boxes display as percent with no label, receive the shared rescore handler and are
		// registered as children through add, which returns the same box.
		DoubleVodel b = new DoubleVodel(name, label, defaultVal);
		b.setToolTip(toolTip);
		b.percent = true;
		b.labelPos = FieldVodel.LabelPos.None;
        b.addValueChangeHandler(new ValueChangeEvent.ValueChangeHandler() {
            @Override
            public void onVodelChange(ValueChangeEvent event) {
                new VodelRefreshEvent(VodelRefreshEvent.RENDER, true);
            }
        });
		b.addValueChangeHandler(rescore);
		return add(b);
	}

}
