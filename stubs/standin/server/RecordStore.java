// Stand-in for the program's back-end server, written from the client's call sites only.
package standin.server;

import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The records of every type (screeners, trading models, watchlists, formulas, courses,
 * homeworks, stock picks), each with an id, a type and the account that owns it. The body is what
 * the client saved; the meta data is what the stand-in keeps beside it (course members, signals
 * given on a watchlist, the last backtest). Each record is a file in the data folder. Records of
 * the account "Global" are visible to every account; the explorer lists its screeners and
 * trading models under "Featured".
 */
final class RecordStore {

	/** the explorer's root of the shared screeners and trading models (the find-stocks wizard searches for it) */
	static final String FEATURED = "Featured";

	/** keys of a saved page that are results the stand-in computes, never stored */
	private static final List<String> RESULT_KEYS = Arrays.asList("id", "out-of-date", "updateArgs",
			"recordAccount", "tickers", "backtestGraph", "backtestMap", "view", "student-table", "grade-table",
			"portfolios", "orders", "overview", "summaryTable", "user-warning-message", "userMessage");

	/** One record. */
	static final class Entry {
		final long id;
		final EyeType type;
		String account;
		int rank;
		Date created;
		Date modified;
		EyeRecord body = new EyeRecord();
		EyeData meta = new EyeData();

		Entry(long id, EyeType type, String account) {
			this.id = id;
			this.type = type;
			this.account = account;
		}

		String label() {
			String label = body.getLabel();
			return label == null || label.trim().isEmpty() ? "Untitled " + type.label() : label;
		}

		String description() {
			Object description = body.get("description");
			return description == null ? "" : description.toString();
		}

		/** the record as the client loads it: the body with its id, label and owner */
		EyeRecord toClient() {
			EyeRecord out = new EyeRecord();
			out.contents.putAll(body.contents);
			out.setId(id);
			out.setLabel(label());
			out.set("recordAccount", account);
			return out;
		}
	}

	private final File dir;
	private final Map<Long, Entry> records = new TreeMap<>();
	private long nextId = 100;

	RecordStore(File dir) {
		this.dir = dir;
		dir.mkdirs();
		EyeRecord ids = YamlFiles.load(new File(dir, "ids.yyml.txt"));
		if (ids != null && ids.get("next") != null) {
			nextId = ((Number) ids.get("next")).longValue();
		}
		File[] files = dir.listFiles((d, name) -> name.matches("[0-9]+\\.yyml\\.txt"));
		if (files != null) {
			for (File file : files) {
				Entry entry = read(YamlFiles.load(file));
				records.put(entry.id, entry);
				nextId = Math.max(nextId, entry.id + 1);
			}
		}
	}

	synchronized long allocateId() {
		long id = nextId++;
		EyeRecord ids = new EyeRecord();
		ids.set("next", nextId);
		YamlFiles.save(new File(dir, "ids.yyml.txt"), ids);
		return id;
	}

	synchronized Entry get(long id) {
		return records.get(id);
	}

	synchronized List<Entry> all() {
		return new ArrayList<>(records.values());
	}

	/** whether the account may read the record */
	synchronized boolean canSee(Entry entry, Accounts.Account account, boolean superAdmin) {
		if (entry.account.equals(Accounts.GLOBAL) || account != null && entry.account.equals(account.name)) {
			return true;
		}
		if (account == null) {
			return false;
		}
		if (superAdmin) {
			return true;
		}
		if (entry.type == EyeType.course && members(entry).contains(account.name)) {
			return true;
		}
		Object course = entry.meta.get("courseId");
		if (course instanceof Number && entry.type == EyeType.homework && entry.meta.get("template") != null) {
			Entry owner = records.get(((Number) course).longValue());
			return owner != null && members(owner).contains(account.name);
		}
		return false;
	}

	/** the record, which the caller must be able to read; 411 otherwise */
	synchronized Entry require(long id, Call call) {
		Entry entry = records.get(id);
		if (entry == null || !canSee(entry, call.account, call.superAdmin())) {
			throw StandInException.user("There is no record " + id + " you can open");
		}
		return entry;
	}

	/** the record, which the caller must own (or be an administrator in super admin mode) */
	synchronized Entry requireOwn(long id, Call call) {
		Entry entry = require(id, call);
		if (!entry.account.equals(call.account.name) && !call.superAdmin()) {
			throw StandInException.user("\"" + entry.label() + "\" belongs to " + entry.account
					+ "; save it under a new name to keep your own copy");
		}
		return entry;
	}

	/** a new record owned by the account */
	synchronized Entry create(String account, EyeType type, EyeRecord body) {
		Entry entry = new Entry(allocateId(), type, account);
		entry.created = new Date();
		entry.modified = entry.created;
		entry.body = clean(body);
		records.put(entry.id, entry);
		write(entry);
		return entry;
	}

	/** replaces the body the client saved; the meta data stays */
	synchronized void update(Entry entry, EyeRecord body) {
		entry.body = clean(body);
		entry.modified = new Date();
		write(entry);
	}

	/** writes the record after a change of its fields or meta data */
	synchronized void touch(Entry entry) {
		entry.modified = new Date();
		write(entry);
	}

	synchronized void delete(Entry entry) {
		records.remove(entry.id);
		YamlFiles.delete(file(entry.id));
	}

	/** the account's own records of a type (all types for null) */
	synchronized List<Entry> own(String account, EyeType type) {
		List<Entry> out = new ArrayList<>();
		for (Entry entry : records.values()) {
			if (entry.account.equals(account) && (type == null || entry.type == type)) {
				out.add(entry);
			}
		}
		return out;
	}

	synchronized Entry findOwn(String account, EyeType type, String label) {
		for (Entry entry : records.values()) {
			if (entry.account.equals(account) && entry.type == type && entry.label().equals(label)) {
				return entry;
			}
		}
		return null;
	}

	synchronized Entry findGlobal(EyeType type, String label) {
		return findOwn(Accounts.GLOBAL, type, label);
	}

	static List<String> members(Entry course) {
		List<String> out = new ArrayList<>();
		Object list = course.meta.get("members");
		if (list instanceof List) {
			for (Object member : (List<?>) list) {
				out.add(String.valueOf(member));
			}
		}
		return out;
	}

	/**
	 * The explorer's table (AccountControl/getHome): label, description, owner, id, type. The
	 * roots come first, with no owner and id 0: "Global", "Featured" (the shared screeners and trading models), then one "My ..." root for each type
	 * the account has records of; then the records (its own, and the courses it joined), each
	 * naming its root as owner, highest rank first.
	 */
	synchronized EyeTable home(Accounts.Account account) {
		EyeTable table = new EyeTable("home");
		table.addColumn("label", EyeType.String);
		table.addColumn("description", EyeType.String);
		table.addColumn("owner", EyeType.String);
		table.addColumn("id", EyeType.Long);
		table.addColumn("type", EyeType.String);
		List<Entry> global = new ArrayList<>();
		Map<EyeType, List<Entry>> mine = new LinkedHashMap<>();
		for (Entry entry : records.values()) {
			if (!listed(entry.type)) {
				continue;
			}
			if (entry.account.equals(Accounts.GLOBAL)) {
				global.add(entry);
			} else if (entry.account.equals(account.name)
					|| entry.type == EyeType.course && canSee(entry, account, false)) {
				mine.computeIfAbsent(entry.type, t -> new ArrayList<>()).add(entry);
			}
		}
		Comparator<Entry> order = Comparator.comparingInt((Entry e) -> -e.rank).thenComparing(Entry::label,
				String.CASE_INSENSITIVE_ORDER);
		// the shared root holds records of every type: the home page's type, as the explorer names it
		table.addRow(Accounts.GLOBAL, "Shared with every account", "", 0L, EyeType.holding.name());
		table.addRow(FEATURED, "Shared screeners and trading models to follow", "", 0L, EyeType.pickFilter.name());
		for (EyeType type : mine.keySet()) {
			table.addRow(rootName(type), "Your " + plural(type).toLowerCase(), "", 0L, type.name());
		}
		global.sort(order);
		for (Entry entry : global) {
			table.addRow(entry.label(), entry.description(),
					entry.type == EyeType.pickFilter || entry.type == EyeType.tradingModel ? FEATURED : Accounts.GLOBAL,
					entry.id, entry.type.name());
		}
		for (Map.Entry<EyeType, List<Entry>> group : mine.entrySet()) {
			group.getValue().sort(order);
			for (Entry entry : group.getValue()) {
				table.addRow(entry.label(), entry.description(), rootName(group.getKey()), entry.id,
						entry.type.name());
			}
		}
		return table;
	}

	private static boolean listed(EyeType type) {
		switch (type) {
		case pickFilter:
		case tradingModel:
		case watchlist:
		case stockPick:
		case macro:
		case course:
		case homework:
			return true;
		default:
			return false;
		}
	}

	static String rootName(EyeType type) {
		return "My " + plural(type);
	}

	static String plural(EyeType type) {
		switch (type) {
		case pickFilter:
			return "Stock Screeners";
		case tradingModel:
			return "Trading Models";
		case watchlist:
			return "Watchlists";
		case stockPick:
			return "Stock Picks";
		case macro:
			return "Formulas";
		case course:
			return "Courses";
		case homework:
			return "Homeworks";
		default:
			return type.label() + "s";
		}
	}

	/**
	 * a copy of a saved page without the keys that are results or request meta data, nor the refs
	 * (keys with a dot, such as a stock pick's tradingModel.id) that the client refuses in a reply
	 */
	static EyeRecord clean(EyeRecord body) {
		EyeRecord out = new EyeRecord();
		for (Map.Entry<String, Object> entry : body.getEntries()) {
			if (!RESULT_KEYS.contains(entry.getKey()) && !body.isRef(entry.getKey())) {
				out.contents.put(entry.getKey(), entry.getValue());
			}
		}
		return out;
	}

	/** the shared records every store starts with, made once */
	synchronized void seedGlobal() {
		for (Entry entry : records.values()) {
			if (entry.account.equals(Accounts.GLOBAL)) {
				return;
			}
		}
		for (EyeRecord seed : Seeds.records()) {
			EyeType type = EyeType.valueOf(seed.remove("dataType"));
			Object meta = seed.remove("meta");
			Entry entry = create(Accounts.GLOBAL, type, seed);
			if (meta instanceof EyeData) {
				entry.meta.contents.putAll(((EyeData) meta).contents);
				touch(entry);
			}
		}
		Entry course = findGlobal(EyeType.course, Seeds.COURSE);
		Entry homework = findGlobal(EyeType.homework, Seeds.HOMEWORK);
		if (course != null && homework != null) {
			homework.meta.set("courseId", course.id);
			homework.meta.set("template", true);
			touch(homework);
			List<Object> homeworks = new ArrayList<>();
			homeworks.add(homework.id);
			course.meta.set("homeworks", homeworks);
			touch(course);
		}
	}

	private File file(long id) {
		return new File(dir, id + ".yyml.txt");
	}

	private void write(Entry entry) {
		EyeRecord out = new EyeRecord();
		out.setId(entry.id);
		out.set("type", entry.type.name());
		out.set("account", entry.account);
		out.set("rank", entry.rank);
		out.set("created", entry.created);
		out.set("modified", entry.modified);
		out.set("meta", entry.meta);
		out.set("body", entry.body);
		YamlFiles.save(file(entry.id), out);
	}

	private static Entry read(EyeRecord in) {
		Entry entry = new Entry(in.getId(), EyeType.valueOf(in.getString("type")), in.getString("account"));
		entry.rank = in.getInt("rank", 0);
		entry.created = (Date) in.get("created");
		entry.modified = (Date) in.get("modified");
		if (in.get("meta") instanceof EyeData) {
			entry.meta.contents.putAll(((EyeData) in.get("meta")).contents);
		}
		if (in.get("body") instanceof EyeData) {
			entry.body.contents.putAll(((EyeData) in.get("body")).contents);
		}
		return entry;
	}

	/** the records visible to the account, of the given types */
	synchronized List<Entry> visible(Accounts.Account account, Collection<EyeType> types) {
		List<Entry> out = new ArrayList<>();
		for (Entry entry : records.values()) {
			if (types.contains(entry.type) && canSee(entry, account, false)) {
				out.add(entry);
			}
		}
		return out;
	}
}
