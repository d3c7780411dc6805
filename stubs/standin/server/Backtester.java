// Stand-in for the program's back-end server, written from the client's call sites only.
package standin.server;

import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Backtests. A screen is backtested by a monthly rebalance: on the first business day of each
 * month the matches of its filter (those its trading model would buy, the top ones by its
 * "order_by" term when it holds at most a few) are bought in equal weights and held to the next
 * rebalance. The reply holds the growth of $1 against the benchmarks ("backtestGraph") and the
 * positions held ("backtestMap"). A trading model is backtested on one security by its buy and
 * sell rules ("view"). Backtests that take too long answer 411 with the client's "run in the
 * background" message; BacktestControl keeps the background tasks of each account.
 */
final class Backtester {

	static final String TIMEOUT_MESSAGE = "Your query is now being run in the background. Try back in 10 minutes to see if it is finished.";
	private static final long DAY = 86400000L;

	/** A background backtest. */
	static final class Task {
		String label;
		String status = "waiting";
		Date started;
		String error;
		EyeRecord request;
		EyeRecord response;
	}

	private final StandInServer server;
	private final File dir;
	private final Map<String, Map<String, Task>> tasks = new LinkedHashMap<>();
	private final ExecutorService background = Executors.newSingleThreadExecutor(Backtester::daemon);
	private final ExecutorService foreground = Executors.newCachedThreadPool(Backtester::daemon);

	Backtester(StandInServer server, File dir) {
		this.server = server;
		this.dir = dir;
		load();
	}

	void register() {
		server.route("BacktestControl/addTask", this::addTask);
		server.route("BacktestControl/loadBacktestTable", this::loadTable);
		server.route("BacktestControl/loadResponse", this::loadResponse);
		server.route("BacktestControl/removeTask", this::removeTask);
		server.route("BacktestControl/clearAll", this::clearAll);
	}

	private static Thread daemon(Runnable work) {
		Thread thread = new Thread(work, "stand-in backtest");
		thread.setDaemon(true);
		return thread;
	}

	/** backtests a screen page, sending it to the background answer when it takes too long */
	EyeRecord backtestInTime(EyeRecord page, Call call, Date end) throws Exception {
		Future<EyeRecord> future = foreground.submit(() -> backtest(page, call, end));
		try {
			return future.get(server.backtestSeconds, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			future.cancel(true);
			throw StandInException.user(TIMEOUT_MESSAGE);
		} catch (ExecutionException e) {
			if (e.getCause() instanceof Exception) {
				throw (Exception) e.getCause();
			}
			throw e;
		}
	}

	/**
	 * Backtests a screen page from its evaluation start (meta-start-date, else five years before
	 * the end) to its end (meta-end-date, else the given end, else today).
	 */
	EyeRecord backtest(EyeRecord page, Call call, Date endDate) {
		Market market = server.market;
		Date metaEnd = (Date) page.get("meta-end-date");
		int end = server.screener.requireDay(endDate != null ? endDate : metaEnd);
		Date metaStart = (Date) page.get("meta-start-date");
		int start;
		if (metaStart != null) {
			start = market.dayIndexFrom(metaStart);
		} else {
			Calendar cal = Calendar.getInstance();
			cal.setTime(market.date(end));
			cal.add(Calendar.YEAR, -5);
			start = market.dayIndexFrom(cal.getTime());
		}
		if (start >= end) {
			throw StandInException.user("The backtest needs an end after its start");
		}
		Evaluator evaluator = server.screener.evaluator(call);
		Evaluator.Strategy strategy = Evaluator.parse(page.get("strategy"));
		Evaluator.Scope scope = Evaluator.scope(strategy);
		Evaluator.Term root = strategy.root("filter-stocks");
		Evaluator.Term filter = Evaluator.filterOf(root != null ? root : strategy.root("watchlist-stocks"));
		Evaluator.Term orderBy = strategy.has("order_by") ? strategy.named.get("order_by") : null;
		Evaluator.Strategy model = server.screener.tradingModel(page.get("tradingModel"), call);
		Evaluator.Scope modelScope = model == null ? null : Evaluator.scope(model);
		Evaluator.Term buy = model == null ? null : model.root("buy-after");
		Number max = (Number) page.get("max-holdings");
		Number cost = (Number) page.get("trading-cost");
		double costRate = cost == null ? 0 : cost.doubleValue() / 100;

		List<Integer> rebalances = monthStarts(start, end);
		double value = 1;
		double[] growth = new double[end - start + 1];
		Set<Market.Ticker> previous = new LinkedHashSet<>();
		Map<Market.Ticker, Integer> since = new LinkedHashMap<>();
		List<Object[]> spans = new ArrayList<>();
		for (int r = 0; r < rebalances.size(); r++) {
			if (Thread.currentThread().isInterrupted()) {
				throw new IllegalStateException("cancelled");
			}
			int from = rebalances.get(r);
			int to = r + 1 < rebalances.size() ? rebalances.get(r + 1) : end;
			List<Market.Ticker> held = new ArrayList<>();
			for (Market.Ticker ticker : market.tickers) {
				if (Screener.matches(evaluator, filter, scope, ticker, from)
						&& (buy == null || Boolean.TRUE.equals(evaluator.isTrue(buy, modelScope, ticker, from)))) {
					held.add(ticker);
				}
			}
			if (max != null && max.intValue() > 0 && held.size() > max.intValue()) {
				held.sort((a, b) -> Double.compare(rank(evaluator, orderBy, scope, b, from),
						rank(evaluator, orderBy, scope, a, from)));
				held = new ArrayList<>(held.subList(0, max.intValue()));
			}
			int changed = 0;
			for (Market.Ticker ticker : held) {
				if (!previous.contains(ticker)) {
					changed++;
					since.put(ticker, from);
				}
			}
			for (Market.Ticker ticker : previous) {
				if (!held.contains(ticker)) {
					changed++;
					spans.add(new Object[] { ticker, since.remove(ticker), from });
				}
			}
			int positions = Math.max(1, Math.max(held.size(), previous.size()));
			value *= 1 - costRate * changed / positions;
			for (int d = from; d <= to; d++) {
				double sum = 0;
				int n = 0;
				for (Market.Ticker ticker : held) {
					double base = market.close(ticker, from);
					if (base > 0) {
						sum += market.close(ticker, d) / base;
						n++;
					}
				}
				growth[d - start] = n == 0 ? value : value * sum / n;
			}
			value = growth[to - start];
			previous = new LinkedHashSet<>(held);
		}
		for (Market.Ticker ticker : previous) {
			spans.add(new Object[] { ticker, since.get(ticker), end });
		}

		EyeRecord reply = new EyeRecord();
		reply.setLabel(page.getLabel());
		reply.add(chart("backtestGraph", start, end, growth, benchmarks(page.get("benchmarks"))));
		reply.add(positionsMap(spans));
		// the trades, which the client keeps with a saved report to compare positions later
		EyeTable trades = positionsMap(spans);
		trades.setName("tradeTable");
		reply.add(trades);
		evaluator.warn(reply);
		return reply;
	}

	private static double rank(Evaluator evaluator, Evaluator.Term orderBy, Evaluator.Scope scope, Market.Ticker ticker,
			int day) {
		if (orderBy == null) {
			return evaluator.market.close(ticker, day) * ticker.shares;
		}
		Double value = evaluator.number(orderBy, scope, ticker, day);
		return value == null || value.isNaN() ? Double.NEGATIVE_INFINITY : value;
	}

	/** the first business day of each month, starting with the start itself */
	private List<Integer> monthStarts(int start, int end) {
		List<Integer> out = new ArrayList<>();
		out.add(start);
		Calendar cal = Calendar.getInstance();
		for (int d = start + 1; d < end; d++) {
			cal.setTime(server.market.date(d - 1));
			int month = cal.get(Calendar.MONTH);
			cal.setTime(server.market.date(d));
			if (cal.get(Calendar.MONTH) != month) {
				out.add(d);
			}
		}
		return out;
	}

	private List<Market.Ticker> benchmarks(Object list) {
		List<Market.Ticker> out = new ArrayList<>();
		if (list instanceof List) {
			for (Object item : (List<?>) list) {
				Market.Ticker ticker = server.market.find(String.valueOf(item));
				if (ticker != null && !out.contains(ticker)) {
					out.add(ticker);
				}
			}
		}
		if (out.isEmpty()) {
			out.add(server.market.benchmark());
		}
		return out;
	}

	static String benchmarkLabel(Market.Ticker ticker) {
		return ticker.symbol.equals(Market.BENCHMARK) ? "S&P 500" : ticker.symbol;
	}

	/** the growth chart: date, "trading model", then one column per benchmark, all from $1 */
	private EyeTable chart(String name, int start, int end, double[] growth, List<Market.Ticker> benchmarks) {
		Market market = server.market;
		EyeTable table = new EyeTable(name);
		table.addColumn("date", EyeType.Date);
		table.addColumn("trading model", EyeType.Float);
		List<String> descriptions = new ArrayList<>();
		descriptions.add("Date");
		descriptions.add("Growth of $1 following the screen");
		for (Market.Ticker ticker : benchmarks) {
			table.addColumn(benchmarkLabel(ticker), EyeType.Float);
			descriptions.add("Growth of $1 held in " + ticker.company);
		}
		for (int d = start; d <= end; d++) {
			Object[] row = new Object[table.getColumnCount()];
			row[0] = market.days[d];
			row[1] = round(growth[d - start]);
			for (int b = 0; b < benchmarks.size(); b++) {
				row[b + 2] = round(market.close(benchmarks.get(b), d) / market.close(benchmarks.get(b), start));
			}
			table.addRow(row);
		}
		table.set(EyeTable.COLUMN_DESCRIPTIONS, descriptions);
		table.set("startDate", market.date(start));
		table.set("benchmarkColumnNames", new ArrayList<>(List.of(benchmarkLabel(benchmarks.get(0)))));
		growthLines(table, 1, table.getColumnCount());
		return table;
	}

	private static final String[] LINE_COLORS = { "#1f77b4", "#ff7f0e", "#2ca02c", "#d62728", "#9467bd", "#8c564b" };

	/**
	 * Marks the columns from..to-1 as growth lines: the client shows them as their change over the
	 * shown dates ("columnZooms") in the given colors ("columnColors").
	 */
	static void growthLines(EyeTable table, int from, int to) {
		List<Boolean> zooms = new ArrayList<>();
		List<String> colors = new ArrayList<>();
		for (int c = 0; c < table.getColumnCount(); c++) {
			boolean line = c >= from && c < to;
			zooms.add(line);
			colors.add(line ? LINE_COLORS[(c - from) % LINE_COLORS.length] : null);
		}
		table.set(EyeTable.COLUMN_ZOOMS, zooms);
		table.set(EyeTable.COLUMN_COLORS, colors);
	}

	/** the positions held: one row per span a ticker was held, scored by its return then */
	private EyeTable positionsMap(List<Object[]> spans) {
		Market market = server.market;
		EyeTable table = new EyeTable("backtestMap");
		// the client's position reports read column 1 as a number (the days held)
		table.addColumn(Screener.BASE_COLUMNS[0], Screener.BASE_TYPES[0]);
		table.addColumn("Trading_Days", EyeType.Integer);
		for (int c = 1; c < Screener.BASE_COLUMNS.length; c++) {
			table.addColumn(Screener.BASE_COLUMNS[c], Screener.BASE_TYPES[c]);
		}
		table.addColumn("Start_Date", EyeType.Date);
		table.addColumn("End_Date", EyeType.Date);
		List<Double> scores = new ArrayList<>();
		for (Object[] span : spans) {
			Market.Ticker ticker = (Market.Ticker) span[0];
			int from = (Integer) span[1];
			int to = (Integer) span[2];
			Double score = server.screener.returnOf(ticker, from, to);
			Object[] base = server.screener.baseRow(ticker, table.getRowCount(), to, score);
			base[6] = market.close(ticker, from) * ticker.shares;
			Object[] row = new Object[table.getColumnCount()];
			row[0] = base[0];
			row[1] = to - from;
			System.arraycopy(base, 1, row, 2, base.length - 1);
			row[base.length + 1] = market.days[from];
			row[base.length + 2] = market.days[to];
			table.addRow(row);
			scores.add(score);
		}
		EyeData statistics = new EyeData();
		statistics.set("score", Market.stats(scores));
		table.set("statistics", statistics);
		return table;
	}

	/**
	 * Backtests buy and sell rules on one security over the last five years: the "view" chart of
	 * a trading model or stock pick, with the prices, the growth of $1 following the rules and
	 * held (the line named by the security's symbol, which the chart's notes are drawn on), the
	 * page's plotted variables, and the spans the rules held the security.
	 */
	EyeRecord strack(EyeRecord page, Market.Ticker ticker, Call call) {
		Market market = server.market;
		int end = market.lastDay();
		Calendar cal = Calendar.getInstance();
		cal.setTime(market.date(end));
		cal.add(Calendar.YEAR, -5);
		int start = market.dayIndexFrom(cal.getTime());
		Evaluator evaluator = server.screener.evaluator(call);
		Evaluator.Strategy strategy = Evaluator.parse(page.get("strategy"));
		Evaluator.Scope scope = Evaluator.scope(strategy);
		Evaluator.Term buy = strategy.root("buy-after");
		Evaluator.Term sell = strategy.root("sell-after");
		List<Evaluator.Term> plots = new ArrayList<>();
		for (Evaluator.Term variable : strategy.variables()) {
			if (variable.name.startsWith("plot_") || variable.name.startsWith("plot-")) {
				plots.add(variable);
			}
		}

		EyeTable table = new EyeTable("view");
		// the drawn lines come right after the date (the chart styles a line by its column - 1),
		// the prices last
		table.addColumn("date", EyeType.Date);
		table.addColumn("trading model", EyeType.Float);
		table.addColumn(ticker.symbol, EyeType.Float);
		List<String> descriptions = new ArrayList<>();
		descriptions.add("Date");
		descriptions.add("Growth of $1 following the buy and sell rules");
		descriptions.add("Growth of $1 held all along");
		Market.Ticker benchmark = market.benchmark();
		boolean compare = benchmark != ticker;
		if (compare) {
			table.addColumn(benchmarkLabel(benchmark), EyeType.Float);
			descriptions.add("Growth of $1 held in " + benchmark.company);
		}
		for (Evaluator.Term plot : plots) {
			table.addColumn(plot.name, EyeType.Float);
			descriptions.add("The variable " + plot.name);
		}
		for (String price : new String[] { "Open", "High", "Low", "Close", "Volume" }) {
			table.addColumn(price, EyeType.Float);
			descriptions.add(market.props.get(price).description);
		}

		EyeTable held = new EyeTable("viewGraph_held");
		held.addColumn("start", EyeType.Float);
		held.addColumn("end", EyeType.Float);
		boolean holding = false;
		int since = start;
		double value = 1;
		for (int d = start; d <= end; d++) {
			if (holding && d > start) {
				value *= market.close(ticker, d) / market.close(ticker, d - 1);
			}
			boolean buys = buy == null || Boolean.TRUE.equals(evaluator.isTrue(buy, scope, ticker, d));
			boolean sells = sell != null && Boolean.TRUE.equals(evaluator.isTrue(sell, scope, ticker, d));
			if (!holding && buys) {
				holding = true;
				since = d;
			} else if (holding && sells) {
				holding = false;
				held.addRow(offset(start, since), offset(start, d));
			}
			Object[] row = new Object[table.getColumnCount()];
			int c = 0;
			row[c++] = market.days[d];
			row[c++] = round(value);
			row[c++] = round(market.close(ticker, d) / market.close(ticker, start));
			if (compare) {
				row[c++] = round(market.close(benchmark, d) / market.close(benchmark, start));
			}
			for (Evaluator.Term plot : plots) {
				Double v = evaluator.number(plot, scope, ticker, d);
				row[c++] = v == null ? Double.NaN : v;
			}
			row[c++] = ticker.open[d];
			row[c++] = ticker.high[d];
			row[c++] = ticker.low[d];
			row[c++] = ticker.close[d];
			row[c++] = ticker.volume[d];
			table.addRow(row);
		}
		if (holding) {
			held.addRow(offset(start, since), offset(start, end));
		}
		held.set("column", "trading model");
		held.set("description", "When the rules held " + ticker.symbol);
		held.setLabel("held");
		List<EyeTable> indicators = new ArrayList<>();
		indicators.add(held);
		table.set(EyeTable.COLUMN_DESCRIPTIONS, descriptions);
		table.set("startDate", market.date(start));
		table.set("benchmarkColumnNames", new ArrayList<>(List.of(compare ? benchmarkLabel(benchmark) : ticker.symbol)));
		// the growth lines come right after the date
		growthLines(table, 1, compare ? 4 : 3);
		table.set("indicators", indicators);

		EyeRecord reply = new EyeRecord();
		reply.add(table);
		evaluator.warn(reply);
		return reply;
	}

	private double offset(int start, int day) {
		return (double) Math.round((server.market.days[day] - server.market.days[start]) / (double) DAY);
	}

	private static double round(double value) {
		return Math.round(value * 10000) / 10000.0;
	}

	/** the ticker a trading model or stock pick page is tried on */
	Market.Ticker tickerOf(EyeRecord page, String fallback) {
		Market market = server.market;
		for (Object key : new Object[] { page.get("security"), fallback, Market.BENCHMARK }) {
			Market.Ticker ticker = key == null ? null : market.find(key.toString());
			if (ticker != null) {
				return ticker;
			}
		}
		return market.benchmark();
	}

	// background tasks

	private Object addTask(Call call) {
		EyeRecord request = call.requireBody();
		String label = request.getLabel();
		if (label == null || label.trim().isEmpty()) {
			throw StandInException.user("A background backtest needs a label");
		}
		Task task = new Task();
		task.label = label.trim();
		task.started = request.get("date-started") instanceof Date ? (Date) request.get("date-started") : new Date();
		task.request = request;
		String account = call.account.name;
		synchronized (this) {
			tasks.computeIfAbsent(account, a -> new LinkedHashMap<>()).put(task.label, task);
			save(account, task);
		}
		background.submit(() -> run(account, task, call));
		return new EyeRecord();
	}

	private void run(String account, Task task, Call call) {
		synchronized (this) {
			task.status = "running";
			save(account, task);
		}
		try {
			EyeRecord response = backtest(task.request, call, null);
			synchronized (this) {
				task.response = response;
				task.status = "ready";
				save(account, task);
			}
		} catch (Throwable t) {
			synchronized (this) {
				task.status = "error";
				task.error = t.getMessage() == null ? t.toString() : t.getMessage();
				save(account, task);
			}
		}
	}

	private synchronized Object loadTable(Call call) {
		EyeTable table = new EyeTable("backtest-table");
		table.addColumn("status", EyeType.String);
		table.addColumn("label", EyeType.String);
		table.addColumn("date-started", EyeType.DateTime);
		table.addColumn("error", EyeType.String);
		for (Task task : tasks.getOrDefault(call.account.name, new LinkedHashMap<>()).values()) {
			table.addRow(task.status, task.label, task.started.getTime(), task.error);
		}
		EyeRecord reply = new EyeRecord();
		reply.add(table);
		return reply;
	}

	/** the finished backtest as a screen page: the request's page keys with the results */
	private synchronized Object loadResponse(Call call) {
		String label = call.requireParam("label");
		Task task = tasks.getOrDefault(call.account.name, new LinkedHashMap<>()).get(label);
		if (task == null) {
			throw StandInException.user("There is no backtest " + label);
		}
		if (!"ready".equals(task.status) || task.response == null) {
			throw StandInException.user("The backtest " + label + " is " + task.status
					+ (task.error == null ? "" : ": " + task.error));
		}
		EyeRecord out = RecordStore.clean(task.request);
		out.contents.putAll(task.response.contents);
		out.setLabel(label);
		String owner = call.account.name;
		Long id = task.request.getId();
		if (id != null) {
			RecordStore.Entry entry = server.store.get(id);
			if (entry != null) {
				owner = entry.account;
				out.setId(id);
			}
		}
		out.set("recordAccount", owner);
		return out;
	}

	private synchronized Object removeTask(Call call) {
		String label = call.requireParam("task");
		Map<String, Task> own = tasks.get(call.account.name);
		if (own == null || own.remove(label) == null) {
			throw StandInException.user("There is no backtest " + label);
		}
		deleteFiles(call.account.name, label);
		return new EyeRecord();
	}

	private synchronized Object clearAll(Call call) {
		Map<String, Task> own = tasks.remove(call.account.name);
		if (own != null) {
			for (String label : own.keySet()) {
				deleteFiles(call.account.name, label);
			}
		}
		return new EyeRecord();
	}

	private File accountDir(String account) {
		return new File(dir, YamlFiles.fileName(account));
	}

	private void save(String account, Task task) {
		File folder = accountDir(account);
		String base = YamlFiles.fileName(task.label);
		EyeRecord meta = new EyeRecord();
		meta.setLabel(task.label);
		meta.set("status", task.status);
		meta.set("date-started", task.started);
		meta.set("error", task.error);
		meta.set("account", account);
		YamlFiles.save(new File(folder, base + ".task.yyml.txt"), meta);
		YamlFiles.save(new File(folder, base + ".request.yyml.txt"), task.request);
		if (task.response != null) {
			YamlFiles.save(new File(folder, base + ".response.yyml.txt"), task.response);
		}
	}

	private void deleteFiles(String account, String label) {
		File folder = accountDir(account);
		String base = YamlFiles.fileName(label);
		for (String part : new String[] { ".task", ".request", ".response" }) {
			YamlFiles.delete(new File(folder, base + part + ".yyml.txt"));
		}
	}

	/** reads the tasks of earlier runs; those the stop cut short are marked as failed */
	private void load() {
		File[] folders = dir.listFiles(File::isDirectory);
		if (folders == null) {
			return;
		}
		for (File folder : folders) {
			File[] metas = folder.listFiles((d, name) -> name.endsWith(".task.yyml.txt"));
			if (metas == null) {
				continue;
			}
			for (File file : metas) {
				EyeRecord meta = YamlFiles.load(file);
				String base = file.getName().substring(0, file.getName().length() - ".task.yyml.txt".length());
				Task task = new Task();
				task.label = meta.getLabel();
				task.status = meta.getString("status");
				task.started = (Date) meta.get("date-started");
				task.error = meta.getString("error");
				task.request = YamlFiles.load(new File(folder, base + ".request.yyml.txt"));
				task.response = YamlFiles.load(new File(folder, base + ".response.yyml.txt"));
				String account = meta.getString("account");
				if (!"ready".equals(task.status) && !"error".equals(task.status)) {
					task.status = "error";
					task.error = "The stand-in server stopped before the backtest finished";
				}
				if (task.request != null && account != null) {
					tasks.computeIfAbsent(account, a -> new LinkedHashMap<>()).put(task.label, task);
				}
			}
		}
	}
}
