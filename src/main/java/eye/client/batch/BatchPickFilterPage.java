package eye.client.batch;

import eye.page.stock.PickFilterPage;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.service.MockRenderingService;

/**
 * The screener page a batch job runs its backtests on. It reports through the log instead of
 * dialogs; with useMockUI it shows nothing at all, and the job starts as soon as the page has run.
 */
public class BatchPickFilterPage extends PickFilterPage {

	/**
	 * newInstance carries this over, so a reloaded page keeps the same UI mode.
	 */
	public boolean useMockUI;

	/** Owner of the page's record, or null for the user's own */
	private String account;

	/** for a reload, which copies the page through newInstance */
	public BatchPickFilterPage() {
		this(null);
	}

	public BatchPickFilterPage(String account) {
		this.account = account;
	}

	@Override
	public PageVodel newInstance() {
		// A reload goes through newInstance, so both fields are copied here; otherwise the
		// reloaded page would lose the account and the UI mode.
		BatchPickFilterPage page = (BatchPickFilterPage) super.newInstance();
		page.account = account;
		page.useMockUI = useMockUI;
		return page;
	}

	@Override
	protected void conf(Env env, Mode mode) {
		super.conf(env, mode);
		// The page's own rendering service is removed before one of the batch services takes its
		// place.
		env.removeService(Env.getRenderingService());
		if (useMockUI)
			env.setRenderingService(new MockRenderingService());
		else
			env.setRenderingService(new BatchRenderingService());
	}

	@Override
	protected void onNewRecord() {
		super.onNewRecord();
		// New records get the job's account; with null they stay the user's own.
		if (account != null)
			setRecordAccount(account);
	}
}
