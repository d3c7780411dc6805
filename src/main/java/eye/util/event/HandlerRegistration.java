package eye.util.event;

import java.util.EventListener;

/** Returned when a handler is added; removeHandler() takes it off again. */
public class HandlerRegistration {

	private final HandlerManager manager;
	private final Class<? extends EventListener> type;
	private final EventListener handler;

	<H extends EventListener> HandlerRegistration(HandlerManager manager, Class<H> type, H handler) {
		this.manager = manager;
		this.type = type;
		this.handler = handler;
	}

	public void removeHandler() {
		// Each call removes one occurrence of the handler, so call it once per registration.
		manager.remove(type, handler);
	}
}
