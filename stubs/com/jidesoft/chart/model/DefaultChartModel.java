// Stand-in for com.jidesoft.chart.model, written from the project's call sites only.
package com.jidesoft.chart.model;

import com.jidesoft.chart.annotation.Annotation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A model that keeps its points in a list, in the order they were added.
 */
public class DefaultChartModel implements AnnotatedChartModel {

	private final String name;
	private final List<Chartable> points = new ArrayList<Chartable>();
	private final List<ChartModelListener> listeners = new CopyOnWriteArrayList<ChartModelListener>();
	private boolean annotationsVisible = true;

	public DefaultChartModel() {
		this(null);
	}

	public DefaultChartModel(String name) {
		this.name = name;
	}

	/**
	 * Appends the point and tells the listeners.
	 */
	public void addPoint(Chartable point) {
		points.add(point);
		fireModelChanged();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Chartable getPoint(int index) {
		return points.get(index);
	}

	@Override
	public int getPointCount() {
		return points.size();
	}

	@Override
	public boolean isCyclical() {
		return false;
	}

	@Override
	public Iterator<Chartable> iterator() {
		return new ChartModelIterator(this);
	}

	@Override
	public void addChartModelListener(ChartModelListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeChartModelListener(ChartModelListener listener) {
		listeners.remove(listener);
	}

	/**
	 * This model carries no annotations.
	 */
	@Override
	public int getAnnotationCount() {
		return 0;
	}

	@Override
	public Annotation getAnnotation(int index) {
		throw new IndexOutOfBoundsException("no annotation " + index);
	}

	@Override
	public boolean isAnnotationsVisible() {
		return annotationsVisible;
	}

	@Override
	public void setAnnotationsVisible(boolean visible) {
		annotationsVisible = visible;
	}

	private void fireModelChanged() {
		for (ChartModelListener l : listeners) {
			l.chartModelChanged();
		}
	}
}
