/*
 * Abstract time-chart base that plots models taken from an EyeTableModel. It adds keyboard
 * movement of a point tooltip and extra y axes on the trailing side. Each model added through
 * addModel is recorded with its y axis in axisMap, so getPoint can convert that model's data point
 * to pixels on the right scale. findClosest sets nearest and selection from a mouse point, and
 * showSelection places the tooltip at the selected point's pixel location. addYAxis widens a range
 * by ten percent and then reuses or creates a MyAxis, which merges the ranges, colours and labels
 * of every column it carries.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.annotation.AutoPositionedLabel;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.axis.AxisPlacement;
import com.jidesoft.chart.axis.DefaultNumericTickCalculator;
import com.jidesoft.chart.event.PointSelection;
import com.jidesoft.chart.model.AnnotatedChartModel;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.chart.util.Pair;
import com.jidesoft.range.Range;

import eye.client.yaml.TimeTableModel;
import eye.swing.Colors;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.transfer.EyeTableModel;
import eye.util.NumberUtil;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.vodel.page.Env;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.color.ColorUtil;

public abstract class XYChart extends EyeChart {

	protected EyeTableModel source;
	


	public void addKeys() {

		addKeyListener(new KeyListener() {

			public void keyPressed(KeyEvent e) {
				// Key presses with Shift or Alt held are ignored.
				if (e.isShiftDown() || e.isAltDown()) {
					return;
				}
				// Left and right step the selected point index by one. Up and down move 20 pixels
				// to look for another model; screen y grows downward, so Down passes +20.
				switch (e.getKeyCode()) {
				case KeyEvent.VK_RIGHT:
				case KeyEvent.VK_NUMPAD6:
					moveToolTip(1);
					break;
				case KeyEvent.VK_DOWN:
				case KeyEvent.VK_NUMPAD2:
					moveUp(20);
					break;
				case KeyEvent.VK_UP:
				case KeyEvent.VK_NUMPAD8:
					moveUp(-20);
					break;
				case KeyEvent.VK_LEFT:
				case KeyEvent.VK_NUMPAD4:
					moveToolTip(-1);
					break;
				}
			}

			public void keyReleased(KeyEvent e) {
			}

			public void keyTyped(KeyEvent e) {
			}

		});
	}

	/** map between each chart model and its corresponding y Axis (a clone of
	 * another axis) */
	private final HashMap<ChartModel, Axis> axisMap = new HashMap();
	/** keep track of auxiliary axis */
	public final List<MyAxis> auxAxises = new ArrayList();


	public Chart addModel(ChartModel model, Axis yAxis, ChartStyle style) {
		Chart chart = super.addModel(model,yAxis, style);
		yAxis.setTickFont(Styles.Fonts.systemFont);
		// Recording the axis here is what lets getPoint later find the scale for this model.
		axisMap.put(model, yAxis);
		return chart;
	}

	@Override
	public Chart addModel(ChartModel model, ChartStyle style) {
		// Without an explicit axis, the model is placed on the chart's main y axis.
		return addModel(model, getYAxis(), style);
	}

	/**
	 * create an axis to the right of the central axis with specified range.<br>
	 * Look for a reusable auxiliary axis (a cloned half axis on the right
	 * side).<br>
	 * This version is just for cloning axis
	 */
	public Axis addYAxis(Pair<Double,Double> rangePair0,
			Color color, 
			String columnName, TimeChartModel model)
	{

		// expand range
		final double expansion = .1;
		// The pair is widened in place, so the caller sees the new range. For (20, 120): the
		// spread is 100 and the margin 10, giving second 130 and first 10.
		double Target = rangePair0.getSecond();
		double source = rangePair0.getFirst();
		double diff = Target - source; // spread
		double margin = expansion * diff;
		Target += margin;

		rangePair0.setSecond(Target);
		source -= margin;
		// don't bleed if no negative
		if (source > 0 || rangePair0.getFirst() < 0) {
			rangePair0.setFirst(source);
		}

		MyAxis tryAxis;
		// The first axis whose range or column name fits takes the column and widens to hold it.
		for (MyAxis axis : auxAxises) {
			if (axis.accepts(rangePair0)
					|| axis.accepts(columnName)) {
				axis.add(rangePair0, color,
						columnName);
				return axis;
			}
		}
		// The MyAxis constructor adds itself to the chart and to auxAxises, so a later call can
		// reuse it.
		tryAxis = new MyAxis();
		tryAxis.add(rangePair0, color,
				columnName);
		tryAxis.setTickFont(Styles.Fonts.small);
		return tryAxis;

	}

	public void configureChart(Axis xAxis, Axis yAxis, EyeTableModel model2) {
		this.source = model2;
		// Source must be set before configuring. Pan and zoom are added only when the chart does
		// not range automatically.
		assert source != null;
		super.configureChart(xAxis, yAxis);
		if (!isAutoRanging()) {
			addPan();
			addZoom();
		}
	}


	public int findColumn(String column) {
		return getTableModel().findColumn(column);
	}

	/** get column toolTip */
	public String getColumnDescription(String column) {
		// A plotted column takes its tooltip from its environment term only if that term is a
		// ValueTermVodel. Otherwise, or after a logged failure, the table's column description is
		// used, mapped through TermVodel.getLabel.
		if (TermVodel.isPlotted(column)) {
			try {
				TermVodel term =(TermVodel) Env.get(column);
				if (term instanceof ValueTermVodel) {
					return term.getToolTip();
				}
			} catch (Throwable e) {
				Log.warning(e);
				assert false : column + "should have existed";
			}
		}
		String desc = source.getTable().getColumnDescription(column);
		return TermVodel.getLabel(desc);
	}

	public TimeChartModel getModel() {
		return (TimeChartModel) super.getModel();
	}

	public ChartModel nearest;

	public Point getPoint(int i) {
		// Returns null when the index is at or past the point count, or the point is null. Nearest
		// must already be set.
		if (nearest.getPointCount()<= i) return null;
		Chartable point = nearest.getPoint(i);
		if (point == null) {
			return null;
		}
		Point2D.Double doublePoint = new Point2D.Double(point.getX().position(), point.getY().position());
		// The pixel position uses the axis recorded for this model, so the model must have been
		// added through addModel.
		Axis yAxis = axisMap.get(nearest);
		assert yAxis != null;
		return calculatePixelPoint(doublePoint, yAxis);
	}

	public AbstractTableModel getTableModel() {
		return (EyeTableModel) getModel().getDelegate() ;
	}

	public Object getXValue(Point point) {
		findClosest(point);

		// Selection must be non-null after findClosest. Its index is used as the row, and the
		// column is the nearest model's x column.
		int index = selection.getIndex();
		TimeChartModel model = (TimeChartModel) nearest;
		return getTableModel().getValueAt(index, model.getXColumn());
	}

	public void moveToolTip(int i) {
		// The index is not clamped here. showSelection shows nothing for a negative index, and
		// getPoint returns null past the last point.
		selection.setIndex(selection.getIndex() + i);
		showSelection();		
	}

	/** show the selection */
	public boolean showPopup(Point pt) {
		findClosest(pt);
		// True is returned whether or not a point was found.
		if (selection != null) {
			showSelection();
		}
		return true;
	}
	public PointSelection selection;

	protected void findClosest(Point pt) {
		if (pt == null) {
			nearest = null;
			selection = null;
			return;
		}
		nearest = nearestModel(pt);
		if (nearest != null) {
			Chartable point = getCurrentChartPoint();
			// Candle points carry their own row index; for other points the nearest point within
			// the nearest model is chosen.
			if (point instanceof CandlestickChart.CandlePoint) {
				selection = new PointSelection();
				selection.setSelected(point);
				int index =  ((CandlestickChart.CandlePoint) point).getIndex();
				selection.setIndex(index);
			}
			else {
				selection = nearestPoint(pt, nearest);
			}
		}
		else {
			selection = null;
		}
	}

	protected void  showSelection() {
		final int index = selection.getIndex();
		if (index < 0) return;

		Point p = getPoint(index );
		if (p == null) {
			return;
		}
		// Content is rebuilt before the tip is shown. Focus is then requested so the key listener
		// receives the next arrow key.
		createPopupContent();
		tip.show(this, p.x, p.y);
		requestFocus();
	}

	private void moveUp(int i) {
		AnnotatedChartModel nearest = (AnnotatedChartModel) this.nearest;

		Point p = getPoint(selection.getIndex());
		if (p == null) {
			return;
		}
		double y = p.getY();
		// Steps y by i pixels while y stays inside (0, height), stopping at the first point whose
		// nearest model differs. For i=20 from y=100, the checks are at 120, 140 and onward. The
		// same index is then shown on that model.
		while (0  < y && y < getHeight()) {
			y += i;
			p.setLocation(p.getX(), y);
			AnnotatedChartModel model2 = 
					(AnnotatedChartModel) nearestModel(p);
			if (model2 != this.nearest) {
				this.nearest = model2;
				showSelection();
				break;
			}
		}

	}


	/**
	 * Trailing y axis with its own range, shared by every column whose range or name fits.
	 */
	class MyAxis  extends Axis {

		// create a clone axis so it can have multiple chart models have individual
		// scales
		public MyAxis() {
			setPlacement(AxisPlacement.TRAILING);
			XYChart.this.addYAxis(this);
			auxAxises.add(this);
			((DefaultNumericTickCalculator) getTickCalculator()).setNumberFormat(NumberUtil.UNIT_FORMAT);

		}

		private Pair<Double,Double> range;
		private final List<Color> colors = new ArrayList();
		private final List<String> labels = new ArrayList();

		private final List<String> colNames = new ArrayList();

		public boolean accepts(Pair<Double,Double>  targetRange) {
			return ChartUtil.compatableAxis(this.range,targetRange);
		}
		public boolean accepts(String columnName) {
			// Names with no underscore, or "plot_" with a single underscore, never share by name.
			// Otherwise the parts before the last "_" must match, e.g. "plot_rsi_14" and
			// "plot_rsi_28" share "plot_rsi".
			int count = StringUtil.countOf(columnName, "_");
			if ((columnName.startsWith("plot_") && count==1) ||
					count == 0) {

				return false;
			}
			// share if same prefix before the last "_"
			for (String col: colNames) {
				String substringBeforeLast = StringUtils.substringBeforeLast(columnName, "_");
				String substringBeforeLast1 = StringUtils.substringBeforeLast(col, "_");
				if (substringBeforeLast!= null &&
						substringBeforeLast.equals(substringBeforeLast1))
				{
					return true;
				}
			}
			return false;
		}

		public void add(Pair<Double,Double> rangePair, Color color, String colName) {
			// The first pair is kept as given. Later pairs are merged: (5, 50) with (20, 2000)
			// gives min 5 and max 2000, and min then becomes 0.
			if (range == null) {
				range = rangePair;

			} else {
				/* combine with the existing range, starting at 0
				 * when a small positive min meets a large max
				 */
				double min = Math.min(range.getFirst(), rangePair.getFirst());
				double max = Math.max(range.getSecond(), rangePair.getSecond());
				if (min > 0 && min<100 && max>1000) {
					min = 0;
				}
				double val = -Double.MAX_VALUE;
				assert min > -Double.MAX_VALUE : "expected range at min"+ colName + " not correct: My range is greater" +
				(range.getFirst()>val) + " vs new range is greater" +
						(rangePair.getFirst()> val);
				range = new Pair(min, max);
			}
			colors.add(color);
			// Each column label is wrapped in a font tag of its line colour, for use in the axis
			// title.
			labels.add("<font color="
					+ Colors.getHTML(color) + ">"
					+ format(colName) + "</font>");
			colNames.add(colName);
			recalc();
		}


		public void adjustRange(TimeTableModel timeTableModel) {
			// If any column has no range, the method returns and the axis range is left unchanged.
			double lo = Double.MAX_VALUE;
			double hi = Double.MIN_NORMAL;
			for (String col: colNames) {
				Pair<Double,Double> range = timeTableModel.getRange(col);
				if (range == null) return;
				lo = Math.min(range.getFirst(), lo);
				hi = Math.max(hi, range.getSecond());
			}
			setUserRange(lo, hi);
		}

		@Override
		public void setRange(Range<?> range, boolean fireRangeConfigEvent, boolean useTickCalculator) {
			// Range calls that do not fire a range event are ignored by this axis.
			if (fireRangeConfigEvent) {
				super.setRange(range, fireRangeConfigEvent, useTickCalculator);
			}
		}

		public void setUserRange(double lo, double hi) {
			// expand if range is too narrow
			if ( hi - lo < 1 && hi>10) {
				hi = hi+1;
				lo = lo-1;
			}
			if (lo > 0 && lo < 100 && hi > 1000 ) {
				lo = 0;
			}
			else if (lo<0) {
				lo *= 1.1;
			}
			else {
				lo *= .9;
			}
			if (hi>0) {
				hi *= 1.1;
			}
			else {
				hi *= .9;
			}
			setRange(lo, hi);

		}



		/**  count of columns on this axis */
		public int size() {
			return colNames.size();
		}

		public String toString() {
			return colNames.toString();
		}


		// ----------------------- private ------------------------------------

		private void recalc() {
			// add always appends a label before calling this, so labels.get(0) exists.
			setRange(range.getFirst(), range.getSecond());

			Color axisColor;
			// most common case - one line
			if (colors.size() == 1) {
				axisColor = colors.get(0);
			}
			// for 2 interpolate colors on axis
			else if (colors.size() == 2) {
				axisColor = ColorUtil.interpolate(colors.get(0), colors.get(1), .5f);
			}
			else {
				axisColor = Color.DARK_GRAY;
			}
			int scale = Sizes.scale(10);
			String label = "<HTML><div style='margin:" + scale + " px'>";
			label += labels.get(0);
			// concat label parts
			for (int i=1; i<labels.size(); i++) {
				if (i == labels.size()-1) {
					label += " and ";
				}
				else {
					label += ", ";
				}
				label +=labels.get(i);
			}
			setAxisColor(axisColor);
			setTickLabelColor(axisColor);
			AutoPositionedLabel axisLabel = new AutoPositionedLabel(label, axisColor);
			axisLabel.setFont(Styles.Fonts.systemFont);
			setLabel(axisLabel);
			// The trailing placement is set again each time the label is rebuilt.
			setPlacement(AxisPlacement.TRAILING);
		}

	}


}
