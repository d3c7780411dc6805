/*
 * Serves as the base for pages that edit a strategy. conf installs an EditorDataService along with
 * the prop, ticker, ops and ticker-sorter services. createVodel then ensures the global control
 * tree, has the subclass build the strategy, refreshes navigation and adds a breadcrumb to the
 * holding page. A master list, when set, receives a reference to this page the first time the page
 * gets a record id, and is then dropped.
 */
package eye.page.stock;

import eye.client.service.ClientPropService;
import eye.client.service.stock.EqClientAuthService;
import eye.client.service.stock.TickerSorterService;
import eye.client.yaml.HasAccountDataService;
import eye.service.stock.TickerService;
import eye.vodel.DataVodel;
import eye.vodel.common.AutosaveVodel;
import eye.vodel.common.screen.HeaderVodel;
import eye.vodel.common.screen.PageLinkVodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.term.Ops;
import eye.vodel.term.PageSummaryVodel;
import eye.vodel.term.StrategyVodel;
import eye.vodel.term.TermInfo;

import java.util.List;
import java.util.concurrent.Future;

public abstract class EditorPage<GSummary extends PageSummaryVodel> extends
		HasAccountPage<GSummary> {
	public StrategyVodel strategy;

	public AutosaveVodel autosave;

	private RefListVodel masterList;

	public void copyPage() {
		// Clears the record and appends " Copy" to the current label, so "Alpha" becomes "Alpha
		// Copy".
		clearRecord();
		summary.labelBox.setValue(summary.labelBox.getValue() + " Copy", true);
	}

	public void doFirstUpdate(Future future) {
		// New records and pages that failed to load skip the initial "init" update.
		if (isNewRecord())
			return;
		if (!errorOnLoad) {
			HasAccountDataService.get().update(future, null, "init", null);
		}
	}

	public ToolTreeVodel ensureControlTree() {
		ToolTreeVodel tree = Env.ensureGlobal(ToolTreeVodel.class);
		return tree;
	}

	public String getBlankLabel() {
		return "My " + getRecordType().shortLabel();
	}

	public RefListVodel getMasterList() {
		return masterList;
	}

	@Override
	public PageVodel newInstance() {
		EditorPage page = (EditorPage) super.newInstance();
		// Carries this page's wizard over to the new instance.
		page.wizard = wizard;
		return page;
	}

	public void setMasterList(RefListVodel masterList) {
		this.masterList = masterList;
	}

	@Override
	public void setRecordId(Long recordId) {
		super.setRecordId(recordId);
		if (recordId != null && masterList != null) {
			// Once an id exists, the list receives a ref to this page; clearing masterList makes
			// this happen only once.
			masterList.newRef = new EyeRef(this);
			masterList = null;
		}
	}

	@Override
	public String validate(List<DataVodel> kids) {
		// The strategy type check runs before the base validation of the children.
		strategy.typeCheck();
		return super.validate(kids);
	}

	@Override
	protected void conf(Env env, Mode mode) {
		super.conf(env, mode);
		env.setDataService(new EditorDataService());
		env.ensureService(new ClientPropService());
		env.ensureService(new TickerService());
		env.ensureService(new Ops());
		env.ensureService(new TickerSorterService());
		TermInfo.init();
	}

	@Override
	protected HeaderVodel createHeader() {
		// Expects to be called only while no header is assigned yet.
		assert header == null;
		HeaderVodel vodel = new HeaderVodel();
		vodel.setLabel(getLabel());
		return vodel;
	}

	protected void createScaffold() {
		NavService.get().maybeUpdate();
	}

	protected abstract void createStrategy();

	@Override
	protected void createVodel() {
		super.createVodel();
		ensureControlTree();
		createStrategy();
		createScaffold();
		fixBreadcrumbs();
	}

	/**
	 * The default behavior is to add a bread crumb to the users page. Subclass
	 * to override
	 */
	protected void fixBreadcrumbs() {
		// Runs only when there are no crumbs and this is not already a holding page. The crumb
		// uses the account label when one is available and otherwise the new HoldingPage's default
		// label.
		if (crumbs.getChildCount()==0 && !(this instanceof HoldingPage)) {
			HoldingPage page = new HoldingPage();
			if (EqClientAuthService.get() == null || 
					EqClientAuthService.get().myAccount==null || 
					EqClientAuthService.get().myAccount.recordLabel==null) {
				// do nothing
			} else {
				page.setLabel(EqClientAuthService.get().myAccount.recordLabel);
			}
			crumbs.add(new PageLinkVodel(page));
		}
		
		
		
	}
}
