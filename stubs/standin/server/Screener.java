// Stand-in for the program's back-end server, written from the client's call sites only.
package standin.server;

import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs screens over the market: the securities a filter picks on the "bought on" date, scored by
 * their return up to the "returned on" date, as the "tickers" table of the result map with its
 * statistics; the watch maps of watchlists and of the home page with their trading signals; and
 * tear sheets.
 */
final class Screener {

	/** the columns every ticker map starts with */
	static final String[] BASE_COLUMNS = { "TickerId", "Ticker", "row-id", "Company", "Sector", "Industry", "MarketCap",
			"Close", "score", "description" };
	static final EyeType[] BASE_TYPES = { EyeType.String, EyeType.String, EyeType.Integer, EyeType.String,
			EyeType.String, EyeType.String, EyeType.Float, EyeType.Price, EyeType.Percent, EyeType.String };

	/** the extra columns of a watch map */
	static final String[] WATCH_COLUMNS = { "action", "weight", "Estimated Value", "position-type", "PickId",
			"Watchlist", "Watchlist_Label", "reason" };
	static final EyeType[] WATCH_TYPES = { EyeType.String, EyeType.Float, EyeType.String, EyeType.String,
			EyeType.Long, EyeType.Long, EyeType.String, EyeType.StringList };

	private final StandInServer server;

	Screener(StandInServer server) {
		this.server = server;
	}

	Evaluator evaluator(Call call) {
		return new Evaluator(server.market, server.store, call.account);
	}

	/** a screen page's update: the tickers its filter picks, with statistics */
	EyeRecord screen(EyeRecord update, Call call) {
		Market market = server.market;
		Date begin = (Date) update.get("begin-date");
		Date end = (Date) update.get("end-date");
		if (begin != null && end != null && end.before(begin)) {
			Date swap = begin;
			begin = end;
			end = swap;
		}
		int d0 = requireDay(begin);
		int d1 = Math.max(d0, requireDay(end));
		Evaluator evaluator = evaluator(call);
		Evaluator.Strategy strategy = Evaluator.parse(update.get("strategy"));
		Evaluator.Scope scope = Evaluator.scope(strategy);
		Evaluator.Term root = strategy.root("filter-stocks");
		Evaluator.Term filter = Evaluator.filterOf(root);
		Evaluator.Term score = strategy.has("score") ? strategy.named.get("score") : null;

		List<Market.Ticker> picked = new ArrayList<>();
		for (Market.Ticker ticker : market.tickers) {
			if (matches(evaluator, filter, scope, ticker, d0)) {
				picked.add(ticker);
			}
		}
		picked.sort((a, b) -> Double.compare(market.close(b, d0) * b.shares, market.close(a, d0) * a.shares));

		Columns extra = new Columns();
		for (Evaluator.Term variable : strategy.variables()) {
			if (variable.name.startsWith("plot_")) {
				extra.add(variable.name + "-filter", variable, scope, d0);
				if (d1 > d0) {
					extra.add(variable.name + "-score", variable, scope, d1);
				}
			} else if (isDetail(variable.name)) {
				extra.add(variable.name, variable, scope, d0);
			}
		}
		addTearSheet(extra, update.get("tearSheet"), evaluator, call, d0);

		EyeTable table = mapTable("tickers", evaluator, extra, picked);
		List<Double> scores = new ArrayList<>();
		for (int row = 0; row < picked.size(); row++) {
			Market.Ticker ticker = picked.get(row);
			Double value;
			if (score != null) {
				value = evaluator.number(score, scope, ticker, d1);
			} else {
				value = d1 > d0 ? returnOf(ticker, d0, d1) : 0.0;
			}
			value = value == null ? Double.NaN : value;
			table.setValueAt(value, row, "score");
			table.setValueAt(market.close(ticker, d0), row, "Close");
			table.setValueAt(market.close(ticker, d0) * ticker.shares, row, "MarketCap");
			scores.add(value);
		}
		EyeData statistics = new EyeData();
		EyeData scoreStats = Market.stats(scores);
		if (d1 > d0) {
			scoreStats.set("S&P 500 avg", returnOf(market.benchmark(), d0, d1));
		}
		statistics.set("score", scoreStats);
		for (String column : extra.names()) {
			if (column.endsWith("-filter") || column.endsWith("-score")) {
				statistics.set(column, columnStats(table, column));
			}
		}
		table.set("statistics", statistics);

		EyeRecord reply = new EyeRecord();
		reply.add(table);
		evaluator.warn(reply);
		return reply;
	}

	/** the one-row tickers table of a tear sheet: the sheet's detail variables for one ticker */
	EyeRecord tearSheet(EyeRecord request, Call call) {
		Market.Ticker ticker = server.market.find(request.getString("ticker"));
		if (ticker == null) {
			throw StandInException.user("The stand-in market has no ticker " + request.get("ticker"));
		}
		Date asOf = (Date) request.get("as-of-date");
		int day = requireDay(asOf);
		Evaluator evaluator = evaluator(call);
		Columns extra = new Columns();
		EyeData ref = new EyeData();
		ref.set("id", request.get("tearSheet"));
		addTearSheet(extra, ref, evaluator, call, day);
		List<Market.Ticker> one = new ArrayList<>();
		one.add(ticker);
		EyeTable table = mapTable("tickers", evaluator, extra, one);
		table.setValueAt(server.market.close(ticker, day), 0, "Close");
		table.setValueAt(server.market.close(ticker, day) * ticker.shares, 0, "MarketCap");
		table.setValueAt(0.0, 0, "score");
		table.set("statistics", new EyeData());
		EyeRecord reply = new EyeRecord();
		reply.add(table);
		reply.setLabel(request.getLabel());
		evaluator.warn(reply);
		return reply;
	}

	/** the variables of the formula a tear sheet ref names, as columns */
	private void addTearSheet(Columns extra, Object ref, Evaluator evaluator, Call call, int day) {
		if (!(ref instanceof EyeData) || !(((EyeData) ref).get("id") instanceof Number)) {
			return;
		}
		RecordStore.Entry sheet = server.store.get(((Number) ((EyeData) ref).get("id")).longValue());
		if (sheet == null || !server.store.canSee(sheet, call.account, call.superAdmin())) {
			return;
		}
		Evaluator.Strategy strategy = Evaluator.parse(sheet.body.get("strategy"));
		Evaluator.Scope scope = Evaluator.scope(strategy);
		for (Evaluator.Term variable : strategy.variables()) {
			if (isDetail(variable.name) && !extra.has(variable.name)) {
				extra.add(variable.name, variable, scope, day);
			}
		}
	}

	/**
	 * The watch map of a watchlist: the securities it watches (its filter's picks, its whitelist
	 * and the picks of its "in" screeners, less its blacklist and the picks of its "out"
	 * screeners), each with the action its trading model (or, without one, its watching) calls for
	 * today; a held security it keeps on its whitelist is held.
	 */
	EyeRecord watch(EyeRecord page, RecordStore.Entry entry, Call call) {
		Evaluator evaluator = evaluator(call);
		EyeTable table = watchTable();
		addWatchRows(table, evaluator, page, entry, call, false);
		EyeRecord reply = new EyeRecord();
		reply.add(finishWatch(withTearSheet(table, page.get("tearSheet"), evaluator, call)));
		evaluator.warn(reply);
		return reply;
	}

	/** the home page's map: the signals of all the account's watchlists, and its positions */
	EyeRecord holdings(Call call) {
		Evaluator evaluator = evaluator(call);
		EyeTable table = watchTable();
		for (RecordStore.Entry entry : server.store.own(call.account.name, EyeType.watchlist)) {
			addWatchRows(table, evaluator, entry.body, entry, call, true);
		}
		Market market = server.market;
		int today = market.lastDay();
		Set<String> listed = new LinkedHashSet<>();
		for (Object[] row : table.getRows()) {
			listed.add((String) row[0]);
		}
		for (Map.Entry<String, String> held : server.positions.held(call.account.name).entrySet()) {
			Market.Ticker ticker = market.find(held.getKey());
			if (ticker == null || listed.contains(ticker.id)) {
				continue;
			}
			Object[] row = baseRow(ticker, table.getRowCount(), today, returnOf(ticker, Math.max(0, today - 63), today));
			addWatchCells(table, row, "hold", 0L, 0L, held.getValue() + " positions", new String[] { "position" });
		}
		EyeRecord reply = new EyeRecord();
		reply.add(finishWatch(withTearSheet(table, call.body == null ? null : call.body.get("tearSheet"), evaluator, call)));
		evaluator.warn(reply);
		return reply;
	}

	private void addWatchRows(EyeTable table, Evaluator evaluator, EyeRecord page, RecordStore.Entry entry, Call call,
			boolean home) {
		Market market = server.market;
		int today = market.lastDay();
		Evaluator.Strategy strategy = Evaluator.parse(page.get("strategy"));
		Evaluator.Scope scope = Evaluator.scope(strategy);
		Evaluator.Term filter = Evaluator.filterOf(strategy.root("watchlist-stocks"));
		boolean hasFilter = filter != null && !(filter.isValue() && filter.value == null) && !filter.disabled;
		Set<String> white = ids(page.get("whitelist"));
		Set<String> black = ids(page.get("blacklist"));
		Set<String> in = picks(page.get("inFilters"), evaluator, call, today);
		Set<String> out = picks(page.get("outFilters"), evaluator, call, today);

		Evaluator.Strategy model = tradingModel(page.get("tradingModel"), call);
		Evaluator.Scope modelScope = model == null ? null : Evaluator.scope(model);
		Evaluator.Term buy = model == null ? null : model.root("buy-after");
		Evaluator.Term sell = model == null ? null : model.root("sell-after");
		Map<String, String> held = server.positions.held(call.account.name);
		long watchlistId = entry == null ? 0L : entry.id;
		String label = entry == null ? page.getLabel() : entry.label();
		long pickId = modelId(page.get("tradingModel"), watchlistId);

		for (Market.Ticker ticker : market.tickers) {
			List<String> reasons = new ArrayList<>();
			if (hasFilter && Boolean.TRUE.equals(evaluator.isTrue(filter, scope, ticker, today))) {
				reasons.add("filter");
			}
			boolean kept = white.contains(ticker.id);
			if (kept) {
				reasons.add("whitelist");
			}
			if (in.contains(ticker.id)) {
				reasons.add("screener");
			}
			boolean excluded = black.contains(ticker.id) || out.contains(ticker.id);
			boolean watched = !reasons.isEmpty() && !excluded;
			boolean holding = held.containsKey(ticker.id);
			if (!watched && !(home && holding && !reasons.isEmpty())) {
				continue;
			}
			boolean buys = buy == null ? watched : Boolean.TRUE.equals(evaluator.isTrue(buy, modelScope, ticker, today));
			boolean sells = sell == null ? !watched : Boolean.TRUE.equals(evaluator.isTrue(sell, modelScope, ticker, today));
			String action;
			if (holding) {
				action = sells && !(watched && kept) ? "sell" : "hold";
			} else {
				action = buys ? "buy" : "none";
			}
			Object[] row = baseRow(ticker, table.getRowCount(), today, returnOf(ticker, Math.max(0, today - 63), today));
			addWatchCells(table, row, action, pickId, watchlistId, label, reasons.toArray(new String[0]));
		}
	}

	private static void addWatchCells(EyeTable table, Object[] base, String action, long pickId, long watchlistId,
			String label, String[] reasons) {
		Object[] row = new Object[table.getColumnCount()];
		System.arraycopy(base, 0, row, 0, base.length);
		int c = base.length;
		row[c++] = action;
		row[c++] = 5.0;
		row[c++] = null;
		row[c++] = null;
		row[c++] = pickId;
		row[c++] = watchlistId;
		row[c++] = label;
		row[c] = reasons;
		table.addRow(row);
	}

	private EyeTable watchTable() {
		EyeTable table = new EyeTable("tickers");
		for (int c = 0; c < BASE_COLUMNS.length; c++) {
			table.addColumn(BASE_COLUMNS[c], BASE_TYPES[c]);
		}
		for (int c = 0; c < WATCH_COLUMNS.length; c++) {
			table.addColumn(WATCH_COLUMNS[c], WATCH_TYPES[c]);
		}
		return table;
	}

	/** the watch table with the detail columns of the update's tear sheet, as a screen's tickers table has them */
	private EyeTable withTearSheet(EyeTable table, Object ref, Evaluator evaluator, Call call) {
		Columns extra = new Columns();
		addTearSheet(extra, ref, evaluator, call, server.market.lastDay());
		if (extra.names().isEmpty()) {
			return table;
		}
		List<Market.Ticker> tickers = new ArrayList<>();
		for (Object[] row : table.getRows()) {
			tickers.add(server.market.find((String) row[0]));
		}
		EyeTable out = watchTable();
		addRows(out, table.getRows(), evaluator, extra, tickers);
		return out;
	}

	private static EyeTable finishWatch(EyeTable table) {
		List<Double> scores = new ArrayList<>();
		int scoreColumn = table.findColumn("score");
		for (Object[] row : table.getRows()) {
			scores.add((Double) row[scoreColumn]);
		}
		EyeData statistics = new EyeData();
		statistics.set("score", Market.stats(scores));
		table.set("statistics", statistics);
		return table;
	}

	/** the trading model of a page: a ref to a saved model, or one carried in the ref's data */
	Evaluator.Strategy tradingModel(Object ref, Call call) {
		if (!(ref instanceof EyeData)) {
			return null;
		}
		EyeData data = (EyeData) ref;
		if (data.get("data") instanceof EyeData && ((EyeData) data.get("data")).get("strategy") != null) {
			return Evaluator.parse(((EyeData) data.get("data")).get("strategy"));
		}
		if (data.get("id") instanceof Number) {
			RecordStore.Entry model = server.store.get(((Number) data.get("id")).longValue());
			if (model != null && server.store.canSee(model, call.account, call.superAdmin())) {
				return Evaluator.parse(model.body.get("strategy"));
			}
		}
		return null;
	}

	private static long modelId(Object ref, long fallback) {
		if (ref instanceof EyeData && ((EyeData) ref).get("id") instanceof Number) {
			return ((Number) ((EyeData) ref).get("id")).longValue();
		}
		return fallback;
	}

	Set<String> ids(Object list) {
		Set<String> out = new LinkedHashSet<>();
		if (list instanceof List) {
			for (Object item : (List<?>) list) {
				Market.Ticker ticker = server.market.find(String.valueOf(item));
				if (ticker != null) {
					out.add(ticker.id);
				}
			}
		}
		return out;
	}

	/** the tickers the screeners of a ref list pick today */
	private Set<String> picks(Object refs, Evaluator evaluator, Call call, int day) {
		Set<String> out = new LinkedHashSet<>();
		if (!(refs instanceof List)) {
			return out;
		}
		for (Object ref : (List<?>) refs) {
			Object id = ref instanceof EyeData ? ((EyeData) ref).get("id") : ref;
			if (!(id instanceof Number)) {
				continue;
			}
			RecordStore.Entry screener = server.store.get(((Number) id).longValue());
			if (screener == null || !server.store.canSee(screener, call.account, call.superAdmin())) {
				continue;
			}
			Evaluator.Strategy strategy = Evaluator.parse(screener.body.get("strategy"));
			Evaluator.Scope scope = Evaluator.scope(strategy);
			Evaluator.Term filter = Evaluator.filterOf(strategy.root("filter-stocks"));
			for (Market.Ticker ticker : server.market.tickers) {
				if (matches(evaluator, filter, scope, ticker, day)) {
					out.add(ticker.id);
				}
			}
		}
		return out;
	}

	/** whether a filter picks the ticker; no filter, or one switched off or left empty, picks all */
	static boolean matches(Evaluator evaluator, Evaluator.Term filter, Evaluator.Scope scope, Market.Ticker ticker,
			int day) {
		if (filter == null || filter.disabled || filter.isValue() && filter.value == null) {
			return true;
		}
		return Boolean.TRUE.equals(evaluator.isTrue(filter, scope, ticker, day));
	}

	/** the business day of a date; 411 before the stand-in's market starts */
	int requireDay(Date date) {
		int day = server.market.dayIndex(date);
		if (day < 0) {
			throw StandInException.user("The stand-in market starts on "
					+ new SimpleDateFormat("MMM d, yyyy").format(server.market.start) + "; pick a later date");
		}
		return day;
	}

	/** the percent return of a ticker from one day's close to another's */
	Double returnOf(Market.Ticker ticker, int from, int to) {
		double start = server.market.close(ticker, from);
		double end = server.market.close(ticker, to);
		return Double.isNaN(start) || Double.isNaN(end) || start == 0 ? null : (end / start - 1) * 100;
	}

	/** a ticker map: the base columns, then the extra columns, one row per ticker */
	EyeTable mapTable(String name, Evaluator evaluator, Columns extra, List<Market.Ticker> tickers) {
		EyeTable table = new EyeTable(name);
		for (int c = 0; c < BASE_COLUMNS.length; c++) {
			table.addColumn(BASE_COLUMNS[c], BASE_TYPES[c]);
		}
		List<Object[]> base = new ArrayList<>();
		int today = server.market.lastDay();
		for (int row = 0; row < tickers.size(); row++) {
			base.add(baseRow(tickers.get(row), row, today, null));
		}
		addRows(table, base, evaluator, extra, tickers);
		return table;
	}

	/** adds the extra columns to the table, then each row followed by its ticker's extra values */
	private static void addRows(EyeTable table, List<Object[]> rows, Evaluator evaluator, Columns extra,
			List<Market.Ticker> tickers) {
		List<Object[]> values = new ArrayList<>();
		for (Market.Ticker ticker : tickers) {
			values.add(extra.values(evaluator, ticker));
		}
		List<EyeType> types = extra.types(values);
		for (int c = 0; c < types.size(); c++) {
			table.addColumn(extra.names().get(c), types.get(c));
		}
		for (int r = 0; r < rows.size(); r++) {
			Object[] full = Arrays.copyOf(rows.get(r), table.getColumnCount());
			Object[] own = values.get(r);
			for (int c = 0; c < own.length; c++) {
				full[rows.get(r).length + c] = Columns.cell(own[c], types.get(c));
			}
			table.addRow(full);
		}
	}

	/** TickerId, Ticker, row-id, Company, Sector, Industry, MarketCap, Close, score, description */
	Object[] baseRow(Market.Ticker ticker, int rowId, int day, Double score) {
		double close = server.market.close(ticker, day);
		return new Object[] { ticker.id, ticker.symbol, rowId, ticker.company, ticker.sector, ticker.industry,
				close * ticker.shares, close, score == null ? Double.NaN : score, ticker.description() };
	}

	private static EyeData columnStats(EyeTable table, String column) {
		int c = table.findColumn(column);
		List<Double> values = new ArrayList<>();
		for (Object[] row : table.getRows()) {
			values.add(Evaluator.toNumber(row[c]));
		}
		return Market.stats(values);
	}

	static boolean isDetail(String name) {
		return name.startsWith("detail_") || name.startsWith("plot_detail_") || name.startsWith("plot-red")
				|| name.startsWith("plot-green_");
	}

	/** Extra columns: a term of a strategy evaluated on one day. */
	static final class Columns {
		private final List<String> names = new ArrayList<>();
		private final List<Evaluator.Term> terms = new ArrayList<>();
		private final List<Evaluator.Scope> scopes = new ArrayList<>();
		private final List<Integer> days = new ArrayList<>();

		void add(String name, Evaluator.Term term, Evaluator.Scope scope, int day) {
			names.add(name);
			terms.add(term);
			scopes.add(scope);
			days.add(day);
		}

		boolean has(String name) {
			return names.contains(name);
		}

		List<String> names() {
			return names;
		}

		Object[] values(Evaluator evaluator, Market.Ticker ticker) {
			Object[] out = new Object[names.size()];
			for (int c = 0; c < out.length; c++) {
				out[c] = evaluator.eval(terms.get(c), scopes.get(c), ticker, days.get(c));
			}
			return out;
		}

		/** Boolean when every value is, Float when every value is a number, String otherwise */
		List<EyeType> types(List<Object[]> rows) {
			List<EyeType> out = new ArrayList<>();
			for (int c = 0; c < names.size(); c++) {
				boolean bool = true;
				boolean number = true;
				for (Object[] row : rows) {
					Object v = row[c];
					if (v == null) {
						continue;
					}
					bool &= v instanceof Boolean;
					number &= v instanceof Number;
				}
				out.add(bool && !rows.isEmpty() && !allNull(rows, c) ? EyeType.Boolean
						: number ? EyeType.Float : EyeType.String);
			}
			return out;
		}

		private static boolean allNull(List<Object[]> rows, int c) {
			for (Object[] row : rows) {
				if (row[c] != null) {
					return false;
				}
			}
			return true;
		}

		static Object cell(Object value, EyeType type) {
			if (value == null) {
				return type == EyeType.Float ? Double.NaN : null;
			}
			if (type == EyeType.String) {
				return value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(value) : value.toString();
			}
			return value;
		}
	}
}
