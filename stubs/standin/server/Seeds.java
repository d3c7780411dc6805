// Stand-in for the program's back-end server, written from the client's call sites only.
package standin.server;

import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The records of the account "Global" that a new data folder starts with, written in the
 * strategy layout the client saves: a screener ("Large Cap", which batch jobs look for), a tear
 * sheet formula ("Synopsis", every account's default tear sheet), a rebalance rule ("Rebalance
 * Quarterly"), a trading model, a watchlist, and a public course with one homework.
 */
final class Seeds {

	static final String COURSE = "Investing Basics";
	static final String HOMEWORK = "Find Value Stocks";
	static final String COURSE_CODE = "basics";

	private Seeds() {
	}

	/** day counts are doubles, as the client writes them (its day formatter takes only a Double) */
	static List<EyeRecord> records() {
		List<EyeRecord> out = new ArrayList<>();
		out.add(screener("Large Cap", "Stocks with a market cap over 10 billion dollars",
				term("filter", ">", "MarketCap", 10000000000L)));
		out.add(screener("Value Dividend Payers", "Cheap stocks that pay a dividend",
				term("filter", "and", list("<", "PERatio", 18), list(">", "DividendYield", 1.5)),
				variable("var1", value("plot_pe", "PERatio")),
				variable("var2", value("plot_yield", "DividendYield"))));
		out.add(screener("Above the 200 Day Average", "Stocks trading above their 200 day average",
				term("filter", ">", "Close", list("average-within", "Close", 200.0)),
				variable("var1", term("plot_change_3m", "change-over", "Close", 63.0))));

		EyeRecord synopsis = record(EyeType.macro, "Synopsis",
				"<h1>Synopsis</h1><table><tr><td>Close</td><td>detail_close</td></tr>"
						+ "<tr><td>Market cap</td><td>detail_market_cap</td></tr>"
						+ "<tr><td>P/E</td><td>detail_pe</td></tr>"
						+ "<tr><td>Dividend yield</td><td>detail_dividend_yield</td></tr>"
						+ "<tr><td>Change over 3 months</td><td>detail_change_3m</td></tr>"
						+ "<tr><td>Sector</td><td>detail_sector</td></tr></table>");
		synopsis.set("strategy", strategy(variable("var1", value("detail_close", "Close")),
				variable("var2", value("detail_market_cap", "MarketCap")),
				variable("var3", value("detail_pe", "PERatio")),
				variable("var4", value("detail_dividend_yield", "DividendYield")),
				variable("var5", term("detail_change_3m", "change-over", "Close", 63.0)),
				variable("var6", value("detail_sector", "Sector"))));
		out.add(synopsis);
		// the rebalance rule every trading-rules panel preselects
		EyeRecord rebalance = record(EyeType.macro, "Rebalance Quarterly", "Rebalances on the first business day of each quarter");
		rebalance.set("strategy", strategy(variable("var1", value("rebalance_months", 3.0))));
		out.add(rebalance);

		EyeRecord model = record(EyeType.tradingModel, "Above the 50 Day Average",
				"Buys when the close is above its 50 day average and sells when it falls below");
		model.set("strategy", strategy(
				root("buyAfter", "buy-after", term("buy_criteria", ">", "Close", list("average-within", "Close", 50.0))),
				root("sellAfter", "sell-after", list("not", "buy_criteria"))));
		model.set("security", "s-SPY-US");
		out.add(model);

		EyeRecord watchlist = record(EyeType.watchlist, "Technology Watch",
				"The stocks of the Technology sector");
		watchlist.set("strategy", strategy(root("root", "watchlist-stocks", term("filter", "classify-as", "Technology"))));
		watchlist.set("whitelist", new ArrayList<>());
		watchlist.set("blacklist", new ArrayList<>());
		watchlist.set("inFilters", new ArrayList<>());
		watchlist.set("outFilters", new ArrayList<>());
		out.add(watchlist);

		EyeRecord course = record(EyeType.course, COURSE, "A public tutorial: screen, backtest and trade");
		course.set("course-name", COURSE);
		EyeData meta = new EyeData();
		meta.set("code", COURSE_CODE);
		meta.set("public", true);
		meta.set("members", new ArrayList<>());
		course.set("meta", meta);
		out.add(course);

		// a homework grades a backtest by its "grading_criteria" term (whose "affirm_" terms are
		// criteria) and by the performance requirements the professor set
		EyeRecord homework = screener(HOMEWORK, "Find stocks with a P/E under 15 that beat the market",
				term("filter", "<", "PERatio", 15), variable("var1", term("grading_criteria", "<", "PERatio", 15)));
		homework.set("home-reqs-std", 20.0);
		homework.set("home-reqs-beta", 2.0);
		homework.set("dataType", EyeType.homework.name());
		out.add(homework);
		return out;
	}

	private static EyeRecord screener(String label, String description, EyeData filter, EyeData... variables) {
		EyeRecord record = record(EyeType.pickFilter, label, description);
		List<EyeData> roots = new ArrayList<>();
		roots.add(root("root", "filter-stocks", filter));
		roots.addAll(Arrays.asList(variables));
		record.set("strategy", strategy(roots.toArray(new EyeData[0])));
		return record;
	}

	private static EyeRecord record(EyeType type, String label, String description) {
		EyeRecord record = new EyeRecord();
		record.set("dataType", type.name());
		record.setLabel(label);
		record.setDescription(description);
		return record;
	}

	private static EyeData strategy(EyeData... roots) {
		EyeData strategy = new EyeData();
		for (EyeData root : roots) {
			strategy.set(root.getName(), root);
		}
		return strategy;
	}

	private static EyeData root(String name, String op, Object... children) {
		return term(name, op, children);
	}

	private static EyeData variable(String name, EyeData term) {
		return root(name, "var", term);
	}

	/** a named term: {name, args: [op, arg...]} */
	private static EyeData term(String name, String op, Object... args) {
		EyeData data = new EyeData();
		data.setName(name);
		data.set("args", list(op, args));
		return data;
	}

	/** a named value: {name, value} */
	private static EyeData value(String name, Object value) {
		EyeData data = new EyeData();
		data.setName(name);
		data.set("value", value);
		return data;
	}

	/** an unnamed term in its short form, [op, arg...] */
	private static List<Object> list(String op, Object... args) {
		List<Object> out = new ArrayList<>();
		out.add(op);
		out.addAll(Arrays.asList(args));
		return out;
	}
}
