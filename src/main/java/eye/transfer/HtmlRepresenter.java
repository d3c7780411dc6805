package eye.transfer;

import eye.EyeConstants;
import eye.data.stock.StockData;
import eye.service.ServiceEnv;
import eye.service.stock.TickerService;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.util.FileUtil;
import eye.util.JSoupUtil;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.io.File;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Represents a tabular table in html
 *
 */
public class HtmlRepresenter {

	/**
	 * Turns one cell into text: a null value gives an empty string, and anything else goes through
	 * formatObject, which subclasses override.
	 */
	public static class EyeTableFormatter {
		public final String format(EyeTable table, int row, int col) {
			Object value = table.getValueAt(row, col);
			if (value == null) {
				return "";
			}
			return formatObject(table, value, row, col);
		}

		protected String formatObject(EyeTable table, Object value, int row, int col) {
			// When column types exist, the column's EyeType formats the value; otherwise generic
			// formatting is used. Any Throwable is reported and shown as "error:" plus its
			// message, so one bad cell does not stop the table from rendering.
			try {
				if (table.getColumnTypes() == null) {
					return ObjectUtil.format(value);
				}
				EyeType type = table.getColumnTypes().get(col);
				return type.format(value);
			} catch (Throwable e) {
				ServiceEnv.adminReport(e);
				return "error:" + e.getMessage();
			}
		}

	}
	/**
	 * The first column holds a ticker id and is rendered as the ticker symbol followed by the
	 * company name in a grey font; every other column uses the base formatting.
	 */
	public static class TickerFormatter extends EyeTableFormatter {
		TickerFormatterData data = new TickerFormatterData(TickerService.get());

		@Override
		public String formatObject(EyeTable table, Object value, int row, int col) {
			if (col == 0) {
				String id = (String) value;// an id
				TickerService.Ticker t = data.tickerService.getTickerById(id);
				// An unknown id becomes visible text in the cell instead of an exception.
				if (t == null) {
					return "Missing ticker" + value;
				}
				return t.getSymbol() + Styles.Fonts.s1(t.getCompany(), "#333333");
			}
			return super.formatObject(table, value, row, col);
		}
	}

	/**
	 * The String constructor places this text in a style element, and toHtml later replaces it
	 * with tableCss() in the serialized output.
	 */
	private static final String CSS_TOKEN = "THIS_IS_REPLACED_BY_REAL_CSS";
	public static boolean DEBUG = false;// should we save temp html file?

	EyeTable source;// set temporarily, when executing append
	private final Document doc;
	public EyeTableFormatter formatter = new EyeTableFormatter();
	/**
	 * Appends without an id go here. It is the body when the page is built from a template name,
	 * and it stays unset with the Document constructor until setTarget is called.
	 */
	private Element target;

	public HtmlRepresenter() {
		this("default");
	}

	public HtmlRepresenter(Document dok) {
		doc = dok;
	}

	public HtmlRepresenter(String name) {

		// Loads the template resource named by the argument plus ".story.html", for example
		// "default" gives "default.story.html".
		doc = Jsoup.parse(StockData.getResource(name + ".story.html"));
		Element css = elem("style");
		css.html(CSS_TOKEN);// stake this out for later
		doc.head().appendChild(css);
		target = doc.body();
		DEBUG = false;
	}

	/**
	 * The base font size is 14px and is scaled through Sizes only when the environment is an Env.
	 * The body rule comes after the raw CSS and uses !important, so it overrides any font size set
	 * there.
	 */
	public static String tableCss() {
		String raw = StockData.getResource("table.css");
		int scale = 14;
		if (ServiceEnv.get() instanceof Env) {
			scale = Sizes.scale(scale);
		}
		String body = "body{font-size: " + scale + "px!important;overflow:visible;}";
		return raw + body;
	}

	public void append(Element html, String id) {
		if (id == null) {
			target.appendChild(html);
		} else {
			// A non-null id must name an element that already exists in the document.
			Element base = doc.getElementById(id);
			assert base != null : id + " should be in " + doc;
			base.appendChild(html);
		}
	}

	public Element append(EyeTable table) {
		return append(table, (String) null);
	}

	/**
	 * Marks base with "data-table" and adds a zebra table to it: a header row first, then one row
	 * per table row, all inside a single tbody.
	 */
	public Element append(EyeTable table, Element base) {
		source = table;
		Element elem = elem("table");
		elem.addClass("zebra");

		base.addClass("data-table");
		base.appendChild(elem);
		Element tbody = elem.appendElement("tbody");
		Element tr = tbody.appendElement("tr");
		for (int i = 0; i < table.getColumnCount(); i++) {

			String name = table.getColumnNames().get(i);
			String label = getHtmlHandle(table, i);
			// Each header cell shows the label and, when the column has a non-empty description, a
			// tooltip span with that description.
			String head = "<th class=tooltip>" + label;
			String labelAlt = table.getColumnDescription(name);
			if (StringUtil.hasContent(labelAlt)) {
				head += "<span class=tooltiptext>" + labelAlt + "</span>";
			}
			head += "</th>";
			tr.append(head);
		}
		for (int r = 0; r < table.getRowCount(); r++) {
			tr = tbody.appendElement("tr");

			Object first = table.getValueAt(r, 0);
			// When the first cell is a string containing "title", the text between "title='" and
			// the next quote becomes the row's tooltip; for example "<a title='Q1'>" gives the row
			// title "Q1".
			if (first instanceof String && ((String) first).contains("title")) {
				String tstr = (String) first;
				int start = tstr.indexOf("title='") + "title='".length();
				int end = tstr.indexOf("'", start);
				tr.attr("title", tstr.substring(start, end));
			}
			for (int c = 0; c < table.getColumnCount(); c++) {
				String s = formatCell(table, r, c);
				tr.append(s);
			}

		}
		return elem;

	}

	public Element append(EyeTable table, String id) {
		source = table;
		Element elem = elem("table");
		elem.addClass("zebra");
		Element base = null;
		// An id that is not found (which fails the assertion when assertions are on), or a null
		// id, leads to a fresh div appended at the end of target.
		if (id != null) {

			base = doc.getElementById(id);

			if (base == null) {
				assert false : id + " should be a known id";

				base = doc.createElement("div");
				target.appendChild(base);
			}

		} else {
			base = doc.createElement("div");
			target.appendChild(base);
		}

		return append(table, base);
	}
	public void append(String s) {
		target.append(s);

	}
	public void append(String s, String id) {
		Element e = doc.getElementById(id);
		e.append(s);

	}

	/**
	 * Places all the given tables as one two-column key/value table; a null id appends it to
	 * target.
	 */
	public void appendAsKeyValueSet(String id, EyeTable... tables) {
		Element table = formatAsKeyValueMap(tables);

		append(table, id);
	}

	public Element elem(String string) {
		return doc.createElement(string);
	}

	public Element elem(String tag, String clazz) {
		Element elem = elem(tag);
		elem.attr("class", clazz);
		return elem;
	}

	/**
	 * An explicit column label wins; otherwise the column name is converted to a label and reduced
	 * to plain text.
	 */
	public String getHtmlHandle(EyeTable table, int i) {
		String label = table.getLabel(i);
		if (label != null) {
			return label;
		} else {
			return JSoupUtil.toText(EyeTableUtil.getNameAsLabel(table.getName(i)));
		}
	}

	public void h1(String s) {
		target.append("<h2>" + s + "</h2>");

	}
	public void h2(String s) {
		target.append("<h2>" + s + "</h2>");

	}
	/**
	 * Inserts the table in a styled div at the given position of the target
	 * 
	 * @param table
	 * @param position
	 * @param style
	 * @return
	 */
	public Element insert(EyeTable table, int position, String style) {
		// The styled div goes in at the given child position of target, and the table is then
		// built inside it.
		Element div = doc.createElement("div");
		div.attr("style", style);
		target.insertChildren(position, ListUtil.create(div));
		return append(table, div);
	}

	/**
	 * Add this at the beginning of the body
	 * 
	 * @param html
	 */
	public void insert(String html) {
		// The given markup is parsed into a new div, which becomes the first child of target.
		Element div = doc.createElement("div");
		div.html(html);
		target.insertChildren(0, div);
		// embed at the beginning of the body

	}

	public void setTarget(Element target) {
		this.target = target;

	}

	public Document toDoc() {
		Element style = elem("style");
		style.html(tableCss());
		doc.head().appendChild(style);

		if (DEBUG) {
			File tempHtml = new File(EyeConstants.getEqDir() + "./temp.html");
			FileUtil.save(tempHtml, doc.html());
			Log.warning("Saved temporary html in " + tempHtml.getAbsolutePath());
		}
		return doc;
	}

	public String toHtml() {
		// The replacement works only on the returned string; doc keeps the placeholder, so
		// repeated calls give the same result.
		String html = doc.toString().replace(CSS_TOKEN, tableCss());
		if (DEBUG) {
			File tempHtml = new File(EyeConstants.getEqDir() + "./temp.html");
			FileUtil.save(tempHtml, html);
			Log.warning("Saved temporary html in " + tempHtml.getAbsolutePath());
		}
		return html;
	}

	/**
	 * Transposes the tables: each column becomes a row holding a bold label and the value from row
	 * 0, after a blank header row. For example, tables with 2 and 3 columns give 1 + 5 rows.
	 */
	private Element formatAsKeyValueMap(EyeTable... tables) {
		Element elem = elem("table");
		elem.addClass("zebra");
		Element tbody = elem.appendElement("tbody");

		Element tr = tbody.appendElement("tr");

		tr.append("<th>&nbsp</th><th></th>");

		for (EyeTable table : tables) {
			for (int i = 0; i < table.getColumnCount(); i++) {

				String labelStr = getHtmlHandle(table, i);
				tr = tbody.appendElement("tr");
				String label = "<td class=tooltip> <b>" + labelStr;
				String labelAlt = table.getColumnDescription(i);
				if (StringUtil.hasContent(labelAlt)) {
					label += "<span class=tooltiptext>" + labelAlt + "</span>";
				}
				label += "</b></td>";
				tr.append(label);
				String s = formatCell(table, 0, i);
				tr.append(s);
			}
		}
		return elem;

	}

	private String formatCell(EyeTable table, int r, int c) {
		// The formatter output is not escaped, and the td string is later appended to the row as
		// HTML.
		return "<td>" + formatter.format(table, r, c) + "</td>";

	}

}
