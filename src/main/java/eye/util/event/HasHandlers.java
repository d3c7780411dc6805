package eye.util.event;

/** Something that event handlers can be added to and that can fire events on them. */
public interface HasHandlers {

	/**
	 * Implementations deliver the event to the handlers of its associated type.
	 */
	void fireEvent(AbstractEyeEvent<?> event);
}
