// Stand-in for the program's back-end server, written from the client's call sites only.
package standin.server;

import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evaluates the strategies the client sends over the stand-in's market. A strategy maps root
 * names to terms; a term is {name?, args: [op, arg...]} (or the bare list), {name?, value: x} or
 * the bare value. A string value names a variable of the strategy, a parameter of a formula, a
 * property of the market ("Close", "SPY:Close") or a saved formula ("Import_&lt;id&gt;"); other
 * text is taken as it is (a sector compared with "equals").
 * <p>
 * Terms are evaluated for one ticker on one business day. A value is a Double, Boolean, String or
 * Date; null means no value. An operator or variable the evaluator does not know gives no value
 * and is listed in the warning the reply carries (user-warning-message).
 */
final class Evaluator {

	/** One term of a strategy. */
	static final class Term {
		final String op;
		final List<Term> args;
		final Object value;
		final String name;
		final boolean disabled;

		Term(String op, List<Term> args, Object value, String name, boolean disabled) {
			this.op = op;
			this.args = args;
			this.value = value;
			this.name = name;
			this.disabled = disabled;
		}

		boolean isValue() {
			return op == null;
		}

		/** the arguments that are not switched off */
		List<Term> enabled() {
			List<Term> out = new ArrayList<>();
			for (Term arg : args) {
				if (!arg.disabled) {
					out.add(arg);
				}
			}
			return out;
		}

		@Override
		public String toString() {
			return name != null ? name : isValue() ? String.valueOf(value) : op + args;
		}
	}

	/** A parsed strategy: its roots by key and every named term. */
	static final class Strategy {
		final Map<String, Term> roots = new LinkedHashMap<>();
		final Map<String, Term> named = new HashMap<>();

		/** the first root with the given operator, or null */
		Term root(String op) {
			for (Term root : roots.values()) {
				if (op.equals(root.op)) {
					return root;
				}
			}
			return null;
		}

		/** the term a variable root holds, for each variable root */
		List<Term> variables() {
			List<Term> out = new ArrayList<>();
			for (Term root : roots.values()) {
				if ("var".equals(root.op) && !root.args.isEmpty() && root.args.get(0).name != null) {
					out.add(root.args.get(0));
				}
			}
			return out;
		}

		boolean has(String name) {
			Term term = named.get(name);
			return term != null && !term.disabled && !(term.isValue() && term.value == null);
		}
	}

	/** Where names are looked up: a strategy, and the parameters of a formula being run. */
	static final class Scope {
		final Strategy strategy;
		final Map<String, Bound> params;

		Scope(Strategy strategy, Map<String, Bound> params) {
			this.strategy = strategy;
			this.params = params;
		}
	}

	/** A formula parameter: the caller's term, evaluated where the caller stands. */
	static final class Bound {
		final Term term;
		final Scope scope;

		Bound(Term term, Scope scope) {
			this.term = term;
			this.scope = scope;
		}
	}

	private static final class Key {
		final Term term;
		final Scope scope;
		final int ticker;
		final int day;

		Key(Term term, Scope scope, int ticker, int day) {
			this.term = term;
			this.scope = scope;
			this.ticker = ticker;
			this.day = day;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Key)) {
				return false;
			}
			Key k = (Key) o;
			return k.term == term && k.scope == scope && k.ticker == ticker && k.day == day;
		}

		@Override
		public int hashCode() {
			return Objects.hash(System.identityHashCode(term), System.identityHashCode(scope), ticker, day);
		}
	}

	private static final Object NONE = new Object();
	private static final int MAX_DEPTH = 400;
	private static final Pattern TEMPLATE_ARG = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*):(num|bool|date|string|wildcard)");

	final Market market;
	private final RecordStore store;
	private final Accounts.Account viewer;
	private final Set<String> unknown = new LinkedHashSet<>();
	private final Map<Key, Object> memo = new HashMap<>();
	private final Map<Key, Object[]> columns = new HashMap<>();
	private final Map<Long, Strategy> formulas = new HashMap<>();
	private final Map<Long, String> formulaDescriptions = new HashMap<>();
	private int depth;

	Evaluator(Market market, RecordStore store, Accounts.Account viewer) {
		this.market = market;
		this.store = store;
		this.viewer = viewer;
	}

	/** parses the "strategy" mapping of a record; an empty strategy when there is none */
	static Strategy parse(Object strategy) {
		Strategy out = new Strategy();
		if (strategy == null) {
			return out;
		}
		if (!(strategy instanceof EyeData)) {
			throw StandInException.user("The strategy must be a mapping of root terms, not " + strategy);
		}
		for (Map.Entry<String, Object> entry : ((EyeData) strategy).getEntries()) {
			Term root = parseTerm(entry.getValue());
			out.roots.put(entry.getKey(), root);
			out.named.put(entry.getKey(), root);
			register(out, root);
		}
		return out;
	}

	static Term parseTerm(Object o) {
		if (o instanceof EyeData) {
			EyeData data = (EyeData) o;
			String name = data.get("name") == null ? null : data.get("name").toString();
			boolean disabled = Boolean.TRUE.equals(data.get("disabled"));
			Object args = data.get("args");
			if (args instanceof List) {
				return compound((List<?>) args, name, disabled);
			}
			if (data.contents.containsKey("value")) {
				return new Term(null, null, data.get("value"), name, disabled);
			}
			throw StandInException.user("A term needs args or a value: " + data);
		}
		if (o instanceof List) {
			return compound((List<?>) o, null, false);
		}
		return new Term(null, null, o, null, false);
	}

	private static Term compound(List<?> list, String name, boolean disabled) {
		if (list.isEmpty()) {
			throw StandInException.user("A term " + (name == null ? "" : name + " ") + "has no operator");
		}
		List<Term> args = new ArrayList<>();
		for (int i = 1; i < list.size(); i++) {
			args.add(parseTerm(list.get(i)));
		}
		return new Term(String.valueOf(list.get(0)), args, null, name, disabled);
	}

	private static void register(Strategy strategy, Term term) {
		if (term.name != null) {
			strategy.named.put(term.name, term);
		}
		if (!term.isValue()) {
			for (Term arg : term.args) {
				register(strategy, arg);
			}
		}
	}

	/** a scope for a strategy of the request */
	static Scope scope(Strategy strategy) {
		return new Scope(strategy, Collections.emptyMap());
	}

	/** the warning for the reply, or null when everything was known */
	String warning() {
		if (unknown.isEmpty()) {
			return null;
		}
		return "<HTML>The stand-in server cannot evaluate " + String.join(", ", unknown)
				+ ".<br>Terms that use them have no value.";
	}

	/** adds the warning, if any, to a reply */
	void warn(EyeRecord reply) {
		String warning = warning();
		if (warning != null) {
			reply.set("user-warning-message", warning);
		}
	}

	Boolean isTrue(Term term, Scope scope, Market.Ticker ticker, int day) {
		Object value = eval(term, scope, ticker, day);
		return value instanceof Boolean ? (Boolean) value : value == null ? null : toBoolean(value);
	}

	Double number(Term term, Scope scope, Market.Ticker ticker, int day) {
		return toNumber(eval(term, scope, ticker, day));
	}

	/** the value of a term for a ticker on a day */
	Object eval(Term term, Scope scope, Market.Ticker ticker, int day) {
		if (term.disabled) {
			return null;
		}
		if (term.isValue()) {
			return value(term.value, scope, ticker, day);
		}
		Key key = new Key(term, scope, ticker.index, day);
		Object cached = memo.get(key);
		if (cached != null) {
			return cached == NONE ? null : cached;
		}
		if (++depth > MAX_DEPTH) {
			depth = 0;
			throw StandInException.user("The strategy refers to itself through " + term);
		}
		Object result;
		try {
			result = apply(term, scope, ticker, day);
		} finally {
			depth--;
		}
		memo.put(key, result == null ? NONE : result);
		return result;
	}

	private Object value(Object value, Scope scope, Market.Ticker ticker, int day) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (!(value instanceof String)) {
			return value;
		}
		String name = (String) value;
		Bound bound = scope.params.get(name);
		if (bound != null) {
			return eval(bound.term, bound.scope, ticker, day);
		}
		Term named = scope.strategy.named.get(name);
		if (named != null) {
			if (++depth > MAX_DEPTH) {
				depth = 0;
				throw StandInException.user("The variable " + name + " refers to itself");
			}
			try {
				return eval(named, scope, ticker, day);
			} finally {
				depth--;
			}
		}
		if (market.isProp(name)) {
			return market.prop(name, ticker, day);
		}
		if (name.startsWith("Import_")) {
			try {
				return runFormula(Long.parseLong(name.substring("Import_".length())), Collections.emptyList(), scope,
						ticker, day);
			} catch (NumberFormatException e) {
				unknown.add("the formula " + name);
				return null;
			}
		}
		int colon = name.indexOf(':');
		if (colon > 0) {
			Market.Ticker other = market.find(name.substring(0, colon));
			String prop = name.substring(colon + 1);
			if (other != null && market.isProp(prop)) {
				return market.prop(prop, other, day);
			}
		}
		if (name.equals("?")) {
			unknown.add("an unset value (?)");
			return null;
		}
		if (name.matches("[a-z][A-Za-z0-9_%]*|plot[-_].*")) {
			unknown.add("the variable " + name);
			return null;
		}
		// text in a text slot, such as a sector compared with "equals"
		return name;
	}

	private Object apply(Term t, Scope s, Market.Ticker k, int d) {
		String op = t.op;
		List<Term> a = t.enabled();
		switch (op) {
		case "var":
			return a.isEmpty() ? null : eval(a.get(0), s, k, d);
		case "watchlist-stocks":
		case "filter-stocks": {
			Term filter = filterOf(t);
			return filter == null ? null : eval(filter, s, k, d);
		}
		case "buy-after":
		case "sell-after":
			return a.isEmpty() ? null : all(a, s, k, d);
		case "and":
			return all(a, s, k, d);
		case "or": {
			boolean any = false;
			for (Term arg : a) {
				Boolean b = isTrue(arg, s, k, d);
				if (Boolean.TRUE.equals(b)) {
					return true;
				}
				any |= b != null;
			}
			return any ? false : null;
		}
		case "not": {
			Boolean b = a.isEmpty() ? null : isTrue(a.get(0), s, k, d);
			return b == null ? null : !b;
		}
		case "<":
		case "<=":
		case ">":
		case ">=":
			return compareChain(op, a, s, k, d);
		case "equals":
		case "not_equals":
			return equality(op.equals("equals"), a, s, k, d);
		case "+":
		case "*": {
			if (a.isEmpty()) {
				return null;
			}
			double out = op.equals("+") ? 0 : 1;
			for (Term arg : a) {
				Double v = number(arg, s, k, d);
				if (v == null) {
					return null;
				}
				out = op.equals("+") ? out + v : out * v;
			}
			return out;
		}
		case "-":
		case "/":
		case "**":
		case "round":
		case "round-power": {
			Double x = arg(a, 0, s, k, d);
			Double y = arg(a, 1, s, k, d);
			if (x == null || y == null) {
				return null;
			}
			switch (op) {
			case "-":
				return x - y;
			case "/":
				return y == 0 ? null : x / y;
			case "**":
				return finite(Math.pow(x, y));
			case "round":
				return y == 0 ? x : Math.round(x / y) * y;
			default:
				return y <= 0 || y == 1 || x <= 0 ? null : Math.pow(y, Math.round(Math.log(x) / Math.log(y)));
			}
		}
		case "abs": {
			Double x = arg(a, 0, s, k, d);
			return x == null ? null : Math.abs(x);
		}
		case "logarithm": {
			Double x = arg(a, 0, s, k, d);
			return x == null || x <= 0 ? null : Math.log(x);
		}
		case "if": {
			Boolean cond = a.isEmpty() ? null : isTrue(a.get(0), s, k, d);
			if (cond == null) {
				return null;
			}
			int branch = cond ? 1 : 2;
			return branch < a.size() ? eval(a.get(branch), s, k, d) : null;
		}
		case "value-else":
			for (Term arg : a) {
				Object v = eval(arg, s, k, d);
				if (v != null && !(v instanceof Double && ((Double) v).isNaN())) {
					return v;
				}
			}
			return null;
		case "has-value":
			for (Term arg : a) {
				Object v = eval(arg, s, k, d);
				if (v == null || v instanceof Double && ((Double) v).isNaN()) {
					return false;
				}
			}
			return true;
		case "as_of":
			return shifted(a, s, k, d, -1);
		case "future":
			return shifted(a, s, k, d, 1);
		case "at": {
			Object date = a.size() > 1 ? eval(a.get(1), s, k, d) : null;
			if (!(date instanceof Date)) {
				return null;
			}
			int day = market.dayIndex((Date) date);
			return day < 0 || a.isEmpty() ? null : eval(a.get(0), s, k, day);
		}
		case "change-over": {
			Double now = arg(a, 0, s, k, d);
			Double days = arg(a, 1, s, k, d);
			if (now == null || days == null) {
				return null;
			}
			Double then = d - (int) Math.round(days) < 0 ? null : number(a.get(0), s, k, d - (int) Math.round(days));
			return then == null || then == 0 ? null : (now / then - 1) * 100;
		}
		case "increasing-over":
		case "decreasing-over": {
			Double now = arg(a, 0, s, k, d);
			Double days = a.size() > 1 ? arg(a, 1, s, k, d) : 252.0;
			if (now == null || days == null || d - Math.round(days) < 0) {
				return null;
			}
			Double then = number(a.get(0), s, k, d - (int) Math.round(days));
			if (then == null) {
				return null;
			}
			return op.equals("increasing-over") ? now > then : now < then;
		}
		case "ema": {
			Double n = arg(a, 1, s, k, d);
			if (n == null || n < 1 || a.isEmpty()) {
				return null;
			}
			double alpha = 2 / (n + 1);
			Double ema = null;
			for (int day = Math.max(0, d - (int) Math.round(3 * n)); day <= d; day++) {
				Double v = number(a.get(0), s, k, day);
				if (v != null) {
					ema = ema == null ? v : alpha * v + (1 - alpha) * ema;
				}
			}
			return ema;
		}
		case "growth-yearly": {
			Double now = arg(a, 0, s, k, d);
			Double years = arg(a, 1, s, k, d);
			if (now == null || years == null || years <= 0 || d - Math.round(252 * years) < 0) {
				return null;
			}
			Double then = number(a.get(0), s, k, d - (int) Math.round(252 * years));
			return then == null || then <= 0 || now < 0 ? null : (Math.pow(now / then, 1 / years) - 1) * 100;
		}
		case "average-yearly": {
			Double years = arg(a, 1, s, k, d);
			if (years == null || years < 1 || a.isEmpty()) {
				return null;
			}
			List<Double> values = new ArrayList<>();
			for (int y = 0; y < Math.round(years); y++) {
				int day = d - 252 * y;
				if (day >= 0) {
					values.add(number(a.get(0), s, k, day));
				}
			}
			return average(values);
		}
		case "classify-as":
			return classify(t, k, false);
		case "ticker-is":
			return classify(t, k, true);
		case "average":
		case "min":
		case "max":
		case "stddev":
		case "variance":
		case "odds":
		case "count":
		case "rank": {
			List<Object> values = new ArrayList<>();
			for (Term arg : a) {
				values.add(eval(arg, s, k, d));
			}
			return sequence(op, values);
		}
		case "market-rank": {
			Double x = arg(a, 0, s, k, d);
			return x == null || a.isEmpty() ? null : percentRank(x, acrossValues(a.get(0), null, null, s, k, d, false));
		}
		case "rank-top":
		case "rank-bottom": {
			Double x = arg(a, 0, s, k, d);
			Double percent = arg(a, 1, s, k, d);
			if (x == null || percent == null) {
				return null;
			}
			double rank = percentRank(x, acrossValues(a.get(0), null, null, s, k, d, false));
			return op.equals("rank-top") ? rank >= 100 - percent : rank <= percent;
		}
		}
		if (op.endsWith("-across")) {
			return across(op.substring(0, op.length() - "-across".length()), a, s, k, d, t);
		}
		if (op.endsWith("-within") || op.endsWith("-since")) {
			return window(op, a, s, k, d, t);
		}
		if (op.endsWith("_Macro") && op.lastIndexOf('-') > 0) {
			try {
				long id = Long.parseLong(op.substring(op.lastIndexOf('-') + 1, op.length() - "_Macro".length()));
				return runFormula(id, a, s, k, d);
			} catch (NumberFormatException e) {
				// not a formula name after all
			}
		}
		unknown.add("the operator " + op);
		return null;
	}

	/** the filter of a screen's root: its child named "filter", else its first child */
	static Term filterOf(Term root) {
		if (root == null || root.isValue()) {
			return null;
		}
		for (Term child : root.args) {
			if ("filter".equals(child.name)) {
				return child;
			}
		}
		return root.args.isEmpty() ? null : root.args.get(0);
	}

	private Boolean all(List<Term> args, Scope s, Market.Ticker k, int d) {
		boolean any = false;
		for (Term arg : args) {
			Boolean b = isTrue(arg, s, k, d);
			if (Boolean.FALSE.equals(b)) {
				return false;
			}
			any |= b != null;
		}
		for (Term arg : args) {
			if (isTrue(arg, s, k, d) == null) {
				return null;
			}
		}
		return any ? true : null;
	}

	private Double arg(List<Term> args, int index, Scope s, Market.Ticker k, int d) {
		return index < args.size() ? number(args.get(index), s, k, d) : null;
	}

	private Object shifted(List<Term> a, Scope s, Market.Ticker k, int d, int direction) {
		Double days = arg(a, 1, s, k, d);
		if (a.isEmpty() || days == null) {
			return null;
		}
		int day = d + direction * (int) Math.round(days);
		return day < 0 || day > market.lastDay() ? null : eval(a.get(0), s, k, day);
	}

	private Boolean compareChain(String op, List<Term> a, Scope s, Market.Ticker k, int d) {
		if (a.size() < 2) {
			return null;
		}
		Object previous = eval(a.get(0), s, k, d);
		for (int i = 1; i < a.size(); i++) {
			Object next = eval(a.get(i), s, k, d);
			Integer c = compare(previous, next);
			if (c == null) {
				return null;
			}
			boolean ok;
			switch (op) {
			case "<":
				ok = c < 0;
				break;
			case "<=":
				ok = c <= 0;
				break;
			case ">":
				ok = c > 0;
				break;
			default:
				ok = c >= 0;
			}
			if (!ok) {
				return false;
			}
			previous = next;
		}
		return true;
	}

	private Boolean equality(boolean equal, List<Term> a, Scope s, Market.Ticker k, int d) {
		List<Object> values = new ArrayList<>();
		for (Term arg : a) {
			Object v = eval(arg, s, k, d);
			if (v == null) {
				return null;
			}
			values.add(v);
		}
		for (int i = 0; i < values.size(); i++) {
			for (int j = i + 1; j < values.size(); j++) {
				boolean same = same(values.get(i), values.get(j));
				if (equal && !same) {
					return false;
				}
				if (!equal && same) {
					return false;
				}
			}
		}
		return true;
	}

	private static boolean same(Object x, Object y) {
		Integer c = compare(x, y);
		if (c != null) {
			return c == 0;
		}
		return String.valueOf(x).equalsIgnoreCase(String.valueOf(y));
	}

	private static Integer compare(Object x, Object y) {
		if (x == null || y == null) {
			return null;
		}
		if (x instanceof Date || y instanceof Date) {
			Long a = x instanceof Date ? ((Date) x).getTime() : null;
			Long b = y instanceof Date ? ((Date) y).getTime() : null;
			return a == null || b == null ? null : Long.compare(a, b);
		}
		if (x instanceof String && y instanceof String) {
			return ((String) x).compareToIgnoreCase((String) y);
		}
		Double a = toNumber(x);
		Double b = toNumber(y);
		if (a == null || b == null || a.isNaN() || b.isNaN()) {
			return null;
		}
		return Double.compare(a, b);
	}

	private Boolean classify(Term t, Market.Ticker k, boolean byTicker) {
		for (Term arg : t.enabled()) {
			if (!arg.isValue() || arg.value == null) {
				continue;
			}
			String code = arg.value.toString().trim();
			if (byTicker) {
				if (code.equalsIgnoreCase(k.id) || code.equalsIgnoreCase(k.symbol)) {
					return true;
				}
			} else if (code.equalsIgnoreCase(k.sector) || code.equalsIgnoreCase(k.industry)) {
				return true;
			}
		}
		return false;
	}

	/** the "-within" and "-since" operators: a statistic of a term over a window of days */
	private Object window(String op, List<Term> a, Scope s, Market.Ticker k, int d, Term t) {
		boolean within = op.endsWith("-within");
		String base = op.substring(0, op.lastIndexOf('-'));
		if (a.isEmpty()) {
			return null;
		}
		Object bound = eval(a.get(a.size() - 1), s, k, d);
		int from;
		if (within) {
			Double days = toNumber(bound);
			if (days == null || days < 1) {
				return null;
			}
			from = d - (int) Math.round(days) + 1;
		} else {
			if (!(bound instanceof Date)) {
				return null;
			}
			from = market.dayIndexFrom((Date) bound);
		}
		from = Math.max(0, from);
		if (from > d) {
			return null;
		}
		Term first = a.get(0);
		switch (base) {
		case "average":
		case "min":
		case "max":
		case "stddev":
		case "variance":
		case "odds":
		case "count":
		case "sum": {
			List<Object> values = new ArrayList<>();
			for (int day = from; day <= d; day++) {
				values.add(eval(first, s, k, day));
			}
			return sequence(base, values);
		}
		case "rank": {
			Double now = number(first, s, k, d);
			List<Double> values = new ArrayList<>();
			for (int day = from; day <= d; day++) {
				values.add(number(first, s, k, day));
			}
			return now == null ? null : percentRank(now, values);
		}
		case "ever":
		case "always": {
			boolean any = false;
			for (int day = from; day <= d; day++) {
				Boolean b = isTrue(first, s, k, day);
				if (base.equals("ever") && Boolean.TRUE.equals(b)) {
					return true;
				}
				if (base.equals("always") && Boolean.FALSE.equals(b)) {
					return false;
				}
				any |= b != null;
			}
			return any ? base.equals("always") : null;
		}
		case "when": {
			if (a.size() < 3) {
				return null;
			}
			for (int day = d; day >= from; day--) {
				if (Boolean.TRUE.equals(isTrue(a.get(1), s, k, day))) {
					return eval(first, s, k, day);
				}
			}
			return null;
		}
		case "then": {
			if (a.size() < 4) {
				return null;
			}
			int started = -1;
			for (int day = from; day <= d; day++) {
				if (started >= 0 && Boolean.TRUE.equals(isTrue(a.get(2), s, k, day))) {
					started = -1;
				}
				if (started >= 0 && day > started && Boolean.TRUE.equals(isTrue(a.get(1), s, k, day))) {
					return true;
				}
				if (started < 0 && Boolean.TRUE.equals(isTrue(first, s, k, day))) {
					started = day;
				}
			}
			return false;
		}
		case "percentile": {
			if (a.size() < 3) {
				return null;
			}
			Double rank = number(a.get(1), s, k, d);
			List<Double> values = new ArrayList<>();
			for (int day = from; day <= d; day++) {
				Double v = number(first, s, k, day);
				if (v != null && !v.isNaN()) {
					values.add(v);
				}
			}
			return rank == null ? null : percentile(values, rank);
		}
		case "zscore": {
			Double now = number(first, s, k, d);
			List<Object> values = new ArrayList<>();
			for (int day = from; day <= d; day++) {
				values.add(eval(first, s, k, day));
			}
			Double mean = (Double) sequence("average", values);
			Double sd = (Double) sequence("stddev", values);
			return now == null || mean == null || sd == null || sd == 0 ? null : (now - mean) / sd;
		}
		case "correlation":
		case "covariance": {
			if (a.size() < 3) {
				return null;
			}
			List<double[]> pairs = new ArrayList<>();
			for (int day = from; day <= d; day++) {
				Double x = number(first, s, k, day);
				Double y = number(a.get(1), s, k, day);
				if (x != null && y != null && !x.isNaN() && !y.isNaN()) {
					pairs.add(new double[] { x, y });
				}
			}
			return covariance(pairs, base.equals("correlation"));
		}
		default:
			unknown.add("the operator " + t.op);
			return null;
		}
	}

	/** a statistic over values that belong together (a sequence operator or a window) */
	private static Object sequence(String op, List<Object> values) {
		if (op.equals("odds") || op.equals("count")) {
			int yes = 0;
			int n = 0;
			for (Object v : values) {
				Boolean b = v instanceof Boolean ? (Boolean) v : v == null ? null : toBoolean(v);
				if (b != null) {
					n++;
					if (b) {
						yes++;
					}
				}
			}
			if (op.equals("count")) {
				return (double) yes;
			}
			return n == 0 ? null : 100.0 * yes / n;
		}
		if (op.equals("rank")) {
			if (values.isEmpty()) {
				return null;
			}
			Double first = toNumber(values.get(0));
			if (first == null) {
				return null;
			}
			double position = 1;
			for (int i = 1; i < values.size(); i++) {
				Double v = toNumber(values.get(i));
				if (v != null && v > first) {
					position++;
				}
			}
			return position;
		}
		List<Double> numbers = new ArrayList<>();
		for (Object v : values) {
			Double n = toNumber(v);
			if (n != null && !n.isNaN()) {
				numbers.add(n);
			}
		}
		if (numbers.isEmpty()) {
			return null;
		}
		switch (op) {
		case "average":
			return average(numbers);
		case "sum": {
			double sum = 0;
			for (double n : numbers) {
				sum += n;
			}
			return sum;
		}
		case "min":
			return Collections.min(numbers);
		case "max":
			return Collections.max(numbers);
		case "variance":
		case "stddev": {
			if (numbers.size() < 2) {
				return null;
			}
			double mean = average(numbers);
			double sum = 0;
			for (double n : numbers) {
				sum += (n - mean) * (n - mean);
			}
			double variance = sum / (numbers.size() - 1);
			return op.equals("variance") ? variance : Math.sqrt(variance);
		}
		default:
			throw new IllegalArgumentException(op);
		}
	}

	/**
	 * The "-across" operators: a statistic of a term over the tickers that share the current
	 * ticker's group and meet a condition, on the same day.
	 */
	private Object across(String base, List<Term> a, Scope s, Market.Ticker k, int d, Term t) {
		Term x;
		Term group;
		Term where;
		Term extra = null;
		switch (base) {
		case "percentile":
			if (a.size() < 2) {
				return null;
			}
			x = a.get(0);
			extra = a.get(1);
			group = a.size() > 2 ? a.get(2) : null;
			where = a.size() > 3 ? a.get(3) : null;
			break;
		case "weighted-average":
			if (a.size() < 3) {
				return null;
			}
			x = a.get(0);
			group = a.get(1);
			extra = a.get(2);
			where = a.size() > 3 ? a.get(3) : null;
			break;
		case "rank":
		case "position":
		case "median":
		case "min":
		case "max":
		case "total":
		case "average":
		case "count":
		case "odds":
		case "variance":
		case "stddev":
		case "skewness":
		case "zscore":
			if (a.isEmpty()) {
				return null;
			}
			x = a.get(0);
			group = a.size() > 1 ? a.get(1) : null;
			where = a.size() > 2 ? a.get(2) : null;
			break;
		default:
			unknown.add("the operator " + t.op);
			return null;
		}
		if (base.equals("count") || base.equals("odds")) {
			List<Object> flags = new ArrayList<>();
			for (Market.Ticker other : members(group, where, s, k, d)) {
				flags.add(eval(x, s, other, d));
			}
			return sequence(base, flags);
		}
		List<Double> values = acrossValues(x, group, where, s, k, d, true);
		Double own = number(x, s, k, d);
		switch (base) {
		case "rank":
			return own == null ? null : percentRank(own, values);
		case "position": {
			if (own == null) {
				return null;
			}
			double position = 1;
			for (double v : values) {
				if (v > own) {
					position++;
				}
			}
			return position;
		}
		case "median":
			return percentile(values, 50);
		case "percentile": {
			Double p = number(extra, s, k, d);
			return p == null ? null : percentile(values, p);
		}
		case "min":
			return values.isEmpty() ? null : Collections.min(values);
		case "max":
			return values.isEmpty() ? null : Collections.max(values);
		case "total": {
			double sum = 0;
			for (double v : values) {
				sum += v;
			}
			return values.isEmpty() ? null : sum;
		}
		case "average":
			return average(values);
		case "variance":
		case "stddev":
			return sequence(base, new ArrayList<>(values));
		case "zscore": {
			Double mean = average(values);
			Double sd = (Double) sequence("stddev", new ArrayList<>(values));
			return own == null || mean == null || sd == null || sd == 0 ? null : (own - mean) / sd;
		}
		case "skewness": {
			Double mean = average(values);
			Double sd = (Double) sequence("stddev", new ArrayList<>(values));
			if (mean == null || sd == null || sd == 0 || values.size() < 3) {
				return null;
			}
			double sum = 0;
			for (double v : values) {
				sum += Math.pow((v - mean) / sd, 3);
			}
			return sum / values.size();
		}
		case "weighted-average": {
			double sum = 0;
			double weights = 0;
			for (Market.Ticker other : members(group, where, s, k, d)) {
				Double v = number(x, s, other, d);
				Double w = number(extra, s, other, d);
				if (v != null && w != null && !v.isNaN() && !w.isNaN()) {
					sum += v * w;
					weights += w;
				}
			}
			return weights == 0 ? null : sum / weights;
		}
		default:
			return null;
		}
	}

	/** the values of a term for the tickers of the current ticker's group that meet the condition */
	private List<Double> acrossValues(Term x, Term group, Term where, Scope s, Market.Ticker k, int d,
			boolean grouped) {
		List<Double> values = new ArrayList<>();
		Object[] column = column(x, s, d);
		for (Market.Ticker other : grouped ? members(group, where, s, k, d) : market.tickers) {
			Double v = toNumber(column[other.index]);
			if (v != null && !v.isNaN()) {
				values.add(v);
			}
		}
		return values;
	}

	private List<Market.Ticker> members(Term group, Term where, Scope s, Market.Ticker k, int d) {
		Object own = group == null ? null : eval(group, s, k, d);
		Object[] groups = group == null ? null : column(group, s, d);
		Object[] conditions = where == null ? null : column(where, s, d);
		List<Market.Ticker> out = new ArrayList<>();
		for (Market.Ticker other : market.tickers) {
			if (groups != null && own != null && !(own instanceof Boolean) && !same(own, groups[other.index])) {
				continue;
			}
			if (conditions != null && !Boolean.TRUE.equals(conditions[other.index])) {
				continue;
			}
			out.add(other);
		}
		return out;
	}

	/** the values of a term for every ticker on a day, kept for the evaluator's life */
	private Object[] column(Term term, Scope scope, int day) {
		Key key = new Key(term, scope, -1, day);
		Object[] column = columns.get(key);
		if (column == null) {
			column = new Object[market.tickers.size()];
			for (Market.Ticker ticker : market.tickers) {
				Object v = eval(term, scope, ticker, day);
				column[ticker.index] = v instanceof Boolean ? v : v instanceof Number ? toNumber(v) : v;
			}
			columns.put(key, column);
		}
		return column;
	}

	/**
	 * Runs a saved formula: the term of its first variable, with the formula's template arguments
	 * (the "name:type" words of its description's heading) bound to the given terms.
	 */
	private Object runFormula(long id, List<Term> args, Scope caller, Market.Ticker k, int d) {
		Strategy formula = formulas.get(id);
		if (formula == null && !formulas.containsKey(id)) {
			RecordStore.Entry entry = store.get(id);
			if (entry == null || entry.type != EyeType.macro || !store.canSee(entry, viewer, false)) {
				formulas.put(id, null);
			} else {
				formula = parse(entry.body.get("strategy"));
				formulas.put(id, formula);
				formulaDescriptions.put(id, entry.description());
			}
		}
		if (formula == null || formula.variables().isEmpty()) {
			unknown.add("the formula " + id);
			return null;
		}
		Scope scope = new Scope(formula, bind(templateArgs(formulaDescriptions.get(id)), args, caller));
		return eval(formula.variables().get(0), scope, k, d);
	}

	/** the template arguments bound to the given terms; those not given have no value */
	static Map<String, Bound> bind(List<String> names, List<Term> args, Scope caller) {
		Map<String, Bound> params = new HashMap<>();
		for (int i = 0; i < names.size(); i++) {
			Term arg = i < args.size() ? args.get(i) : new Term(null, null, null, names.get(i), false);
			params.put(names.get(i), new Bound(arg, caller));
		}
		return params;
	}

	/** the names of a formula's template arguments: the "name:type" words of its heading */
	static List<String> templateArgs(String description) {
		List<String> names = new ArrayList<>();
		if (description == null) {
			return names;
		}
		Matcher heading = Pattern.compile("(?is)<h1[^>]*>(.*?)</h1>").matcher(description);
		if (!heading.find()) {
			return names;
		}
		Matcher arg = TEMPLATE_ARG.matcher(heading.group(1));
		while (arg.find()) {
			names.add(arg.group(1));
		}
		return names;
	}

	static Double toNumber(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? 1.0 : 0.0;
		}
		if (value instanceof Date) {
			return (double) ((Date) value).getTime();
		}
		return null;
	}

	private static Boolean toBoolean(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		Double n = toNumber(value);
		return n == null || n.isNaN() ? null : n != 0;
	}

	private static Double finite(double value) {
		return Double.isNaN(value) || Double.isInfinite(value) ? null : value;
	}

	static Double average(List<Double> values) {
		double sum = 0;
		int n = 0;
		for (Double v : values) {
			if (v != null && !v.isNaN()) {
				sum += v;
				n++;
			}
		}
		return n == 0 ? null : sum / n;
	}

	/** the percent of the values below the value, counting equal values half */
	static double percentRank(double value, List<Double> values) {
		if (values.isEmpty()) {
			return 50;
		}
		double below = 0;
		for (double v : values) {
			if (v < value) {
				below++;
			} else if (v == value) {
				below += 0.5;
			}
		}
		return 100 * below / values.size();
	}

	static Double percentile(List<Double> values, double percent) {
		if (values.isEmpty()) {
			return null;
		}
		double[] sorted = new double[values.size()];
		for (int i = 0; i < sorted.length; i++) {
			sorted[i] = values.get(i);
		}
		Arrays.sort(sorted);
		double position = Math.max(0, Math.min(100, percent)) / 100 * (sorted.length - 1);
		int low = (int) Math.floor(position);
		int high = (int) Math.ceil(position);
		return sorted[low] + (sorted[high] - sorted[low]) * (position - low);
	}

	private static Double covariance(List<double[]> pairs, boolean correlation) {
		if (pairs.size() < 2) {
			return null;
		}
		double mx = 0;
		double my = 0;
		for (double[] p : pairs) {
			mx += p[0];
			my += p[1];
		}
		mx /= pairs.size();
		my /= pairs.size();
		double sxy = 0;
		double sxx = 0;
		double syy = 0;
		for (double[] p : pairs) {
			sxy += (p[0] - mx) * (p[1] - my);
			sxx += (p[0] - mx) * (p[0] - mx);
			syy += (p[1] - my) * (p[1] - my);
		}
		if (!correlation) {
			return sxy / (pairs.size() - 1);
		}
		return sxx == 0 || syy == 0 ? null : sxy / Math.sqrt(sxx * syy);
	}
}
