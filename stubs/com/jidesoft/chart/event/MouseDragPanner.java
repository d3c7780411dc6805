// Stand-in for com.jidesoft.chart.event, written from the project's call sites only.
package com.jidesoft.chart.event;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.range.Range;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

/**
 * Pans a chart's x axis and primary y axis by dragging with the left button: the data follows the
 * mouse, within the limits set. A continuous panner moves while dragging, otherwise once on
 * release; each move is told to the pan listeners.
 */
public class MouseDragPanner extends MouseAdapter {

	private final Chart chart;
	private boolean horizontalPan;
	private boolean verticalPan;
	private boolean continuous;
	/** lower and upper limit, taken when set; null for none */
	private double[] xLimits;
	private double[] yLimits;
	private final List<PanListener> listeners = new CopyOnWriteArrayList<PanListener>();

	/** where the drag started, null when no drag is going on */
	private Point start;
	private double startXLo, startXHi, startYLo, startYHi;

	public MouseDragPanner(Chart chart, boolean horizontalPan, boolean verticalPan) {
		this.chart = chart;
		this.horizontalPan = horizontalPan;
		this.verticalPan = verticalPan;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (!SwingUtilities.isLeftMouseButton(e)) {
			return;
		}
		start = e.getPoint();
		Range<?> x = chart.getXAxis().getRange();
		Range<?> y = chart.getYAxis().getRange();
		startXLo = x.minimum();
		startXHi = x.maximum();
		startYLo = y.minimum();
		startYHi = y.maximum();
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (start != null && continuous) {
			pan(e);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (start != null && !continuous) {
			pan(e);
		}
		start = null;
	}

	public void addPanListener(PanListener l) {
		listeners.add(l);
	}

	public void setContinuous(boolean continuous) {
		this.continuous = continuous;
	}

	public void setHorizontalPan(boolean horizontalPan) {
		this.horizontalPan = horizontalPan;
	}

	public void setVerticalPan(boolean verticalPan) {
		this.verticalPan = verticalPan;
	}

	public void setXLimits(Range<?> limits) {
		xLimits = new double[] { limits.minimum(), limits.maximum() };
	}

	public void setYLimits(Range<?> limits) {
		yLimits = new double[] { limits.minimum(), limits.maximum() };
	}

	private void pan(MouseEvent e) {
		boolean changed = false;
		if (horizontalPan && chart.getChartWidth() > 0) {
			double shift = -(e.getX() - start.x) / (double) chart.getChartWidth() * (startXHi - startXLo);
			changed |= move(chart.getXAxis(), startXLo + shift, startXHi + shift, xLimits);
		}
		if (verticalPan && chart.getChartHeight() > 0) {
			double shift = (e.getY() - start.y) / (double) chart.getChartHeight() * (startYHi - startYLo);
			changed |= move(chart.getYAxis(), startYLo + shift, startYHi + shift, yLimits);
		}
		if (changed) {
			chart.repaint();
			PanEvent event = new PanEvent(chart);
			for (PanListener l : listeners) {
				l.panChanged(event);
			}
		}
	}

	private static boolean move(Axis axis, double lo, double hi, double[] limits) {
		if (limits != null) {
			if (hi - lo >= limits[1] - limits[0] || lo < limits[0]) {
				hi += limits[0] - lo;
				lo = limits[0];
			} else if (hi > limits[1]) {
				lo -= hi - limits[1];
				hi = limits[1];
			}
		}
		Range<?> r = axis.getRange();
		if (lo == r.minimum() && hi == r.maximum()) {
			return false;
		}
		axis.applyRange(lo, hi);
		return true;
	}
}
