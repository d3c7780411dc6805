package eye.util.event.handler;

import eye.util.event.AbstractEyeEvent;
import eye.util.event.HandlerRegistration;

import java.util.EventListener;

/**
 * A message about a vodel to show next to it: an error, a success message, or, for
 * {@link #CLEAR}, none, which removes the one shown.
 */
public class AlertEvent extends AbstractEyeEvent<AlertEvent.AlertHandler> {

	public interface AlertHandler extends EventListener {

		void onAlert(AlertEvent event);
	}

	public interface HasAlertHandlers {

		HandlerRegistration addAlertHandler(AlertHandler handler);
	}

	/** removes the message shown */
	public static final AlertEvent CLEAR = new AlertEvent(null, false);

	/** the message, null to clear */
	public final String message;
	/**
	 * True for an error, false for a success message; it has no meaning when message is null.
	 */
	public final boolean error;

	public AlertEvent(String message, boolean error) {
		this.message = message;
		this.error = error;
	}

	@Override
	public Class<AlertHandler> getAssociatedType() {
		return AlertHandler.class;
	}

	@Override
	protected void dispatch(AlertHandler handler) {
		handler.onAlert(this);
	}
}
