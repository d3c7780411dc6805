// Stand-in for com.jidesoft.chart.model, written from the project's call sites only.
package com.jidesoft.chart.model;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the points of a model by index; left-out points come back as null.
 */
public class ChartModelIterator implements Iterator<Chartable> {

	private final ChartModel model;
	private int next;

	public ChartModelIterator(ChartModel model) {
		this.model = model;
	}

	@Override
	public boolean hasNext() {
		return next < model.getPointCount();
	}

	@Override
	public Chartable next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return model.getPoint(next++);
	}
}
