// Stand-in for com.jidesoft.chart.axis, written from the project's call sites only.
package com.jidesoft.chart.axis;

import com.jidesoft.chart.annotation.AutoPositionedLabel;
import com.jidesoft.range.NumericRange;
import com.jidesoft.range.Range;

import java.awt.Color;
import java.awt.Font;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A numeric axis: its range, how it maps values into it, its ticks and how it looks. A chart
 * listens to its axes and repaints when they change.
 */
public class Axis {

	private Range<?> range = new NumericRange(0, 1);
	private TickCalculator<?> tickCalculator = new DefaultNumericTickCalculator();
	/** ticks of the current range; null until worked out */
	private Tick[] ticks;
	private AxisTransform axisTransform;

	private AutoPositionedLabel label;
	private Font tickFont;
	private Color axisColor = Color.gray;
	private Color tickLabelColor = Color.darkGray;
	private AxisPlacement placement;
	private boolean ticksVisible = true;
	private boolean labelVisible = true;
	private boolean visible = true;
	private double tickLabelRotation;
	private int tickLabelOffset = 2;

	private final List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();

	public Axis() {
	}

	/**
	 * Shows the given range. A config event tells the listeners (the chart repaints); the chart's
	 * own zoom, pan and auto-range pass false and repaint by themselves. Without the tick
	 * calculator the ticks of the previous range are kept.
	 */
	public void setRange(Range<?> range, boolean fireRangeConfigEvent, boolean useTickCalculator) {
		this.range = range;
		if (useTickCalculator) {
			ticks = null;
		}
		if (fireRangeConfigEvent) {
			fireChange();
		}
	}

	public void setRange(Range<?> range, boolean fireRangeConfigEvent) {
		setRange(range, fireRangeConfigEvent, true);
	}

	public void setRange(double lower, double upper) {
		setRange(createRange(lower, upper), true, true);
	}

	/**
	 * Shows lower to upper as set by the chart itself (zoom, pan, auto-range): no config event.
	 */
	public void applyRange(double lower, double upper) {
		setRange(createRange(lower, upper), false, true);
	}

	public Range<?> getRange() {
		return range;
	}

	/**
	 * The shown range as plain numbers, taken now.
	 */
	public Range<?> getOutputRange() {
		return new NumericRange(range.minimum(), range.maximum());
	}

	/**
	 * Where the value falls from the lower end (0) to the upper end (1) of the range, on the
	 * transformed scale when there is a transform.
	 */
	public double fraction(double value) {
		double lo = scale(range.minimum());
		double hi = scale(range.maximum());
		if (hi == lo) {
			return .5;
		}
		return (scale(value) - lo) / (hi - lo);
	}

	/**
	 * The value at a fraction of the range; the inverse of fraction.
	 */
	public double valueAt(double fraction) {
		double lo = scale(range.minimum());
		double hi = scale(range.maximum());
		double p = lo + fraction * (hi - lo);
		return axisTransform == null ? p : axisTransform.inverseTransform(p);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Tick[] getTicks() {
		if (ticks == null) {
			ticks = ((TickCalculator) tickCalculator).calculateTicks(range);
		}
		return ticks;
	}

	public TickCalculator<?> getTickCalculator() {
		return tickCalculator;
	}

	public void setTickCalculator(TickCalculator<?> tickCalculator) {
		this.tickCalculator = tickCalculator;
		ticks = null;
		fireChange();
	}

	public void setAxisTransform(AxisTransform axisTransform) {
		this.axisTransform = axisTransform;
		fireChange();
	}

	public AutoPositionedLabel getLabel() {
		return label;
	}

	public void setLabel(AutoPositionedLabel label) {
		this.label = label;
		fireChange();
	}

	/**
	 * A new label text, keeping the colour and font of the label before.
	 */
	public void setLabel(String text) {
		AutoPositionedLabel old = label;
		AutoPositionedLabel l = new AutoPositionedLabel(text, old == null ? null : old.getColor());
		if (old != null) {
			l.setFont(old.getFont());
		}
		setLabel(l);
	}

	public Font getTickFont() {
		return tickFont;
	}

	public void setTickFont(Font tickFont) {
		this.tickFont = tickFont;
		fireChange();
	}

	public Color getAxisColor() {
		return axisColor;
	}

	public void setAxisColor(Color axisColor) {
		this.axisColor = axisColor;
		fireChange();
	}

	public Color getTickLabelColor() {
		return tickLabelColor;
	}

	public void setTickLabelColor(Color tickLabelColor) {
		this.tickLabelColor = tickLabelColor;
		fireChange();
	}

	public AxisPlacement getPlacement() {
		return placement;
	}

	public void setPlacement(AxisPlacement placement) {
		this.placement = placement;
		fireChange();
	}

	public boolean isTicksVisible() {
		return ticksVisible;
	}

	public void setTicksVisible(boolean ticksVisible) {
		this.ticksVisible = ticksVisible;
		fireChange();
	}

	public boolean isLabelVisible() {
		return labelVisible;
	}

	public void setLabelVisible(boolean labelVisible) {
		this.labelVisible = labelVisible;
		fireChange();
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		fireChange();
	}

	/**
	 * Radians; a rotated label on the x axis ends at its tick and rises to the left of it.
	 */
	public double getTickLabelRotation() {
		return tickLabelRotation;
	}

	public void setTickLabelRotation(double tickLabelRotation) {
		this.tickLabelRotation = tickLabelRotation;
		fireChange();
	}

	/**
	 * Pixels between the end of a tick and its label.
	 */
	public int getTickLabelOffset() {
		return tickLabelOffset;
	}

	public void setTickLabelOffset(int tickLabelOffset) {
		this.tickLabelOffset = tickLabelOffset;
		fireChange();
	}

	public void addChangeListener(ChangeListener l) {
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}

	/**
	 * A range of this axis's kind from lower to upper.
	 */
	protected Range<?> createRange(double lower, double upper) {
		return new NumericRange(lower, upper);
	}

	private double scale(double value) {
		return axisTransform == null ? value : axisTransform.transform(value);
	}

	private void fireChange() {
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : listeners) {
			l.stateChanged(e);
		}
	}
}
