/*
 * Displays date-based series on a JIDE chart with a time x-axis and applies pan and zoom results
 * only after a short pause. configureChart builds the TimeAxis before the base configuration runs,
 * and addAdjustTimer registers one AdjustTimer with the zoomer and panner. Each pan or zoom event
 * restarts a Swing timer. When the timer finally fires, the axis's current bounds go through
 * setRange to the subclass's doSetRange. kill detaches every TimeChartModel from its table.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.axis.DefaultTimeTickCalculator;
import com.jidesoft.chart.axis.Tick;
import com.jidesoft.chart.axis.TimeAxis;
import com.jidesoft.chart.event.ChartSelectionEvent;
import com.jidesoft.chart.event.PanEvent;
import com.jidesoft.chart.event.PanListener;
import com.jidesoft.chart.event.ZoomListener;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.range.Range;
import com.jidesoft.range.TimeRange;

import eye.swing.S;
import eye.swing.Styles;
import eye.transfer.EyeTableModel;
import eye.util.DateUtil;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Custom JIDE Chart that works with Date based data. After the user pans or
 * zooms, the visible time range is applied to the chart once a short delay
 * has passed.
 * 
 */
public abstract class TimeChart extends XYChart {
	/**
	 * Debounces pan and zoom: every event restarts the timer, so the range is applied only once
	 * events stop for the initial delay, which is 50 ms after a pan and 100 ms after a zoom.
	 */
	public class AdjustTimer implements PanListener,
			ZoomListener, ActionListener {
		AdjustTimer() {
		}

		@Override
		public void actionPerformed(ActionEvent e){		
			assert SwingUtilities.isEventDispatchThread();
			final TimeAxis a = (TimeAxis) getXAxis();
			final Range r = a.getRange();

			Object lower = r.lower();
			
			Object upper = r.upper();

			Date start = DateUtil.toDate(lower);
			Date end = DateUtil.toDate(upper);
			
			// The zoomed axis bounds become the chart range with updateZoomer false, and the timer
			// is stopped because a Swing Timer otherwise keeps repeating.
			setRange(start, end, false);
			timer.stop();
			setCursor(Cursor.DEFAULT_CURSOR);
		}

		/**
		 * Constructed with 500 ms for both delays, but pan and zoom overwrite the initial delay
		 * before each restart.
		 */
		Timer timer = new Timer(500, this);

		@Override
		public void panChanged(PanEvent e){
			timer.setInitialDelay(50);
			setCursor(Cursor.MOVE_CURSOR);
			poke();
		}

		public void poke() {
			timer.restart();
		}

		@Override
		public void zoomChanged(ChartSelectionEvent e){
			timer.setInitialDelay(100);
			setCursor(Cursor.N_RESIZE_CURSOR);
			poke();
		}

		/**
		 * Applies the same cursor to the chart and to S.root.
		 */
		private void setCursor(int type) {
			TimeChart.this.setCursor(Cursor.getPredefinedCursor(type));
            S.root.setCursor(Cursor.getPredefinedCursor(type));			
		}
	}

	public AdjustTimer adjustRange;

	/**
	 * Empty, so limitZoom does nothing on a TimeChart.
	 */
	@Override
	public void limitZoom() {
	}
	
	protected abstract void doSetRange(Date start, Date end, boolean b);
	
	/**
	 * The time axis must exist before the base configuration, which receives it as this.xAxis
	 * alongside the passed-in axis parameter.
	 */
	protected void configureChart(Axis xAxis, EyeTableModel model, Long start, Long end) {
		onlyHorizontalZoom = true;
		createXAxis(start, end);
		super.configureChart(this.xAxis, xAxis, model);
		addKeys();
	}
	
	public final void setRange(Date startDate, Date endDate, boolean updateZoomer) {
		doSetRange(startDate, endDate, updateZoomer);
	}
	
	public void kill() {
		for (ChartModel m: this.getModels()) {
			if (m instanceof TimeChartModel) {
				((TimeChartModel) m).kill();
			}
		}
	}
	


	public TimeAxis xAxis;
	
	/**
	 * Reuses one AdjustTimer across calls and relies on the inherited zoomer and panner already
	 * existing.
	 */
	public void addAdjustTimer() {
		if (adjustRange == null) {
			adjustRange = new AdjustTimer(); 
		}
		zoomer.addZoomListener(adjustRange);
		panner.addPanListener(adjustRange);
		zoomer.setVerticalZoom(false);
 	}

	private void createXAxis(Long streamstart, Long streamend) {
		TimeRange r = new TimeRange(streamstart, streamend);
		xAxis = new TimeAxis(r);
		
		xAxis.setTickFont(Styles.Fonts.systemFont);
		xAxis.setTicksVisible(true);
		onlyHorizontalZoom = true;
		// labels show the day when ticks fall within one month, otherwise month and year
		xAxis.setTickCalculator(new DefaultTimeTickCalculator() {
			DateFormat yearAndMonth = new SimpleDateFormat("MMM yyyy");
			DateFormat dayFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

			@Override
			public Tick[] calculateTicks(Range<Date> range) {
				Tick[] ticks = super.calculateTicks(range);
				// With fewer than three ticks the current format stays. Otherwise the first two
				// ticks decide: ticks in the same month and year switch to the medium date format,
				// and ticks in different months switch to month and year. Ticks are recalculated
				// only when the format actually changes.
				if (ticks.length > 2) {
					Date t0 = new Date((long) ticks[0].getPosition());
					Date t1 = new Date((long) ticks[1].getPosition());
					if (t0.getMonth() == t1.getMonth()
							&& t0.getYear() == t1.getYear()) {
						if (getDateFormat() != dayFormat) {
							setDateFormat(dayFormat);
							ticks = super.calculateTicks(range);
						}
					} else {
						if (getDateFormat() != yearAndMonth) {
							setDateFormat(yearAndMonth);
							ticks = super.calculateTicks(range);
						}
					}
				}
				return ticks;
			}
		});
	}
}
