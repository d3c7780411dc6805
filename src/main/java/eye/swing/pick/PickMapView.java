/*
 * Treemap view for stock-pick results, where a field name is either plain or ends in "-score" or
 * "-filter". setupFields sorts the plot fields by name and splits them into plain singles, score
 * lists and filter lists. The popup lists come from plot fields only; the main lists also take the
 * detail fields. The HTML builders combine these lists with the date range: the low date labels
 * filter values, the high date labels returns, and a zero-day range turns score display off.
 * reportStatistics turns the table's "statistics" entry into a one-time results overview with
 * filter and score summary tables.
 */
package eye.swing.pick;

import com.macrofocus.treemap.AbstractTreeMapNode;
import com.macrofocus.treemap.AggregationFactory;
import com.macrofocus.treemap.TreeMapField;

import eye.page.stock.PickFilterPage;
import eye.page.stock.PickMapVodel;
import eye.page.stock.StockPickPage;
import eye.swing.Colors;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.common.DateRangeView;
import eye.swing.treemap.ResultPopup;
import eye.swing.treemap.TickerMapView;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeData;
import eye.transfer.EyeType;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.page.Env;
import eye.vodel.term.TermInfo;
import eye.vodel.term.TermVodel;

import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;

public class PickMapView extends TickerMapView<PickMapVodel> {

	/**
	 * Plain (undashed) fields listed in big-rectangle summaries; setupFields adds score last, and
	 * createInfoTable skips it there.
	 */
	final List<TreeMapField> singles = new ArrayList<>();

	// these are the fields that can appear in the box.
	final List<TreeMapField> scoredBy = new ArrayList<TreeMapField>();
	/**
	 * Public because PickMapPopup checks its size to choose its tabs.
	 */
	public final List<TreeMapField> filteredBy = new ArrayList<>();
	/**
	 * Popup lists are filled from plotFields only, so index i of filteredByPopup, scoredByPopup
	 * and filterLabels is meant to describe the same base field.
	 */
	final List<TreeMapField> scoredByPopup = new ArrayList<TreeMapField>();
	public final List<TreeMapField> filteredByPopup = new ArrayList<>();
	/**
	 * Hidden label in header row 0; reportStatistics hides it again.
	 */
	public JLabel limitTo;
	/**
	 * Gets one label per filter field on every split pass. The first pass runs over plotFields in
	 * the same order as the popup pass, so its first entries line up with filteredByPopup.
	 */
	final List<String> filterLabels = new ArrayList<String>();
	public DateRangeView dateRange;


	/**
	 * For a big rectangle this lists the aggregated average return, each plain field's aggregate
	 * (prefixed "average" when its aggregation is AVERAGE), and the node count. A small one
	 * delegates to the row version with the node as row id.
	 */
	@Override
	public void createInfoTable(AbstractTreeMapNode node, boolean isBigRectangle,
			StringBuilder s) {
		if (isBigRectangle) {
			s.append("average return is "
					+ getColoredScore(getAggregateValue(node, score)));

			for (TreeMapField field : singles) {
				if (field == score)
					continue;
				s.append("<div align='left'>");
				boolean isAverage = treeMap.getModel().getSettings()
						.getFieldSettings(field).getAggregation() == AggregationFactory.AVERAGE_AGGREGATION;
				if (isAverage)
					s.append("average ");
				s.append(TermVodel.getLabel(field.getName()));
				s.append(" is ");
				s.append(ObjectUtil.format(getAggregateValue(node, field)));

				s.append("<br>");
			}

			if (isBigRectangle) 
					s.append("size is " + count(node));

		} else
			createInfoTable(node, s);

	}

	/**
	 * With a positive date range this shows the return line, the market cap, and the filter/return
	 * table (only when popup filter fields exist). Otherwise it shows the superclass plot table.
	 * Stops and the description are appended in both cases.
	 */
	@Override
	public void createInfoTable(Object rowId, StringBuilder s) {
		if (isScoreAvailable()) {

			Number theScore = (Number) getValue(rowId, score);
			s.append("<br/>");
			emitScore(theScore.doubleValue(), s);
			
			s.append("<br/>");
			emitMarketCap(getValue(rowId, marketCap), s);
			
			if (filteredByPopup.size() > 0) {
				s.append("<table cellspacing=0 cellpadding=4 border=0 width='100%'>");
				infoTableBodyWithScore(rowId, s);
				s.append("</table></div>");
				s.append("<p>&nbsp;</p>");
			}
		}  else {
			super.emitPlotTable(rowId, s);
		}
		emitStops(rowId, s);
		
		s.append("<br/>" + (String) getValue(rowId, description));

	}


	public String emitFilteredBy(String string) {
		return "<font color=" + Colors.filteredOnColor + " > " + string + "</font>";

	}

	public String emitFilteredOnHeader(String text) {
		return emitFilteredBy(text
				+ DateUtil.displayFormat.format(vodel.range.low.getValue()));

	}

	@Override
	public String emitHtmlLabel(String header) {
		String s = TermVodel.getLabel(header);

		// "-score" needs the dash but any name ending in "filter" gets the filter colour.
		if (header.endsWith("-score"))
			s = emitScoredBy(s);
		else if (header.endsWith("filter"))
			s = emitFilteredBy(s);

		return s;
	}

	@Override
	public String emitLongHtmlLabel(String header) 
	{
		String text = TermVodel.getLabel(header) + "<br>";
		if (header.endsWith("-score")){
			return emitScoredOnHeader(text);
		}
		else if (header.endsWith("filter")) {
			return emitFilteredOnHeader(text);
		}

		return super.emitLongHtmlLabel(header);
	}

	/**
	 * When low and high dates are equal there is no holding period, so a hint replaces the
	 * coloured return.
	 */
	public void emitScore(double theScore, StringBuilder s) {
		Date low = vodel.range.low.getValue();
		Date high = vodel.range.high.getValue();
		
		
		if (low.equals(high))
			s.append(Styles.Fonts.s4("Apply filter in past to generate a return"));
		else {
		
			s.append(ObjectUtil.format(low) + " to " + 
					ObjectUtil.format(high) + ": <b>" + getColoredScore(theScore) + " </b>");
		}
	}

	public String emitScoredBy(String string) {
		return "<font color=" + Colors.scoredOnColor + ">" + string + "</font>";
	}

	/**
	 * Return headers carry the range's high date; filter headers carry the low date.
	 */
	public String emitScoredOnHeader(String text) {
		return emitScoredBy(text + " "
				+ DateUtil.displayFormat.format(vodel.range.high.getValue()));
	}


	public String formatFilteredBy() {
		return DateUtil.displayFormat.format(vodel
				.range.low.getValue());
	}

	public String formatScoredBy() {
		return DateUtil.displayFormat.format(vodel
				.range.high.getValue());
	}

	@Override
	public String getMarketCapText() {
		return "Market Cap as of " + ObjectUtil.format(vodel.range.low.getValue());
	}

	@Override
	public void gotoPick() {
		PickFilterPage currentPage = (PickFilterPage) Env.getPage();

		StockPickPage pickPage = currentPage.prepareForStockPick();
		currentPage.crumbs.goForwardTo(pickPage);
	}

	@Override
	public boolean isScoreAvailable() {
		// Scores only mean something over a range of at least one day.
		return vodel.range.getRangeInDays() > 0;
	}

	/**
	 * Splits each field name on "-": "pe" goes to singles, "pe-score" to scored, "pe-filter" to
	 * filtered with the label of "pe". Any other second word throws unsupported.
	 */
	protected void addFilteredAndScoredVersions(List filtered, List scored, List<TreeMapField> allFields) {
		for (TreeMapField value : allFields) {
			String name = value.getName();
			final String[] words = name.split("-");
			if (words.length == 1) {
				// Deduplicated because setupFields runs this three times over overlapping lists.
				if (!singles.contains(value))
					singles.add(value);
				continue;
			}
		
				

			
			if (words[1].equals("score")) {
				scored.add(value);
			} else if (words[1].equals("filter")) {
				filterLabels.add(TermVodel.getLabel(words[0]));
				filtered.add(value);
			} else
				ExceptionUtil.throwUnsupported(words[1]);
		}

	}

	@Override
	protected ResultPopup createPopup() {
		return new PickMapPopup(this);
	}





	
	@Override
	protected void customizeTreeHeader(MigPanel header) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = 1;
		// The date range goes in grid row 1 under limitTo. Only user-driven range changes trigger
		// a root update, so programmatic changes do not refetch.
		dateRange = (DateRangeView) renderChild(vodel.range);
		vodel.range.addValueChangeHandler(new ValueChangeEvent.ValueChangeHandler() {

			@Override
			public void onVodelChange(ValueChangeEvent event) {
				if (event.userInput)
					S.root.maybeUpdate();
			}

		});

		sharedContent.add(dateRange, c);

		limitTo = new JLabel();
		limitTo.setVisible(false);
		limitTo.setForeground(java.awt.Color.decode("#6E82BA"));
		limitTo.setFont(Styles.Fonts.tiny);
		limitTo.setHorizontalAlignment(JLabel.CENTER);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridy = 0;
		c.gridx = 0;
		// A gridwidth of 100 lets the label span the whole header row.
		c.gridwidth = 100;
		sharedContent.add(limitTo, c);
	}
	
	@Override
	protected void ensureUpdate() {
		((FilterView) S.root).maybeUpdate();
	}
	
	/**
	 * The header row is unstriped. Each pair row then alternates background, starting non-white
	 * because of the flip after the header.
	 */
	protected void infoTableBodyWithScore(Object rowId, StringBuilder s) {

		boolean useWhiteBackgroundForRow = true;

		emitRow(null, "", s, null, emitFilteredOnHeader("Filtered on <br>"),
				emitScoredOnHeader("Returned on<br>"), "Change");

		s.append("\n");

		useWhiteBackgroundForRow = !useWhiteBackgroundForRow;
		for (int i = 0; i < filteredByPopup.size(); i++) {
			
			String label = filterLabels.get(i);
			Object reportedValue = getValue(rowId,
					filteredByPopup.get(i));
			Object trueValue = getValue(rowId, scoredByPopup.get(i));
						
			String change="";		
			if (reportedValue instanceof Double)
			{				
				double dReportedValue = (double) reportedValue;
				// A reported value of zero would divide by zero, so "NaN" is shown. Non-Double
				// values leave the change cell empty.
				if (dReportedValue == 0)
				{
					change = "NaN";
				} else  
				{
					double dTrueValue = (double) trueValue;
					// Change is the percentage move from filter date to return date, e.g. reported
					// 20 and true 25 give 1.25, rounded to "25%".
					double dHowMuchChanged = dTrueValue/dReportedValue;
					change = (Math.round((dHowMuchChanged - 1) * 100) + "%");
				}
			}
			
			emitRow(scoredByPopup.get(i).getName(), label, s, useWhiteBackgroundForRow,
					reportedValue, trueValue, change);

			s.append("\n");

			useWhiteBackgroundForRow = !useWhiteBackgroundForRow;
			
		}

	}
	
	/**
	 * Writes "reported" into the statistics data, so the overview is reported once per result
	 * table.
	 */
	@Override
	protected void reportStatistics() {
		final String histo = "S&P 500 avg";
		EyeData statisticsData = (EyeData) vodel.getSource().getTable().require("statistics");
		if (statisticsData.get("reported") != null)
			return;
		statisticsData.set("reported", true);
		EyeData score = (EyeData) statisticsData
				.require("score");
		// The S&P 500 column appears only when the score statistics hold that key.
		Object inSnP = score.get(histo);
		StringBuilder s = new StringBuilder(
				"<HTML><h1>Results Overview</h1>");

		int recordCount = vodel.getSource().getTable().getRowCount();
		s.append(Styles.Fonts.s5(recordCount  + " matches") + "<br/><br/>");

		if (limitTo != null)
			limitTo.setVisible(false);
		if (!isScoreAvailable()) {
			s.append("If you want a colorful heat-map display, you must change <b>Bought on</b> to a date in the past.");
		} else {
			Object average = score.require("average");
			Object min = score.require("min");
			Object max = score.require("max");
			s.append(Styles.Fonts.s5("average return is <b>" + ObjectUtil.format(average)
					+ "</b>"));
			if (inSnP != null)
				s.append(Styles.Fonts.s5("<br/>S&P 500 return is <b>" + ObjectUtil.format(inSnP)
						+ "</b>"));
						
			s.append("<br/>Range from <b>" + ObjectUtil.format(min) + "</b> to <b>"
					+ ObjectUtil.format(max) + "</b>");
		}

		
		List<Map.Entry<String,EyeData>> detail = new ArrayList<Map.Entry<String,EyeData>>();
		
		List<Map.Entry<String,EyeData>> entries = new ArrayList<Map.Entry<String,EyeData>>();
		
		
		// Only EyeData entries whose keys end in "-score" or "-filter" are summarised, with detail
		// fields moved after the rest.
		for (Map.Entry entryObject : statisticsData.getEntries()) {
			if (!(entryObject.getValue() instanceof EyeData))
				continue;
			
			Map.Entry<String,EyeData> entry = (Map.Entry<String, EyeData>) entryObject;
		
			String key = entry.getKey();
			
			if (!(key.endsWith("-score") || key.endsWith("-filter")))
				continue;
			
			if (TermInfo.isDetail(key))
				detail.add(entry);
			else
				entries.add(entry);
		}
		
		if (detail.size() > 0) {
			entries.addAll(detail);
		}
		
		if (entries.size() > 0) {
			StringBuilder sFilter = new StringBuilder();
			StringBuilder sScore = new StringBuilder();
			
			boolean filterStriped = true;
			boolean scoreStriped = true;
			sFilter.append("<hr/> <h3>").append(emitFilteredOnHeader("When bought on ")).append("</h3");
			sFilter.append( "<table cellspacing=0 cellpadding=4 border=0 width='100%'>");
			
			String histoScore = (inSnP == null) ? null : emitFilteredBy(histo);
			emitRow(null, "", sFilter, null, emitFilteredBy("Avg"), emitFilteredBy("Min"), emitFilteredBy("Max"),
					histoScore);
			
			sScore.append("<hr/><h3>").append(emitScoredOnHeader("When returned on ")).append("</h3");
			sScore.append("<table cellspacing=0 cellpadding=4 border=0 width='100%'>");
			histoScore = (inSnP == null) ? null : emitScoredBy(histo);
			emitRow(null, "", sScore, null, emitScoredBy("Average"), emitScoredBy("Min"), emitScoredBy("Max"),
					histoScore);
			
			for (Map.Entry<String,EyeData> field : entries) {
				String key = field.getKey();
				EyeData value = field.getValue();
				if (key.endsWith("-filter")) {
					// Each table flips its own stripe flag before a row, so the first row of each
					// uses false.
					filterStriped = !filterStriped;
					emitSummaryLine(sFilter, filterStriped, key, value);
				} else if (key.endsWith("-score")) {
					scoreStriped = !scoreStriped;
					emitSummaryLine(sScore, scoreStriped, key, value);
				}
			}
			
			sFilter.append("</table>");
			sScore.append("</table>");
			s.append(sFilter);
			// The return table is only shown when the range spans at least one day.
			if (isScoreAvailable())
				s.append(sScore);
		}
		 
		SwingRenderingService.get().report(s + "</HTML>");
	}
	

	@Override

	protected void setupFields() {
		super.setupFields();
		
		singles.clear();
		scoredBy.clear();
		filteredBy.clear();
		scoredByPopup.clear();
		filteredByPopup.clear();
		filterLabels.clear();

		// Sorting plotFields in place puts each base field's "-filter" and "-score" names at
		// matching positions in the filter and score lists.
		Collections.sort(plotFields, new Comparator<TreeMapField>() {

			@Override
			public int compare(TreeMapField o1, TreeMapField o2) {
				return o1.getName().compareTo(o2.getName());
			}

		});

		addFilteredAndScoredVersions(filteredBy, scoredBy, plotFields);
		addFilteredAndScoredVersions(filteredByPopup, scoredByPopup,
				plotFields);

		// Detail fields join only the main lists, never the popup ones.
		addFilteredAndScoredVersions(filteredBy, scoredBy, detailFields);

		singles.add(score);
	}

	@Override
	protected void stealWidgets() {
		super.stealWidgets();
	}

	private void emitMarketCap(Object value, StringBuilder s) {
		assert value != null;
		s.append(emitFilteredOnHeader("Market Cap on ") + ": <b>"
				+ NumberUtil.formatWithUnits(value) + "</b>");

	}


	/**
	 * A Boolean column shows its average as a percentage "true" in a cell spanning three columns.
	 * Other columns show average, min and max. The S&P value is added only when present.
	 */
	private void emitSummaryLine(StringBuilder s, boolean useWhiteBackgroundForRow,
			String field, EyeData data) {
		String label = Styles.Fonts.s3(TermVodel.getLabel(field));
		Double average = data.requireDouble("average");
		Double min = data.requireDouble("min");
		Double max = data.requireDouble("max");
		Object histo = data.get("S&P 500 avg");
		if (histo != null)
			histo = ObjectUtil.format(histo);
		int columnId = vodel.getTable().findColumn(field);
		EyeType type = (EyeType) vodel.getTable().getColumnTypes().get(columnId);
		
		if (type == EyeType.Boolean)
		{
			String first = "<td colspan=3 align=left>"
					+ NumberUtil
						.formatDecimalAsPercent(average)
				+ " true";
		
			emitRow(field, label, s, useWhiteBackgroundForRow, first, histo);
	
		} else
		emitRow(field, label, s, useWhiteBackgroundForRow, average,
				min, max, histo);
	}
}
