// Stand-in for the program's back-end server, written from the client's call sites only.
package standin.server;

import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * PositionControl: each account's positions table as the client saved it (TickerId, shares,
 * avgCost, start, brokerage, type, endPrice, end), its notes on tickers, and the signals it gives
 * on the rows of a watchlist (WatchlistControl/processSignal). One file per account.
 */
final class Positions {

	private final StandInServer server;
	private final File dir;
	private final Map<String, EyeRecord> byAccount = new LinkedHashMap<>();

	Positions(StandInServer server, File dir) {
		this.server = server;
		this.dir = dir;
	}

	void register() {
		server.route("PositionControl/loadPositions", this::loadPositions);
		server.route("PositionControl/savePositions", this::savePositions);
		server.route("PositionControl/clearPositions", this::clearPositions);
		server.route("PositionControl/getNote", this::getNote);
		server.route("PositionControl/saveNote", this::saveNote);
		server.route("PositionControl/getOrders", call -> server.portfolios.orders(call));
		server.route("WatchlistControl/processSignal", this::processSignal);
	}

	/** the tickers the account holds now, with the brokerage that holds each */
	synchronized Map<String, String> held(String account) {
		Map<String, String> out = new LinkedHashMap<>();
		Object positions = state(account).get("positions");
		if (!(positions instanceof EyeTable)) {
			return out;
		}
		EyeTable table = (EyeTable) positions;
		table.init();
		boolean hasEnd = table.containsColumn("end");
		boolean hasShares = table.containsColumn("shares");
		boolean hasBrokerage = table.containsColumn("brokerage");
		for (int row = 0; row < table.getRowCount(); row++) {
			if (hasEnd && table.getValueAt(row, "end") != null) {
				continue;
			}
			if (hasShares && table.getValueAt(row, "shares") instanceof Number
					&& ((Number) table.getValueAt(row, "shares")).intValue() == 0) {
				continue;
			}
			Object brokerage = hasBrokerage ? table.getValueAt(row, "brokerage") : null;
			out.put(String.valueOf(table.getValueAt(row, 0)), brokerage == null ? "Unknown" : brokerage.toString());
		}
		return out;
	}

	private synchronized Object loadPositions(Call call) {
		EyeRecord reply = new EyeRecord();
		Object positions = state(call.account.name).get("positions");
		if (positions != null) {
			reply.set("positions", positions);
		}
		return reply;
	}

	private synchronized Object savePositions(Call call) {
		Object positions = call.requireBody().get("positions");
		if (!(positions instanceof EyeTable)) {
			throw StandInException.user("savePositions needs a positions table");
		}
		EyeTable table = (EyeTable) positions;
		table.init();
		table.setName("positions");
		EyeRecord state = state(call.account.name);
		state.set("positions", table);
		write(call.account.name, state);
		EyeRecord reply = new EyeRecord();
		reply.set("count", table.getRowCount());
		return reply;
	}

	private synchronized Object clearPositions(Call call) {
		EyeRecord state = state(call.account.name);
		state.remove("positions");
		write(call.account.name, state);
		return new EyeRecord();
	}

	private synchronized Object getNote(Call call) {
		String ticker = call.requireParam("ticker");
		EyeRecord reply = new EyeRecord();
		reply.setDescription(notes(state(call.account.name)).getString(ticker));
		return reply;
	}

	private synchronized Object saveNote(Call call) {
		EyeRecord body = call.requireBody();
		String ticker = body.getName();
		if (ticker == null) {
			throw StandInException.user("A note needs the ticker as its name");
		}
		EyeRecord state = state(call.account.name);
		EyeData notes = notes(state);
		Object text = body.get("description");
		if (text == null || text.toString().trim().isEmpty()) {
			notes.contents.remove(ticker);
		} else {
			notes.set(ticker, text.toString());
		}
		state.set("notes", notes);
		write(call.account.name, state);
		Market.Ticker known = server.market.find(ticker);
		EyeRecord reply = new EyeRecord();
		reply.set("userMessage", "Saved your note on " + (known == null ? ticker : known.symbol));
		return reply;
	}

	/**
	 * Keeps the signal given on a watchlist's row in the watchlist's own lists, as the client
	 * changes its tabs: "whitelist" adds the security to its whitelist, "never buy" to its
	 * blacklist, and the user's sell takes it off the whitelist, or else blacklists it. A kept
	 * signal is answered with no message, as the client reads a message as a failure, except the
	 * user's sell, whose text tells the client whether the security left the whitelist or is
	 * blacklisted.
	 */
	private Object processSignal(Call call) {
		EyeRecord body = call.requireBody();
		String ticker = body.getString("ticker");
		String signal = body.getString("signal");
		String tickerLabel = body.get("tickerLabel") == null ? ticker : body.get("tickerLabel").toString();
		if (ticker == null || signal == null) {
			throw StandInException.user("A signal needs a ticker and a signal");
		}
		long watchlistId = body.get("watchlistId") instanceof Number ? ((Number) body.get("watchlistId")).longValue() : 0;
		EyeRecord reply = new EyeRecord();
		if (watchlistId == 0) {
			reply.set("userMessage", tickerLabel + " is one of your positions, not on a watchlist, so there is no signal to keep");
			return reply;
		}
		RecordStore.Entry watchlist = server.store.requireOwn(watchlistId, call);
		if (watchlist.type != EyeType.watchlist) {
			throw StandInException.user(watchlist.label() + " is not a watchlist");
		}
		boolean whitelisted;
		synchronized (server.store) {
			Set<String> white = server.screener.ids(watchlist.body.get("whitelist"));
			Set<String> black = server.screener.ids(watchlist.body.get("blacklist"));
			whitelisted = white.contains(ticker);
			boolean changed;
			if ("whitelist".equals(signal)) {
				changed = white.add(ticker);
			} else if ("userSell".equals(signal) && whitelisted) {
				changed = white.remove(ticker);
			} else {
				changed = ("neverBuy".equals(signal) || "userSell".equals(signal)) && black.add(ticker);
			}
			if (changed) {
				watchlist.body.set("whitelist", new ArrayList<>(white));
				watchlist.body.set("blacklist", new ArrayList<>(black));
				server.store.touch(watchlist);
			}
		}
		if ("userSell".equals(signal)) {
			reply.set("userMessage", whitelisted ? watchlist.label() + " took " + tickerLabel + " off its whitelist"
					: watchlist.label() + " has blacklisted " + tickerLabel);
		}
		return reply;
	}

	private static EyeData notes(EyeRecord state) {
		return state.get("notes") instanceof EyeData ? (EyeData) state.get("notes") : new EyeData();
	}

	private EyeRecord state(String account) {
		EyeRecord state = byAccount.get(account);
		if (state == null) {
			state = YamlFiles.load(file(account));
			if (state == null) {
				state = new EyeRecord();
			}
			byAccount.put(account, state);
		}
		return state;
	}

	private void write(String account, EyeRecord state) {
		YamlFiles.save(file(account), state);
	}

	private File file(String account) {
		return new File(dir, YamlFiles.fileName(account) + ".yyml.txt");
	}
}
