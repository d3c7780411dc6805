package eye.util.event;

import java.util.EventListener;

/**
 * An event that is handled by listeners of type H. The listeners are found by
 * {@link #getAssociatedType()}, and each is called through {@link #dispatch(EventListener)}.
 */
public abstract class AbstractEyeEvent<H extends EventListener> {

	/** the listener type this event is delivered to */
	public abstract Class<H> getAssociatedType();

	/** fires this event on the target's handlers */
	public void fireOn(HasHandlers target) {
		// The target decides which handlers receive the event.
		target.fireEvent(this);
	}

	/** calls the method of handler that handles this event */
	protected abstract void dispatch(H handler);
}
