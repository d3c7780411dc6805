/*
 * Keeps the client's index of account records: refs maps each record id to its LoadNode in the
 * navigation tree, and formulaMap holds the non-internal macro leaves used for suggestions.
 * populate fetches the home table from the server, feeds it to the nav tree, optionally refreshes
 * the tool and filter trees, and then schedules an asynchronous pass that attaches backtest
 * summary HTML to pick-filter nodes. Lookups by id, by type and name, or by colon-separated path
 * all read refs, and most of them call ready() first; init() performs the first populate. Edits
 * post typed refs to AccountControl endpoints on the "save" lazy job and then repopulate.
 * Navigation turns a record type and id into a HasAccountPage and pushes it onto, or teleports,
 * the current page's breadcrumbs.
 */
package eye.page.stock;

import eye.client.yaml.HasAccountDataService;
import eye.page.stock.LoadTreeVodel.LoadNode;
import eye.prop.OpType;
import eye.service.ConnectionService;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.swing.EyeWorker;
import eye.swing.S;
import eye.swing.pick.HoldingView;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.transfer.FetchService;
import eye.transfer.HttpConnectionService;
import eye.util.FileUtil;
import eye.util.NamedMap;
import eye.util.StringUtil;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.vodel.common.screen.BreadCrumbsVodel;
import eye.vodel.common.screen.PageLinkVodel;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.school.CoursePage;
import eye.vodel.school.HomeworkFilterPage;
import eye.vodel.term.ImportOp;
import eye.vodel.term.ImportProp;
import eye.vodel.term.OpService;
import eye.vodel.term.Operator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class NavService extends EyeService {

	/**
	 * Global switch checked only by the table overload of addBacktestData; when true, populate
	 * never schedules backtest metadata fetches, but a direct call with a single id still fetches.
	 */
	public static boolean IGNORE_BACKTEST_DATA = false;

	/**
	 * Drops the whole environment and opens a fresh holding page, so no existing page or
	 * breadcrumb survives.
	 */
	public static void emergencyReset() {
		Env.clear();
		new HoldingPage().run();
	}

	public static NavService get() {
		return Env.get().requireService(NavService.class);
	}

	/**
	 * Checks that the ancestors of ref contain the path segments in order, leaf first; split has
	 * already been reversed by the caller, so split[0] is the node's own name. For
	 * "segment:sector:basic materials" the reversed array is [basic materials, sector, segment]:
	 * the walk matches the leaf, climbs until it meets "sector", then keeps climbing from there
	 * for "segment". Segments need not be adjacent, but a later segment must sit at or above the
	 * earlier one, so "sector:segment:basic materials" fails when sector is below segment.
	 */
	private static boolean isPath(LoadNode ref, String[] split) {
		ControlNode f = ref;
		for (int i = 0; i < split.length; i++) {
			String s = split[i];
			boolean foundS = false;
			while (f != null) {
				if (s.equalsIgnoreCase(f.getName())) {
					foundS = true;
					break;
				} else {
					if (f.getParent() instanceof ControlNode) {
						f = (ControlNode) f.getParent();
					} else {
						// Reaching a parent that is not a ControlNode (including a null parent)
						// means the segment was not found anywhere above.
						return false; // done
					}
				}
			}
			if (!foundS) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Keyed by record id; being a LinkedHashMap, every "first match" lookup below depends on
	 * insertion order. populate asserts it is non-empty afterwards.
	 */
	public LinkedHashMap<Long, LoadNode> refs;
	NamedMap<EyeRef> formulaMap;
	public NavTreeVodel navTree;
	/**
	 * Set when an id lookup misses, so the next maybeUpdate repopulates; cleared at the end of
	 * populate.
	 */
	public boolean needsUpdate;

	// when set, the next populate also refreshes the formulas of the tool trees
	public boolean toolsNeedsUpdate;

	public NavService() {
		globalService = true;
		this.useLazyInit = true;
	}

	/**
	 * Walks the home table in the background and fetches backtest summaries for rows whose type
	 * column (index 4) names pickFilter, using the id in column 3.
	 */
	public void addBacktestData(final EyeTable ykMap) {
		if (IGNORE_BACKTEST_DATA) {
			return;
		}
		// we do this on a lazy init so that the other initialization completes first
		runLazy("backtestData!", new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(5000); // best effort to allow other initialization to finish
				} catch (InterruptedException e1) {
					return;
				}
				if (closed) {
					Log.info("NavService closed so exiting adding backtest data");
					return;
				}
				// Stops quietly if the sleep is interrupted or the service closes; the closed flag
				// is rechecked after every fetch because each one is a network call.
				ready();
				assert ServiceEnv.getter != null;
				assert ServiceEnv.get() != null;
				for (int i = 0; i < ykMap.getRowCount(); i++) {
					try {
						// An unknown type name makes valueOf throw, which the catch below logs
						// with the row before moving on to the next row.
						if (EyeType.valueOf((String) ykMap.getValueAt(i, 4)) != EyeType.pickFilter) {
							continue;
						}
						if (closed) {
							Log.info("NavService closed so exiting adding backtest data");
							return;
						}
						addBacktestData((long) (Long) ykMap.getValueAt(i, 3));
						if (closed) {
							return;
						}

					} catch (Throwable e) {
						if (closed) {
							Log.info("exiting backtest data provisioning as nav service is closed");
							return;
						}
						Log.severe("while processing " + ykMap.toPrettyStringRow(i, true), e); // report and continue
					}
				}
				Log.info("Finished adding backtest Data");
			}
		});

	}

	/**
	 * Non-positive ids and ids absent from refs are skipped. The summary is read from the server
	 * address plus "backtest/<id>/summary.html", and every REPORT_URL placeholder in it is
	 * replaced by the backtest base address before it is stored as the node's metaData.
	 */
	public void addBacktestData(long refId) {
		if (refId <= 0) {
			return;
		}
		LoadNode find = refs.get(refId);
		if (find == null) {
			Log.warning("missing ref for " + refId + " so not adding data");
			return;
		}
		String base = HttpConnectionService.get().getAddress() + "backtest";
		String path = base + "/" + refId + "/summary.html";
		try {
			find.metaData = FetchService.get().get(path).replaceAll("REPORT_URL", base);
		} catch (FileUtil.NotFoundException e) {/* ignore */}
	}

	/**
	 * Adds up to 10 macro refs whose names start with the search text; "import " and "$" are
	 * removed first, so "import $Syn" searches for "Syn", and a search that is empty after
	 * trimming adds nothing.
	 */
	public void addFormulaSuggestions(List ret, String search) {
		ready();
		search = search.replace("import ", "").replace("$", "").trim();
		if (search.equals("")) {
			return;
		}
		ensureFormulaMap().fillPrefixKeys(search, ret, 10);
	}

	/**
	 * Gives every user-defined operator an example ref when a matching "Operator 101" node exists;
	 * operators with no match keep their current example.
	 */
	public void associateOpsWithExamples() {
		for (Operator op : OpService.get().getUserList()) {
			if (op.isUserOp()) {
				LoadNode ref = getLoadNodeForOperator(op);
				if (ref != null) {
					op.example = ref.createRef();
				}
			}
		}
	}

	/**
	 * Types without a case here, such as any other EyeType value, fall out of the switch and
	 * throw.
	 */
	public HasAccountPage createPage(EyeType recordType) {
		switch (recordType) {
		case pickFilter:
			return new PickFilterPage();
		case stockPick:
			return new StockPickPage();
		case tradingModel:
			return new TradingModelPage();
		case watchlist:
			return new WatchlistPage();
		case macro:
			return new FormulaPage();
		case course:
			return new CoursePage();
		case homework:
			return new HomeworkFilterPage();
		}
		throw new IllegalStateException("Cannot interpret " + recordType);
	}

	/**
	 * Prints a line for each path whose match result differs from what is expected; the fifth case
	 * must not match because its segments are in the wrong ancestor order.
	 */
	public void debugCheckPaths() {
		debugCheck("operator 101:average since", EyeType.pickFilter, true);
		debugCheck("segment:basic materials", EyeType.pickFilter, true);
		debugCheck("sector:basic materials", EyeType.pickFilter, true);
		debugCheck("segment:sector:basic materials", EyeType.pickFilter, true);
		debugCheck("sector:segment:basic materials", EyeType.pickFilter, false);
		debugCheck("operator 101:when since", EyeType.tradingModel, true);
		System.out.println("Done with debug path");
	}

	/**
	 * Runs on the "save" lazy job: the refs are sent as typed-refs, the tree is reloaded, and any
	 * failure is reported to the environment rather than thrown.
	 */
	public void deleteGroup(final ArrayList<EyeRef> formulas) {

		runLazy("save", () -> {
			{
				try {
					EyeRecord tree = createRefs(formulas);
					/*
					 * nb remove is controlled by removing the sourceRef node
					 */
					ConnectionService.get().put("/AccountControl/deleteGroup", tree.toYaml(), null);
					populate(); // update
				} catch (Throwable e) {
					Env.get().report(e);
				}
			}
		});
	}

	/**
	 * Asks the data service to delete the record; the callback then removes the id from refs,
	 * prunes the tree, and refreshes the nav tree's data.
	 */
	public void deleteNode(final LoadNode node) {
		HasAccountDataService hads = (HasAccountDataService) Env.getDataService();
		get().ready();
		hads.deleteItem(node.getType(), node.id, new Runnable() {

			@Override
			public void run() {
				get().ready(); // force prep
				LoadNode removed = refs.remove(node.id);
				assert removed != null;
				// Removing the node from the tree alone would leave its folders empty, so
				// removeNode climbs to the highest ancestor that has this branch as its only
				// child.
				removeNode(node);
				ensureHome().refresh(VodelRefreshEvent.DATA);
				// The holding view shows watchlists, so it is redrawn only when a watchlist was
				// deleted while the holding page is open.
				if (Env.getPage() instanceof HoldingPage) {
					if (node.getType().equals(EyeType.watchlist)) {
						if (S.root instanceof HoldingView) {
							HoldingView root = (HoldingView) S.root;
							root.updatePage(true);
						}
					}
				}
			}

			// Example: for a leaf that is the only child of folder B, which is the only child of
			// folder A, while A has siblings, the recursion reaches A and detaches A with
			// everything below it.
			protected void removeNode(ControlNode node) {
				ControlNode parent = (ControlNode) node.getParent();
				if (parent != null && parent.getChildCount() == 1) {
					removeNode(parent);
				} else {
					node.removeFromParent();
				}
			}
		});
	}

	/**
	 * Because the field is cleared first, the map is rebuilt from refs on each call and holds only
	 * non-internal macro leaves.
	 */
	public NamedMap<EyeRef> ensureFormulaMap() {
		formulaMap = null; /*
							 * FIX: get rid of this line but we have to work around the fact that we are not updating this in a consistent manner.
							 */
		if (formulaMap == null) {
			formulaMap = new NamedMap<EyeRef>();
			for (LoadNode node : refs.values()) {
				if (node.getType() == EyeType.macro && !node.internal && node.isLeaf()) {
					EyeRef ref = node.createRef();
					formulaMap.put(ref);
				}
			}
		}
		return formulaMap;
	}

	/**
	 * The nav tree is a single global vodel that is moved onto whichever page is current, so
	 * calling this after a page change re-parents it.
	 */
	public NavTreeVodel ensureHome() {
		if (navTree == null) {
			navTree = Env.ensureGlobal(NavTreeVodel.class);
		}
		if (navTree.getParent() != Env.getPage()) {
			Env.getPage().add(navTree);
		}
		return navTree;
	}

	/**
	 * Operators are looked up by the key "<label as file name>-<id>_Macro"; when none exists, a
	 * new ImportOp is built from the ref's HTML description.
	 */
	public Operator ensureImportOp(EyeRef ref) {
		String find = StringUtil.toFileName(ref.recordLabel) + "-" + ref.recordId + "_Macro";
		Operator op = OpService.get().allOperators.get(find);
		if (op != null) {
			return op;
		}
		/*
		 * get details
		 */
		Document doc = Jsoup.parse(ref.recordDescription);
		// The description must contain an h1, whose text becomes the operator name; the first h2,
		// if present, becomes its description.
		String name = doc.getElementsByTag("h1").first().text();
		OpType opType = ImportProp.guessType(ref.recordLabel);
		Elements findDetail = doc.getElementsByTag("h2");

		op = new ImportOp(find, opType, name, name, ref.recordLabel);
		((ImportOp) op).source = ref;

		if (findDetail.size() > 0) {
			String descriptionText = findDetail.first().text();
			op.setDescription(descriptionText);
		}

		return op;
	}

	public EyeRef ensureRef(LoadNode loadNode) {
		return ensureRef(loadNode.id);
	}

	/**
	 * A miss sets needsUpdate before throwing, so the next maybeUpdate reloads refs.
	 */
	public EyeRef ensureRef(Long id) {
		get().ready();
		assert refs != null;
		LoadNode node = refs.get(id);
		if (node == null) {
			needsUpdate = true;
			throw new IllegalStateException("Cannot find " + id);
		}
		return node.createRef();
	}

	/**
	 * Builds a bare ref labelled "link" without consulting refs, so the id is not checked.
	 */
	public EyeRef ensureRef(Long recordId, EyeType type) {
		EyeRef ref = new EyeRef(type);
		ref.recordId = recordId;
		ref.recordLabel = "link";
		return ref;
	}

	public EyeRef ensureSynopsisRef() {
		return getLoadNode("Synopsis", EyeType.macro).createRef();
	}

	/**
	 * Returns the first watchlist in refs insertion order, or null when there is none.
	 */
	public EyeRef getFirstWatchlist() {
		ready();
		for (LoadNode node : refs.values()) {
			if (node.getType() == EyeType.watchlist) {
				return node.createRef();
			}
		}
		return null;
	}

	/**
	 * The home page is the target of the first breadcrumb; with no crumbs, a null or killed
	 * target, or any error (for example, a first crumb whose target is not a HoldingPage), a new
	 * HoldingPage is returned instead.
	 */
	public HoldingPage getHome() {
		/*
		 * if we arrive a new version of data services and close down, we need to create a new HomeView
		 */
		try {
			PageVodel ref = Env.getPage();
			if (ref.crumbs.getChildCount() == 0) {
				return new HoldingPage();
			}
			HoldingPage home = (HoldingPage) ((PageLinkVodel) ref.crumbs.getChild(0)).target;
			if (home == null || home.killed) {
				Log.warning("why is the first link not a home page?");
				home = new HoldingPage();
			}
			return home;
		} catch (Throwable t) {
			ServiceEnv.adminReport(t);
		}
		return new HoldingPage();
	}

	/**
	 * Returns null rather than failing when refs has been cleared.
	 */
	public LoadNode getLoadNode(long id) {
		if (refs == null) { // huh, we just shut down?
			return null;
		}
		return refs.get(id);
	}

	/**
	 * Unlike the single-argument overload, this one also requires the record type to match.
	 */
	public LoadNode getLoadNode(Long id, EyeType type) {
		ready();
		assert refs != null;

		for (LoadNode ref : refs.values()) {
			if (ref.getType() == type && id.equals(ref.id)) {
				return ref;
			}
		}
		return null;
	}

	public final LoadNode getLoadNode(String name) {
		return getLoadNode(name, EyeType.macro);
	}

	public LoadNode getLoadNode(String name, EyeType type) {
		return getLoadNode(name, type, false);
	}

	/**
	 * Searches in this order: the name with underscores replaced by spaces as a pick filter, then
	 * the first alias as a pick filter, then both labels as trading models. For example,
	 * "average_since" becomes "Operator 101:average since", which getLoadNode resolves as the leaf
	 * "average since" under an ancestor named "Operator 101".
	 */
	public LoadNode getLoadNodeForOperator(Operator op) {
		LoadNode n = null;
		String findLabel1 = "Operator 101:" + op.getName().replaceAll("[_]", " ");
		// Names of one character skip the pick-filter lookup, but the same label is still tried
		// for trading models below.
		if (op.getName().length() > 1) {
			n = getLoadNode(findLabel1, EyeType.pickFilter);
		}
		String findLabel2 = null;
		if (n == null && op.syn != null) {
			findLabel2 = "Operator 101:" + op.getAliases()[0];
			n = getLoadNode(findLabel2, EyeType.pickFilter);
		}
		if (n == null) {

			n = getLoadNode(findLabel1, EyeType.tradingModel);
			if (n == null && findLabel2 != null) {
				n = getLoadNode(findLabel2, EyeType.tradingModel);
			}
		}
		if (n == null) {
			StringBuilder pref = new StringBuilder("Missing example for operator " + op.getName());
			if (findLabel2 != null) {
				pref.append(". Could also be known as " + findLabel2);
			}
			Log.info(pref.toString());
		}
		return n;
	}

	/**
	 * Returns only records of the given type that belong to the current user, in refs insertion
	 * order.
	 */
	public List<LoadNode> getMyLoadNodes(EyeType pickfilter) {
		ArrayList<LoadNode> loads = new ArrayList();
		for (LoadNode ref : refs.values()) {
			if (ref.getType() == pickfilter && ref.isMine()) {
				loads.add(ref);
			}
		}
		return loads;
	}

	public LoadNode getMyNode(String name, EyeType type) {
		return getLoadNode(name, type, true);
	}

	/**
	 * The parent is the target of the last breadcrumb; with no crumbs, a new HoldingPage is
	 * returned. The cast to X is unchecked.
	 */
	public <X extends HasAccountPage> X getParentPage() {
		PageLinkVodel last = (PageLinkVodel) ((HasAccountPage) Env.getPage()).crumbs.getLastChild();
		if (last == null) {
			return (X) new HoldingPage();
		}
		return (X) last.target;
	}

	public void goBack() {
		Env.restorePage(getParentPage());
	}

	public final void goForward(EyeRef ref) {
		goForward(ref.recordType, ref.getRecordId());
	}

	public final void goForward(EyeType type) {
		teleportTo(type, null);
	}

	/**
	 * Lets the current account page react to its new child before the child is pushed onto the
	 * breadcrumbs.
	 */
	public void goForward(HasAccountPage newPage) {
		if (Env.getPage() instanceof HasAccountPage) {
			HasAccountPage page = (HasAccountPage) Env.getPage();
			page.doUpdateChildPage(newPage);
		}
		Env.getPage().crumbs.goForwardTo(newPage);
	}

	public final void goForward(LoadNode loadNode) {
		Long id = loadNode.id;
		goForward(loadNode.getType(), id);
	}

	/**
	 * Throws IllegalStateException, and flags needsUpdate, when the id is not in refs.
	 */
	public final void goForward(Long id) {
		EyeRef ref = ensureRef(id);
		goForward(ref);
	}

	public void goHome() {
		Env.restorePage(getHome());
	}

	/**
	 * The group description is stored under the label "Template:<group>", which resolves as the
	 * macro leaf named after the group beneath a "Template" ancestor; the id is sent only when
	 * such a node already exists.
	 */
	public void groupAddDescription(String groupName, String description) {
		runLazy("save", () -> {
			String recordLabel = "Template:" + groupName;
			LoadNode node = getLoadNode(recordLabel);

			ConnectionService connectionService = ConnectionService.get();
			EyeRecord req = new EyeRecord();
			req.set("label", recordLabel);
			req.set("description", description);
			if (node != null) {
				req.set("id", node.id);
			}

			connectionService.put("/FormulaControl/addGroupDescription", req.toYaml(), null);
			populate(); // update
		});
	}

	/**
	 * Asks the server to copy the listed records as a group, then repopulates; failures are
	 * reported, not thrown.
	 */
	public void groupCopy(final ArrayList<EyeRef> formulas) {

		runLazy("save", () -> {
			{
				try {
					EyeRecord tree = createRefs(formulas);
					ConnectionService.get().put("/AccountControl/copyGroup", tree.toYaml(), null);
					populate(); // update
				} catch (Throwable e) {
					Env.get().report(e);
				}
			}
		});
	}

	/**
	 * Sends the refs with the new prefix under "target", then repopulates.
	 */
	public void groupMove(String newPrefix, List<EyeRef> formulas) {
		runLazy("save", () -> {
			{
				try {
					ConnectionService connectionS = ConnectionService.get();
					EyeRecord req = createRefs(formulas);
					req.set("target", newPrefix);
					connectionS.put("/AccountControl/moveGroup", req.toYaml(), null);
					populate(); // update
				} catch (Throwable e) {
					Env.get().report(e);
				}
			}
		});
	}

	/**
	 * Sends the old and new group names so the server can rename them across all listed refs, then
	 * repopulates.
	 */
	public void groupRename(String original, String newName, List<EyeRef> formulas) {
		runLazy("save", () -> {
			{
				try {
					ConnectionService connectionS = ConnectionService.get();
					EyeRecord req = createRefs(formulas);
					req.set("original", original);
					req.set("replacement", newName);
					connectionS.put("/AccountControl/renameGroup", req.toYaml(), null);
					populate(); // update
				} catch (Throwable e) {
					Env.get().report(e);
				}
			}
		});
	}

	@Override
	public boolean isCritical() {
		return true;
	}

	/**
	 * Updates only when the service is ready and something has flagged needsUpdate; otherwise the
	 * reason is logged.
	 */
	public void maybeUpdate() {
		ensureHome(); // just in case
		if (isReady() && needsUpdate) {
			Log.config("request update", "nav");
			update();
		} else {
			Log.config("refuse update as ready:" + isReady() + " needsUpdate:" + needsUpdate, "nav");
		}
	}

	/**
	 * Runs synchronously on the calling thread; update and updateWithNotify move it to a
	 * background job.
	 */
	public void populate() {
		Log.config("start populate", "nav");
		formulaMap = null; // force re-population on refresh
		ensureHome();

		// The request fails through require when the reply has no "home" entry.
		EyeTable list = (EyeTable) Env.getConnectionService().get("AccountControl/getHome", null).require("home");

		ensureHome().populate(list);
		// Tool and filter trees are refreshed only when requested, and the flag is cleared once
		// both have been handled.
		if (toolsNeedsUpdate) {
			ToolTreeVodel tools = Env.getGlobal(ToolTreeVodel.class);
			if (tools != null) {
				tools.updateFormulas();
			}
			FilterControlTreeVodel filters = Env.getGlobal(FilterControlTreeVodel.class);
			if (filters != null) {
				filters.updateFormulas();
			}
			toolsNeedsUpdate = false;
			Log.config("tools updated", "nav");
		}
		Log.config("end populate", "nav");
		needsUpdate = false;
		get().addBacktestData(list); // async
		assert refs.size() > 0 : "uh oh, we did not get any items";
	}

	/**
	 * Sends the current label along with the id and type so the server can check that it is
	 * renaming the expected record.
	 */
	public void rename(LoadNode loadNode, String newLabel) {
		runLazy("save", () -> {
			{
				try {
					ConnectionService connectionS = ConnectionService.get();
					EyeRecord req = new EyeRecord();
					req.set("id", loadNode.id);
					req.set("label", loadNode.getName()); // sanity
					req.set("newLabel", newLabel);
					req.set("type", loadNode.getType());
					connectionS.put("/AccountControl/rename", req.toYaml(), null);
					populate(); // update
				} catch (Throwable e) {
					Env.get().report(e);
				}
			}
		});
	}

	/**
	 * Uses the group rename endpoint with leaf set, so only the single ref is renamed rather than
	 * the whole group.
	 */
	public void rename(String original, String newName, EyeRef ref) {
		List<EyeRef> formulas = ListUtil.create(ref);
		runLazy("save", () -> {
			{
				try {
					ConnectionService connectionS = ConnectionService.get();
					EyeRecord req = createRefs(formulas);
					req.set("original", original);
					req.set("replacement", newName);
					req.set("leaf", true); // just do the one that we passed in
					connectionS.put("/AccountControl/renameGroup", req.toYaml(), null);
					populate(); // update
				} catch (Throwable e) {
					Env.get().report(e);
				}
			}
		});
	}

	/**
	 * The page must not be rendered yet. Without a current page, the new page simply runs. A page
	 * for which the current page is home is pushed as a child crumb; any other page goes through
	 * the breadcrumbs' teleportTo.
	 */
	public void teleportTo(HasAccountPage newPage) {
		assert !newPage.isRendered();
		if (Env.getPage() == null) {
			newPage.run();
			Log.info("We lost our environments before swapping to " + newPage);
			return;
		}
		BreadCrumbsVodel crumbs = Env.getPage().crumbs;
		HasAccountPage page = Env.getPage() instanceof HasAccountPage ? (HasAccountPage) Env.getPage() : null;
		if (page != null && page.isHomeFor(newPage)) {
			crumbs.goForwardTo(newPage);
		} else {
			crumbs.teleportTo(newPage);

		}
	}

	public void teleportTo(LoadNode loadNode) {
		Long id = loadNode.id;
		teleportTo(loadNode.getType(), id);
	}

	/**
	 * Populates on the "update!" lazy job so the caller does not block on the server round trip.
	 */
	public void update() {
		/*
		 * populate on a background thread
		 */
		runLazy("update!", new Runnable() {

			@Override
			public void run() {
				populate();
			}
		});
	}

	/*
	 * populates in the background and reports the message when done
	 */
	public void updateWithNotify(final String message) {
		// Cancels any pending "update!" job so it does not repeat the populate this worker is
		// about to run.
		cancel("update!");
		new EyeWorker() {

			@Override
			protected void doInBackground() {
				NavService.get().populate();
			}

			@Override
			protected void done() {
				ServiceEnv.report(message);
			}
		}.execute();

	}

	@Override
	protected void addLocks() {
		super.addLocks();
		// Registers the lock name used by the backtest job, alongside the locks the base class
		// registers.
		this.new MyLock("backtestData!");
	}

	/**
	 * Each ref is sent as a three-element list [type name, record id, label] under the
	 * "typed-refs" key.
	 */
	protected EyeRecord createRefs(List<EyeRef> formulaRef) {
		EyeRecord ret = new EyeRecord();
		List<List> refs = new ArrayList();
		for (EyeRef next : formulaRef) {
			List list = new ArrayList();
			list.add(next.recordType.name());
			list.add(next.getRecordId());
			list.add(next.recordLabel);
			refs.add(list);
		}
		ret.set("typed-refs", refs);
		return ret;
	}

	/**
	 * Resolves the type to a page class through createPage, so unsupported types throw before
	 * anything is pushed.
	 */
	protected final void goForward(EyeType type, Long id) {
		HasAccountPage newPage = createPage(type);
		newPage.setRecordId(id);
		goForward(newPage);
	}

	/**
	 * Expects to run once, before the service is ready and while refs is still unset; the first
	 * populate loads the records.
	 */
	@Override
	protected void init() {
		assert refs == null;
		assert !isReady();
		populate();// this is a cold call to get the refs
	}

	protected final void teleportTo(EyeType type, Long id) {
		HasAccountPage newPage = createPage(type);
		newPage.setRecordId(id);
		teleportTo(newPage);
	}

	private void debugCheck(String string, EyeType type, final boolean must) {
		LoadNode badImport = getLoadNode(string, type);
		if (must && badImport == null) {
			System.out.println("Missing " + string);
		} else if (!must && badImport != null) {
			System.out.println("path " + string + " should not match " + badImport);
		}
	}

	/**
	 * Names containing colons are split with surrounding spaces removed and reversed, so the last
	 * segment becomes the leaf name to match. Matching ignores case, and when mine is true only
	 * the user's own records count.
	 */
	private LoadNode getLoadNode(String name, EyeType type, boolean mine) {
		String[] split = null;
		if (name.contains(":")) {
			split = name.split(" *: *");
			ArrayUtils.reverse(split);
			name = split[0];
		}
		assert refs != null;
		assert refs.values() != null;
		// The first node in insertion order whose type, name and ancestor path all match wins; a
		// name that matches but sits under the wrong ancestors is passed over.
		for (LoadNode ref : refs.values()) {
			if (ref.getType() == type && ref.getName().equalsIgnoreCase(name)
					&& (!mine || ref.isMine())) {
				if (split == null) {
					return ref;
				}
				if (isPath(ref, split)) {
					return ref;
				}
			}
		}
		return null;
	}

}
