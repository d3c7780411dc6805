// Stand-in for the program's back-end server, written from the client's call sites only.
package standin.server;

import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;

import java.io.File;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * PortfolioWorld, the trading simulator: each account's portfolios with their cash and orders,
 * and the one it trades in now. A portfolio is shared by its secret code. The holdings, lots and
 * growth are worked out from the orders and the market's closes. It also serves the portfolio
 * page (PortfolioDataService's root).
 */
final class PortfolioWorld {

	static final double START_CASH = 100000;
	private static final String[] ORDER_COLUMNS = { "order-id", "ticker-id", "date", "price", "shares", "type",
			"buying-power-change", "portfolio" };
	private static final EyeType[] ORDER_TYPES = { EyeType.Long, EyeType.String, EyeType.DateOnly, EyeType.Float,
			EyeType.Float, EyeType.String, EyeType.Float, EyeType.String };

	/** One portfolio. */
	static final class Portfolio {
		long id;
		String code;
		String label;
		String owner;
		double cash = START_CASH;
		Double grade;
		boolean ignoreCash;
		Date created;
		EyeTable orders;
	}

	/** an open or closed lot of shares */
	private static final class Lot {
		final String ticker;
		int shares;
		final Date start;
		double startPrice;
		Date end;
		double endPrice;

		Lot(String ticker, int shares, Date start, double startPrice) {
			this.ticker = ticker;
			this.shares = shares;
			this.start = start;
			this.startPrice = startPrice;
		}
	}

	private final StandInServer server;
	private final File dir;
	private final Map<Long, Portfolio> portfolios = new LinkedHashMap<>();
	private final EyeData active = new EyeData();

	PortfolioWorld(StandInServer server, File dir) {
		this.server = server;
		this.dir = dir;
		load();
	}

	void register() {
		server.route("PortfolioWorld/retrieveAll", this::retrieveAll);
		server.route("PortfolioWorld/create", this::create);
		server.route("PortfolioWorld/setActive", this::setActive);
		server.route("PortfolioWorld/hasPortfolio", this::hasPortfolio);
		server.route("PortfolioWorld/loadPortfolio", this::loadPortfolio);
		server.route("PortfolioWorld/addOrders", this::addOrders);
		server.route("PortfolioWorld/deleteOrder", this::deleteOrder);
		server.route("PortfolioWorld/importTradesForIB", this::importTrades);
		server.route("PortfolioWorld/requestOverview", this::requestOverview);
		server.route("PortfolioWorld/retrieveTrades", this::orders);
		server.route("PortfolioWorld/delete", this::delete);
		server.route("PortfolioWorld/clear", this::clear);
		server.route("PortfolioWorld/retrieveCourseOverview", this::courseOverview);
		server.route("PortfolioWorld/browsePortfolio", this::browsePortfolio);
		server.route("PortfolioWorld/saveGrade", this::saveGrade);
		server.route("PortfolioWorld/update", call -> page(requireActive(call), call, null, null));
		server.route("PortfolioWorld/backtest", call -> page(requireActive(call), call, null, null));
		server.route("PortfolioWorld/save", this::save);
	}

	private synchronized Object retrieveAll(Call call) {
		EyeTable table = new EyeTable("portfolios");
		table.addColumn("label", EyeType.String);
		table.addColumn("code", EyeType.String);
		Portfolio current = active(call.account.name);
		for (Portfolio p : portfolios.values()) {
			if (p.owner.equals(call.account.name) || p == current) {
				table.addRow(p.label, p.code);
			}
		}
		EyeRecord reply = new EyeRecord();
		if (current != null) {
			reply.set("activePortfolio", current.label);
		}
		reply.add(table);
		return reply;
	}

	private synchronized Object create(Call call) {
		String label = call.requireParam("label").trim();
		Portfolio p = new Portfolio();
		p.id = server.store.allocateId();
		p.code = newCode();
		p.label = label;
		p.owner = call.account.name;
		p.created = new Date();
		p.orders = newOrders();
		portfolios.put(p.id, p);
		active.set(call.account.name, p.code);
		write(p);
		writeActive();
		return trading(p);
	}

	private synchronized Object setActive(Call call) {
		String code = call.requireParam("code").trim();
		Portfolio p = byCode(code);
		if (p == null) {
			throw StandInException.user("No portfolio has the key " + code);
		}
		active.set(call.account.name, p.code);
		writeActive();
		return trading(p);
	}

	private synchronized Object hasPortfolio(Call call) {
		EyeRecord reply = new EyeRecord();
		reply.set("result", active(call.account.name) != null);
		return reply;
	}

	/** the trading record; without onlyCurrent the portfolio page as well */
	private synchronized Object loadPortfolio(Call call) {
		Portfolio p = requireActive(call);
		if (call.flag("onlyCurrent")) {
			return trading(p);
		}
		return page(p, call, null, null);
	}

	private synchronized Object addOrders(Call call) {
		Portfolio p = requireActive(call);
		EyeRecord body = call.requireBody();
		EyeTable added = null;
		for (Object value : body.getValues()) {
			if (value instanceof EyeTable) {
				added = (EyeTable) value;
			}
		}
		if (added == null) {
			throw StandInException.user("addOrders needs the orders table");
		}
		added.init();
		long next = nextOrderId(p);
		for (int row = 0; row < added.getRowCount(); row++) {
			Object[] order = new Object[ORDER_COLUMNS.length];
			for (int c = 0; c < ORDER_COLUMNS.length; c++) {
				order[c] = added.containsColumn(ORDER_COLUMNS[c]) ? added.getValueAt(row, ORDER_COLUMNS[c]) : null;
			}
			if (!(order[0] instanceof Number) || ((Number) order[0]).longValue() == 0) {
				order[0] = next++;
			}
			if (server.market.find(String.valueOf(order[1])) == null) {
				throw StandInException.user("The stand-in market has no ticker " + order[1]);
			}
			if (order[2] == null) {
				order[2] = new Date();
			}
			order[7] = p.label;
			p.orders.addRow(order);
		}
		if (body.get("buyingPower") instanceof Number) {
			p.cash = ((Number) body.get("buyingPower")).doubleValue();
		} else {
			p.cash += sumColumn(added, "buying-power-change");
		}
		write(p);
		EyeRecord reply = new EyeRecord();
		reply.set("cash", p.cash);
		return reply;
	}

	private synchronized Object deleteOrder(Call call) {
		Portfolio p = requireActive(call);
		long orderId = call.requireLong("orderId");
		int idColumn = p.orders.findColumn("order-id");
		for (int row = 0; row < p.orders.getRowCount(); row++) {
			Object id = p.orders.getValueAt(row, idColumn);
			if (id instanceof Number && ((Number) id).longValue() == orderId) {
				Object change = p.orders.getValueAt(row, "buying-power-change");
				if (change instanceof Number && !Double.isNaN(((Number) change).doubleValue())) {
					p.cash -= ((Number) change).doubleValue();
				}
				p.orders.removeRow(row);
				write(p);
				EyeRecord reply = new EyeRecord();
				reply.set("cash", p.cash);
				return reply;
			}
		}
		throw StandInException.user("The portfolio has no order " + orderId);
	}

	/** trades as text, one a line: symbol, shares (negative to sell), price and date (yyyy-MM-dd) */
	private synchronized Object importTrades(Call call) {
		Portfolio p = requireActive(call);
		if (call.rawBody == null) {
			throw StandInException.user("There are no trades to import");
		}
		long next = nextOrderId(p);
		int count = 0;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		for (String line : call.rawBody.split("\r?\n")) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] parts = line.split("\\s*[,;\\t]\\s*");
			Market.Ticker ticker = parts.length >= 3 ? server.market.find(parts[0]) : null;
			if (ticker == null) {
				throw StandInException.user("Cannot read the trade '" + line
						+ "'; write symbol, shares, price and date (yyyy-MM-dd)");
			}
			double shares;
			double price;
			Date date;
			try {
				shares = Double.parseDouble(parts[1]);
				price = Double.parseDouble(parts[2]);
				date = parts.length > 3 ? format.parse(parts[3]) : new Date();
			} catch (NumberFormatException | ParseException e) {
				throw StandInException.user("Cannot read the trade '" + line + "': " + e.getMessage());
			}
			double change = -shares * price;
			p.orders.addRow(next++, ticker.id, date, price, shares, shares >= 0 ? "BOUGHT" : "SOLD", change, p.label);
			p.cash += change;
			count++;
		}
		write(p);
		EyeRecord reply = new EyeRecord();
		reply.set("userMessage", "Imported " + count + " trades into " + p.label);
		return reply;
	}

	private synchronized Object requestOverview(Call call) {
		Portfolio p = requireActive(call);
		EyeRecord reply = new EyeRecord();
		reply.add(overview(p, server.market.lastDay()));
		return reply;
	}

	/** the active portfolio's orders */
	synchronized EyeRecord orders(Call call) {
		Portfolio p = requireActive(call);
		EyeRecord reply = new EyeRecord();
		reply.add(p.orders);
		return reply;
	}

	/**
	 * Deletes the active portfolio, or leaves it when it is someone else's. With a record type
	 * other than portfolio, the portfolio page's data service is deleting a record instead.
	 */
	private Object delete(Call call) {
		String type = call.param("dataType");
		if (type != null && !type.equals(EyeType.portfolio.name())) {
			return server.pages.delete(call);
		}
		return deleteActive(call);
	}

	private synchronized Object deleteActive(Call call) {
		Portfolio p = requireActive(call);
		if (p.owner.equals(call.account.name)) {
			portfolios.remove(p.id);
			YamlFiles.delete(file(p.id));
			for (String account : new ArrayList<>(active.getKeys())) {
				if (p.code.equals(active.get(account))) {
					active.contents.remove(account);
				}
			}
		} else {
			active.contents.remove(call.account.name);
		}
		writeActive();
		return new EyeRecord();
	}

	private synchronized Object clear(Call call) {
		Portfolio p = requireActive(call);
		if (!p.owner.equals(call.account.name)) {
			throw StandInException.user(p.label + " belongs to " + p.owner + "; only its owner may clear it");
		}
		p.orders = newOrders();
		p.cash = START_CASH;
		write(p);
		return new EyeRecord();
	}

	/** each student's active portfolio, for the course page */
	private synchronized Object courseOverview(Call call) {
		Object students = call.requireBody().get("student-table");
		EyeTable table = new EyeTable("course-overview");
		table.addColumn("owner", EyeType.String);
		table.addColumn("portfolio", EyeType.String);
		table.addColumn("id", EyeType.Long);
		table.addColumn("cash", EyeType.Float);
		table.addColumn("value", EyeType.Float);
		table.addColumn("return", EyeType.Percent);
		if (students instanceof EyeTable) {
			EyeTable list = (EyeTable) students;
			list.init();
			int today = server.market.lastDay();
			for (int row = 0; row < list.getRowCount(); row++) {
				String owner = String.valueOf(list.getValueAt(row, list.containsColumn("owner") ? list.findColumn("owner") : 0));
				Portfolio p = active(owner);
				if (p == null) {
					table.addRow(owner, null, 0L, Double.NaN, Double.NaN, Double.NaN);
				} else {
					double value = value(p, today, false);
					double start = startingCash(p);
					table.addRow(owner, p.label, p.id, p.cash, value, start == 0 ? Double.NaN : (value / start - 1) * 100);
				}
			}
		}
		EyeRecord reply = new EyeRecord();
		reply.add(table);
		return reply;
	}

	/** the account's active portfolio as id, label and value today; null when it has none */
	synchronized Object[] activeSummary(String account) {
		Portfolio p = active(account);
		return p == null ? null : new Object[] { p.id, p.label, value(p, server.market.lastDay(), false) };
	}

	/** a student's portfolio for the professor of one of the student's courses, over a period */
	private synchronized Object browsePortfolio(Call call) {
		Portfolio p = portfolios.get(call.requireLong("id"));
		if (p == null || !mayGrade(call.account, p.owner) && !p.owner.equals(call.account.name)) {
			throw StandInException.user("There is no portfolio you can browse with the id " + call.param("id"));
		}
		return page(p, call, call.dateParam("startDate"), call.dateParam("endDate"));
	}

	private synchronized Object saveGrade(Call call) {
		Portfolio p = portfolios.get(call.requireLong("portId"));
		if (p == null || !mayGrade(call.account, p.owner)) {
			throw StandInException.user("Only the professor of a course may grade its portfolios");
		}
		String grade = call.requireParam("grade");
		try {
			p.grade = Double.valueOf(grade);
		} catch (NumberFormatException e) {
			throw StandInException.user("A grade is a number, not " + grade);
		}
		write(p);
		EyeRecord reply = new EyeRecord();
		reply.set("userMessage", "Graded " + p.label + " of " + p.owner + ": " + p.grade);
		return reply;
	}

	private synchronized Object save(Call call) {
		Portfolio p = requireActive(call);
		EyeRecord body = call.requireBody();
		if (body.get("meta-ignore-cash") instanceof Boolean) {
			p.ignoreCash = (Boolean) body.get("meta-ignore-cash");
		}
		write(p);
		return page(p, call, null, null);
	}

	private boolean mayGrade(Accounts.Account account, String student) {
		if (account.admin) {
			return true;
		}
		for (RecordStore.Entry course : server.store.own(account.name, EyeType.course)) {
			if (RecordStore.members(course).contains(student)) {
				return true;
			}
		}
		return false;
	}

	/** what SimBrokerageService reads: cash, label, secret-code and the lots as tradeTable */
	private EyeRecord trading(Portfolio p) {
		EyeRecord record = new EyeRecord();
		record.set("cash", p.cash);
		record.setLabel(p.label);
		record.set("secret-code", p.code);
		record.add(tradeTable(lots(p, server.market.lastDay())));
		return record;
	}

	/** the portfolio page: summary tables, the growth chart and the map of lots */
	private EyeRecord page(Portfolio p, Call call, Date from, Date to) {
		Market market = server.market;
		int end = to == null ? market.lastDay() : server.screener.requireDay(to);
		int start;
		Date first = firstOrderDate(p);
		if (from != null) {
			start = market.dayIndexFrom(from);
		} else {
			start = first == null ? Math.max(0, end - 21) : market.dayIndexFrom(first);
		}
		start = Math.min(start, Math.max(0, end - 1));
		EyeRecord record = trading(p);
		record.setId(p.id);
		record.set("recordAccount", p.owner);
		record.setDescription("Portfolio " + p.label + " of " + p.owner);
		record.set("meta-ignore-cash", p.ignoreCash);
		record.add(p.orders);
		record.add(overview(p, end));
		record.add(summaryTable(p, end));
		record.add(growthChart(p, start, end));
		record.add(lotsMap(lots(p, end), end));
		if (p.grade != null) {
			record.set("grade", p.grade);
		}
		return record;
	}

	/** one row: the portfolio's cash, holdings, value and return (the page shows it as key and value) */
	private EyeTable overview(Portfolio p, int day) {
		EyeTable table = new EyeTable("overview");
		double holdings = value(p, day, true);
		double start = startingCash(p);
		table.addColumn("Cash", EyeType.Float);
		table.addColumn("Holdings", EyeType.Float);
		table.addColumn("Total value", EyeType.Float);
		table.addColumn("Starting cash", EyeType.Float);
		table.addColumn("Return (%)", EyeType.Float);
		table.addColumn("Orders", EyeType.Integer);
		table.addRow(round(p.cash), round(holdings), round(holdings + p.cash), round(start),
				start == 0 ? Double.NaN : round(((holdings + p.cash) / start - 1) * 100), p.orders.getRowCount());
		return table;
	}

	/** one row: the open positions, their cost, value and gain (shown as key and value) */
	private EyeTable summaryTable(Portfolio p, int day) {
		EyeTable table = new EyeTable("summaryTable");
		table.addColumn("Positions", EyeType.Integer);
		table.addColumn("Cost", EyeType.Float);
		table.addColumn("Value", EyeType.Float);
		table.addColumn("Gain", EyeType.Percent);
		java.util.Set<String> held = new java.util.HashSet<>();
		double cost = 0;
		double worth = 0;
		for (Lot lot : lots(p, day)) {
			if (lot.end == null) {
				held.add(lot.ticker);
				cost += lot.shares * lot.startPrice;
				worth += lot.shares * server.market.close(server.market.find(lot.ticker), day);
			}
		}
		table.addRow(held.size(), round(cost), round(worth), cost == 0 ? Double.NaN : round((worth / cost - 1) * 100));
		return table;
	}

	private EyeTable growthChart(Portfolio p, int start, int end) {
		Market market = server.market;
		EyeTable table = new EyeTable("backtestGraph");
		table.addColumn("date", EyeType.Date);
		table.addColumn("portfolio", EyeType.Float);
		Market.Ticker benchmark = market.benchmark();
		table.addColumn(Backtester.benchmarkLabel(benchmark), EyeType.Float);
		double base = value(p, start, p.ignoreCash);
		for (int d = start; d <= end; d++) {
			double value = value(p, d, p.ignoreCash);
			table.addRow(market.days[d], base == 0 ? Double.NaN : Math.round(value / base * 10000) / 10000.0,
					Math.round(market.close(benchmark, d) / market.close(benchmark, start) * 10000) / 10000.0);
		}
		List<String> descriptions = new ArrayList<>();
		descriptions.add("Date");
		descriptions.add(p.ignoreCash ? "Growth of the holdings" : "Growth of the portfolio with its cash");
		descriptions.add("Growth of $1 held in " + benchmark.company);
		table.set(EyeTable.COLUMN_DESCRIPTIONS, descriptions);
		table.set("benchmarkColumnNames", new ArrayList<>(List.of(Backtester.benchmarkLabel(benchmark))));
		table.set("startDate", market.date(start));
		Backtester.growthLines(table, 1, 3);
		return table;
	}

	private EyeTable lotsMap(List<Lot> lots, int day) {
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
		for (Lot lot : lots) {
			Market.Ticker ticker = market.find(lot.ticker);
			double endPrice = lot.end == null ? market.close(ticker, day) : lot.endPrice;
			double score = lot.startPrice == 0 ? Double.NaN : (endPrice / lot.startPrice - 1) * 100;
			Object[] base = server.screener.baseRow(ticker, table.getRowCount(), day, score);
			Object[] row = new Object[table.getColumnCount()];
			row[0] = base[0];
			row[1] = (lot.end == null ? day : market.dayIndexFrom(lot.end)) - market.dayIndexFrom(lot.start);
			System.arraycopy(base, 1, row, 2, base.length - 1);
			row[base.length + 1] = lot.start.getTime();
			row[base.length + 2] = lot.end == null ? market.days[day] : lot.end.getTime();
			table.addRow(row);
			scores.add(score);
		}
		EyeData statistics = new EyeData();
		statistics.set("score", Market.stats(scores));
		table.set("statistics", statistics);
		return table;
	}

	private static EyeTable tradeTable(List<Lot> lots) {
		EyeTable table = new EyeTable("tradeTable");
		table.addColumn("TickerId", EyeType.String);
		table.addColumn("Shares", EyeType.Integer);
		table.addColumn("End_Type", EyeType.String);
		table.addColumn("Start_Date", EyeType.Date);
		table.addColumn("End_Date", EyeType.Date);
		table.addColumn("Start_Price", EyeType.Float);
		table.addColumn("End_Price", EyeType.Float);
		for (Lot lot : held(lots)) {
			table.addRow(lot.ticker, lot.shares, "still holding", lot.start.getTime(), null, lot.startPrice, Double.NaN);
		}
		return table;
	}

	/**
	 * one row a ticker still held, its open lots summed, as the client keeps one position a ticker;
	 * a ticker with no lot left is not sent, as the client's own whole sale removes its position
	 */
	private static List<Lot> held(List<Lot> lots) {
		Map<String, Lot> open = new LinkedHashMap<>();
		for (Lot lot : lots) {
			if (lot.end != null) {
				continue;
			}
			Lot sum = open.computeIfAbsent(lot.ticker, t -> new Lot(t, 0, lot.start, 0));
			int shares = sum.shares + lot.shares;
			sum.startPrice = (sum.startPrice * sum.shares + lot.startPrice * lot.shares) / shares;
			sum.shares = shares;
		}
		return new ArrayList<>(open.values());
	}

	/** the lots the orders up to the day (on the last day, all of them) make: buys open lots, sells close the oldest first */
	private List<Lot> lots(Portfolio p, int day) {
		long until = day == server.market.lastDay() ? Long.MAX_VALUE : server.market.days[day] + 86399999L;
		Map<String, Deque<Lot>> open = new LinkedHashMap<>();
		List<Lot> out = new ArrayList<>();
		List<Object[]> rows = new ArrayList<>(p.orders.getRows());
		int dateColumn = p.orders.findColumn("date");
		rows.sort((a, b) -> Long.compare(time(a[dateColumn]), time(b[dateColumn])));
		for (Object[] order : rows) {
			Date date = new Date(time(order[2]));
			if (date.getTime() > until || !(order[4] instanceof Number) || !(order[3] instanceof Number)) {
				continue;
			}
			String ticker = String.valueOf(order[1]);
			int shares = (int) Math.round(((Number) order[4]).doubleValue());
			double price = ((Number) order[3]).doubleValue();
			Deque<Lot> lots = open.computeIfAbsent(ticker, t -> new ArrayDeque<>());
			if (shares > 0) {
				Lot lot = new Lot(ticker, shares, date, price);
				lots.addLast(lot);
				out.add(lot);
			} else {
				int left = -shares;
				while (left > 0 && !lots.isEmpty()) {
					Lot lot = lots.peekFirst();
					if (lot.shares <= left) {
						lots.removeFirst();
						lot.end = date;
						lot.endPrice = price;
						left -= lot.shares;
					} else {
						Lot sold = new Lot(ticker, left, lot.start, lot.startPrice);
						sold.end = date;
						sold.endPrice = price;
						out.add(out.indexOf(lot), sold);
						lot.shares -= left;
						left = 0;
					}
				}
			}
		}
		return out;
	}

	/** what the portfolio is worth on a day: the open lots at the close, with or without cash */
	private double value(Portfolio p, int day, boolean holdingsOnly) {
		double holdings = 0;
		for (Lot lot : lots(p, day)) {
			if (lot.end == null) {
				holdings += lot.shares * server.market.close(server.market.find(lot.ticker), day);
			}
		}
		if (holdingsOnly) {
			return holdings;
		}
		return holdings + cashOn(p, day);
	}

	/** the cash on a day: the starting cash and the buying power the orders until then (on the last day, all) changed */
	private double cashOn(Portfolio p, int day) {
		long until = day == server.market.lastDay() ? Long.MAX_VALUE : server.market.days[day] + 86399999L;
		double cash = startingCash(p);
		for (Object[] order : p.orders.getRows()) {
			if (time(order[2]) <= until && order[6] instanceof Number && !Double.isNaN(((Number) order[6]).doubleValue())) {
				cash += ((Number) order[6]).doubleValue();
			}
		}
		return cash;
	}

	private double startingCash(Portfolio p) {
		return p.cash - sumColumn(p.orders, "buying-power-change");
	}

	private static double sumColumn(EyeTable table, String column) {
		if (!table.containsColumn(column)) {
			return 0;
		}
		double sum = 0;
		int c = table.findColumn(column);
		for (Object[] row : table.getRows()) {
			if (row[c] instanceof Number && !Double.isNaN(((Number) row[c]).doubleValue())) {
				sum += ((Number) row[c]).doubleValue();
			}
		}
		return sum;
	}

	private static long time(Object date) {
		if (date instanceof Date) {
			return ((Date) date).getTime();
		}
		return date instanceof Number ? ((Number) date).longValue() : 0;
	}

	private Date firstOrderDate(Portfolio p) {
		Date first = null;
		for (Object[] order : p.orders.getRows()) {
			Date date = new Date(time(order[2]));
			if (first == null || date.before(first)) {
				first = date;
			}
		}
		return first;
	}

	private static long nextOrderId(Portfolio p) {
		long next = 1;
		for (Object[] order : p.orders.getRows()) {
			if (order[0] instanceof Number) {
				next = Math.max(next, ((Number) order[0]).longValue() + 1);
			}
		}
		return next;
	}

	private static EyeTable newOrders() {
		EyeTable table = new EyeTable("orders");
		for (int c = 0; c < ORDER_COLUMNS.length; c++) {
			table.addColumn(ORDER_COLUMNS[c], ORDER_TYPES[c]);
		}
		return table;
	}

	private Portfolio requireActive(Call call) {
		Portfolio p = active(call.account.name);
		if (p == null) {
			throw StandInException.user("You have no portfolio yet; create one first");
		}
		return p;
	}

	private Portfolio active(String account) {
		Object code = active.get(account);
		return code == null ? null : byCode(code.toString());
	}

	private Portfolio byCode(String code) {
		for (Portfolio p : portfolios.values()) {
			if (p.code.equalsIgnoreCase(code)) {
				return p;
			}
		}
		return null;
	}

	private static String newCode() {
		byte[] bytes = new byte[4];
		new SecureRandom().nextBytes(bytes);
		StringBuilder out = new StringBuilder();
		for (byte b : bytes) {
			out.append(String.format("%02x", b));
		}
		return out.toString();
	}

	private static double round(double value) {
		return Math.round(value * 100) / 100.0;
	}

	private File file(long id) {
		return new File(dir, id + ".yyml.txt");
	}

	private void write(Portfolio p) {
		EyeRecord out = new EyeRecord();
		out.setId(p.id);
		out.set("code", p.code);
		out.setLabel(p.label);
		out.set("owner", p.owner);
		out.set("cash", p.cash);
		out.set("grade", p.grade);
		out.set("ignoreCash", p.ignoreCash);
		out.set("created", p.created);
		out.add(p.orders);
		YamlFiles.save(file(p.id), out);
	}

	private void writeActive() {
		EyeRecord out = new EyeRecord();
		out.set("active", active);
		YamlFiles.save(new File(dir, "active.yyml.txt"), out);
	}

	private void load() {
		File[] files = dir.listFiles((d, name) -> name.matches("[0-9]+\\.yyml\\.txt"));
		if (files != null) {
			for (File file : files) {
				EyeRecord in = YamlFiles.load(file);
				Portfolio p = new Portfolio();
				p.id = in.getId();
				p.code = in.getString("code");
				p.label = in.getLabel();
				p.owner = in.getString("owner");
				p.cash = ((Number) in.get("cash")).doubleValue();
				p.grade = in.get("grade") == null ? null : ((Number) in.get("grade")).doubleValue();
				p.ignoreCash = in.getBoolean("ignoreCash");
				p.created = (Date) in.get("created");
				p.orders = (EyeTable) in.get("orders");
				p.orders.init();
				portfolios.put(p.id, p);
			}
		}
		EyeRecord state = YamlFiles.load(new File(dir, "active.yyml.txt"));
		if (state != null && state.get("active") instanceof EyeData) {
			active.contents.putAll(((EyeData) state.get("active")).contents);
		}
	}
}
