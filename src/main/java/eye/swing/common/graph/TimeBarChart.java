/*
 * Builds a bar chart with one category per period between consecutive dates. Each scaled column
 * gets a bar whose height is its return over the period, in the column's colour. setup narrows the
 * table model to each period in turn, collects the bars and their value range, then sets up a
 * percent y axis that includes zero. The chart installs no zoomer or panner of its own; when the
 * parent view has a chart, that chart's zoomer and panner receive this one's mouse events.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.BarResizePolicy;
import com.jidesoft.chart.axis.CategoryAxis;
import com.jidesoft.chart.axis.NumericAxis;
import com.jidesoft.chart.model.ChartCategory;
import com.jidesoft.range.CategoryRange;

import eye.client.yaml.TimeTableModel;
import eye.swing.Styles;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.MigPanel;
import eye.util.DateUtil;
import eye.util.ObjectUtil;
import eye.vodel.term.TermVodel;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.text.Format;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JLabel;

/**
 *  Show the returns of the scaled columns over consecutive time periods.
 */
public class TimeBarChart extends BarChart {

	String period = "zooming  ";
	CategoryAxis<String> xAxis;
	MigPanel header;
	EyeBorderPanel chartPanel;

	TimeChartView view;

	protected TimeTableModel model;

	/**
	 * setup works on the model parameter, while the field holds the view vodel's source.
	 */
	TimeBarChart(TimeChartView view, TimeTableModel model, ArrayList<Date> dates, Format format) {
		super();

		this.view = view;
		assert view != null;
		this.model = view.vodel.getSource();
		setup(model, dates, format);

	}

	public void setup(TimeTableModel model, ArrayList<Date> dates, Format format) {
		CategoryRange<TimeCategory> chartRange = new CategoryRange<TimeCategory>();
		double max = -Double.MAX_VALUE, min = Double.MAX_VALUE;
		for (int i = 0; i < dates.size() - 1; i++) {
			Date start = dates.get(i);
			Date end = dates.get(i + 1);
			// Each period's range is set on the model in place, so after setup the model is left
			// narrowed to the last period tried. A period with fewer than two rows gets no
			// category.
			model.setRange(start, end, true);
			if (model.getRowCount() < 2) {
				continue;
			} else {
				assert format != null;
				String label = format.format(start);
				TimeCategory pCat = new TimeCategory(label, start);

				chartRange.add((com.jidesoft.range.Category) pCat);
				assert chartRange.contains((com.jidesoft.range.Category) pCat);

				for (int c = 0; c < model.getColumnCount(); c++) {
					if (model.isScaled(c)) {
						String hex = model.getColumnColor(c);
						double value = calculateReturn(model, c);
						// A return of exactly zero adds no bar and leaves min and max unchanged.
						if (value == 0) {
							continue;
						}
						if (value < min) {
							min = value;
						}
						if (value > max) {
							max = value;
						}
						BarPoint p = new BarPoint(pCat, value);
						assert chartRange.contains((com.jidesoft.range.Category) pCat);

						String format2;
						if (value < 0) {
							format2 = "<font color=red>";
						} else {
							format2 = "<font color=green>";
						}
						p.label = "<HTML><h2>"
								+ TermVodel.getLabel(model.getColumnName(c))
								+ "</h2><p>"
								+ DateUtil.displayFormat.format(start)
								+ " up to "
								+ DateUtil.displayFormat.format(end)
								+ "</p>"
								+ format2
								+ "<p> Return: "
								+ ObjectUtil.format(value) + "%";
						p.color = Color.decode(hex);
						ensureModel(hex).addPoint(p);
					}
				}
			}
		}

			// no points were added
			if (max == -Double.MAX_VALUE) {
				max = 0;
				min = 0;
			}
			// The y axis always includes zero, so bars grow from the baseline even when every
			// return is positive or every return is negative.
			min = Math.min(0, min);
			max = Math.max(0, max);

			xAxis = new CategoryAxis(chartRange);
			xAxis.setLabelVisible(false);
			xAxis.setTickLabelRotation(0.6283185307179586D);
		xAxis.setTickFont(Styles.Fonts.small);

			NumericAxis yAxis = new NumericAxis(min, max);
			yAxis.setRange(min, max);
			yAxis.setNumberFormat("#.#'%'");

			configureChart(xAxis, yAxis);
			this.setAutoscrolls(false);
		setVerticalGridLinesVisible(false);
		setBorder(null);

			this.setBarResizePolicy(BarResizePolicy.RESIZE_OFF);
		if (view.chart != null) {
			this.addMouseWheelListener(view.chart.zoomer);
			this.addMouseMotionListener(view.chart.panner);
			this.addMouseListener(view.chart.panner);
	}
		xAxis.setTickLabelOffset(0);
	}

	// the return of column c over the model's current range is its last value
	protected double calculateReturn(TimeTableModel timeMap, int c) {
		double last = timeMap.getLastValue(c);
		return last;
	}

	@Override
	protected void createPopupContent() {
		// The tip is cleared first and only refilled when a bar is under the pointer, so moving
		// off a bar leaves it empty.
		tip.panel.removeAll();
		BarPoint selected = (BarPoint) (this.getCurrentChartPoint());
		if (selected != null) {
			tip.setColor(selected.color);
			tip.panel.add(new JLabel(selected.toString()));

		}
	}

	@Override
	protected void doRightContext(MouseEvent e) {
	}

	@Override
	protected void hookupZoom() {
		// don't do a zoomer
	}

	@Override
	protected void hookupPan() {
		// don't do a panner
	}

	public static final class TimeCategory extends ChartCategory<Date> {

		public String label;
		Date time;

		/**
		 * The date becomes the category's value, while getName returns the formatted label shown
		 * on the x axis.
		 */
		public TimeCategory(String label, Date value) {
			super(value);
			this.label = label;
		}

		@Override
		public String getName() {
			return label;
		}

	}
}
