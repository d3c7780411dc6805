package eye.swing.pick;

import eye.client.service.stock.ClientPositionService;
import eye.page.stock.HoldingPage;
import eye.page.stock.PublishMenu;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.menu.EqMenuBar;
import eye.swing.stock.EditorMenu;
import eye.swing.stock.EyeFileMenu;
import eye.swing.stock.WelcomeView;
import eye.util.logging.Log;

import java.util.Date;

/**
 * The home page: a welcome dock with shortcuts, the signals of the account's watchlists and its
 * positions in one map, and the backtests run in the background. The home page has no record of
 * its own, so there is nothing to save or backtest from here.
 */
public class HoldingView extends FilterView<HoldingPage> {

	public EyeDock welcomeDock;

	public EyeDock backtestListDock;

	/**
	 * Set when something the home page shows changed on another page (account name, brokerage);
	 * the page is then loaded again when the user comes back to it.
	 */
	public boolean reloadOnRestore;

	private WelcomeView welcome;

	/**
	 * The File, Editor and Publish menus of the other pages, without FilterView's "Add Plot Panel":
	 * the home page has no trading rules.
	 */
	@Override
	public void addMenuBarItems(EqMenuBar bar) {
		// super is not called, so only these three menus appear. fileMenu is still kept in the
		// field.
		fileMenu = new EyeFileMenu(this, vodel.getRecordType());
		bar.add(fileMenu);
		bar.add(new EditorMenu(this));
		bar.add(new PublishMenu());
	}

	/**
	 * The welcome panel follows the brokerage, which may have been switched while away. A reload
	 * asked for while away replaces this page.
	 */
	@Override
	public void doRestorePage() {
		// If a reload is pending, it returns early, so the welcome panel of the page being
		// replaced is not restored.
		super.doRestorePage();
		if (reloadOnRestore) {
			// The flag is cleared before the reload, so the new page does not reload again.
			reloadOnRestore = false;
			Log.config("Reloading home page on restore", "control.flow");
			reload(true);
			return;
		}
		welcome.doRestore();
	}

	/** the home page always shows what holds today */
	@Override
	public void updateAsOf(Date asOf) {
		// The date asked for is ignored. The user is told, and the page is updated for today.
		SwingRenderingService.get().report("The home page shows today's signals only");
		updatePage(true);
	}

	@Override
	protected EyeButton createBacktestButton() {
		// null leaves the tool bar without a backtest button.
		return null;
	}

	/**
	 * This is left empty, so no backtest menu item is added.
	 */
	@Override
	protected void createBacktestMenuItem(EqMenuBar bar) {
	}

	@Override
	protected EyeButton createSaveButton() {
		// null leaves the tool bar without a save button.
		return null;
	}

	@Override
	protected void doNullifyFields() {
		super.doNullifyFields();
		welcomeDock = null;
		backtestListDock = null;
		welcome = null;
	}

	@Override
	protected void doRenderBeforeData() {
		super.doRenderBeforeData();
		welcome = new WelcomeView();
		// The dock is created before the welcome view is given it.
		welcomeDock = S.docker.north("Welcome", "home", welcome);
		welcome.welcome = welcomeDock;
		// The backtest list dock exists before the data. Its content is set once the data is
		// rendered.
		backtestListDock = BacktestListView.createDock();
	}

	@Override
	protected void doRenderWithData() {
		super.doRenderWithData();
		backtestListDock.setContentPane(renderChild(vodel.backtests));
	}

	@Override
	protected boolean isLabelNeeded() {
		return false;
	}

	/** the map shows the account's positions, so they must be known first */
	@Override
	protected void waitingFor() {
		super.waitingFor();
		// The positions are waited for on top of what the filter page waits for.
		ClientPositionService.get().ready();
	}

}
