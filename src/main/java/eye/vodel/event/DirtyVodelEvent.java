package eye.vodel.event;

import eye.util.event.AbstractEyeEvent;
import eye.util.event.HandlerRegistration;
import eye.util.event.HasHandlers;

import java.util.EventListener;

/**
 * Fired when a vodel becomes dirty or clean; the handlers are told which, as the vodel is when the
 * event is fired.
 */
public class DirtyVodelEvent extends AbstractEyeEvent<DirtyVodelEvent.DirtyVodelHandler> {

	public interface DirtyVodelHandler extends EventListener {
		void onClean(DirtyVodelEvent event);

		void onDirty(DirtyVodelEvent event);
	}

	public interface HasDirtyVodelHandlers extends HasHandlers {
		HandlerRegistration addDirtyVodelHandler(DirtyVodelHandler handler);

		boolean isDirty();
	}

	/** whether the vodel fired on was dirty */
	private boolean dirty;

	/** the target must have dirty vodel handlers */
	@Override
	public void fireOn(HasHandlers target) {
		// Read once, when fired, so every handler gets the same answer even if one of them changes
		// the state. A target without these handlers throws ClassCastException.
		dirty = ((HasDirtyVodelHandlers) target).isDirty();
		super.fireOn(target);
	}

	@Override
	public Class<DirtyVodelHandler> getAssociatedType() {
		return DirtyVodelHandler.class;
	}

	@Override
	protected void dispatch(DirtyVodelHandler handler) {
		// Each handler gets exactly one of the two calls.
		if (dirty) {
			handler.onDirty(this);
		} else {
			handler.onClean(this);
		}
	}

}
