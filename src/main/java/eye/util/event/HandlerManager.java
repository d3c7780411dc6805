package eye.util.event;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the handlers of one source by listener type, and fires events on them. Handlers may be
 * added or removed while an event is being fired; the change applies to the next event.
 */
public class HandlerManager {

	/** the object whose handlers these are */
	private final Object source;
	private final Map<Class<?>, List<EventListener>> handlers = new HashMap<Class<?>, List<EventListener>>();

	public HandlerManager(Object source) {
		this.source = source;
	}

	public synchronized <H extends EventListener> HandlerRegistration addHandler(Class<H> type, H handler) {
		// Checked only with assertions enabled; otherwise a null handler is stored and fails when
		// an event is dispatched.
		assert handler != null : source + " cannot add a null handler";
		List<EventListener> list = handlers.get(type);
		if (list == null) {
			list = new ArrayList<EventListener>();
			handlers.put(type, list);
		}
		list.add(handler);
		return new HandlerRegistration(this, type, handler);
	}

	/** calls each handler of the event's type, in the order they were added */
	@SuppressWarnings("unchecked")
	public <H extends EventListener> void fireEvent(AbstractEyeEvent<H> event) {
		List<EventListener> current;
		synchronized (this) {
			List<EventListener> list = handlers.get(event.getAssociatedType());
			if (list == null) {
				return;
			}
			// The copy is taken under the lock and the handlers run outside it. A handler may then
			// add or remove handlers, or fire events, without a ConcurrentModificationException or
			// a held lock.
			current = new ArrayList<EventListener>(list);
		}
		for (EventListener handler : current) {
			event.dispatch((H) handler);
		}
	}

	public synchronized int getHandlerCount(Class<? extends EventListener> type) {
		List<EventListener> list = handlers.get(type);
		return list == null ? 0 : list.size();
	}

	/** drops every handler; the source is going away */
	public synchronized void kill() {
		handlers.clear();
	}

	public <H extends EventListener> void removeHandler(Class<H> type, H handler) {
		remove(type, handler);
	}

	synchronized void remove(Class<?> type, EventListener handler) {
		List<EventListener> list = handlers.get(type);
		if (list != null) {
			// Removes only the first equal entry, so a handler added twice needs two removals.
			list.remove(handler);
			if (list.isEmpty()) {
				// Empty lists are dropped, so the map does not keep types that no one listens to;
				// getHandlerCount then reports 0.
				handlers.remove(type);
			}
		}
	}
}
