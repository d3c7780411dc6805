package eye.vodel.event;

import eye.util.event.AbstractEyeEvent;
import eye.util.event.HandlerRegistration;
import eye.vodel.Vodel;

import java.util.EventListener;

/**
 * Tells the views of a vodel that one of its properties changed. It is run on the rendering
 * thread, where it fires on the vodel's refresh handlers.
 */
public class VodelRefreshEvent extends AbstractEyeEvent<VodelRefreshEvent.VodelRefreshHandler> implements Runnable {

	public interface HasVodelRefreshHandlers {
		HandlerRegistration addVodelRefreshHandler(VodelRefreshHandler handler);
	}

	public interface VodelRefreshHandler extends EventListener {
		void onRefresh(VodelRefreshEvent event);
	}

	public static final Class<VodelRefreshHandler> TYPE = VodelRefreshHandler.class;

	/** the content of the vodel changed */
	public static final String DATA = "data";

	/** the vodel needs to be drawn again */
	public static final String RENDER = "render";

	public final String propName;

	public final Object propValue;

	/** the vodel whose property changed */
	public final Vodel vodel;

	public VodelRefreshEvent(String propName, boolean propValue) {
		// Leaves vodel null, so run() would fire on null. Fire this form with fireOn on a target
		// instead.
		this(propName, propValue, null);
	}

	public VodelRefreshEvent(String propName, Object propValue, Vodel vodel) {
		this.propName = propName;
		this.propValue = propValue;
		this.vodel = vodel;
	}

	@Override
	public Class<VodelRefreshHandler> getAssociatedType() {
		return TYPE;
	}

	/** fires this event on the vodel */
	@Override
	public void run() {
		// Runnable, so the event can be passed to the rendering thread and fired there rather than
		// where it was made.
		fireOn(vodel);
	}

	@Override
	public String toString() {
		// Prints "null" for an event made without a vodel.
		return "refresh " + propName + " of " + vodel;
	}

	@Override
	protected void dispatch(VodelRefreshHandler handler) {
		handler.onRefresh(this);
	}

}
