package eye.page.stock;

import eye.client.service.stock.EqClientAuthService;
import eye.transfer.EyeType;
import eye.vodel.page.Env;
import eye.vodel.term.PageSummaryVodel;

/**
 * An editor page whose formulas are run over market data: it has a tear sheet, the formula that
 * lays out what is shown about one security, and a plot panel customization (cuz).
 */
public abstract class DataEditorPage<GSummary extends PageSummaryVodel> extends EditorPage<GSummary> {

	/**
	 * Key of the user's default tear sheet (its record id) in the account preferences.
	 */
	public static final String TEAR_SHEET = "tearSheet.id";

	public RefVodel tearSheet;

	public CuzVodel cuz;

	@Override
	public void onLoadRecord() {
		super.onLoadRecord();
		// A record that saved a tear sheet keeps it; only an empty one gets the default.
		if (tearSheet.isEmpty()) {
			loadTearSheet();
		}
	}

	/** the tear sheet exists before subclasses build their scaffold, which may use it */
	@Override
	protected void createVodel() {
		tearSheet = add(new RefVodel("tearSheet", EyeType.macro));
		tearSheet.setLabel("Tear Sheet");
		tearSheet.filter = "Tear Sheet";
		cuz = add(new CuzVodel());
		// Runs after tearSheet and cuz are added, so the scaffold it builds can use both.
		super.createVodel();
	}

	/**
	 * Gives an empty tear sheet the user's default one, once the navigation is loaded and only if
	 * the page is still the current one.
	 */
	protected void loadTearSheet() {
		// Hash of the page current now; if another page is current when the task runs, it does
		// nothing.
		final int hash = Env.getPageHash();
		NavService.get().addPending(new Runnable() {
			@Override
			public void run() {
				if (hash != Env.getPageHash()) {
					return;
				}
				// Checked again, since a tear sheet may have been set while the task was pending.
				if (tearSheet.isEmpty()) {
					tearSheet.setValue(EqClientAuthService.get().getUserTearSheet(), false);
				}
			}
		});
	}

	@Override
	protected void onNewRecord() {
		super.onNewRecord();
		// A new record also gets the default, if it has none by then.
		loadTearSheet();
	}

}
