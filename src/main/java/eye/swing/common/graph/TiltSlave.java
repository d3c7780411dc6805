/*
 * Draws a scatter chart that compares two columns of the time table model period by period. The
 * columns come from the tiltX and tiltY vodels, set through header buttons whose selection
 * triggers a new update. update resolves both columns and then builds the point model and the
 * chart in that order. Only when both columns are scaled does it add the y = x line.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.ZeroAlignedAutoRanger;
import com.jidesoft.chart.annotation.AutoPositionedLabel;
import com.jidesoft.chart.axis.AxisPlacement;
import com.jidesoft.chart.axis.NumericAxis;
import com.jidesoft.chart.fit.LineFitter;
import com.jidesoft.chart.fit.Polynomial;
import com.jidesoft.chart.model.AnnotatedChartModel;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.range.Positionable;
import com.macrofocus.colormap.SimpleColorMap;
import com.macrofocus.crossplatform.swing.SwingFactory;
import com.macrofocus.igraphics.swing.SwingColor;
import com.macrofocus.interval.OpenInterval;
import com.macrofocus.palette.FixedPalette;
import com.macrofocus.palette.InterpolatedPalette;

import eye.swing.ColorGen;
import eye.swing.widget.EyePanel;
import eye.transfer.EyeTableModel;
import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.vodel.common.TextBoxVodel;
import eye.vodel.common.graph.TimeChartVodel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Date;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;

import net.miginfocom.layout.CC;

/**
 * This class does a scatter plot using ScatterChart. Each point is one time
 * slice (weekly, for instance), placed at the returns of the x column and the
 * y column over that slice. When both columns are scaled, points are colored
 * by the difference between the two returns and a neutral diagonal line is
 * drawn: points above it mean the y column returned more in that slice.
 */
public class TiltSlave extends TimePeriodSlave {

	private ScatterChart chart;

	private int xCol;
	private boolean xColScaled;

	private int yCol;
	private boolean yColScaled;

	EyeTableModel source;
	private ScatterChartModel scatterModel;

	private SimpleColorMap colorMap;

	private ColorGen randomColors;

	TiltSlave(TimeChartView parent, String pre) {
		super(parent, pre + " Tilt", "scatter-chart.png");
		setLayout(new BorderLayout());
		DEBUG = false;
		createColors();
		// The trailing spaces match the entries that fillInTimeOptions puts in the period combo,
		// and the period text also appears in the axis labels.
		period = "weekly  ";
	}

	/** The chart is disabled while out of date */
	@Override
	public void setOutOfDate(boolean b) {
		super.setOutOfDate(b);
		// chart stays null until the first update builds it.
		if (chart != null) {
			chart.setEnabled(!b);
		}
	}

	protected void createChartModel() {
		scatterModel = new ScatterChartModel("scatter chart", model);
		// n slice dates give at most n - 1 points: slices d0, d1, d2 give the ranges d0 to d1 and
		// d1 to d2. A range with no rows in slaveTime adds no point, so createPoint always sees at
		// least one row.
		for (int i = 0; i < slices.size() - 1; i++) {
			Date start = slices.get(i);
			Date end = slices.get(i + 1);
			slaveTime.setRange(start, end, true);

			if (slaveTime.getRowCount() != 0) {
				createPoint();
			}
		}
	}

	@Override
	protected void createHeader() {
		super.createHeader();
		// our own xy axis
		setupButton(((TimeChartVodel) view.vodel).tiltY, 2);
		header.add(new JLabel("vs."), new CC().dockEast());
		setupButton(((TimeChartVodel) view.vodel).tiltX, 1);
	}

	@Override
	protected void fillInTimeOptions(DefaultComboBoxModel m) {
		m.addElement("yearly  ");
		m.addElement("quarterly  ");
		m.addElement("monthly  ");
		m.addElement("weekly  ");
		m.addElement("daily  ");
	}

	@Override
	protected String getSlaveToolTip() {
		return ("<HTML>Compare Tilts<br/>");
	}

	@Override
	protected void update() {

		super.update();
		// The column indices and scaled flags must be set before createChartModel and createChart,
		// which both read them. The line comes last because it reads the chart's x axis.
		xCol = model.findColumn(((TimeChartVodel) view.vodel).tiltX.getValue());
		xColScaled = model.isScaled(xCol);

		String y = ((TimeChartVodel) view.vodel).tiltY.getValue();
		yCol = model.findColumn(y);
		yColScaled = model.isScaled(yCol);

		createChartModel();
		createChart();
		if (xColScaled && yColScaled) {
			createAverageLine();
		}
	}

	private void createAverageLine() {
		// AverageLine's eval ignores the coefficients and returns x, so the model is the diagonal
		// y = x over the x axis's current output range.
		Polynomial p = new AverageLine(new double[] { 1 });
		AnnotatedChartModel m = LineFitter.getInstance().createModel(p,
				chart.getXAxis().getOutputRange(), 2);
		ChartStyle cs = new ChartStyle(Color.gray, false, true);
		// don't need to save this or anything
		chart.addModel(m, cs);
	}

	private NumericAxis createAxis(int col, boolean scaled) {
		String label = model.getColumnLabel(col);
		AutoPositionedLabel lab = new AutoPositionedLabel("<HTML><Font color="
				+ model.getColumnColor(col) + "><b>" + label + "</font></b> <br/>" + period
				+ "returns");
		NumericAxis axis = new NumericAxis(lab);
		axis.setPlacement(AxisPlacement.FLOATING);
		if (scaled) {
			axis.setNumberFormat("#.#'%'");
		} else {
			axis.setNumberFormat(NumberUtil.UNIT_FORMAT);
		}
		return axis;
	}

	private void createChart() {
		NumericAxis xAxis = createAxis(xCol, xColScaled);
		NumericAxis yAxis = createAxis(yCol, yColScaled);
		chart = new ScatterChart() {
			@Override
			protected void createPopupContent() {
				// chart here is the outer field, which holds this same instance once the
				// assignment below has run. The nearest model picks the popup: a scatter point
				// shows its label and both values, the fitted line shows its slope, anything else
				// is the neutral line.
				ChartModel m = chart.nearest;
				if (m instanceof ScatterChartModel) {
					ScatterPoint point = (ScatterPoint) chart.selection.getSelected();

					EyePanel wrapper = new EyePanel();
					String tt = createTooltip(point);

					wrapper.add(new JLabel(tt));
					chart.tip.setContent(wrapper);
				} else {
					if ((m == chart.fittedLine)) {
						ChartPoint p1 = (ChartPoint) chart.fittedLine.getPoint(0);
						ChartPoint p2 = (ChartPoint) chart.fittedLine.getPoint(chart.fittedLine.getPointCount()
								- 1);
						// The slope comes from the line's first and last points: from (0, 1) to
						// (10, 6) it is (6 - 1) / (10 - 0) = 0.5.
						double slope = (p2.getY().position() - p1.getY().position())
								/ (p2.getX().position() - p1.getX().position());
						JLabel j = new JLabel("<HTML><b>Regression line</b><br/> Slope is "
								+ ObjectUtil.format(slope));
						chart.tip.setContent(j);
					} else {
						chart.tip.setContent(new JLabel("Neutral Line"));
					}
				}
			}

			private String createTooltip(ScatterPoint point) {
				String tip = "<HTML><h2>" + point.label + "</h2>";
				tip += createToolTipForColumn(xCol, formatPosition(point.getX(), xColScaled));
				tip += createToolTipForColumn(yCol, formatPosition(point.getY(), yColScaled));
				return tip;
			}

			private String formatPosition(Positionable x, boolean xColScaled) {
				if (xColScaled) {
					return NumberUtil.formatAsPercent(x.position());
				} else {
					return NumberUtil.formatWithUnits(x.position());
				}
			}

		};
		chart.chartModel = scatterModel;
		chartPanel.add(chart);
		chart.setLabelThreshhold(12);
		ZeroAlignedAutoRanger autoRanger = new ZeroAlignedAutoRanger();
		// Both axes always include zero, so the origin and the diagonal through it stay in view.
		autoRanger.setAlwaysIncludeXZero(true);
		autoRanger.setAlwaysIncludeYZeros(true);
		chart.setAutoRanger(autoRanger);
		chart.setAutoRanging(true);
		chart.configureChart(xAxis, yAxis, model, .6f);
		chart.limitZoom();
		chart.update();
	}

	private void createColors() {
		final String CODES = "FF0000 00FF08 ";
		// split drops the trailing empty string left by the final space, so exactly two colours
		// are created.
		String codes[] = CODES.split(" ");
		SwingColor[] colors = new SwingColor[codes.length];
		int i = 0;
		for (String c : codes) {
			colors[i++] = new SwingColor(Color.decode("#" + c));
		}

		FixedPalette fixedPalette = new FixedPalette(colors);

		InterpolatedPalette<SwingColor> palette = new InterpolatedPalette(
				SwingFactory.getInstance(), fixedPalette);

		// Return differences from -10 to 20 are spread across the palette interpolated between the
		// two colours.
		colorMap = new SimpleColorMap(SwingFactory.getInstance(), new OpenInterval(-10, 20), palette);
		randomColors = new ColorGen(Color.blue, Color.GRAY, Color.GREEN, Color.YELLOW, Color.ORANGE, Color.PINK);
	}

	// the date range of slave table determines period

	private void createPoint() {

		double xReturn = calculateReturn(slaveTime, xCol);
		double yReturn = calculateReturn(slaveTime, yCol);
		ScatterPoint point = new ScatterPoint(scatterModel, xReturn, yReturn);
		long start = slaveTime.getFirstDate();
		if (xColScaled && yColScaled) {
			// A point with a y return of 3 and an x return of 1 gets the colour for a difference
			// of 2. If either column is unscaled, the colour comes from randomColors instead.
			double diff = yReturn - xReturn;
			assert colorMap != null;
			point.color = (Color) colorMap.getColor(diff).getNativeColor();
		} else {
			point.color = randomColors.next(this);
		}

		long end = slaveTime.getLastDate();

		// Ranges of fewer than three rows are labelled by their start date alone; longer ones by
		// their start and end.
		if (slaveTime.getRowCount() < 3) {
			point.label = ObjectUtil.format(new Date(start));
		} else {
			point.label = DateUtil.format(start, end);
		}
		scatterModel.addPoint(point);
	}

	private String createToolTipForColumn(int col, String x) {
		String label = model.getColumnLabel(col);
		// Each call gives one table row holding the column's label, in its colour, and the value.
		// createTooltip appends the x row and then the y row under the heading.
		String tip = "<tr><td><font color=" + model.getColumnColor(col) + "><b>" + label
				+ "</font></b> </td><td>" + x + "</td></tr></font>";
		return tip;
	}

	private void setupButton(TextBoxVodel vodel, int col) {
		if (vodel.getValue() == null) {
			// Only an empty vodel gets a default: the source's column name at index col and an
			// empty label.
			vodel.setValue(view.vodel.getSource().getColumnName(col), false);
			vodel.setLabel("");
		}
		header.add(new TiltAxisButton(vodel), new CC().dockEast());
	}

	/** The neutral diagonal y = x */
	private final class AverageLine extends Polynomial {
		private AverageLine(double[] c) {
			super(c);
		}

		@Override
		public double eval(double x) {
			return x;
		}

	}

	private final class TiltAxisButton extends TableButton {
		private TiltAxisButton(TextBoxVodel vodel) {
			// Passing true offers every Float column of the source, scaled or not.
			super(TiltSlave.this.view.vodel.getSource(), vodel, true);
		}

		@Override
		protected void select(int c) {
			// The index is unused. TableButton.run has already stored the new name in the vodel,
			// and the triggered update reads it back from tiltX or tiltY.
			triggerUpdate();
		}

	}

}
