package eye.util.collection;

import com.google.common.collect.AbstractIterator;

import java.util.Iterator;

/**
 * An Iterable whose subclass produces the elements one at a time in computeNext() and calls
 * endOfData() when there are no more. The state lives in the subclass, so the elements are
 * produced once, across the iterators handed out.
 */
public abstract class AbstractIterable<C> implements Iterable<C> {

	/**
	 * Shared by all iterators of this iterable; set only by endOfData().
	 */
	private boolean ended;

	@Override
	public Iterator<C> iterator() {
		return new AbstractIterator<C>() {
			@Override
			protected C computeNext() {
				// Reset before each call, so only an endOfData() during this call ends the
				// iteration.
				ended = false;
				C next = AbstractIterable.this.computeNext();
				// Here endOfData() is Guava's, which ends this iterator; a null element otherwise
				// passes through.
				return ended ? endOfData() : next;
			}
		};
	}

	/** the next element; when there is none, call endOfData() and return its result */
	protected abstract C computeNext();

	/** marks the end of the elements; returns null for convenience */
	protected final C endOfData() {
		ended = true;
		return null;
	}
}
