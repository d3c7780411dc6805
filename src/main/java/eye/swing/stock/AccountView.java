package eye.swing.stock;

import eye.page.stock.AccountPage;
import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.strack.EyeToolBar;

/**
 * The account settings: the account's summary (name, email, brokerage, courses, default tear
 * sheet) and, for administrators, the administration panel, which docks itself. Every setting is
 * saved as soon as it changes, so the tool bar has no save button.
 */
public class AccountView extends HasAccountView<AccountPage> {

	private EyeDock overview;

	@Override
	public void customizeToolBar(EyeToolBar bar) {
		// The tool bar holds only refresh, with no save button.
		bar.split();
		bar.add(createRefreshButton());
	}

	@Override
	protected void doNullifyFields() {
		super.doNullifyFields();
		overview = null;
	}

	@Override
	protected void doRenderBeforeData() {
		super.doRenderBeforeData();
		overview = S.docker.north("Overview", "account");
	}

	@Override
	protected void doRenderWithData() {
		super.doRenderWithData();
		// After a load error, neither the summary nor the admin panel is rendered, and the
		// overview dock stays empty.
		if (vodel.errorOnLoad) {
			return;
		}
		overview.setContentPane(renderChild(vodel.summary));
		if (vodel.admin != null) {
			// The admin panel docks itself, so the result is not placed here.
			renderChild(vodel.admin);
		}
	}

}
