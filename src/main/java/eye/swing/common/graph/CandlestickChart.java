/*
 * A candlestick price chart over a table with time in column 0 and High, Low, Open, Close and
 * Volume columns. configureChart turns each row into a CandlePoint whose width grows with its
 * volume, coloured green when rising and red when falling. It also records the full time range as
 * the zoom limit. doSetRange clamps every later window to that limit and refits the price axis to
 * the rows inside it. The popup for a selected candle shows its date, the row's stock tip and the
 * overall price extent.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.axis.NumericAxis;
import com.jidesoft.chart.model.ChartPointOHLC;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.model.Highlight;
import com.jidesoft.chart.render.CandlestickPointRenderer;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.range.NumericRange;
import com.jidesoft.range.TimeRange;

import eye.swing.Colors;
import eye.transfer.EyeTableModel;
import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.JLabel;

import org.jdesktop.swingx.color.ColorUtil;

public class CandlestickChart extends TimeChart {

	private Color green, red;
	private ChartStyle greenStyle, redStyle;
	private CandlestickPointRenderer candlestickRenderer;
	private NumericAxis yAxis;
	private DefaultChartModel candleModel;
	/**
	 * The window last applied by doSetRange, shown in the popup's Range line.
	 */
	private Date from, to;
	private Highlight upHighlight;
	private Highlight downHighlight;
	/**
	 * The full time range captured by limitZoom; doSetRange never lets the window go outside it.
	 */
	TimeRange zoomRange;
	/**
	 * Lowest and highest price over all rows, set by createCandles and shown as Min and Max in the
	 * popup.
	 */
	double  minY, maxY ;
	
	public CandlestickChart() {
	}

	public void configureChart(final EyeTableModel source, final Long from, final Long to) {
		green = new Color(70, 200, 70, 150);
		red = new Color(200, 80, 80, 150);
		greenStyle = new ChartStyle(green).withPoints();
		redStyle = new ChartStyle(red).withPoints();
		upHighlight = new Highlight("up");
		downHighlight = new Highlight("down");
		setHighlightStyle(upHighlight, greenStyle);
		setHighlightStyle(downHighlight, redStyle);
		candlestickRenderer = new CandlestickPointRenderer();
		setPointRenderer(candlestickRenderer);
		setRolloverEnabled(true);
		onlyHorizontalZoom = true;
		// Placeholder range. createCandles replaces it with the real price extent, so the axis
		// must exist before createCandles runs.
		yAxis = new NumericAxis(new NumericRange(0, 0), "Price ($)");
		super.configureChart(yAxis, source, from, to);
		ChartStyle style = new ChartStyle(Color.black, true, false);
		candleModel = createCandles();
		addModel(candleModel, style);
		// This sets zoomRange, which doSetRange reads, so it runs before the adjust timer can
		// change the window.
		limitZoom();
		addAdjustTimer();
	}

	@Override
	public void doSetRange(Date from, Date to, boolean force) {
		// Clamping also forces the axis update, so the axis shows the clamped window even when the
		// caller did not ask for it.
		if (from.before(zoomRange.lower())) {
			from = zoomRange.lower();
			force=true;
		}
		if (to.after(zoomRange.upper())) {
			to = zoomRange.upper();
			force=true;
		}
		this.from = from;
		this.to = to;
		if (force) {
			xAxis.setRange(from.getTime(), to.getTime());
		}
		double min = Double.MAX_VALUE;
		double max = 0;
		int hc = source.findColumn("High");
		int lc = source.findColumn("Low");
		int oc = source.findColumn("Open");
		int cc = source.findColumn("Close");
		for (int i = 0; i < source.getRowCount(); i++) {
			long d  = (Long) source.getValueAt(i, 0);
			// Only rows whose time in column 0 lies inside the window, both ends included, count
			// toward the new price range.
			if((d>= from.getTime()) && d<= to.getTime()) {
			double h = (Double) source.getValueAt(i, hc);
			double l = (Double) source.getValueAt(i, lc);
			double cl = (Double) source.getValueAt(i, cc);
			double o = (Double) source.getValueAt(i, oc);
			
			max = NumberUtil.max(h, l, cl, o, max);
			min = NumberUtil.min(h, l, cl, o, min);
				
			if(min> max) {
				throw new IllegalStateException("how did " + min + " get bigger then " + max + "? " +"\nCurrent values are "+ h+", "+l+", "+o+" to "+cl);
			}
			
			}
		}
		if (min > max) // no rows in the window, keep the current y range
			return;
		if (min > 0 && min < .1) // force full zoom out to start at 0
			min = 0;
		yAxis.setRange(min, max);
	}

	@Override
	public void limitZoom() {
		super.limitZoom();
		TimeRange range = (TimeRange) getXAxis().getRange();
		zoomRange = new TimeRange(range.lower().getTime(), range.upper().getTime());
	}

	@Override
	protected void createPopupContent() {

		// The selected point is cast to CandlePoint; its stored row index picks the source row for
		// the stock tip.
		CandlePoint d = (CandlePoint) nearest.getPoint(selection.getIndex());

		StringBuilder tip2 = new StringBuilder("<html><font color=white>");
		tip2.append(DateUtil.displayFormat.format(d.timestamp));
		tip2.append("</font>");

		tip2.append("<div style='background:#eeeeee'");
		StockChartView.createStockTip(d.getIndex(), source, tip2);

		tip2.append("</table></div>");

		tip2.append("<div style='background:#eeeeee'> Range "+ DateUtil.format(from, to)+"<br><b>Min: </b>   $" + ObjectUtil.format(minY) + "<br><b>Max:</b>$" + ObjectUtil.format(maxY));
		JLabel label = new JLabel(tip2.toString());
		label.setBackground(Colors.alertBackground);
		label.setOpaque(true);
		tip.setContent(label);
		// Open below close picks green, and anything else picks red. The tip background uses alpha
		// 50 and the label uses alpha 250.
		if (d.getOpen() < d.getClose()) {
			tip.setBackground(ColorUtil.setAlpha(green, 50));
			label.setBackground(ColorUtil.setAlpha(green, 250));
		} else {
			tip.setBackground(ColorUtil.setAlpha(red, 50));
			label.setBackground(ColorUtil.setAlpha(red, 250));
		}
	}

	@Override
	protected void doRightContext(final MouseEvent e) {
	}
	
	private DefaultChartModel createCandles() {
		DefaultChartModel model = new DefaultChartModel("Summary");
		maxY = 0;
		minY = Double.MAX_VALUE;

		int hc = source.findColumn("High");
		int lc = source.findColumn("Low");
		int oc = source.findColumn("Open");
		int cc = source.findColumn("Close");
		int volumeColumn = source.findColumn("Volume");

		double volMax = 0;
		// First pass finds the largest volume so each candle's width can be scaled against it. If
		// every volume is 0, each candle gets the base width.
		for (int i = 0; i < source.getRowCount(); i++) {
			double v = (Double) source.getValueAt(i, volumeColumn);

			if (v > volMax) {
				volMax = v;
			}
		}

		for (int i = 0; i < source.getRowCount(); i++) {
			long timestamp = (Long) source.getValueAt(i, 0);
			
			double h = (Double) source.getValueAt(i, hc);
			double l = (Double) source.getValueAt(i, lc);
			double c = (Double) source.getValueAt(i, cc);
			double o = (Double) source.getValueAt(i, oc);
			double vol = (Double) source.getValueAt(i, volumeColumn);
			// candle width in ms: half a day plus up to half a day more, scaled by relative volume
			double volume = 86400000.0 * (volMax > 0 ? vol / volMax : 0) * 1.0 / 2.0 + 43200000.0;

			{
				maxY  = NumberUtil.max(h, l, c, o, maxY);
				minY  = NumberUtil.min(h, l, c, o, minY);
				CandlePoint point = new CandlePoint(timestamp, volume, o, h, l, c, i);
				// Close below open marks the candle down (red); equal or higher marks it up
				// (green).
				point.setHighlight(c < o ? downHighlight : upHighlight);
				model.addPoint(point);
				
			}
		}
		// Sets the first price axis range to the extent of every row, before any window is
		// applied.
		yAxis.setRange(minY, maxY);
		return model;
	}

	public static class CandlePoint extends ChartPointOHLC {

		/**
		 * Row of the source table, used to look up this candle's details for the popup.
		 */
		public int index;
		public long timestamp;

		public CandlePoint(final long timestamp, final double width, final double open, final double high, final double low,
				final double close, final int index) {
			super(timestamp, width, open, high, low, close);
			this.index = index;
			this.timestamp = timestamp;
		}

		public int getIndex() {
			return index;
		}

	}
}
