package eye.vodel.term;

import eye.service.stock.TickerService;
import eye.transfer.EyeTable;
import eye.util.NamedMap;

import java.util.ArrayList;
import java.util.List;

/**
 * The known classifications: every sector and industry named in the ticker table, each a code
 * whose name and label are that text. Several codes may be typed at once, separated by commas or
 * "or".
 */
public class ClassifyService {

	private static final int MAX_SUGGESTIONS = 20;

	private static ClassifyService instance;

	private NamedMap<ClassifyCode> codes;

	/**
	 * synchronized, so two threads cannot make two instances.
	 */
	public static synchronized ClassifyService get() {
		if (instance == null) {
			instance = new ClassifyService();
		}
		return instance;
	}

	/** adds the codes whose name or label starts with the text */
	public void addSuggestions(@SuppressWarnings("rawtypes") List suggestions, String filter) {
		ensureCodes().fillPrefixKeys(filter, suggestions, MAX_SUGGESTIONS);
	}

	/** the code for a value; text that is no known code becomes a code of its own */
	public ClassifyCode get(Object value) {
		if (value == null || value instanceof ClassifyCode) {
			// null gives null; a code is returned unchanged.
			return (ClassifyCode) value;
		}
		String text = value.toString().trim();
		ClassifyCode code = ensureCodes().getAnyMatch(text);
		// Free text becomes a new code on each call and is never added to the known codes.
		return code != null ? code : createCode(text, "Free text");
	}

	/**
	 * The codes the text names. When allowText, a part that is no known code becomes a code of its
	 * own; otherwise unless every part is a known code the list is empty.
	 */
	public List<ClassifyCode> parse(String text, boolean allowText) {
		List<ClassifyCode> found = new ArrayList<ClassifyCode>();
		// Splits on commas with any spaces around them, or on "or" in any case with spaces around
		// it: "Energy, Utilities OR Banks" gives three parts, while "Oregon" stays whole.
		for (String part : text.split(" *, *| +(?i:or) +")) {
			part = part.trim();
			// Empty parts, as from ",," or a trailing comma, are skipped.
			if (part.isEmpty()) {
				continue;
			}
			ClassifyCode code = ensureCodes().getAnyMatch(part);
			if (code == null) {
				if (!allowText) {
					// One unknown part empties the whole result.
					return new ArrayList<ClassifyCode>();
				}
				code = createCode(part, "Free text");
			}
			found.add(code);
		}
		return found;
	}

	private ClassifyCode createCode(String text, String description) {
		ClassifyCode code = new ClassifyCode();
		code.setName(text);
		code.setLabel(text);
		code.setDescription(description);
		return code;
	}

	/**
	 * Loaded once, on first use; synchronized, so the ticker table is read only once.
	 */
	private synchronized NamedMap<ClassifyCode> ensureCodes() {
		if (codes == null) {
			NamedMap<ClassifyCode> loaded = new NamedMap<ClassifyCode>();
			TickerService tickerService = TickerService.get();
			// The ticker table is read only after the service is ready.
			tickerService.ready();
			EyeTable tickers = tickerService.tickers;
			for (String column : new String[] { "Sector", "Industry" }) {
				// A missing column adds no codes.
				if (!tickers.containsColumn(column)) {
					continue;
				}
				for (int row = 0; row < tickers.getRowCount(); row++) {
					Object value = tickers.getValueAt(row, column);
					// Text is trimmed, and the first occurrence wins; its description is the
					// column, "Sector" or "Industry".
					if (value != null && !value.toString().trim().isEmpty()
							&& !loaded.containsKey(value.toString().trim())) {
						loaded.put(createCode(value.toString().trim(), column));
					}
				}
			}
			codes = loaded;
		}
		return codes;
	}
}
