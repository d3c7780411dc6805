// Stand-in for com.jidesoft.chart.event, written from the project's call sites only.
package com.jidesoft.chart.event;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.range.Range;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Zooms a chart's x axis and primary y axis with the mouse wheel: each notch away from the user
 * shows a fifth less of the range, each notch towards the user a fifth more. Zoomed ranges stay
 * within the limits and range sizes set, and every zoom that changes a range is told to the zoom
 * listeners.
 */
public class MouseWheelZoomer implements MouseWheelListener {

	private static final double STEP = 1.2;

	private final Chart chart;
	private boolean horizontalZoom;
	private boolean verticalZoom;
	/** lower and upper limit, taken when set; null for none */
	private double[] xLimits;
	private double[] yLimits;
	private double minXRangeSize;
	private double maxXRangeSize = Double.MAX_VALUE;
	private double maxYRangeSize = Double.MAX_VALUE;
	private ZoomLocation zoomLocation;
	private final List<ZoomListener> listeners = new CopyOnWriteArrayList<ZoomListener>();

	public MouseWheelZoomer(Chart chart, boolean horizontalZoom, boolean verticalZoom) {
		this.chart = chart;
		this.horizontalZoom = horizontalZoom;
		this.verticalZoom = verticalZoom;
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		double factor = Math.pow(STEP, e.getPreciseWheelRotation());
		boolean changed = false;
		if (horizontalZoom && chart.getChartWidth() > 0) {
			double f = (e.getX() - chart.getXStart()) / (double) chart.getChartWidth();
			changed |= zoom(chart.getXAxis(), f, factor, xLimits, minXRangeSize, maxXRangeSize);
		}
		if (verticalZoom && chart.getChartHeight() > 0) {
			double f = (chart.getYStart() - e.getY()) / (double) chart.getChartHeight();
			changed |= zoom(chart.getYAxis(), f, factor, yLimits, 0, maxYRangeSize);
		}
		if (changed) {
			chart.repaint();
			ChartSelectionEvent event = new ChartSelectionEvent(chart);
			for (ZoomListener l : listeners) {
				l.zoomChanged(event);
			}
		}
	}

	public void addZoomListener(ZoomListener l) {
		listeners.add(l);
	}

	public void setHorizontalZoom(boolean horizontalZoom) {
		this.horizontalZoom = horizontalZoom;
	}

	public void setVerticalZoom(boolean verticalZoom) {
		this.verticalZoom = verticalZoom;
	}

	public void setXLimits(Range<?> limits) {
		xLimits = new double[] { limits.minimum(), limits.maximum() };
	}

	public void setYLimits(Range<?> limits) {
		yLimits = new double[] { limits.minimum(), limits.maximum() };
	}

	public void setMinXRangeSize(double size) {
		minXRangeSize = size;
	}

	public void setMaxXRangeSize(double size) {
		maxXRangeSize = size;
	}

	public void setMaxYRangeSize(double size) {
		maxYRangeSize = size;
	}

	public void setZoomLocation(ZoomLocation zoomLocation) {
		this.zoomLocation = zoomLocation;
	}

	/**
	 * Scales the axis range by factor around the anchor, then fits it to the sizes and limits.
	 */
	private boolean zoom(Axis axis, double fraction, double factor, double[] limits, double minSize,
			double maxSize) {
		double lo = axis.getRange().minimum();
		double hi = axis.getRange().maximum();
		double anchor = zoomLocation == ZoomLocation.MOUSE_CURSOR
				? axis.valueAt(Math.max(0, Math.min(1, fraction)))
				: (lo + hi) / 2;
		double newLo = anchor - (anchor - lo) * factor;
		double newHi = anchor + (hi - anchor) * factor;
		double size = newHi - newLo;
		double wanted = Math.max(minSize, Math.min(maxSize, size));
		if (size > 0 && wanted != size) {
			newLo = anchor - (anchor - newLo) * wanted / size;
			newHi = newLo + wanted;
		}
		if (limits != null) {
			if (newHi - newLo >= limits[1] - limits[0]) {
				newLo = limits[0];
				newHi = limits[1];
			} else if (newLo < limits[0]) {
				newHi += limits[0] - newLo;
				newLo = limits[0];
			} else if (newHi > limits[1]) {
				newLo -= newHi - limits[1];
				newHi = limits[1];
			}
		}
		if (newLo == lo && newHi == hi) {
			return false;
		}
		axis.applyRange(newLo, newHi);
		return true;
	}
}
