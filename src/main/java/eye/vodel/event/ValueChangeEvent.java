package eye.vodel.event;

import eye.util.event.AbstractEyeEvent;
import eye.util.event.HandlerRegistration;

import java.util.EventListener;

/**
 * Fired whenever the value of a vodel changes, whether by the user or by code.
 */
public class ValueChangeEvent extends AbstractEyeEvent<ValueChangeEvent.ValueChangeHandler> {

	public interface HasValueChangeHandlers {
		HandlerRegistration addValueChangeHandler(ValueChangeHandler handler);
	}

	public interface ValueChangeHandler extends EventListener {
		void onVodelChange(ValueChangeEvent event);
	}

	/** true if the user made the change, false if code did */
	public final boolean userInput;

	/** the value before the change, if the vodel tells it */
	public Object oldValue;

	public ValueChangeEvent(boolean userInput) {
		// Final and set only here. oldValue stays null unless the code firing the event sets it.
		this.userInput = userInput;
	}

	@Override
	public Class<ValueChangeHandler> getAssociatedType() {
		return ValueChangeHandler.class;
	}

	@Override
	protected void dispatch(ValueChangeHandler handler) {
		// Fired for changes by code as well; handlers check userInput to tell them apart.
		handler.onVodelChange(this);
	}

}
