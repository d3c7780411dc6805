package eye.client.batch;

import eye.swing.pick.PickFilterView;

/**
 * Shows the batch page like any screener and, once it is rendered, starts the running job.
 */
public class BatchPickFilterView extends PickFilterView<BatchPickFilterPage> {

	@Override
	protected void doAfterRender() {
		super.doAfterRender();
		ClientJob.instance.doAfterPageLoad();
	}
}
