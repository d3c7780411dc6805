package eye.vodel.common.screen;

import eye.util.event.HandlerRegistration;
import eye.vodel.Vodel;
import eye.vodel.event.ClickVodelEvent;

/**
 * A button; its view fires a {@link ClickVodelEvent} on it when clicked.
 */
public class ButtonVodel extends Vodel {

	public ButtonVodel(String label) {
		setLabel(label);
	}

	public ButtonVodel(String label, ClickVodelEvent.ClickVodelHandler handler) {
		this(label);
		addClickVodelHandler(handler);
	}

	public HandlerRegistration addClickVodelHandler(ClickVodelEvent.ClickVodelHandler handler) {
		// Keep the returned registration to remove the handler later; the two-argument constructor
		// drops it.
		return addHandler(handler, ClickVodelEvent.ClickVodelHandler.class);
	}

}
