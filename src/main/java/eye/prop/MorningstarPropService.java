package eye.prop;

import eye.client.service.stock.VersionedRestService;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;

/**
 * Loads the catalogue of props from the data host and builds the prop maps from it: the current
 * entity's from the catalogue's rows, and a ticker's from copies of the current entity's props
 * that are not global, named "TICKER:name".
 * <p>
 * The catalogue is a record whose "props" table has one row per prop, with the String columns
 * name, label, shortLabel, type (num, bool, date, string or wildcard; num when empty), frequency
 * (standard, frequent, irregular or rare), unit (X marking the value, e.g. "X%"), replacedWith,
 * keywords and description, and the Boolean columns institutional and retired. Empty cells mean
 * none.
 */
public abstract class MorningstarPropService extends PropLookupService {

	public static final String CATALOGUE_URL = "http://download.stockdata.example/props.yyml.txt";

	/** a shorter reply is an error page, not the catalogue */
	private static final int MIN_CATALOGUE_SIZE = 100;

	private static final String THIS = "This";

	private EyeTable catalogue;

	@Override
	protected PropMap create(String entityKey, boolean current) {
		PropMap map = new PropMap(entityKey);
		if (current) {
			// The current entity's map comes from the catalogue alone, so init must have loaded
			// the catalogue first.
			for (int row = 0; row < catalogue.getRowCount(); row++) {
				addFromCatalogue(map, row);
			}
		} else {
			String owner = entityKey.toUpperCase();
			// A ticker's map copies the current entity's props, so setThis must have run. For
			// example, ticker "aapl" and prop "pe" give "AAPL:pe", labelled "AAPL " plus the
			// prop's label.
			for (Prop prop : getThisEntity().allProps) {
				if (prop.global) {
					continue;
				}
				Prop copy = map.create(owner + ":" + prop.getName(), owner + " " + prop.getLabel(),
						prop.getDescription(), prop.opType);
				copy.shortLabel = prop.shortLabel;
				copy.frequency = prop.frequency;
				copy.unitLabel = prop.unitLabel;
				copy.isInstitutional = prop.isInstitutional;
				copy.keywords = prop.keywords;
				copy.retired = prop.retired;
			}
		}
		return map;
	}

	@Override
	protected void init() {
		// The catalogue is fetched at most once a day. A reply shorter than MIN_CATALOGUE_SIZE is
		// not taken as the catalogue.
		EyeRecord data = VersionedRestService.get().getRecordCachedToday(CATALOGUE_URL, MIN_CATALOGUE_SIZE);
		catalogue = (EyeTable) data.require("props");
		catalogue.init();
		// catalogue.init runs before create, which reads its rows.
		setThis(create(THIS, true));
	}

	private void addFromCatalogue(PropMap map, int row) {
		String type = text(row, "type");
		// An empty type is passed on as null. "num" becomes numOp, and a type with no matching
		// constant makes valueOf throw.
		Prop prop = map.create(text(row, "name"), text(row, "label"), text(row, "description"),
				type == null ? null : OpType.valueOf(type + "Op"));
		prop.shortLabel = text(row, "shortLabel");
		String frequency = text(row, "frequency");
		if (frequency != null) {
			// A frequency that is not one of the four names makes valueOf throw.
			prop.frequency = Prop.Frequency.valueOf(frequency);
		}
		prop.unitLabel = text(row, "unit");
		prop.replacedWith = text(row, "replacedWith");
		prop.keywords = text(row, "keywords");
		// Only Boolean.TRUE counts; an empty cell or any other value gives false.
		prop.isInstitutional = Boolean.TRUE.equals(catalogue.getValueAt(row, "institutional"));
		prop.retired = Boolean.TRUE.equals(catalogue.getValueAt(row, "retired"));
	}

	/** the cell as text, or null when it is empty */
	private String text(int row, String column) {
		Object value = catalogue.getValueAt(row, column);
		if (value == null || value.toString().trim().isEmpty()) {
			return null;
		}
		return value.toString().trim();
	}
}
