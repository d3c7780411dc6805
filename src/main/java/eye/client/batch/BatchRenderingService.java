/*
 * Rendering service for batch runs. It logs reported errors instead of showing them and adds the
 * batch pick-filter view to the inherited views.
 */
package eye.client.batch;

import eye.swing.SwingRenderingService;
import eye.util.Interupt;
import eye.util.UserException;
import eye.util.logging.Log;

public class BatchRenderingService extends SwingRenderingService {

	@Override
	public Interupt report(Throwable throwable) {
		// Expected user exceptions are dropped silently, and every call returns an Interupt
		// wrapping the throwable.
		if (throwable instanceof UserException) {
			if (!((UserException)throwable).expected)
				Log.severe("report:"+ throwable.getMessage());
		} else
			Log.severe("report", throwable);
		return new Interupt(throwable);
	}

	@Override
	protected void addViews() {
		super.addViews();
		views.put(BatchPickFilterView.class);
	}

}
