package eye.prop;

import eye.page.stock.NavService;
import eye.service.stock.TickerService;
import eye.vodel.term.ImportProp;

/**
 * The prop lookup of the formula editor. Besides the catalogue's props it knows props owned by a
 * ticker ("AAPL:name"), data sets pasted as permalinks, and saved formulas used as values, which
 * are named "Import_" plus the formula's record id.
 */
public class EditorPropService extends MorningstarPropService {

	/** whether the text before a colon names a ticker, so that "aapl:name" is a prop of it */
	public static boolean matchesTicker(String ticker) {
		// Upper-cased, so "aapl" and "AAPL" find the same ticker.
		return TickerService.get().getTickerByName(ticker.toUpperCase()) != null;
	}

	/** the registered data-set prop for a permalink, or null when the link names no data set */
	public Prop getQuandlFromPermalink(String permalink) {
		String name = QdProp.toName(permalink);
		if (name == null) {
			return null;
		}
		return getProp(name);
	}

	/** also finds a saved formula by its prop name, importing it on first use */
	@Override
	public Prop getProp(String p) {
		Prop prop = super.getProp(p);
		// Known props are looked up first; only an unknown name with the prefix is tried as an
		// import.
		if (prop == null && p.startsWith(ImportProp.PREFIX)) {
			String id = p.substring(ImportProp.PREFIX.length());
			// Only digits may follow the prefix. "Import_x" is not imported, and the lookup
			// returns null.
			if (id.matches("[0-9]+")) {
				prop = ImportProp.importRef(NavService.get().ensureRef(Long.valueOf(id)));
			}
		}
		return prop;
	}
}
