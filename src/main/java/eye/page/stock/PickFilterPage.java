/*
 * Configures the stock screener page: a strategy whose root term holds a boolean "filter" term,
 * and a PickMapVodel of tickers with a date range. createStrategy makes the root term that
 * createFilter attaches to, and createScaffold installs the PickMapVodel that getRange and
 * customizeDates cast to. When a record loads, the filter is locked down, falling back to a newly
 * created one if none is registered. The date range is reset to today. prepareForStockPick opens a
 * stock pick page for the selected ticker. If this page has no saved trading model, it synthesizes
 * one from the filter.
 */
package eye.page.stock;

import eye.client.yaml.StrategyDatum;
import eye.prop.OpType;
import eye.service.AuthService;
import eye.service.ServiceEnv;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;
import eye.util.DateUtil;
import eye.vodel.common.DateRangeVodel;
import eye.vodel.page.Env;
import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.util.Date;

/**
 * represents internals for a screener,
 * a name, dates, and a filter for securities to include/exclude.
 */
public class PickFilterPage extends FilterPage<PickFilterSummaryVodel> {


	public int scoringMonths = -3;

	public EyeRef defaultWatchlist;

	/** Loading GUI */
	public PickFilterPage() {
		super();
		setName("PickFilterPage");
		// Path segment used to address this page's record data.
		dataPath = "PickFilter";

		setInitialDocks("Overview Results");

	}

	public DateRangeVodel getRange() {
		// The cast holds because createScaffold assigns a PickMapVodel to tickers.
		return ( (PickMapVodel) tickers).range;
	}

	@Override
	public EyeType getRecordType() {
		return EyeType.pickFilter;
	}

	/** Kick off loading behavior */
	@Override
	public void onLoadRecord() {
		super.onLoadRecord();
		// The score term is optional, so a missing one only skips the tooltip.
		TermVodel score = (TermVodel) Env.get("score");

		if (score != null) {
			score.setToolTip("<HTML>Return score applied to all securities that "
					+ "match your filter. " + "  <br>For return scores that do not"
					+ " range between 0 and 2, adjust the "
					+ "Bad/Great return fields.");
		}

		TermVodel filter;
		try {
			// A missing filter is reported to the admin and fails the assertion when assertions
			// are enabled. Otherwise a new filter is created so loading can go on.
			filter = (TermVodel) Env.require("filter");
		}

		catch (IllegalStateException e) {
			ServiceEnv.get().adminReport(e);
			assert false : "Cannot find filter";
			filter = createFilter();
		}

		// Locks the filter term so the user cannot change or remove it.
		filter.readOnlyVar = true;
		filter.setNailedDown(true);
		filter.setToolTip("Filter used to determine if a security should "
				+ "be included in your results");

		customizeDates();

	}

	/**
	 * Improvement: Highlight the stock pick in the table?
	 */
	@Override
	public StockPickPage prepareForStockPick() {

		String ticker = tickers.getSelectedTickerId();
		StockPickPage stockPage = new StockPickPage();

		stockPage.setTicker(ticker);

		// With no saved trading model record, the stock pick page gets a synthetic model built
		// from this screener. Otherwise it reuses the current model value.
		if (getTradingModel().getRecordId() == null) {
			// must have a vodel to have a rule build
			stockPage.tradingModel.setValue(createSlaveTradingModel(), false);
		}

		else {
			stockPage.tradingModel.setValue(getTradingModel().getValue(), false);
		}

		stockPage.browsing = true;
		return stockPage;
	}

	protected ValueTermVodel createFilter() {

		ValueTermVodel root = new ValueTermVodel(OpType.boolOp);
		root.setName("filter");

		root.setToolTip("Filter used to determine if "
				+ "a security should be included in the securities window");

		root.setLocal(false);

		// Requires screenRoot, which createStrategy sets.
		screenRoot.add(root);
		return root;
	}

	@Override
	protected void createScaffold() {
		super.createScaffold();

		// Shown here is the only place tickers is assigned, which the casts elsewhere rely on.
		PickMapVodel tickersVodel = new PickMapVodel("tickers");
		tickers = tickersVodel;
		add(tickersVodel);
		customizeDates();
		add(tickersVodel);
		if (isNewRecord()) {
			setInitialDocks("Tools Editor");
		}

	}

	@Override
	protected void createStrategy() {
		super.createStrategy();

		screenRoot = new RootTermVodel("root", Ops.FILTER_ROOT.getLabel(), null, Ops.FILTER_ROOT);

		strategy.add(screenRoot);

		// The default strategy label is derived from the signed-in user's label.
		strategy.setLabel(AuthService.get().getUserLabel() + "'s Default Stock Filter");

	}


	@Override
	protected PickFilterSummaryVodel createSummary() {
		header.setLabel("Stock Screener");

		PickFilterSummaryVodel summary = new PickFilterSummaryVodel("summary",
				"<HTML>Add a description of your stock screener <b>here</b>. <br/> "
						+ "Please read our <a href=StockScreenerQuickStartOverview> quick start guide </a> "
						+ "to learn how to create Stock Screeners  </HTML>");

		return summary;
	}

	@Override
	protected void onNewRecord() {
		// The filter term is created before the parent's new-record handling runs.
		createFilter();
		super.onNewRecord();
	}

	/**
	 * Builds a trading model reference whose record holds every variable root term plus the filter
	 * saved as a root. A stock pick page can then treat "member of this screener" as a rule. For a
	 * screener labelled "Value", the label becomes "Member of Value".
	 */
	private EyeRef createSlaveTradingModel() {
		// pretend this page is a trading model so we can recycle stock pick page when
		// out of sample!

		EyeRef rule = new EyeRef(EyeType.tradingModel);

		EyeRecord filterRecord = new EyeRecord();

		for (RootTermVodel root : strategy.getRootTerms()) {
			if (root.isVarRoot()) {
				StrategyDatum.saveRootTerm(strategy, filterRecord, root);
			}
		}

		TermVodel var1 = (TermVodel) Env.require("filter");
		StrategyDatum.saveVarAsRoot(strategy, filterRecord, var1);

		// apply record to new rule.
		rule.recordData = filterRecord;

		// and label
		rule.recordLabel = "Member of " + getLabel();
		rule.recordDescription = "Buys when your stock is a member of the " + getLabel() + " Stock Screener";

		return rule;

	}

	/** TODO: get from slot rather than brute force */
	private void customizeDates() {
		// Sets both ends of the ticker map's date range to today's date via DateUtil.getPureDate,
		// without the change flag.
		PickMapVodel map = (PickMapVodel) tickers;

		Date start = DateUtil.getPureDate();

		map.range.high.setValue(start, false);

		Date end = DateUtil.getPureDate();

		map.range.low.setValue(end, false);

	}
}
