/*
 * Parses delimited text (tab by default, comma for CSV) into an EyeTable, converting each cell by
 * its column type and appending the resulting Object[] rows to the table's rows. The static load
 * methods build a loader and call run, which splits the content with getLines, takes the header
 * from the first line when the table has no column names yet, then walks each later line field by
 * field. Date cells go through createDate, which may switch the loader's format field once, and
 * the switched format then also parses DateList cells. When the table uses an index, each row is
 * also put into a map keyed by its first cell.
 */
package eye.transfer;

import eye.service.ServiceEnv;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.StopWatch;
import eye.util.StringUtil;
import eye.util.collection.ArrayUtil;
import eye.util.logging.Log;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TsvLoader {

	private final EyeTable table;
	/**
	 * Whole input text; getLines replaces it with a copy stripped of carriage returns.
	 */
	String content;
	/**
	 * Created at the start of run; getLines reports to it, so getLines only works after run has
	 * set it.
	 */
	StopWatch watch;
	/**
	 * Field separator; run adds splitterLength to each field end to reach the start of the next
	 * field.
	 */
	private String splitter;
	private int splitterLength;
	
	/**
	 * Primary format for Date, DateOnly and DateList cells; createDate may replace it with one of
	 * altFormats for the rest of this loader's work.
	 */
	public DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	public SimpleDateFormat[] altFormats = new SimpleDateFormat[] {
		new SimpleDateFormat("M/d/yy"),  // e.g. 9/25/09
		new SimpleDateFormat("d-MMM-yy") // e.g. 14-Sep-09
	};
	/**
	 * Set once a date has parsed or the alternative formats have been tried; from then on
	 * createDate no longer falls back.
	 */
	boolean parsedServerDate; 
	boolean inferTypes = false; // read data as weakly typed, the way Excel does

	public TsvLoader(EyeTable table, String content) {
		this(table, content, "\t");
	}

	private TsvLoader(EyeTable table, String content, String splitter) {
		this.table = table;
		this.content = content;
		this.splitter = splitter;
		this.splitterLength = splitter.length();
	}

	public static void load(EyeTable table, String content) {
		new TsvLoader(table, content).run();
	}
	
	public static void load(EyeTable table, String content, String splitter) {
		new TsvLoader(table, content, splitter).run();
	}

	/**
	 * Reads the whole file through FileUtil and parses it as tab-separated text into a new table.
	 */
	public static EyeTable load(File file, boolean useIndex) {
		if (!file.exists()) {
			throw new IllegalStateException(file + " does not exist");
		}
		String content = FileUtil.load(file);
		return load(content, useIndex);
	}
	
	public static EyeTable load(String content, boolean useIndex) {
		EyeTable table = new EyeTable();
		table.useIndex = useIndex;
		
		TsvLoader loader = new TsvLoader(table, content);
		loader.splitter = "\t";
		loader.splitterLength = 1;
		loader.run();
		
		return table;
	}
	
	/**
	 * A comma splitter turns on the quoted-field handling in run; no row index is built.
	 */
	public static EyeTable loadCsv(String content) {
		EyeTable table = new EyeTable();
		table.useIndex = false;

		TsvLoader loader = new TsvLoader(table, content);
		loader.splitter = ",";
		loader.splitterLength = 1;
		loader.run();
		return table;
	}

	public void run() {
		watch = new StopWatch("TsvLoader", false);
		
		ArrayList<Object[]> rows = table.rows;
		
		List<String> columnNames = table.getColumnNames();
		
		String[] lines = getLines();

		int columnCount = columnNames.size();
		// With no known columns the first line is the header, e.g. "a",b split on a comma gives a
		// and b; String.split treats the splitter as a regular expression here, while data rows
		// find it literally with indexOf.
		if (columnCount ==0) {
			String[] columnNamesArray = lines[0].split(splitter);
			for (int n = 0; n < columnNamesArray.length; n++) {
				String name = columnNamesArray[n];
				if (name.length() >= 2 && name.charAt(0) == '\"' && name.charAt(name.length()-1) == '\"') {
					columnNamesArray[n] = name.substring(1, name.length()-1).replace("\"\"", "\"");
				}
			}
			table.addColumnNames(columnNamesArray);
			// Recounts the columns after the header names were added.
			columnCount = columnNames.size();
		} 
				
		ArrayList<EyeType> columnTypes = table.ensureColumnTypes();

		HashMap<Object, Object[]> rowMap = null;
		// setRowMap is called here and again after all rows have loaded.
		if (table.useIndex) {
			rowMap = new HashMap<Object, Object[]>();
			table.setRowMap(rowMap);
		}
		
		EyeType[] columnTypeArray = columnTypes.toArray(new EyeType[0]);
		
		int count = lines.length;
		int start = 0;
		int i = 0;
		String line = null;
		
		// Advances i past every leading line shorter than 3 characters and then past one more, the
		// header, even when column names were already set, so data starts after the first line of
		// 3 or more characters.
		while (lines[i++].length() <3) {
			// skip short leading lines and the header line
		}
				
		try {
			
			for (; i<count; i++) {
				
				line = lines[i];
				
				// Lines starting with # and lines under 3 characters are skipped anywhere in the
				// body.
				if (line.startsWith("#") || line.length() < 3) { // not a line ...
					continue;
				}
				
				Object[] row = new Object[columnCount];
				start = 0;
				int col = 0;
				
				// Quoted fields are only recognized in comma mode; in tab mode quotes are handled
				// only by the unquoting step below.
				boolean isComma = splitter.equals(",");
				
				for(; col<columnCount; col++) {
					
					EyeType type = columnTypeArray[col];
					int stop = line.indexOf(splitter, start);
					
					// A row that ends early leaves its missing trailing fields empty.
					if (stop == -1) {
						// E.g. "a\tb" with three columns: the third field finds no tab, stop is 3
						// and start 4 is clamped to 3, so the item is "" and takes the empty-cell
						// value.
						stop = line.length();
						start = Math.min(start, stop);
					}
					
					// For a field that starts with a quote, the field ends at the next quote
					// character. With "a,b",c the item is "a,b" and start then skips the comma. An
					// embedded doubled quote is skipped over and does not end the field.
					if (isComma && line.indexOf('\"', start) == start) {
						// E.g. in "a""b",c the first closing quote is at 2, so stop is 3; the
						// quote at 3 makes the loop search from 4 to the quote at 5, giving stop
						// 6, item "a""b" and start 7. With no closing quote indexOf gives -1, so
						// stop becomes 0.
						stop = line.indexOf('\"', start+1)+1;
						while (stop > 0 && stop < line.length() && line.charAt(stop) == '\"') {
							stop = line.indexOf('\"', stop+1)+1;
						}
						if (stop == 0) {
							throw new IllegalStateException("We have an unmatched quote in : " + line);
						}
					}
					
					String item = line.substring(start, stop);
					
					// Strips quotes from items longer than 2 characters, and in CSV also from "",
					// which becomes an empty item; in TSV "" stays two quote characters, as
					// TsvExportVisitor writes them. Doubled quotes inside are unescaped: "x""y"
					// becomes x"y.
					if ((item.length() > 2 || isComma && item.length() == 2) && item.charAt(0) == '\"' && item.charAt(item.length()-1) == '\"') {
						item = item.substring(1, item.length()-1);
						item = item.replace("\"\"", "\""); // double quoted quotes
					} 
					
					// Assumes the splitter directly follows the field; after the last field start
					// lands past the line end and is clamped by the no-splitter branch.
					start = stop + splitterLength; // get past the splitter
					
					Object value;

					// Empty cells become NaN for Float and Percent, 0 (a Long) for
					// Long, and false for Boolean. Every other type, Price included, becomes null.
					if (item.length() == 0 || item.equals(table.exportNullToken)) {
						if (type == EyeType.Float) {
							value = Double.NaN;
						} else if (type == EyeType.Percent) {
							value = Double.NaN;
						} else if (type == EyeType.Long) {
							value = 0L;
						} else if (type == EyeType.Boolean) {
							value = false;
						} else {
							value = null;
						}
					} else {
						try {
							// Any parse failure is wrapped with the item and the line here, and
							// the outer catch wraps it again.
							switch (type) {
							case Float:
							case Percent:
							case Price:
								// Only lowercase "nan" is special-cased; Double.parseDouble itself
								// also accepts "NaN" and "Infinity".
								if ("nan".equals(item)) {
									value = Double.NaN;
								} else {
									value = Double.parseDouble(item);
								}
								break;
							case Long:
								value = Long.parseLong(item);
								break;
							case Integer:
								value = Integer.parseInt(item);
								assert value != null;
								break;
							case String:
								value = item;
								break;
							case DateTime:
								// DateTime cells hold epoch milliseconds.
								long time = Long.parseLong(item);
								value = new Date(time);
								break;
							case Date:
								// Date columns store the parsed date as epoch milliseconds in a
								// Long, while DateOnly stores the Date itself.
								long longDateTime = createDate(item).getTime();
								value = longDateTime;
								break;
							case DateOnly:
								value = createDate(item);
								break;
								
							case Boolean:
								// Lowercased first, so TRUE, Yes and F also match; anything else,
								// such as 2, fails the row.
								String bool = item.toLowerCase();
								if (bool.equalsIgnoreCase("true") || bool.equals("t") || bool.equals("yes") || bool.equals("1")) {
									value = Boolean.TRUE;
								} else if (bool.equals("false") || bool.equals("f") || bool.equals("no") || bool.equals("0")) {
									value = Boolean.FALSE;
								} else {
									throw new RuntimeException("Bad boolean value " + item);
								}
								break;
								
							case StringList:
								if (StringUtil.isEmpty(item)) {
									value = null;
								} else {
									// E.g. a##b##c gives the array {a, b, c}.
									String[] values = item.split("##");
									value = values;
								}
								break;
							case DateList:
								if (StringUtil.notEmpty(item)) {
									String[] dateStrings = item.split("##");
									List<Date> dates = new ArrayList<Date>();
									for (String dateString: dateStrings) {
										// Uses the current format directly, without createDate's
										// fallback or makePure.
										dates.add(this.format.parse(dateString));
									}
									value = dates;
								} else {
									value = null;
								}
								break;
							case pickFilter:
							case homework:
								if (StringUtil.notEmpty(item)) {
									Long id = Long.parseLong(item);
									// pickFilter and homework cells hold numeric ids, resolved
									// through ServiceEnv's ensureRef together with the column
									// type.
									value = ServiceEnv.get().ensureRef(id, type);
								} else {
									value = null;
								}
								break;
							default:
								throw new RuntimeException("Don't know how to handle " + type);
							}
						} catch (Throwable e) {
							throw new RuntimeException("while parsing " + item + " in row " + line + "encountered error", e);
						}
	
					}
	
					row[col] = value;
	
				}
	
				if (table.useIndex) {
					// Rows are keyed by their first cell; a later row with the same key replaces
					// the earlier one in the map, but both stay in rows.
					rowMap.put(row[0], row);
				}
				rows.add(row);
			}
	
			if (rows.size() > 0) {
				if (table.getColumnNames() != null) {
					assert rows.get(0).length == table.getColumnCount();
				}
			}
		} catch (Exception e) {
			// Wraps any failure with the text of the line being parsed.
			throw new RuntimeException("'" + line + "' was not processed correctly", e);
		}
		
		if (table.useIndex) {
			table.setRowMap(rowMap);
		}
		
		watch.report("Loaded Table index:" + table.useIndex);

	}
	/**
	 * Tries format first; on the first failure it tries each alternative in order and keeps the
	 * first that parses as format, e.g. 9/25/09 fails yyyy-MM-dd, parses with M/d/yy, and M/d/yy
	 * then serves all later cells; if none parses, the original error is wrapped.
	 */
	protected Date createDate(String item) throws ParseException {
		Date date = null;
		try {
			date = this.format.parse(item);
			this.parsedServerDate = true;
		} catch (Throwable e) {
			if (this.parsedServerDate) {
				throw ExceptionUtil.wrap(e);
			}
			this.parsedServerDate = true; // alternative formats are only tried once; later errors throw
			for (SimpleDateFormat altFormat: this.altFormats) {
				try {
					date = altFormat.parse(item);
					this.format = altFormat;
					Log.info("Switching to date format " + ArrayUtil.indexOf(this.altFormats, altFormat), "data");
					break;
				} catch (Throwable e2) {
					// try the next format
				}
			}
			if (date == null) {
				throw ExceptionUtil.wrap(e);
			}
		}
		
		DateUtil.makePure(date);
		return date;
	}
	
	/**
	 * Removes every \r so CRLF text splits on \n like LF text; String.split also drops trailing
	 * empty lines.
	 */
	protected String[] getLines() {
		if (this.content.contains("\r")) {
			this.content = this.content.replace("\r", "");
			watch.report("Getting rid of \\r" + table.getName(), false);
		}
		watch.report("replace \\r", false);
		
		String[] lines = this.content.split("\n");
		watch.report("Split line for " + table.getName() , false);
		return lines;
	}

}
