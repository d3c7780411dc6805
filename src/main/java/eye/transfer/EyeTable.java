package eye.transfer;

import eye.service.ConnectionService;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.EyeMap;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.collection.AbstractIterable;
import eye.util.collection.ArrayUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 
 * Some hopefully immutable data that has named columns.
 * 
 * A primary key is only required if you use getRowById, in which case it is the first column.
 * 
 */
public class EyeTable extends EyeData{

	private static final int PRETTY_PRINT_COL_SIZE = 30;

	/**
	 * Callback for query(): true means a match, false means a definite miss that stops the search,
	 * and null means no opinion, so the scan moves on to the next row.
	 */
	public interface TableQuery
	{
		Boolean matches(int row);
	}

	// some optional meta-data for showing a nice ui

	public static String COLUMN_NAMES = "columnNames";
	public static String COLUMN_TYPES = "columnTypes";
	
	public static String COLUMN_COLORS = "columnColors";
	public static String COLUMN_ZOOMS = "columnZooms";
	public static String COLUMN_LABELS = "columnLabels";
	public static String COLUMN_DESCRIPTIONS = "columnDescriptions";

	public static int NUM_ROWS_TO_SHOW = 20;

	// how to handle null and booleans on export
	public String exportNullToken = "NULL";
	public String exportFalseToken = "FALSE";
	public String exportTrueToken = "TRUE";

	public ArrayList<String> columnNames = new ArrayList<String>();

	private transient HashMap<Object, Object[]> rowMap = null;

	protected ArrayList<EyeType> columnTypes;

	protected ArrayList<Object[]> rows = new ArrayList();

	public boolean useIndex;

	private boolean initted;

	public transient String rawData; 
	
	public EyeTable() {
		setType("Table");
		// Every constructor call resets this static field for the whole class, so the limit
		// becomes 10 for all tables, not only this one.
		NUM_ROWS_TO_SHOW = 10;
	}

	public EyeTable(String name) {
		this();
		setName(name);
	}

	public final void addColumn(int index, String columnName, EyeType type) {
		addColumnName(index, columnName);
		addColumnType(index, type);
	}

	public final void addColumn(String columnName) {
		addColumn(columnName, inferTypeFor(columnName));
	}

	/**
	 * When a type is given and earlier columns have none yet, types are inferred for those earlier
	 * columns first. This keeps columnTypes aligned with the names before the new type is inserted
	 * at the same index.
	 */
	public final void addColumn(String columnName, EyeType type) {
		if (type != null) {
			ensureColumnTypes();
		}
		int index = getColumnNames().size();
		addColumn(index, columnName, type);
	}

	public void addColumnColor(String columnName, String color) {
		addColumnMetaData(COLUMN_COLORS, columnName, color, "#000000");
	}

	public void addColumnDescription(String columnName, String description) {
		addColumnMetaData(COLUMN_DESCRIPTIONS, columnName, description, "");
	}

	public final void addColumnName(int index, String name) {
		getColumnNames().add(index, name);
	}

	public final void addColumnNames(List<String> names) {
		getColumnNames().addAll(names);

	}

	public final void addColumnNames(String... names) {
		Collections.addAll(getColumnNames(), names);

		// if we have types, infer types for the new columns
		if ((columnTypes != null) && columnTypes.size() > 0) {
			ensureColumnTypes();
		}
	}

	public void addColumns(String columns) {
		// The input is a comma-separated list of "name" or "name: Type". For example "state:
		// String, id, amount$" gives String, then the type inferred from the name ("id" gives
		// String and "amount$" gives Float). Type names must match EyeType constants exactly, or
		// valueOf throws.
		String[] columnDefs = columns.split(" *, *");
		for (String columnDef : columnDefs) {
			// state: String, id: String, proratedAmount: Integer
			String[] nt = columnDef.split(" *: *");
			String column = nt[0].trim();
			EyeType type;
			if(nt.length > 1) {
				type = EyeType.valueOf(nt[1].trim());
			} else {
				type = inferTypeFor(column);
			}
			addColumn(column, type);
		}
	}

	public void addColumnType(int index, EyeType type) {
		// A type list can only be started at index 0. Otherwise the types would be shifted against
		// the column names.
		if (columnTypes == null) {
			if (index != 0) {
				throw new IllegalStateException("cannot add type to index " + index);
			}
			columnTypes = new ArrayList<EyeType>();
		}
		columnTypes.add(index, type);
	}

	public final void addColumnTypes(EyeType... types) {
		if (getColumnTypes() == null) {
			setColumnTypes(types);
		} else {
			Collections.addAll(getColumnTypes(), types);
		}
	}

	public final void addColumnTypes(List<EyeType> types) {
		columnTypes.addAll(types);
	}

	public void addRow(List row) {
		addRow(row.toArray());
	}

	/**
	 * appends a new row, it does not overwrite an existing row with the same id
	 * 
	 * @param values
	 */
	public void addRow(Object... values) {
		init();
		checkValues(values);
		rows.add(values);
	}
	
	public void addRowWithNulls(List<?> values) {
		addRowWithNulls(values.toArray());
	}
	public void addRowWithNulls(Object... values) {
		init();
		assert(getColumnNames() != null);
		// Short rows are padded with nulls up to the column count. Longer rows are stored as they
		// are.
		if(values.length < getColumnNames().size())
			values = ArrayUtil.resize(values, getColumnNames().size());
		assert(typeCheck(values));
		rows.add(values);
	}

	public void addShortRow(Object... values) {
		// Arrays.copyOf pads with nulls or truncates to exactly the column count.
		addRow(Arrays.copyOf(values, columnNames.size()));
	}

	public void addValueAt(String value, int row, int column) {
		assert getColumnTypes().get(column).isList() : getColumnNames().get(column) + " is not a list it is:" + getColumnTypes().get(column);
		String[] list = (String[]) getValueAt(row, column);
		String[] newList = (list == null)? new String[] { value } : ArrayUtil.append(list, value);
		setValueAt(newList, row, column);
	}
	/**
	 * pads short rows with nulls up to the column count
	 * 
	 */
	public void adjustRowSizes() {
		int colSize = getColumnCount(); 
		for (int row = 0; row < getRowCount(); row++) {
			Object[] rowA = rows.get(row);
			if(rowA.length < colSize){
				rows.set(row, Arrays.copyOf(rowA, colSize));
			}
		}
	}
	
	public List<Object[]> allRows() {
		init();
		return rows;
	}

	/**
	 * Every existing row gets the given value in the new last cell. columnTypes must not be null
	 * here.
	 */
	public int appendColumn(String status2, EyeType resourceAction, Object format) {
		int matrixIndex = columnNames.size();
		columnNames.add(status2);
		columnTypes.add(resourceAction);
		for (int row = 0; row < getRowCount(); row++) {
			Object[] rowA = rows.get(row);
			rows.set(row, ArrayUtils.add(rowA, format));
		}
		rowMap = null;
		return matrixIndex;
	}

	public void appendToRow(int row, Object item) {
		Object[] row1 = ArrayUtil.append(rows.get(row), item);
		rows.set(row, row1);

	}

	/*
	 * some degree of error checking of a row
	 */
	public void checkValues(Object... values) {
		assert(getColumnNames() != null);
		assert (values.length == getColumnNames().size()) : "Wrong number of columns\n"
				+ StringUtil.columns(40, getColumnNames()) + "\n" + StringUtil.columns(40, values) + "\n should match, expected "
				+ getColumnNames().size() + " got " + values.length;
		assert (typeCheck(values));
	}

	/**
	 * sometimes want to get a row and hack it into a differnt table this will serve up a new list
	 * every time
	 * 
	 * @param row
	 * @return
	 */
	public Object[] cloneRow(int row) {
		return getRow(row).clone();
	}

	/**
	 * does this sheet contains this column
	 * @param name
	 * @return
	 */
	public boolean containsColumn(String name){
		return columnNames.contains(name);
	}

	/**
	 * return a copy of the sheet. this is good when you need to change the rows inside the sheet,
	 * eg, for sorting
	 * 
	 * @return
	 */
	public EyeTable copy() {
		try {
			// clone() is shallow, so the columnNames, columnTypes and contents lists stay shared.
			// Only the row arrays are copied here.
			EyeTable sheet = (EyeTable) this.clone();
			sheet.rows = new ArrayList();
			
			// so we regenerate this if we need to
			sheet.rowMap = null;
			for (Object[] array : rows) {
				sheet.rows.add(array.clone());
			}
			return sheet;
		} catch (CloneNotSupportedException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/**
	 * adds an empty row with one cell per column
	 * 
	 */
	public final void createRow() {
		addRow(new Object[columnNames.size()]);
	}

	/**
	 * creates a map of the value in the given column to the first row that has it
	 * 
	 * @return
	 */
	public HashMap<Object, Object[]> createRowMap(int columnIndex) {
		init();
		HashMap<Object, Object[]> map = new HashMap<Object, Object[]>();
		for (Object[] row : rows) {
			// Only the first row with a given key is kept, so later duplicates cannot be reached
			// by id. Rows whose key cell is null all map under the null key.
			if (map.get(row[columnIndex]) == null) {
				map.put(row[columnIndex], row);
			}
		}
		return map;
	}

	/**
	 * let's reinfer, if necc
	 * 
	 */
	public ArrayList<EyeType> ensureColumnTypes() {
		if (columnTypes == null) {
			inferColumnTypes();
		} else if (columnTypes.size() < getColumnNames().size()) {
			inferColumnTypes();
		}
		return getColumnTypes();
	}

	/**
	 * This returns the TSV text without storing it. If the table is already loaded, the text is
	 * regenerated from the rows on every call.
	 */
	public String ensureRawData() {
		String myRawData = rawData;
		if (myRawData == null) {
			TsvExportVisitor toTsv = new TsvExportVisitor();
			myRawData = toTsv.runToString(this);
		}
		return myRawData;
	}

	/**
	 * makes sure there is a place to put data
	 * 
	 * @param id
	 * @return
	 */
	public Object[] ensureRow(Object id) {
		Object[] row = getRowById(id);
		if (row == null) {
			row = new Object[getColumnNames().size()];
			// This relies on getRowById having just built rowMap, so the new row is reachable by
			// id at once, without a rebuild.
			rowMap.put(id, row);
			rows.add(row);
			row[0] = id;
		}
		return row;
	}

	/**
	 * Many methods take either an int or a string, this makes sure we can deal with either
	 * 
	 * @param name
	 * @return
	 */
	public int findColumn(Object name) {
		// A Number is taken as the index as it stands, with no range check. A String is looked up
		// exactly first, then case-insensitively.
		if (name instanceof Number)
			return ((Number) name).intValue();
		String nameString = (String) name;
		int columnIndex = columnNames.indexOf(nameString);

		if (columnIndex == -1) {
			columnIndex = StringUtil.ignoreCaseIndexOf(columnNames, nameString);
			if (columnIndex == -1)
				throw new ColumnNotFoundException(nameString);
			// A case-only match still works when assertions are off. With assertions on it fails,
			// so that the wrong case gets noticed.
			assert (false) : nameString + " is the wrong case";
		}

		return columnIndex;
	}

	public int findDateDecendingOrder(Date date, int dateCol) {
		for (int row = 0; row < rows.size(); row++) {
			boolean after = !DateUtil.beforeOrEquals(date, getValueAt(row, dateCol));
			if (after)
				return row;
		}
		return -1;
	}

	public String formatValue(Object o, int i) {
		return getColumnTypes().get(i).format(o);
	}

	public final <X> X get(int row, int col){
		return (X) getValueAt(row, col);
	}

	public final int getColumnCount() {
		return getColumnNames().size();
	}

	/**
	 * returns the non-null data for a column
	 * 
	 * @param <C>
	 * @param colIndex
	 * @param clazz
	 * @return
	 */
	public <C> Iterable<C> getColumnData(final int colIndex, Class<C> clazz) {
		init();
		return new AbstractIterable<C>() {
			int rowNext = 0;

			@Override
			protected C computeNext() {
				// Null cells are skipped by recursing, so a long run of nulls adds one stack frame
				// per null cell.
				if (rowNext >= EyeTable.this.getRowCount()) {
					endOfData();
					return null;
				}
				Object cell = getValueAt(rowNext ++, colIndex);
				if(cell == null)
					return computeNext();
				return (C) cell;
			}
		};
	}

	public <T> T getColumnData(int colIndex, String name) {
		List<T> list = (List<T>) get(name);
		if (list == null)
			return null;
		if (list.size() <= colIndex)
			return null;
		return list.get(colIndex);
	}
	
	public final String getColumnDescription(int col) {
		List<String> d = (List<String>) get(COLUMN_DESCRIPTIONS);
		if ((d == null) || (d.size() <= col))
			return null;
		return d.get(col);

	}

	public final String getColumnDescription(String name) {
		return getColumnDescription(findColumn(name));
	}

	public int getColumnIndex(String name) {
		return getColumnNames().indexOf(name);
	}

	public final ArrayList<String> getColumnNames() {
		return columnNames;
	}

	public final ArrayList<EyeType> getColumnTypes() {
		return columnTypes;
	}

	public Date getDate(int row, int col) {
		return DateUtil.toDate(getValueAt(row, col));
	}

	public Date getDate(int row, String colName) {
		return getDate(row,findColumn(colName));
	}

	public double getDouble(int rowNum, int colNum) {
		Object object = get(rowNum, colNum);
		if(object instanceof Double)
			return (Double) object;
		return ((Number)object).doubleValue();
	}

	/**
	 * A null gives NaN and a String is parsed. Any other non-Number value throws
	 * ClassCastException.
	 */
	public final double getDoubleAt(int row, int column){
		Object value = getValueAt(row, column);
		if(value == null)
			return Double.NaN;
		if(value instanceof String)
			return Double.parseDouble((String)value);
		return ((Number)value).doubleValue();
	}

	public final double getDoubleAt(int row, String colName){
		return getDoubleAt(row, findColumn(colName));
	}

	public int getInt(int rowNum, int colNum) {
		return ((Number)get(rowNum, colNum)).intValue();
	}

	public String getLabel(int col) {
		return (String) getColumnData(col, COLUMN_LABELS);
	}

	public final String getLabel(String name) {
		return getLabel(findColumn(name));
	}

	/**
	 * return a Long, not a long
	 * 
	 * @param row
	 * @param column
	 * @return
	 */
	public final Long getLongAt(int row, int column){
		// A non-Number cell throws ClassCastException here, before the null check.
		Number value = (Number) getValueAt(row, column);
		if(value == null)
			return null;
		if(value instanceof Long)
			return ((Long)value);
		return value.longValue();
	}

	public final Long getLongAt(int row, String colName){
		return getLongAt(row, findColumn(colName));
	}

	public String getName(int col) {
		return getColumnNames().get(col);
	}
	
	public Object[] getRow(int rowNum) {
		if(rowNum >= 0 && rowNum < rows.size()) 
			return rows.get(rowNum);
		return null; 
	}

	/**
	 * not ideal for sure, as we should use colIndex's for speed, but we don't know the type of the
	 * thing.
	 * 
	 * @param rowNum
	 * @return
	 */
	public EyeMap<Object> getRowAsMap(int rowNum) {
		init();
		EyeMap map = new EyeMap();
		Object[] row = getRow(rowNum);
		if (row == null) {
			return null;
		}

		for (int i = 0; i < columnNames.size(); i++) {
			map.put(columnNames.get(i), row[i]);
		}
		return map;
	}

	public Object[] getRowById(Object id) {
		if (rowMap == null) {
			// The map is built lazily from column 0, so the first column acts as the primary key.
			// removeRow, insertRow and copy set it to null so that it gets rebuilt here.
			rowMap = createRowMap(0);
		}
		assert (rowMap != null);
		return rowMap.get(id);
	}

	public final int getRowCount() {
		init();
		return rows.size();
	}

	public int getRowIndex(Object[] row) {
		return rows.indexOf(row);
	}

	public ArrayList<Object[]> getRows() {
		init();
		return this.rows;
	}

	/**
	 * String if we have no column types
	 * 
	 * @param colIndex
	 * @return
	 */
	public EyeType getType(int colIndex) {
		if (columnTypes == null) {
			return EyeType.String;
		}
		return columnTypes.get(colIndex);
	}

	public Object getValueAt(int rowNum, int colNum) {
		Object[] row = rows.get(rowNum);
		try{
			return row[colNum];
		} catch (ArrayIndexOutOfBoundsException ae){
			// Rethrown with the row contents in the message, so a short row shows up clearly.
			throw new ArrayIndexOutOfBoundsException(Arrays.toString(row) + " does not have " + colNum);
		}
	}

	public final <T> T getValueAt(int row, String columnName) {
		return (T) getValueAt(row, findColumn(columnName));
	}

	/**
	 * looks up the row by its id and returns the value in the named column
	 * 
	 * @param id
	 * @param name
	 * @return
	 */
	public <T> T getValueById(Object id, String name) {
		int colIndex = findColumn(name);
		Object[] row = getRowById(id);
		assert(row != null);
		return (T) row[colIndex];
	}

	public final boolean getZoom(int col) {
		List column = (List) get(COLUMN_ZOOMS);
		if (column == null)
			return false;
		// Fails with an index error if the zoom list is shorter than col, and with a null unboxing
		// error if the entry is null.
		return (Boolean) column.get(col);
	}

	/**
	 * make sure we have a type for each column name
	 */
	public void inferColumnTypes() {
		if (columnTypes == null) {
			ArrayList<EyeType> typeList = new ArrayList();
			for (int c = 0; c < getColumnNames().size(); c++) {
				typeList.add(inferTypeFor(c));
			}
			setColumnTypes(typeList);
		} else {
			for (int c = columnTypes.size(); c < getColumnNames().size(); c++) {
				columnTypes.add(inferTypeFor(c));
			}
		}
	}

	/**
	 * Loading is deferred: rawData holds TSV text that is parsed on first access, and column types
	 * must already be set because the loader needs them. rawData is cleared afterwards so the text
	 * is parsed only once.
	 */
	public void init() {
		if (initted == false) {
			if (rawData != null) {
				assert(getColumnTypes() != null) : "column types are required for " + this;
				TsvLoader.load(this, rawData);
				rawData = null;
			}
			initted = true;
		}
	}

	public void insertRow(int i, Object... args) {
		checkValues(args);

		rows.add(i, args);
		rowMap = null;
	}

	public void mergeInto(EyeTable sheet) {
		init();
		assert(contents != null);
		assert(getColumnNames() != null);
		// The target shares this table's row list and rowMap, while names, types and contents are
		// cloned. Row edits on either table show up in the other.
		sheet.rows = (ArrayList) rows;
		sheet.setColumnNames((ArrayList) columnNames.clone());
		sheet.columnTypes = (ArrayList) columnTypes.clone();
		sheet.contents = (LinkedHashMap) contents.clone();
		sheet.rowMap = rowMap;
	}

	/**
	 * sometimes strings are already doubles, sometimes not
	 * 
	 * @param row
	 * @param col
	 * @return
	 */
	public double parseDouble(int row, int col) {
		Object value = getValueAt(row, col);
		if(value instanceof Number)
			return ((Number)value).doubleValue();
		return NumberUtil.parseDouble((String) getValueAt(row, col));
	}

	/**
	 * simple 1 out of 1 Use true to find a match and false to find an exact miss. Null if no opinion
	 * 
	 * @param query
	 * @return -1 if we can't find it, which row otherwise
	 */
	public int query(TableQuery query) {
		for (int i = 0; i < getRowCount(); i++) {
			Boolean ans = query.matches(i);
			if (ans == null)
				continue;
			// The first non-null answer ends the search, so a false on an early row returns -1
			// even if a later row would match.
			if (ans){
				return i;
			}
			else
				return -1;

		}
		return -1;
	}

	public void removeColumn(int col) {

		columnNames.remove(col);
		// Only removes the type if one exists for that column, since the types list may be shorter
		// than the names.
		if(columnTypes != null && columnTypes.size() > col)
			columnTypes.remove(col);

		removeColumnField(COLUMN_COLORS, col);
		removeColumnField(COLUMN_DESCRIPTIONS, col);
		removeColumnField(COLUMN_ZOOMS, col);

		// and remove the rows
		for (int row = 0; row < getRowCount(); row++) {
			Object[] rowA = rows.get(row);
			rows.set(row, ArrayUtils.remove(rowA, col));
		}
		rowMap = null;

	}
	public void removeColumn(String col){
		removeColumn(findColumn(col));
	}

	/**
	 * removes the row from the 'rows' and drops the rowMap so it is rebuilt when needed
	 * 
	 * @param row
	 * @return
	 */
	public Object[] removeRow(int row) {
		Object[] removed = rows.remove(row);
		rowMap = null;
		return removed;
	}

	/**
	 * removes the row with this id from the rowMap and the rows
	 * 
	 * @param id
	 * @param required
	 */
	public void removeRowById(Object id, boolean required) {
		// The rowMap is built here the same way getRowById does when it is missing.
		getRowById(id);
		Object[] row = rowMap.remove(id);
		if (row == null)
			throw new IllegalStateException("Cannot find " + id + " our row map has " + rowMap.size() + " entries. First id is "
					+ rowMap.keySet().iterator().next());
		// List.remove(Object) matches with equals, which for arrays means identity, so this
		// removes the same array the map held.
		rows.remove(row);
	}

	/**
	 * makes sure a row with this id exists without mungng anything
	 * 
	 */
	public Object[] requireRow(String id) {
		Object[] row = getRowById(id);
		if (row == null) {
			throw new IllegalStateException(id + " must be bown to a row");
		}
		return row;
	}

	public void setColumnColor(int col, String color) {
		((List) get(COLUMN_COLORS)).set(col, color);
	}

	public void setColumnColors(ArrayList<String> colors) {
		assert colors.size() == getColumnNames().size();
		set(COLUMN_COLORS, colors);
	}

	public void setColumnNames(ArrayList<String> columnNames) {
		this.columnNames = columnNames;
	}

	public void setColumnTypes(ArrayList types) {
		columnTypes = new ArrayList<EyeType>();
		for (Object object : types) {
			EyeType e;
			if(object instanceof String)
				e = EyeType.valueOf((String)object);
			else if(object instanceof EyeType)
				e = (EyeType) object;
			else throw ExceptionUtil.throwUnsupported(object);
			columnTypes.add(e);
		}
	}

	public void setColumnTypes(EyeType... types) {
		columnTypes = new ArrayList<EyeType>();
		Collections.addAll(columnTypes, types);
	}

	/**
	 * or strings, when reading from a properties file
	 * 
	 * @param typesS
	 */
	public void setColumnTypes(String... typesS) {
		columnTypes = new ArrayList<EyeType>();
		for (String type : typesS) {
			EyeType e = EyeType.valueOf(type);
			columnTypes.add(e);
		}
	}

	public void setLabel(int col, String label) {
		ensureList(COLUMN_LABELS).set(col, label);
	}

	/**
	 * Setting an external map also turns on useIndex, and the map is used as given for id lookups
	 * until a row change clears it.
	 */
	public void setRowMap(HashMap rowMap) {
		this.rowMap = rowMap;
		useIndex = true;
	}

	public void setRows(ArrayList<Object[]> rows) {
		this.rows = rows;
	}
	
	public void setValueAt(Object o, int row, int col) {
		assert(typeCheck(o, col));
		Object[] thisRow = rows.get(row);
		try {
			thisRow[col] = o;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new ArrayIndexOutOfBoundsException(Arrays.toString(rows.get(row)) + " does not have index " + col + " it only as "
					+ thisRow.length + " rows");
		}
	}

	public final void setValueAt(Object o, int row, String colName) {
		setValueAt(o, row, findColumn(colName));
	}
	
	@Override
	public int size() {
		return getRowCount();
	}

	public void sortBy(Comparator<Object[]> rowSorter) {
		rows.sort(rowSorter);
	}

	public void sortBy(int col) {
		sortBy(col, false);
	}
	
	public void sortBy(final int colIndex, final boolean reverse) {
		Collections.sort(rows, new Comparator<Object[]>() {
			@Override
			public int compare(Object[] row1, Object[] row2) {
				Object cell1 = row1[colIndex];
				Object cell2 = row2[colIndex];
				if(reverse)
					return ObjectUtil.compare(cell2,cell1);
				return ObjectUtil.compare(cell1, cell2);
			}
		});
	}

	@Override
	public void toPrettyString(String delim, StringBuilder out) {
		init();
		super.toPrettyString(delim, out);
		out.append(delim);
		out.append(StringUtil.columns(PRETTY_PRINT_COL_SIZE, getColumnNames()));
		int count = 0;
		int size = getRowCount();
		if (size == 0) {
			out.append(delim).append("No Rows");
			return;
		}
		for (int i = 0; i < size; i++) {
			out.append(delim);
			// count is compared before it is incremented, so up to NUM_ROWS_TO_SHOW + 2 rows print
			// before the remainder line. With 10 the remainder line appears on the 12th pass.
			if (count++ > NUM_ROWS_TO_SHOW) {
				out.append((size - count) + " left ...");
				break;
			}
			toPrettyStringRow(out, i);
		}
	}

	public String toPrettyStringRow(int row, boolean header) {
		StringBuilder out = new StringBuilder();
		if (header) {
			out.append("\n" + StringUtil.columns(PRETTY_PRINT_COL_SIZE, getColumnNames()) + "\n");
		}
		toPrettyStringRow(out, row);
		return out.toString();
	}

	public void toPrettyStringRow(StringBuilder out, int i) {
		int size = getColumnNames().size();
		for (int c = 0; c < size; c++) {
			Object o = getValueAt(i, c);
			if(o == null)
				out.append("null");
			String s;
			if (getColumnTypes() != null) {
				s = getColumnTypes().get(c).format(o);
			} else {
				s = ObjectUtil.format(o);
			}
			out.append(StringUtil.column(PRETTY_PRINT_COL_SIZE, s));
		}
	}

	@Override
	public String toYaml() {
		EyeRecord eyeRecord = new EyeRecord();
		eyeRecord.add(this);
		return ConnectionService.dumpYaml(eyeRecord);
	}

	/**
	 * We don't do this by default as it is too slow a simple sheet is 1k x 10 columns, just do it
	 * once
	 * 
	 * @return
	 */
	public boolean typeCheck(Object ... row) {
		// It throws IllegalStateException on a mismatch rather than returning false, so inside an
		// assert it still stops the call. An index error from a row that is too short goes up
		// unchanged.
		try {
			for (int column = 0; column < getColumnCount(); column++) {
				Object object = row[column];
				if (!typeCheck(object, column))
					throw new IllegalStateException(ArrayUtil.toString(row) + " : column " + column + " " + object + " should be of type "
							+ getColumnTypes().get(column));
			}
		} catch (AssertionError e) {
			assert(false) : ArrayUtil.toString(row) + " :" + e.getMessage(); 
		}
		return true;

	}

	public boolean typeCheck(Object object, int column) {
		return getType(column).typeCheck(object);
	}

	/**
	 * fills the list with the default value up to the column, then inserts the value
	 * 
	 * @param type
	 * @param col
	 * @param value
	 * @param defaultValue
	 */
	private void addColumnMetaData(String type, int col, Object value, Object defaultValue) {
		List list = (List) get(type);
		if (list == null) {
			list = new ArrayList();
			set(type, list);
		}

		// Earlier columns are padded with the default, then the value is inserted at col. If the
		// list is already longer than col, this shifts the later entries right instead of
		// replacing them.
		for (int i = list.size(); i < col; i++) {
			list.add(defaultValue);
		}

		list.add(col, value);

	}

	private void addColumnMetaData(String type, String columnName1, Object value, Object defaultValue) {
		Integer col = findColumn(columnName1);
		addColumnMetaData(type, col, value, defaultValue);
	}

	/**
	 * A new list gets one null per current column, so set(col, ...) works for any existing column.
	 */
	private List ensureList(String type) {
		List column = (List) get(type);
		if (column == null) {
			// start with a null for each column
			List list = new ArrayList();

			for (int i = 0; i < columnNames.size(); i++) {
				list.add(null);
			}
			set(type, list);
			return list;
		}
		return column;
	}

	/**
	 * The type is guessed from the name suffix, case-insensitively: "...date" gives Date, "?"
	 * Boolean, "count"/"rank" Integer, "$" Float, "%" Percent, and anything else String.
	 */
	private EyeType inferTypeFor(int c) {
		String columnName1 = getColumnNames().get(c);
		return inferTypeFor(columnName1);
	}

	private EyeType inferTypeFor(String columnName1) {
		columnName1 = columnName1.toLowerCase();
		if (columnName1.endsWith("date")) {
			return EyeType.Date;

		} else if (columnName1.endsWith("?")) {
			return EyeType.Boolean;
		} else if (columnName1.endsWith("count") || columnName1.endsWith("rank")) {
			return EyeType.Integer;
		} else if (columnName1.endsWith("$")) {
			return EyeType.Float;
		} else if (columnName1.endsWith("%")) {
			return EyeType.Percent;
		} else
			return EyeType.String;
	}

	private void removeColumnField(String field, int col) {
		List field1 = (List) get(field);
		if (field1 != null && field1.size() > col) {
			field1.remove(col);
		}
	}

	
	public class ColumnNotFoundException extends RuntimeException {

		public String column;

		public ColumnNotFoundException(String column) {
			super("Cannot find column " + column + " current columns are " + getColumnNames() + " ");
			this.column = column;
		}
	}
}
