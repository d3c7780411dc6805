package eye.client.batch;

import eye.swing.pick.PickFilterView;

/**
 * Shows the batch page like any screener and, once it is rendered, starts the running job.
 */
public class BatchPickFilterView extends PickFilterView<BatchPickFilterPage> {

	/** The job gives the page its records, so it asks for no name. */
	@Override
	protected void doWizard() {
		afterWizard();
	}

	@Override
	protected void doAfterRender() {
		super.doAfterRender();
		// Hands over to the running job only once the page is rendered.
		ClientJob.instance.doAfterPageLoad();
	}
}
