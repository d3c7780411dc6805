/*
 * Shows the table bound under MONTE_TABLE either as a rendered table view or as a bar chart, and
 * the showTable flag picks which one. update() clears the panel and rebuilds the active view, so
 * every toggle or column pick goes through it. In bar mode, createBarChartHeader adds the column
 * pickers and a fresh content panel, then createBarChart fills that panel. createBarChart calls
 * createPoints, which groups rows by their x value into one TablePoint each and records the y
 * extremes in max and min. init() must run before update() because it sets vodel and monteTable.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.ChartColor;
import com.jidesoft.chart.axis.CategoryAxis;
import com.jidesoft.chart.axis.NumericAxis;
import com.jidesoft.chart.model.ChartCategory;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.model.RealPosition;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.range.CategoryRange;
import com.jidesoft.range.NumericRange;

import eye.service.stock.report.FinanceUtil;
import eye.swing.EyeButton;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.common.table.TableView;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.vodel.common.TableVodel;
import eye.vodel.common.TextBoxVodel;
import eye.vodel.page.Env;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.LineBorder;

import net.miginfocom.layout.CC;

public class MonteSlave extends TimeChartSlave {
	public static final String MONTE_TABLE = "monteTable";
	private BarChart barChart;
	private JLabel errorMessage;
	// ranges of the graph with padding
	private double max;
	private double min;
	/**
	 * Column indices into monteTable: xCol gives the bar categories and yCol gives the numeric
	 * values; the header buttons reassign them.
	 */
	private int xCol;
	private int yCol;
	private EyeTable monteTable;
	private TableVodel vodel;
	/**
	 * Rebuilt by createPoints with one ChartCategory per distinct x value, and used as the x axis
	 * range.
	 */
	private CategoryRange<Double> cats;
	/**
	 * Starts true, so the first update() shows the table.
	 */
	private boolean showTable = true;

	public MonteSlave(final TimeChartView view) {
		super(view, view.vodel.getLabel() + " Monte", "manager-icon");
		// Keeps addDebug from adding the refresh button.
		DEBUG = false;
		dock.removeScroller();
	}

	/**
	 * Bars only, no lines or points, each bar 60% of its category's width; used for both the
	 * normal and the highlight style.
	 */
	public ChartStyle createStyle(final Color color) {
		final ChartStyle style = new ChartStyle(color);
		style.setLinesVisible(false);
		style.setPointsVisible(false);
		style.setBarsVisible(true);
		style.setBarWidthProportion(.6);
		return style;
	}

	@Override
	public void init() {
		super.init();
		vodel = (TableVodel) Env.require(MONTE_TABLE);
		monteTable = vodel.getSource().getTable();
	}

	@Override
	public void update() {
		// Drops the header and content or table from the previous view so that toggling does not
		// stack components.
		removeAll();
		if (showTable) {
			createTable();
		} else {
			createBarChartHeader();
			createBarChart();
		}
	}

	/**
	 * Rounds to two decimals, e.g. 3.14159 -> 314.159 -> 314 -> 3.14.
	 */
	protected double round(final double v) {
		return (Math.round(v * 100)) / 100.0;
	}

	private void addDebug(final MigPanel header) {
		if (DEBUG) {
			header.add(new EyeButton("refresh") {
				@Override
				public void actionPerformed(final ActionEvent e) {
					MonteSlave.this.update();
				}
			}, new CC().alignX("right"));
		}
	}

	private void createBarChart() {
		barChart = new BarChart() {
			@Override
			protected void createPopupContent() {
				// The cast holds because createPoints adds only TablePoints; the tooltip shows the
				// HTML label built in TablePoint.init.
				final TablePoint p = (TablePoint) getCurrentChartPoint();
				tip.setContent(new JLabel(p.label));
			}

			@Override
			protected void doRightContext(final MouseEvent b) {
				// nothing
			}

		};
		// createPoints also sets max, min and cats, so it must run before the checks and axes
		// below.
		final DefaultChartModel points = createPoints();
		// Parsed as rowCount == 0 || (max == min && max == 0): with no rows max and min are still
		// at their seeds, and if every y is zero there is nothing to scale.
		if (monteTable.getRowCount() == 0 || NumberUtil.equal(max, min)
				&& NumberUtil.equal(max, 0)) {
			errorMessage = new JLabel(
					"<HTML>"
							+ Styles.Fonts.s5("Your values must have returns for this chart to be meaningful <br> You can create a custom return by adding a <b>score</b> tab."));
			content.add(errorMessage);
			return;
		} else {

			// Pads the top by 10% and keeps it at least 0, and pads a negative bottom by 10%;
			// after NiceScale both ends are rounded to cents and min is forced to at most 0 so
			// bars grow from a zero baseline.
			final double calcmax = Math.max(max, 0) * 1.1;
			if (min < 0) {
				min = min * 1.1;
			}
			final NumberUtil.NiceScale ns = new NumberUtil.NiceScale(min, calcmax, 10, true);
			max = round(ns.getNiceMax());
			min = round(ns.getNiceMin());
			min = Math.min(min, 0);
			// Widens equal ends by 1 each way so the y range is never empty.
			if (max == min) {
				max += 1;
				min -= 1;
			}
			final CategoryAxis xAxis = new CategoryAxis(cats, "Results for "
					+ monteTable.getLabel(xCol));
			xAxis.setLabelVisible(false);
			// Tick labels are rotated by 0.2π (36 degrees) so that long category values fit.
			xAxis.setTickLabelRotation(Math.PI * .2);
			final NumericAxis yAxis = new NumericAxis(new NumericRange(min, max),
					monteTable.getLabel(yCol));
			yAxis.setNumberFormat("###,###,###.##");
			barChart.configureChart(xAxis, yAxis);
			barChart.setRolloverEnabled(true);
			final ChartStyle style = createStyle(new Color(0x79a3d6));
			barChart.setHighlightStyle(ChartColor.red.getHighlight(),
					createStyle(Color.decode("#BD4242")));
			barChart.addModel(points, style);

			content.add(barChart);
			updateUI();
			barChart.setBorder(null);
			barChart.setAllowTickLabelOverlap(true);
			barChart.setAxisLabelPadding(0);
			barChart.setTitleVisible(false);
			barChart.setChartBorder(new LineBorder(Color.blue));

			// Screenshots capture just the chart, not the header.
			dock.screenshot = new Callable<JComponent>() {
				@Override
				public JComponent call() throws Exception {
					return barChart;
				}
			};
		}
	}

	private void createBarChartHeader() {
		final MigPanel header = new MigPanel();
		add(header, "North");
		// Runs only the first time: the axis choices live on the vodel as TextBoxVodels, so they
		// outlast the rebuilds done by update(). The defaults are column 2 for x and column 1 for
		// y.
		if (vodel.xAxisForBarChart == null) {
			this.xCol = 2;
			this.yCol = 1;
			vodel.xAxisForBarChart = vodel.add(new TextBoxVodel());
			vodel.xAxisForBarChart.setValue(monteTable.getName(xCol), false);
			vodel.yAxisForBarChart = vodel.add(new TextBoxVodel());
			vodel.yAxisForBarChart.setValue(monteTable.getName(yCol),
					false);
		}
		final EyeTableModel source = vodel.getSource();
		// Choosing a column stores the index and rebuilds the whole view.
		final TableButton xButton = new TableButton(source,
				vodel.xAxisForBarChart, true) {

			@Override
			public void select(final int col) {
				MonteSlave.this.xCol = col;
				MonteSlave.this.update();
			}
		};
		final TableButton yButton = new TableButton(source,
				vodel.yAxisForBarChart, true) {
			@Override
			public void select(final int col) {
				MonteSlave.this.yCol = col;
				MonteSlave.this.update();
			}
		};
		header.add(new EyeButton("Switch to table") {
			@Override
			public void actionPerformed(final ActionEvent e) {
				showTable = true;
				MonteSlave.this.update();
			}
		});
		header.addSep();
		header.add(xButton, new CC().alignX("right"));
		header.add(yButton, new CC().alignX("right"));
		// A new content panel each time; createBarChart adds either the chart or the error label
		// to it.
		content = new EyeBorderPanel();
		add(content);
		addDebug(header);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private DefaultChartModel createPoints() {
		// Seeds the extremes so the first y replaces both.
		max = -Double.MAX_VALUE;
		min = Double.MAX_VALUE;
		final DefaultChartModel model = new DefaultChartModel("Monte Breakdown");
		// Groups rows by the x cell's equals/hashCode, e.g. rows (A,1.0),(B,2.0),(A,3.0) give
		// point A [1.0, 3.0] and point B [2.0].
		final Map<Object, TablePoint> uniqueValues = new HashMap();
		final ArrayList<TablePoint> list = new ArrayList();
		cats = new CategoryRange();
		for (int r = 0; r < monteTable.getRowCount(); r++) {
			final Object x = monteTable.get(r, xCol);
			// The y column must hold Double values, or this cast throws.
			final double y = (Double) monteTable.get(r, yCol);
			TablePoint point = uniqueValues.get(x);
			if (point == null) {
				final ChartCategory category = new ChartCategory(x);
				cats.add(category);
				point = new TablePoint(category);
				uniqueValues.put(x, point);
				list.add(point);
			}
			point.yVals.add(y);
			max = Math.max(max, y);
			min = Math.min(min, y);
		}
		cats.setSorted(true);
		Collections.sort(list);
		for (final TablePoint point : list) {
			point.init(); // must occur after values are added
			model.addPoint(point);
		}
		return model;
	}

	private void createTable() {
		// Clears the vodel's current widget before it is rendered again as a TableView.
		vodel.clearWidget();
		final TableView tv = (TableView) SwingRenderingService.get()
				.renderVodel(vodel);
		// Docked at the left of the table header; clicking it flips to bar mode.
		tv.tableWidget.header.add(new EyeButton("Switch to bar chart") {
			@Override
			public void actionPerformed(final ActionEvent e) {
				showTable = false;
				MonteSlave.this.update();
			}
		}, new CC().dockWest());
		addDebug(tv.tableWidget.header);
		add(tv);
	}

	/**
	 * One bar per distinct x value; its height stays 0 until init() sets it from the collected y
	 * values.
	 */
	private class TablePoint extends BarChart.BarPoint {

		final List<Double> yVals = new ArrayList<>(); // each call to return
		// has a y value

		public TablePoint(final ChartCategory c) {
			super(c, 0d);
		}

		public void init() {
			// The bar height is the geometric average of every y value gathered for this category.
			score = FinanceUtil.calcGeoAverage(yVals);
			setY(new RealPosition(score));
			// With more than 6 values, a fixed scaled width of 300px makes the long value list in
			// the tooltip wrap.
			if (yVals.size() > 6) {
				label = "<HTML> <body style='width:" + Sizes.scale(300) + "px'>";
			} else {
				label = "<HTML>";
			}

			label += "Geo Average: "
					+ ObjectUtil.format(Double.valueOf(score)) + " <br>"
					+ "Values were " + yVals.toString();
		}

		@Override
		public String toString() {
			return ObjectUtil.format(getX(), ",", getY());
		}
	}
}
