package eye.vodel.event;

import eye.util.event.AbstractEyeEvent;

import java.util.EventListener;

/**
 * Fired on a vodel, such as a button, that the user clicked.
 */
public class ClickVodelEvent extends AbstractEyeEvent<ClickVodelEvent.ClickVodelHandler> {

	public interface ClickVodelHandler extends EventListener {
		void onVodelClick(ClickVodelEvent event);
	}

	@Override
	public Class<ClickVodelHandler> getAssociatedType() {
		// Picks which of the target's handlers this event reaches.
		return ClickVodelHandler.class;
	}

	@Override
	protected void dispatch(ClickVodelHandler handler) {
		// Every click handler on the vodel gets the same event object.
		handler.onVodelClick(this);
	}

}
