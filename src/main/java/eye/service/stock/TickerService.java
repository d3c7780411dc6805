package eye.service.stock;

import eye.service.ConnectionService;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.transfer.DiskCacheService;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.FetchService;
import eye.util.DateUtil;
import eye.util.HasAliases;
import eye.util.HasId;
import eye.util.Namable;
import eye.util.NamedMap;
import eye.util.PrettyPrintable;
import eye.util.StopWatch;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.logging.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;
import org.apache.commons.lang3.StringUtils;

/**
 * The ticker service makes it easy to lookup Tickers by a variety of keys.
 */
public class TickerService extends EyeService {

	public static String ROW_ID = "row-id";
	public static final String CAT_INDEX = "cat-index";
	private NamedMap<Ticker> tickersByName;
	private HashMap<String, Ticker> tickersById;
	public EyeTable tickers; // every entry in this gets a Ticker
	// cannot use simple EyeMap like Tickers, becuase we have a list
	// (with delisting, some symbols are not unique)
	// so here we have a Map whose values are lists.
	private ArrayListValuedHashMap<String, Ticker> allTickersByName;
	private EyeTable tickersbyVolume;
    private final int tickerIndex=1;

	public TickerService() {
		useLazyInit = true;
		globalService = true;
	}

	public static TickerService get() {
		TickerService ticker = ServiceEnv.get().requireService(
				TickerService.class);
		// Only a null table triggers ready(); both failure branches close the service before
		// throwing so a half-initialised instance is not handed out.
		if (ticker.tickers == null) {
			ticker.ready(); // possibly intialize things.
			if (ticker.tickers == null) {
				ticker.close();
				throw new IllegalStateException("Why are tickers null?");
			} else if (ticker.tickers.getRowCount() == 0) {
				ticker.close();
				throw new IllegalStateException("Why are tickers null?");
			}
		}

		return ticker;
	}

	public static String normalize(String importId) {
		// this takes a ticker or id, and returns an id.
		if (importId != null)
			if (!importId.contains("_")) // ticker id's have an underscore.
			{
				// maybe its a ticker.
				Ticker ticker = get().getTickerByName(importId);

				if (ticker != null)
					return ticker.getId();
			}

		return importId;
	}

	/**
	 * prints out a report on the tickers whose volume never reaches 5000.
	 */
	public static void reportOnVolume(EyeTable table) {
		int deleteCount = 0;
		int noVolumeCount = 0;
		// Column 0 holds the ticker id; the remaining columns are volumes, and non-positive values
		// are ignored when finding the maximum.
		for (int row = 0; row < table.getRowCount(); row++) {
			double maxJump = 0; // determine if we ever get a volume of 5000.
			for (int col = 1; col < table.getColumnCount(); col++) {
				double val = table.getDouble(row, col);
				if (val > 0)
					maxJump = Math.max(maxJump, val);
			}

			// Rows whose peak is below 5000 are counted as removable; rows with no positive value
			// at all are also counted separately.
			if (maxJump < 5000) {
				String tickerId = (String) table.getValueAt(row, 0);
				Ticker ticker = get().getTickerById(tickerId);
				if (ticker == null)
					System.out.println("Missing company");
				else
					System.out.println("For " + ticker.getCompany());
				System.out.println(table.toPrettyStringRow(row, false));
				deleteCount++;
				if (maxJump == 0)
					noVolumeCount++;
			}
		}
		System.out.println("can eliminate " + deleteCount + " out of "
				+ table.getRowCount() + ". No values at all for "
				+ noVolumeCount + " tickers");

	}

	public void fillPrefixKeys(String key, List keys, int limit) {

		NamedMap<Ticker> map = ensureTickersByName();
		map.fillPrefixKeys(key, keys, limit);

	}

	public double getRealTimePrice(Ticker ticker) {
		try {
			return RealTimePriceService.get().getRealTimePrice(ticker.getSymbol());

		} catch (Throwable p) {
		    Log.warning("while parsing " + ticker.getSymbol() + "\n"
					, p);
			return Double.NaN;
		}
	}

	public Ticker getTickerById(String id) {
		ready();
		if (id == null)
			return null;
		assert id.startsWith("s-") : id + " is not valid";
		assert tickersById.size() > 0;
		assert tickers != null : "Tickers should never by null";

		if (StringUtil.isEmpty(id))
			return null;

		// An id that is not in the map falls through to the symbol fallback; only a hit returns
		// directly.
		Ticker ticker = tickersById.get(id);
		if (ticker == null) {
			// this defense falls back to the symbol found
			// between the first two dashes of the id.
			if (id != null && id.startsWith("s-")) {
				Log.config("Cannot find " + id + " switching to backup method now","data");
				// For an id like "s-abc-1", start is 2 and end is 5, giving the symbol "abc".
				// Without a second dash end is -1 and null is returned.
				int start = id.indexOf("-") + 1;
				int end = id.indexOf("-", start);
				if (start > 0 && end > 0) {
					String code = id.substring(start, end);
					return getTickerByName(code);

				}
			}

		} else
			return ticker;
		return null;
	}

	public Ticker getTickerByName(String name) {
		ready();

		ensureTickersByName();
		if (name.contains("@")) {
			// this is the ALE convention for how we tell tickers in lists at a
			// given date.
			// example is: AMZUS@1990

			String[] pieces = name.split("[@]");
			if (pieces.length > 2)
				throw new UserException(
						"Sorry, do not yet support multiple modifiers of tickers.", true);
			// one can tell the ticker for a day by
			// putting @ and teh year in the text of a ticker.
			String option = pieces[1];
			// Accepts four-digit years beginning with 1 or 2; the comma inside the class also
			// matches a literal ',' as the first character.
			if (option.matches("[1,2]\\d\\d\\d")) // note this will fail in year
													// 3000
			{
				Date date = DateUtil.parseUserDate(option);
				Ticker t = getTickerOnDate(pieces[0], date);
				return t;
			}

			throw new UserException("Cannot parse " + name, true);
		}

		assert tickers != null;

		if (StringUtil.isEmpty(name))
			return null;

		if (isTicker(name)) {
			// All-uppercase symbols use an exact lookup on the lowercase key. Single letters and
			// mixed case go through getAnyMatch, because lowercase keys do not always line up with
			// symbols.
			if (name.length() > 1 && StringUtils.isAllUpperCase(name)) {
				// begin with the case sensitive test, this is not an efficient
				// solution.
				return ensureTickersByName().get(name.toLowerCase());
			}
			name = name.toLowerCase();

			// enough symbols don't match the simple lowercase, that any match
			// must be the default.
			return ensureTickersByName().getAnyMatch(name);
		}
		// names starting with s- are treated as ticker ids
		return getTickerById(name);

	}

	public String getTickerName(String id) {
		ready();
		Ticker ticker = getTickerById(id);
		if (ticker == null) {
			return "Unknown ticker id:" + id;

		} else {
			return ticker.getSymbol();

		}
	}

	public Ticker getTickerOnDate(String name, Date date) {
		// NOTE, if more than one ticker was active on a given date
		// this returns the one with the most volume.

		List<Ticker> all = ensureAllTickersByName().get(name);
		if (all == null)
			return null;
		List<Ticker> actives = new ArrayList<Ticker>();
		for (Ticker t : all) {
			if (t.isActiveOn(date))
				actives.add(t);
		}
		// When several listings of the same symbol overlap the date, the one with the highest
		// volume for that year wins.
		if (actives.size() > 1)
			return chooseBest(actives, date);
		else if (actives.size() == 1)
			return actives.get(0);
		return null;
	}

	/**
	 * The volume for this ticker on this day's year.
	 * If no volume row can be found, returns 0.
	 */
	public double getVolume(Ticker t, Date date) {
		String id = t.getId();
		EyeTable volumes = ensureTickersbyVolume();
		if (volumes.getRowById(id) == null) {

			// Ids containing a digit may legitimately lack a volume row and score 0; any other id
			// without a row trips the assertion when assertions are enabled.
			if (id.matches(".*\\d.*"))
				return 0;
			assert false : id + " should have a volume row";
			return 0;
		}
		int year = DateUtil.getYear(date);
		// Volume columns only run from 1995 through 2019 in the loaded table, so earlier years
		// clamp to 1995 and 2020 or any later year falls back to 2019.
		if (year<1995)
			year = 1995;
		if (year >= 2020)
			year = 2019;
		return ((Number)volumes.getValueById(id, year+""  )).doubleValue();

	}

	public Ticker guessTicker(String text) {
		ready();
		Ticker dragon = getTickerByName(text);
		if (dragon != null)
			return dragon;

		List<Ticker> tickers = ensureTickersByName().getPrefixMatches(text, 10);
		if (tickers.size() == 0)
			return null;
		// The first listed match that is not delisted is preferred; if all ten candidates are
		// delisted, the first is returned.
		for (int t = 0; t < tickers.size(); t++)
			if (!tickers.get(t).isDelisted())
				return tickers.get(t);
		return tickers.get(0);
		// if nothing not de-listed, provide the first one.
	}

	@Override
	public boolean isCritical() {
		return true; // without this there is nothing.
	}

	public boolean isTicker(String id) {
		return !id.startsWith("s-");
	}

	public List<Ticker> parse(String text) {
		ready();
		return ensureTickersByName().parseList(text, true);
	}

	public Ticker requireTickerOnDate(String name, Date date) {
		// Only the part before the first dash is used, so an id-style name is reduced to its
		// symbol.
		String code = StringUtil.getPrefix(name, "-");
		Ticker ticker = getTickerOnDate(code, date);
		if (ticker == null) {
			List<Ticker> all = ensureAllTickersByName().get(
					code);
			if (all == null)
				throw new UserException("Sorry, we cannot import " + code
						+ ", as we don't have data for that ticker", true);
			throw new UserException("Sorry, " + code
					+ " was not an active ticker on "
					+ DateUtil.displayFormat.format(date) + "\n"
					+ " We have the following tickers for that symbol: " + all, true);
		}
		return ticker;
	}


	/**
	 * Lazily loads the average daily volume table, with the column names
	 * cut down to the year.
	 */
	protected EyeTable ensureTickersbyVolume() {
		if (tickersbyVolume == null) {
			EyeRecord rec = FetchService
					.get()
					.getRecordCachedToday(
							"http://download.stockdata.example/company_metadata_average_daily_volume_testing.yyml.txt",
							20000);
			EyeTable table = (EyeTable) rec.require("tickers");
			assert table.useIndex;
			assert table.getRowCount() > 20;
			ArrayList colnames = table.getColumnNames();
			int start = "AverageDailyVolume_".length();
			int end = start + 4;
			for (int col = 1; col < table.getColumnCount(); col++) {
				String name = (String) colnames.get(col);
				// Column names look like "AverageDailyVolume_2019"; cutting the 4 characters after
				// the prefix leaves "2019", which is the key getVolume builds from year+"". Column
				// 0 is the id and is left alone.
				name = name.substring(start, end);
				colnames.set(col,name);
			}

			tickersbyVolume = table;
		}
		return tickersbyVolume;
	}

	/**
	 * Loads the ticker table and adds the backtest tickers.
	 */
	@Override
	protected void init() {
		StopWatch watch = new StopWatch(this,false);
		watch.start();
		String testing;
		testing ="http://download.stockdata.example/company_metadata.yyml.txt";
		if (!ConnectionService.get().isProd()) {
			testing = "http://download.stockdata.example/company_metadata_testing.yyml.txt";
		}
		FetchService.get().ready(); // warm up text download service

 		DiskCacheService.get().ready(); // warm up the cache agersvice
		watch.report("Checked services",false);
		String dragon = FetchService.get().getCachedToday(testing, 20000);
		watch.report("Loaded raw data",false);
		EyeRecord data = EyeRecord.load(dragon);
		watch.report("Loaded tickers");
		tickers = (EyeTable) data.require("tickers");
		watch.report("Tickers yaml loaded",false);
		tickers.init();
		assert tickers.getValueAt(0, 2) != null;
		watch.report("Finished getting the data",false);
		// This check runs after tickers.getValueAt(0, 2) above, so an empty table reaches it only
		// when assertions are disabled.
		if (tickers.getRowCount() == 0)
			throw new IllegalStateException("Cannot start ticker service, empty table");
		// add backtest tickets.
		// done here so that begin and end dates work
		for (int ii = 1; ii < 11; ii++) {
			String t = "B" + ii;
			tickers.addRowWithNulls(t, t, "Backtest 1", "System",
					"System", "An imported Stock Screener Backtest, treated as if it is Ticker.");
		}
		createTickersById();
		watch.report("Finished populating map",false);

	}

	private Ticker chooseBest(List<Ticker> tickers, Date date) {
		Ticker best = null;
		// Starting at -1 means a ticker with zero volume is still chosen, so best is non-null
		// whenever the list is non-empty.
		double bestVolume = -1;
		for (Ticker ticker : tickers) {
			double v = getVolume(ticker, date);
			if (v > bestVolume) {
				bestVolume = v;
				best = ticker;
			}

		}
		assert best != null;
		return best;
	}



	private void createTickersById() {
		// LinkedHashMap keeps table row order, which decides which duplicate symbol
		// ensureTickersByName keeps.
		tickersById = new LinkedHashMap();
		for (int row = 0; row < tickers.getRowCount(); row++) {
			Object[] rowObjects = tickers.getRow(row);
			if (rowObjects != null) {
				Ticker t = new Ticker(rowObjects);
				tickersById.put(t.getId(), t);
			}

		}
	}

	private ArrayListValuedHashMap<String, Ticker> ensureAllTickersByName() {
		if (allTickersByName == null) {
			allTickersByName = new ArrayListValuedHashMap();
			for (Ticker t : this.tickersById.values()) {
				allTickersByName.put(t.getSymbol(), t);
			}

		}
		return allTickersByName;
	}

	private NamedMap<Ticker> ensureTickersByName() {
		if (tickersByName == null) {
			tickersByName = new NamedMap<Ticker>();
			tickersByName.useAcronyms = false;
			for (Ticker ticker : this.tickersById.values()) {
				// Symbols are not unique because of delistings; only the first ticker seen for
				// each lowercase symbol goes into this map, in the insertion order of tickersById.
				// allTickersByName keeps every one.
				if (!tickersByName.containsKey(ticker.getName()))
					tickersByName.put(ticker);
			}
		}
		return tickersByName; // lazy loading prevents wasted work.
	}

	/**
	 * A ticker represents a publicly traded company.
	 * (Except for backtests, which represent simulated trading).
	 * A ticker has a symbol, such as SBUX.
	 * Each ticker must have a corresponding row in tickers.
	 */


	public class Ticker implements HasAliases, HasId, Namable, PrettyPrintable {
		private Object[] row;

		public String notes;
		private Boolean delisted;
		private Date begin;
		private Date end;

		public Ticker(Object[] row2) {
			this.row = row2;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null)
				return false;
			// Equality is by id alone, matching hashCode; a non-Ticker argument throws
			// ClassCastException.
			return getId().equals(((Ticker) o).getId());
		}

		@Override
		public String[] getAliases() {
			return new String[] { getId(), getCompany() };
		}

		public String getAutoSuggestText() {
			String company = StringUtil.cutOff(this.getCompany(), 20);
			return getSymbol() + " (" + company + ")";
		}

		public Date getBegin() {
			ensureBeginAndEndDates();
			return begin;
		}

		public String getCompany() {
			return getCol("Company");
		}

		public String getDescription() {
			return getCol("Description");
		}

		public Date getEnd() {
			ensureBeginAndEndDates();
			return end;
		}

		public String getFullDescription() {
			return getCol("Description");
		}

		public String getHtmlLabel() {
			return getCompany() + "<font color='#555555' size=4>("
					+ getSymbol() + ")</font>";
		}

		@Override
		public String getId() {
			return (String) row[0];
		}

		@Override
		public String getLabel() {
			return this.getSymbol();
		}

		@Override
		public String getName() {
			return getSymbol().toLowerCase();
		}

		public String getNote() {
			return notes;
		}

		public String getSymbol() {
			return (String) row[1];
		}

		@Override
		public int hashCode() {
			return getId().hashCode();
		}

		public boolean isActiveOn(Date date) {
			// Null begin or end values are passed straight through to DateUtil.isInOrder.
			return DateUtil.isInOrder(getBegin(), date, getEnd());

		}

		public boolean isDelisted() {
			// Cached on first use; a row whose description is null makes this throw.
			if (delisted == null) {
				delisted = getDescription().startsWith("DELISTED");

			}
			return delisted;
		}

		@Override
		public String toHandle() {
			return getCompany() + "(" + getSymbol() + ")";
		}

		@Override
		public void toPrettyString(String pre, StringBuilder builder) {
			builder.append(pre);
			builder.append(getCompany() + "(" + getSymbol() + ")");
			if (isDelisted())
				builder.append(" delisted");
		}

		@Override
		public String toString() {
			return getSymbol();
		}

		private void ensureBeginAndEndDates() {
			// Both null means not yet loaded. A row with empty date columns stays null and is
			// reparsed on every call.
			if (begin == null && end == null) {
				begin = getDateCol("BeginDate");
				end = getDateCol("EndDate");
			}
		}

		private String getCol(String name) {
			// The column is looked up by name on each call against the shared outer table.
			int col = tickers.findColumn(name);
			return (String) row[col];

		}

		private Date getDateCol(String name) {
			String text = getCol(name);
			if (StringUtil.isEmpty(text))
				return null;
			try {
				return DateUtil.serverFormat.parse(text);
			} catch (ParseException e) {
				Log.severe(e);
				return null;
			}
		}

	}
}
