// Stand-in for the program's back-end server, written from the client's call sites only.
package standin.server;

import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The controllers of the record pages, "&lt;dataPath&gt;Control/": load, save, update, backtest,
 * delete and rank records, and the editor pages' calls (getRecord, getTearSheet, backtestAsOf,
 * ensureWatchlist, saveMacro), plus the stock pick's trading model calls, FormulaControl's expand
 * and CustomPropControl's treasury yields. An update is worked out by the page type: a screen for screeners and homeworks, the
 * watch map for watchlists and the home page, the rules' chart for trading models and stock
 * picks, the tables of a course.
 */
final class PageControl {

	private static final Map<String, EyeType> PAGES = new LinkedHashMap<>();
	static {
		PAGES.put("PickFilter", EyeType.pickFilter);
		PAGES.put("Homework", EyeType.homework);
		PAGES.put("StockPick", EyeType.stockPick);
		PAGES.put("TradingModel", EyeType.tradingModel);
		PAGES.put("Watchlist", EyeType.watchlist);
		PAGES.put("Formula", EyeType.macro);
		PAGES.put("Course", EyeType.course);
	}

	private final StandInServer server;

	PageControl(StandInServer server) {
		this.server = server;
	}

	void register() {
		List<String> all = new ArrayList<>(PAGES.keySet());
		all.add("Holding");
		all.add("Account");
		for (String path : all) {
			String root = path + "Control/";
			server.route(root + "delete", this::delete);
			server.route(root + "updateRank", this::updateRank);
			if (!path.equals("Account")) {
				server.route(root + "getRecord", this::getRecord);
				server.route(root + "getTearSheet", call -> server.screener.tearSheet(call.requireBody(), call));
				server.route(root + "backtestAsOf", this::backtestAsOf);
				server.route(root + "ensureWatchlist", this::ensureWatchlist);
				server.route(root + "saveMacro", this::saveMacro);
			}
		}
		// the portfolio page's data service uses the simulator's root; its delete is PortfolioWorld's
		server.route("PortfolioWorld/updateRank", this::updateRank);
		server.route("PortfolioWorld/getRecord", this::getRecord);
		server.route("PortfolioWorld/getTearSheet", call -> server.screener.tearSheet(call.requireBody(), call));
		server.route("PortfolioWorld/backtestAsOf", this::backtestAsOf);
		server.route("PortfolioWorld/ensureWatchlist", this::ensureWatchlist);
		server.route("PortfolioWorld/saveMacro", this::saveMacro);
		for (Map.Entry<String, EyeType> page : PAGES.entrySet()) {
			String root = page.getKey() + "Control/";
			EyeType type = page.getValue();
			server.route(root + "load", call -> load(call));
			server.route(root + "save", call -> save(call, type));
			server.route(root + "update", call -> update(call, type));
			if (type != EyeType.macro && type != EyeType.course) {
				server.route(root + "backtest", call -> backtest(call, type));
			}
		}
		server.route("HoldingControl/update", call -> server.screener.holdings(call));
		server.route("StockPickControl/loadFromTradingModel", this::loadFromTradingModel);
		server.route("StockPickControl/saveToTradingModel", this::saveToTradingModel);
		server.route("FormulaControl/expand", this::expand);
		server.route("CustomPropControl/retrieve", this::customProp);
	}

	/** the custom data the client asks for by key; the stand-in has the treasury yields */
	private Object customProp(Call call) {
		String key = call.requireParam("key");
		if (!key.equals("Qd_USTREASURY.YIELD.3")) {
			throw StandInException.user("The stand-in server has no data for " + key);
		}
		EyeRecord reply = new EyeRecord();
		reply.add(server.market.treasuryTable());
		return reply;
	}

	private Object load(Call call) {
		RecordStore.Entry entry = server.store.require(call.requireLong("id"), call);
		EyeRecord reply = entry.toClient();
		if (entry.type == EyeType.course) {
			reply.addAll(server.courses.tables(entry));
		}
		return reply;
	}

	/** stores the page: the record of the id when the caller owns it, else a new record */
	private Object save(Call call, EyeType type) {
		EyeRecord body = call.requireBody();
		Long id = call.longParam("id");
		if (id == null) {
			id = body.getId();
		}
		RecordStore.Entry entry;
		if (id != null && server.store.get(id) != null) {
			entry = server.store.requireOwn(id, call);
			server.store.update(entry, body);
		} else {
			entry = server.store.create(call.account.name, type, body);
		}
		EyeRecord reply = entry.toClient();
		// the client keeps the strategy it sent: loading it into the page again would add its
		// terms a second time
		reply.remove("strategy");
		if (entry.type == EyeType.course) {
			server.courses.ensureCode(entry);
			reply.addAll(server.courses.tables(entry));
		} else if (Boolean.TRUE.equals(body.get("out-of-date"))) {
			// the client shows a save's reply as an update's and then takes the page as current:
			// a page sent out of date gets the results that its update gives
			reply.addAll(update(call, type));
		}
		return reply;
	}

	private EyeRecord update(Call call, EyeType type) {
		EyeRecord body = call.requireBody();
		switch (type) {
		case pickFilter:
		case homework:
			return server.screener.screen(body, call);
		case watchlist: {
			Long id = call.longParam("id");
			RecordStore.Entry entry = id == null ? null : server.store.require(id, call);
			return server.screener.watch(body, entry, call);
		}
		case stockPick:
		case tradingModel:
			return server.backtester.strack(body, server.backtester.tickerOf(body, call.param("ticker")), call);
		case course:
			return server.courses.tables(server.store.require(call.requireLong("id"), call));
		default:
			return checkFormula(body, call);
		}
	}

	/**
	 * A formula page has nothing to show; its variables are tried on the market, with its template
	 * arguments left without value, for the warnings.
	 */
	private EyeRecord checkFormula(EyeRecord body, Call call) {
		Evaluator evaluator = server.screener.evaluator(call);
		Evaluator.Strategy strategy = Evaluator.parse(body.get("strategy"));
		Evaluator.Scope scope = new Evaluator.Scope(strategy, Evaluator.bind(
				Evaluator.templateArgs(body.getDescription()), new ArrayList<>(), Evaluator.scope(strategy)));
		int today = server.market.lastDay();
		for (Evaluator.Term variable : strategy.variables()) {
			for (Market.Ticker ticker : server.market.tickers) {
				evaluator.eval(variable, scope, ticker, today);
			}
		}
		EyeRecord reply = new EyeRecord();
		evaluator.warn(reply);
		return reply;
	}

	private Object backtest(Call call, EyeType type) throws Exception {
		EyeRecord body = call.requireBody();
		if (type == EyeType.stockPick || type == EyeType.tradingModel) {
			return server.backtester.strack(body, server.backtester.tickerOf(body, call.param("ticker")), call);
		}
		EyeRecord reply = server.backtester.backtestInTime(body, call, null);
		remember(call.longParam("id") != null ? call.longParam("id") : body.getId(), call, reply);
		return reply;
	}

	/** a saved screener's backtest from a date to today, as batch jobs ask for it */
	private Object backtestAsOf(Call call) {
		RecordStore.Entry entry = server.store.require(call.requireLong("id"), call);
		EyeRecord page = entry.toClient();
		// the batch jobs send the date their charts start from (-start)
		if (call.dateParam("date") != null) {
			page.set("meta-start-date", call.dateParam("date"));
		}
		EyeRecord reply = server.backtester.backtest(page, call, null);
		reply.setId(entry.id);
		reply.setLabel(entry.label());
		remember(entry.id, call, reply);
		return reply;
	}

	/** keeps a summary of the backtest of a saved record of the caller, for the explorer */
	private void remember(Long id, Call call, EyeRecord reply) {
		RecordStore.Entry entry = id == null ? null : server.store.get(id);
		if (entry != null && entry.account.equals(call.account.name)) {
			synchronized (server.store) {
				entry.meta.set("lastBacktest", Downloads.lastBacktest(reply));
				server.store.touch(entry);
			}
		}
	}

	private Object getRecord(Call call) {
		return server.store.require(call.requireLong("id"), call).toClient();
	}

	Object delete(Call call) {
		RecordStore.Entry entry = server.store.requireOwn(call.requireLong("id"), call);
		server.store.delete(entry);
		EyeRecord reply = new EyeRecord();
		reply.set("userMessage", "Deleted " + entry.label());
		return reply;
	}

	/** moves a record in its group: 5 to the top, -5 to the bottom, 0 to the middle, 1 or -1 a step */
	private Object updateRank(Call call) {
		RecordStore.Entry entry = server.store.requireOwn(call.requireLong("id"), call);
		long step = call.requireLong("rank");
		synchronized (server.store) {
			int highest = 0;
			int lowest = 0;
			for (RecordStore.Entry other : server.store.own(entry.account, entry.type)) {
				if (other != entry) {
					highest = Math.max(highest, other.rank);
					lowest = Math.min(lowest, other.rank);
				}
			}
			if (step >= 5) {
				entry.rank = highest + 1;
			} else if (step <= -5) {
				entry.rank = lowest - 1;
			} else if (step == 0) {
				entry.rank = 0;
			} else {
				entry.rank += (int) step;
			}
			server.store.touch(entry);
		}
		EyeRecord reply = new EyeRecord();
		reply.set("userMessage", entry.label() + " now has rank " + entry.rank);
		return reply;
	}

	/** the caller's watchlist of that label, made if missing, watching the given tickers too */
	private Object ensureWatchlist(Call call) {
		EyeRecord body = call.requireBody();
		String label = body.getLabel();
		if (label == null || label.trim().isEmpty()) {
			throw StandInException.user("A watchlist needs a label");
		}
		Set<Object> tickers = new LinkedHashSet<>();
		RecordStore.Entry entry = server.store.findOwn(call.account.name, EyeType.watchlist, label.trim());
		if (entry != null && entry.body.get("whitelist") instanceof List) {
			tickers.addAll((List<?>) entry.body.get("whitelist"));
		}
		if (body.get("tickers") instanceof List) {
			for (Object id : (List<?>) body.get("tickers")) {
				Market.Ticker ticker = server.market.find(String.valueOf(id));
				if (ticker == null) {
					throw StandInException.user("The stand-in market has no ticker " + id);
				}
				tickers.add(ticker.id);
			}
		}
		EyeRecord page = entry == null ? new EyeRecord() : RecordStore.clean(entry.body);
		page.setLabel(label.trim());
		page.set("whitelist", new ArrayList<>(tickers));
		if (entry == null) {
			entry = server.store.create(call.account.name, EyeType.watchlist, page);
		} else {
			server.store.update(entry, page);
		}
		return entry.toClient();
	}

	/** stores a formula under its label: the caller's formula of that label is replaced */
	private Object saveMacro(Call call) {
		EyeRecord body = call.requireBody();
		String label = body.getLabel();
		if (label == null || label.trim().isEmpty()) {
			label = call.requireParam("name");
		}
		EyeRecord page = new EyeRecord();
		page.setLabel(label.trim());
		page.setDescription(body.getDescription());
		page.set("strategy", body.get("strategy"));
		RecordStore.Entry entry = server.store.findOwn(call.account.name, EyeType.macro, label.trim());
		if (entry == null) {
			entry = server.store.create(call.account.name, EyeType.macro, page);
		} else {
			server.store.update(entry, page);
		}
		return entry.toClient();
	}

	/** a stock pick page for a ticker traded by a saved trading model */
	private Object loadFromTradingModel(Call call) {
		RecordStore.Entry model = server.store.require(call.requireLong("tradingModelId"), call);
		Market.Ticker ticker = server.market.find(call.requireParam("ticker"));
		if (ticker == null) {
			throw StandInException.user("The stand-in market has no ticker " + call.param("ticker"));
		}
		EyeRecord page = new EyeRecord();
		page.set("strategy", model.body.get("strategy"));
		page.set("security", ticker.id);
		EyeRecord reply = server.backtester.strack(page, ticker, call);
		reply.set("strategy", model.body.get("strategy"));
		reply.set("security", ticker.id);
		reply.setLabel(ticker.symbol);
		reply.setDescription(model.label() + " trading " + ticker.company);
		EyeData ref = new EyeData();
		ref.set("id", model.id);
		ref.setLabel(model.label());
		ref.setDescription(model.description());
		reply.set("tradingModel", ref);
		return reply;
	}

	/** a new trading model made of a stock pick's rules */
	private Object saveToTradingModel(Call call) {
		EyeRecord body = call.requireBody();
		EyeRecord page = new EyeRecord();
		Market.Ticker ticker = server.backtester.tickerOf(body, call.param("ticker"));
		String label = body.getLabel() == null ? ticker.symbol : body.getLabel();
		page.setLabel("Trading model of " + label);
		page.setDescription(body.getDescription());
		page.set("strategy", body.get("strategy"));
		page.set("security", ticker.id);
		return server.store.create(call.account.name, EyeType.tradingModel, page).toClient();
	}

	/**
	 * The strategy with the saved formulas it uses by value ("Import_&lt;id&gt;") written out: their
	 * variables are added to the strategy and each use names the formula's first variable.
	 */
	private Object expand(Call call) {
		EyeData strategy = (EyeData) call.requireBody().get("strategy");
		EyeData out = new EyeData();
		if (strategy != null) {
			out.contents.putAll(strategy.contents);
			Map<String, String> replaced = new LinkedHashMap<>();
			for (Map.Entry<String, Object> root : strategy.getEntries()) {
				collectImports(root.getValue(), replaced, out, call);
			}
			for (Map.Entry<String, Object> root : new ArrayList<>(out.contents.entrySet())) {
				root.setValue(replace(root.getValue(), replaced));
			}
		}
		EyeRecord reply = new EyeRecord();
		reply.set("strategy", out);
		return reply;
	}

	private void collectImports(Object term, Map<String, String> replaced, EyeData out, Call call) {
		if (term instanceof String && ((String) term).startsWith("Import_") && !replaced.containsKey(term)) {
			long id;
			try {
				id = Long.parseLong(((String) term).substring("Import_".length()));
			} catch (NumberFormatException e) {
				return;
			}
			RecordStore.Entry formula = server.store.require(id, call);
			if (!(formula.body.get("strategy") instanceof EyeData)) {
				return;
			}
			Evaluator.Strategy parsed = Evaluator.parse(formula.body.get("strategy"));
			if (parsed.variables().isEmpty()) {
				return;
			}
			replaced.put((String) term, parsed.variables().get(0).name);
			for (Map.Entry<String, Object> root : ((EyeData) formula.body.get("strategy")).getEntries()) {
				String key = root.getKey();
				Object value = root.getValue();
				while (out.contents.containsKey(key)) {
					key = key + "_" + id;
				}
				if (!key.equals(root.getKey()) && value instanceof EyeData) {
					EyeData renamed = new EyeData();
					renamed.contents.putAll(((EyeData) value).contents);
					renamed.setName(key);
					value = renamed;
				}
				out.set(key, value);
				collectImports(root.getValue(), replaced, out, call);
			}
		} else if (term instanceof EyeData) {
			for (Object value : ((EyeData) term).getValues()) {
				collectImports(value, replaced, out, call);
			}
		} else if (term instanceof List) {
			for (Object value : (List<?>) term) {
				collectImports(value, replaced, out, call);
			}
		}
	}

	private static Object replace(Object term, Map<String, String> replaced) {
		if (term instanceof String && replaced.containsKey(term)) {
			return replaced.get(term);
		}
		if (term instanceof EyeData) {
			EyeData copy = new EyeData();
			for (Map.Entry<String, Object> entry : ((EyeData) term).getEntries()) {
				copy.contents.put(entry.getKey(), replace(entry.getValue(), replaced));
			}
			return copy;
		}
		if (term instanceof List) {
			List<Object> copy = new ArrayList<>();
			for (Object value : (List<?>) term) {
				copy.add(replace(value, replaced));
			}
			return copy;
		}
		return term;
	}
}
