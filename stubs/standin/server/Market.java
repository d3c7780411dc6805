// Stand-in for the program's back-end server, written from the client's call sites only.
package standin.server;

import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.transfer.TsvExportVisitor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * A small market the stand-in makes up: thirty securities (one of them SPY, the benchmark), each
 * with a sector, an industry and a few fundamentals, and daily prices for the business days from
 * January 1, 2004 (the earliest date the program's own examples ask for) up to today. Everything
 * comes from a fixed seed, so the same day always has the same prices.
 */
final class Market {

	static final long SEED = 20240101L;
	static final String BENCHMARK = "SPY";

	/** One security. */
	static final class Ticker {
		final int index;
		final String id;
		final String symbol;
		final String company;
		final String sector;
		final String industry;
		final double industryCode;
		final double shares;
		final double beta;
		double[] open, high, low, close, volume, eps, dividend;

		Ticker(int index, String symbol, String company, String sector, String industry, double industryCode,
				double shares, double beta) {
			this.index = index;
			this.id = "s-" + symbol + "-US";
			this.symbol = symbol;
			this.company = company;
			this.sector = sector;
			this.industry = industry;
			this.industryCode = industryCode;
			this.shares = shares;
			this.beta = beta;
		}

		String description() {
			return company + " (" + symbol + ") is a made-up " + industry.toLowerCase(Locale.ROOT)
					+ " company in the " + sector + " sector of the stand-in market. Its prices follow a random walk"
					+ " drawn from a fixed seed, tied to the market by a beta of " + Math.round(beta * 100) / 100.0 + ".";
		}
	}

	/** The properties the market has, with their catalogue entries. */
	static final class Prop {
		final String name, label, shortLabel, type, frequency, unit, keywords, description;

		Prop(String name, String label, String shortLabel, String type, String frequency, String unit,
				String keywords, String description) {
			this.name = name;
			this.label = label;
			this.shortLabel = shortLabel;
			this.type = type;
			this.frequency = frequency;
			this.unit = unit;
			this.keywords = keywords;
			this.description = description;
		}
	}

	private static final String[][] LISTING = {
			// symbol, company, sector, industry
			{ "SPY", "Standard 500 Index Fund", "Funds", "Exchange Traded Fund" },
			{ "GE", "General Engines Co.", "Industrials", "Specialty Industrial Machinery" },
			{ "ABCT", "Abacus Technologies", "Technology", "Software" },
			{ "BRVN", "Bravon Systems", "Technology", "Semiconductors" },
			{ "CLDX", "Cloudex Networks", "Technology", "Software" },
			{ "DGTL", "Digitalis Devices", "Technology", "Consumer Electronics" },
			{ "MEDI", "Medivant Health", "Healthcare", "Drug Manufacturers" },
			{ "CURA", "Curaline Labs", "Healthcare", "Biotechnology" },
			{ "HSPT", "Hospitex Care", "Healthcare", "Medical Care Facilities" },
			{ "FNBK", "First Northern Bank", "Financial Services", "Banks" },
			{ "INSR", "Insurity Group", "Financial Services", "Insurance" },
			{ "CAPM", "Capmark Asset Management", "Financial Services", "Asset Management" },
			{ "AUTO", "Autoline Motors", "Consumer Cyclical", "Auto Manufacturers" },
			{ "RETL", "Retailia Stores", "Consumer Cyclical", "Specialty Retail" },
			{ "TRVL", "Travelon Resorts", "Consumer Cyclical", "Lodging" },
			{ "FOOD", "Foodway Brands", "Consumer Defensive", "Packaged Foods" },
			{ "BEVG", "Beverly Beverages", "Consumer Defensive", "Beverages" },
			{ "HOME", "Homestead Goods", "Consumer Defensive", "Household Products" },
			{ "OILX", "Oilex Petroleum", "Energy", "Oil & Gas Integrated" },
			{ "DRLL", "Drillco Services", "Energy", "Oil & Gas Equipment" },
			{ "SOLR", "Solaris Power", "Utilities", "Renewable Utilities" },
			{ "RAIL", "Railmark Freight", "Industrials", "Railroads" },
			{ "AERO", "Aerodyne Corp.", "Industrials", "Aerospace & Defense" },
			{ "UTIL", "Unity Electric", "Utilities", "Regulated Electric" },
			{ "WATR", "Waterline Utilities", "Utilities", "Regulated Water" },
			{ "TELE", "Telecast Communications", "Communication Services", "Telecom Services" },
			{ "MEDA", "Mediaworks Entertainment", "Communication Services", "Entertainment" },
			{ "CHEM", "Chemtron Materials", "Basic Materials", "Chemicals" },
			{ "STEL", "Steelhaven Metals", "Basic Materials", "Steel" },
			{ "REIT", "Realty Trust of America", "Real Estate", "REIT - Diversified" }, };

	final List<Ticker> tickers = new ArrayList<>();
	final Map<String, Ticker> byId = new LinkedHashMap<>();
	final Map<String, Ticker> bySymbol = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	final Map<String, Prop> props = new LinkedHashMap<>();
	/** the business days, midnight local time */
	final long[] days;
	final Date start;
	/** treasury yields in percent, by maturity, for each day */
	final double[][] treasury;
	static final String[] MATURITIES = { "1 MO", "3 MO", "6 MO", "1 YR", "2 YR", "5 YR", "10 YR" };

	Market() {
		days = businessDays();
		start = new Date(days[0]);
		defineProps();
		Random random = new Random(SEED);
		double[] marketReturns = new double[days.length];
		for (int d = 0; d < days.length; d++) {
			marketReturns[d] = 0.0003 + 0.011 * random.nextGaussian();
		}
		List<String> sectors = new ArrayList<>();
		List<String> industries = new ArrayList<>();
		for (int i = 0; i < LISTING.length; i++) {
			String[] listing = LISTING[i];
			if (!sectors.contains(listing[2])) {
				sectors.add(listing[2]);
			}
			if (!industries.contains(listing[3])) {
				industries.add(listing[3]);
			}
			Random own = new Random(SEED * 31 + i);
			boolean fund = listing[0].equals(BENCHMARK);
			double beta = fund ? 1.0 : 0.6 + 0.9 * own.nextDouble();
			double price = fund ? 200 : 15 + 185 * own.nextDouble();
			double cap = fund ? 400e9 : Math.exp(Math.log(2e9) + own.nextDouble() * (Math.log(500e9) - Math.log(2e9)));
			double code = 10000000 + 100000 * (sectors.indexOf(listing[2]) + 1) + 100 * (industries.indexOf(listing[3]) + 1);
			Ticker ticker = new Ticker(i, listing[0], listing[1], listing[2], listing[3], code, Math.round(cap / price),
					beta);
			generate(ticker, own, price, marketReturns, fund);
			tickers.add(ticker);
			byId.put(ticker.id, ticker);
			bySymbol.put(ticker.symbol, ticker);
		}
		treasury = treasury(new Random(SEED + 7));
	}

	Ticker benchmark() {
		return bySymbol.get(BENCHMARK);
	}

	/** a ticker by id or symbol, or null */
	Ticker find(String key) {
		if (key == null) {
			return null;
		}
		Ticker ticker = byId.get(key);
		return ticker != null ? ticker : bySymbol.get(key.trim());
	}

	Date date(int day) {
		return new Date(days[day]);
	}

	int lastDay() {
		return days.length - 1;
	}

	/** the last business day on or before the date, -1 before the data starts */
	int dayIndex(Date date) {
		if (date == null) {
			return lastDay();
		}
		long time = date.getTime();
		int low = 0;
		int high = days.length - 1;
		if (time < days[0]) {
			return -1;
		}
		if (time >= days[high]) {
			return high;
		}
		while (low < high) {
			int mid = (low + high + 1) / 2;
			if (days[mid] <= time) {
				low = mid;
			} else {
				high = mid - 1;
			}
		}
		return low;
	}

	/** the first business day on or after the date */
	int dayIndexFrom(Date date) {
		int day = dayIndex(date);
		if (day < 0) {
			return 0;
		}
		return days[day] < date.getTime() && day < lastDay() ? day + 1 : day;
	}

	boolean isProp(String name) {
		return props.containsKey(name);
	}

	/** the value of a property for a ticker on a day: a Double, a String or a Date; null outside the data */
	Object prop(String name, Ticker t, int d) {
		switch (name) {
		case "Symbol":
			return t.symbol;
		case "Company":
			return t.company;
		case "Sector":
			return t.sector;
		case "Industry":
			return t.industry;
		case "Description":
			return t.description();
		case "MorningstarIndustryCode":
			return t.industryCode;
		case "Beta":
			return t.beta;
		case "SharesOutstanding":
			return t.shares;
		case "BeginDate":
			return start;
		case "EndDate":
			return null;
		}
		if (d < 0 || d >= days.length) {
			return null;
		}
		switch (name) {
		case "Open":
			return t.open[d];
		case "High":
			return t.high[d];
		case "Low":
			return t.low[d];
		case "Close":
			return t.close[d];
		case "Volume":
			return t.volume[d];
		case "MarketCap":
			return t.close[d] * t.shares;
		case "Returns":
			return d == 0 ? null : (t.close[d] / t.close[d - 1] - 1) * 100;
		case "EPS":
			return t.eps[d];
		case "PERatio":
			return t.eps[d] <= 0 ? null : t.close[d] / t.eps[d];
		case "DividendYield":
			return t.dividend[d] / t.close[d] * 100;
		default:
			throw new IllegalArgumentException("No property " + name);
		}
	}

	/** the closing price, or NaN outside the data */
	double close(Ticker t, int d) {
		return d < 0 || d >= days.length ? Double.NaN : t.close[d];
	}

	/**
	 * The ticker metadata TickerService downloads: a "tickers" table (id, Symbol, Company, Sector,
	 * Industry, Description, BeginDate, EndDate) indexed by id, followed by comment lines with each
	 * ticker's month-end closes.
	 */
	EyeRecord tickerMetadata() {
		EyeTable table = new EyeTable("tickers");
		for (String column : new String[] { "TickerId", "Symbol", "Company", "Sector", "Industry", "Description",
				"BeginDate", "EndDate" }) {
			table.addColumn(column, EyeType.String);
		}
		String begin = new SimpleDateFormat("yyyy-MM-dd").format(start);
		for (Ticker t : tickers) {
			table.addRow(t.id, t.symbol, t.company, t.sector, t.industry, t.description(), begin, null);
		}
		table.useIndex = true;
		StringBuilder rows = new StringBuilder(new TsvExportVisitor().runToString(table));
		SimpleDateFormat month = new SimpleDateFormat("yyyy-MM");
		for (Ticker t : tickers) {
			rows.append("# month-end closes of ").append(t.id).append(':');
			for (int d = 0; d < days.length; d++) {
				if (d == lastDay() || !month.format(date(d)).equals(month.format(date(d + 1)))) {
					rows.append(' ').append(month.format(date(d))).append('=')
							.append(Math.round(t.close[d] * 100) / 100.0);
				}
			}
			rows.append('\n');
		}
		table.rawData = rows.toString();
		EyeRecord record = new EyeRecord();
		record.add(table);
		return record;
	}

	/**
	 * The average daily volume of each ticker in each year 1995 to 2019 (0 before the data
	 * starts), with comment lines holding the monthly averages.
	 */
	EyeRecord volumeTable() {
		EyeTable table = new EyeTable("tickers");
		table.addColumn("TickerId", EyeType.String);
		for (int year = 1995; year <= 2019; year++) {
			table.addColumn("AverageDailyVolume_" + year, EyeType.Float);
		}
		Calendar cal = Calendar.getInstance();
		StringBuilder comments = new StringBuilder();
		SimpleDateFormat month = new SimpleDateFormat("yyyy-MM");
		for (Ticker t : tickers) {
			Object[] row = new Object[table.getColumnCount()];
			row[0] = t.id;
			double[] sums = new double[25];
			int[] counts = new int[25];
			Map<String, double[]> months = new LinkedHashMap<>();
			for (int d = 0; d < days.length; d++) {
				cal.setTimeInMillis(days[d]);
				int year = cal.get(Calendar.YEAR);
				if (year >= 1995 && year <= 2019) {
					sums[year - 1995] += t.volume[d];
					counts[year - 1995]++;
				}
				double[] m = months.computeIfAbsent(month.format(date(d)), k -> new double[2]);
				m[0] += t.volume[d];
				m[1]++;
			}
			for (int y = 0; y < 25; y++) {
				row[y + 1] = counts[y] == 0 ? 0.0 : Math.round(sums[y] / counts[y]) * 1.0;
			}
			table.addRow(row);
			comments.append("# monthly average volume of ").append(t.id).append(':');
			for (Map.Entry<String, double[]> m : months.entrySet()) {
				comments.append(' ').append(m.getKey()).append('=').append(Math.round(m.getValue()[0] / m.getValue()[1]));
			}
			comments.append('\n');
		}
		table.useIndex = true;
		table.rawData = new TsvExportVisitor().runToString(table) + comments;
		EyeRecord record = new EyeRecord();
		record.add(table);
		return record;
	}

	/** the property catalogue MorningstarPropService loads: a "props" table, one row a property */
	EyeRecord propsCatalogue() {
		EyeTable table = new EyeTable("props");
		for (String column : new String[] { "name", "label", "shortLabel", "type", "frequency", "unit",
				"replacedWith", "keywords", "description" }) {
			table.addColumn(column, EyeType.String);
		}
		table.addColumn("institutional", EyeType.Boolean);
		table.addColumn("retired", EyeType.Boolean);
		for (Prop p : props.values()) {
			table.addRow(p.name, p.label, p.shortLabel, p.type, p.frequency, p.unit, null, p.keywords, p.description,
					false, false);
		}
		EyeRecord record = new EyeRecord();
		record.add(table);
		return record;
	}

	/** the treasury yields in percent, one row a business day: date, then 1 MO ... 10 YR */
	EyeTable treasuryTable() {
		EyeTable table = new EyeTable("table");
		table.addColumn("date", EyeType.Date);
		for (String maturity : MATURITIES) {
			table.addColumn(maturity, EyeType.Float);
		}
		// newest first: the client walks the table back in time
		for (int d = days.length - 1; d >= 0; d--) {
			Object[] row = new Object[MATURITIES.length + 1];
			row[0] = days[d];
			for (int m = 0; m < MATURITIES.length; m++) {
				row[m + 1] = Math.round(treasury[d][m] * 1000) / 1000.0;
			}
			table.addRow(row);
		}
		return table;
	}

	private void generate(Ticker t, Random random, double price, double[] market, boolean fund) {
		int n = days.length;
		t.open = new double[n];
		t.high = new double[n];
		t.low = new double[n];
		t.close = new double[n];
		t.volume = new double[n];
		t.eps = new double[n];
		t.dividend = new double[n];
		double drift = fund ? 0 : 0.0001 * random.nextGaussian();
		double noise = fund ? 0.001 : 0.008 + 0.012 * random.nextDouble();
		double earningsYield = fund ? 0.05 : 0.02 + 0.06 * random.nextDouble();
		double payout = fund ? 0.35 : (random.nextDouble() < 0.3 ? 0 : 0.2 + 0.5 * random.nextDouble());
		double growth = fund ? 0.06 : -0.03 + 0.18 * random.nextDouble();
		double turnover = 0.003 + 0.01 * random.nextDouble();
		double eps = price * earningsYield;
		double previous = price;
		Calendar cal = Calendar.getInstance();
		int quarter = -1;
		for (int d = 0; d < n; d++) {
			double r = t.beta * market[d] + drift + noise * random.nextGaussian();
			double close = Math.max(0.5, previous * Math.exp(r));
			double open = previous * Math.exp(0.003 * random.nextGaussian());
			t.open[d] = round(open);
			t.close[d] = round(close);
			t.high[d] = round(Math.max(open, close) * (1 + Math.abs(0.006 * random.nextGaussian())));
			t.low[d] = round(Math.min(open, close) * (1 - Math.abs(0.006 * random.nextGaussian())));
			t.volume[d] = Math.round(t.shares * turnover * Math.exp(0.4 * random.nextGaussian()));
			cal.setTimeInMillis(days[d]);
			int q = cal.get(Calendar.YEAR) * 4 + cal.get(Calendar.MONTH) / 3;
			if (q != quarter) {
				if (quarter >= 0) {
					eps = eps * Math.pow(1 + growth, 0.25) * Math.exp(0.05 * random.nextGaussian());
				}
				quarter = q;
			}
			t.eps[d] = Math.round(eps * 100) / 100.0;
			t.dividend[d] = Math.round(Math.max(0, eps) * payout * 100) / 100.0;
			previous = close;
		}
	}

	private double[][] treasury(Random random) {
		double[] base = { 1.2, 1.3, 1.4, 1.6, 1.8, 2.2, 2.6 };
		double level = 0;
		double[][] out = new double[days.length][];
		for (int d = 0; d < days.length; d++) {
			level = Math.max(-1.1, Math.min(3.5, level + 0.02 * random.nextGaussian()));
			out[d] = new double[base.length];
			for (int m = 0; m < base.length; m++) {
				out[d][m] = Math.max(0.01, base[m] + level * (1 - 0.05 * m));
			}
		}
		return out;
	}

	private static double round(double price) {
		return Math.round(price * 100) / 100.0;
	}

	/** business days from January 1, 2004 to today */
	private static long[] businessDays() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long today = cal.getTimeInMillis();
		cal.set(2004, Calendar.JANUARY, 1);
		List<Long> list = new ArrayList<>();
		while (cal.getTimeInMillis() <= today) {
			int weekday = cal.get(Calendar.DAY_OF_WEEK);
			if (weekday != Calendar.SATURDAY && weekday != Calendar.SUNDAY) {
				list.add(cal.getTimeInMillis());
			}
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		long[] out = new long[list.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = list.get(i);
		}
		return out;
	}

	private void defineProps() {
		prop("Open", "Open", "Open", "num", "frequent", "$X", "price, opening price", "The price of the first trade of the day");
		prop("High", "High", "High", "num", "frequent", "$X", "price, daily high", "The highest price of the day");
		prop("Low", "Low", "Low", "num", "frequent", "$X", "price, daily low", "The lowest price of the day");
		prop("Close", "Close", "Close", "num", "frequent", "$X", "price, closing price, last", "The price of the last trade of the day");
		prop("Volume", "Volume", "Vol", "num", "frequent", "X shares", "shares traded, trading volume", "The number of shares traded during the day");
		prop("Returns", "Daily Returns", "Returns", "num", "frequent", "X%", "daily change, performance", "The percent change of the close from the day before");
		prop("MarketCap", "Market Cap", "Mkt Cap", "num", "frequent", "$X", "size, capitalization", "The close times the shares outstanding");
		prop("EPS", "Earnings per Share", "EPS", "num", "standard", "$X", "earnings, profit", "Trailing twelve months of earnings per share, changed each quarter");
		prop("PERatio", "Price to Earnings", "P/E", "num", "standard", "X", "valuation, pe", "The close divided by the earnings per share; none when earnings are not positive");
		prop("DividendYield", "Dividend Yield", "Yield", "num", "standard", "X%", "dividends, income", "The yearly dividend as a percent of the close");
		prop("Beta", "Beta", "Beta", "num", "rare", "X", "risk, volatility, market sensitivity", "How strongly the security moves with the market");
		prop("SharesOutstanding", "Shares Outstanding", "Shares", "num", "rare", "X shares", "share count", "The number of shares the company has issued");
		prop("MorningstarIndustryCode", "Industry Code", "Ind. Code", "num", "rare", "X", "industry, classification", "A number for the industry, the same for every company of an industry");
		prop("Company", "Company", "Company", "string", "rare", null, "name", "The name of the company");
		prop("Sector", "Sector", "Sector", "string", "rare", null, "classification, segment", "The sector of the economy the company is in");
		prop("Industry", "Industry", "Industry", "string", "rare", null, "classification", "The industry the company is in");
		prop("Symbol", "Symbol", "Symbol", "string", "rare", null, "ticker", "The ticker symbol");
		prop("Description", "Description", "Description", "string", "rare", null, "profile, about", "What the company does");
		prop("BeginDate", "Listed Since", "Listed", "date", "rare", null, "ipo, first trade", "The first day the security has data");
		prop("EndDate", "Delisted On", "Delisted", "date", "rare", null, "delisting, last trade", "The last day the security traded; none while it trades");
	}

	private void prop(String name, String label, String shortLabel, String type, String frequency, String unit,
			String keywords, String description) {
		props.put(name, new Prop(name, label, shortLabel, type, frequency, unit, keywords, description));
	}

	/** statistics of a list of numbers as the client's result tables show them: average, min, max */
	static EyeData stats(List<Double> values) {
		EyeData data = new EyeData();
		double sum = 0;
		double min = Double.NaN;
		double max = Double.NaN;
		int n = 0;
		for (Double v : values) {
			if (v == null || v.isNaN()) {
				continue;
			}
			sum += v;
			min = n == 0 ? v : Math.min(min, v);
			max = n == 0 ? v : Math.max(max, v);
			n++;
		}
		data.set("average", n == 0 ? Double.NaN : sum / n);
		data.set("min", min);
		data.set("max", max);
		return data;
	}
}
