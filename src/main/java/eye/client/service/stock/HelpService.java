/*
 * Builds a lookup of help URLs from a table on a wiki index page and answers help requests from
 * it. init rebuilds the lookup from the table's rows. getHelpUrl tries more and more general keys,
 * and when none is found it builds a QuickStart URL from the page's record type.
 */
package eye.client.service.stock;

import eye.service.EyeService;
import eye.transfer.EyeType;
import eye.transfer.FetchService;
import eye.util.HtmlUtil;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.util.swing.BrowserUtil;
import eye.vodel.page.Env;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Maps help topics to wiki URLs, read from the internal help index page when a page with an
 * account first starts its services (in the background, not on the event thread that asks for help).
 */
public class HelpService extends EyeService {
    /**
     * Keys are lowercase topics. When the row's first column names a record type, the key starts
     * with that EyeType name and a space, and is the name alone when the topic is empty.
     */
    private final HashMap<String, String> keys = new HashMap<>();

    public HelpService() {
        globalService = true;
    }

    public static HelpService get() {
        HelpService instance = Env.get().requireService(HelpService.class);
        // ready is called before returning, so callers see the loaded keys.
        instance.ready();
        return instance;
    }

    /**
     * Reports each URL that cannot be reached but keeps it in the map.
     */
    public boolean checkUrls() {
        for (Map.Entry<String, String> string : keys.entrySet()) {
            if (!HtmlUtil.exists(string.getValue())) {
                Env.getRenderingService().report(
                        string.getKey() + "'s url (" + string.getValue() + "does not exist");
            }
        }
        return true; // used inside an assertion
    }

    /**
     * Tries the lowercase label, then the record type name plus a space plus the label, then the
     * type name alone. These match the three key forms built in init.
     */
    public String getHelpUrl(String label) {
        String url = null;
        if (label != null) {
            label = label.toLowerCase();
            url = keys.get(label);
            if (url == null) {
                label = Env.getPage().getRecordType().name() + " " + label;
                url = keys.get(label);
                Log.config("looking for " + label + ":" + url, "help");
            }
        }
        if (url == null) {
            label = Env.getPage().getRecordType().name();
            url = keys.get(label);
            Log.config("looking for " + label + ":" + url, "help");
        }

        if (url == null) {
            label = Env.getPage().getRecordType().label();
            // The type label is put in Java normal form with its first letter upper-cased, then
            // added to the QuickStart path.
            String suffix = StringUtil.upperCaseFirstLetter(//
                    StringUtil.javaNormalForm(label));
            url = "https://www.stockdesk.example/wiki/QuickStart/" + suffix;
            Log.config("Opening default:" + url, "help");
        } else {
            Log.config("Found custom :" + url, "help");
        }

        BrowserUtil.assertGoodUrl(url);
        return url;
    }

    @Override
    public boolean isCritical() {
        return false;
    }

    @Override
    protected void init() {
        // Cleared first, so a second init rebuilds the map rather than adding to it.
        this.keys.clear();
        Document document = FetchService.get()
                .getDoc("https://www.stockdesk.example/wiki/internalhelpindex");
        Element content = document.getElementById("help_index");
        Elements rows = content.select("tr");
        boolean first = true;
        for (Element row : rows) {
            // skip the header row
            if (first) {
                first = false;
                continue;
            }
            Elements cols = row.select("td");
            String key = cols.get(0).text();
            String topic = cols.get(1).text().toLowerCase();

            // Links are searched in all cells of the row; the first link's href wins over the
            // plain text of the third column.
            Elements links = cols.select("a");
            String val = null;
            if (links.size() == 0) { // just a simple label
                val = cols.get(2).text();

            } else {
                Element a = links.get(0);
                val = a.attr("href");
            }
            key = BrowserUtil.trim(key);
            topic = BrowserUtil.trim(topic);
            val = BrowserUtil.trim(val);
            if (StringUtil.hasContent(key)) {
                if (!StringUtil.hasContent(topic)) {
                    topic = EyeType.parse(key).name().trim();
                } else {
                    topic = EyeType.parse(key).name() + " " + topic;
                }
            }
            if (StringUtil.hasContent(val)) {
                // A value without "http" is treated as a wiki page name and given the wiki base
                // URL.
                if (!val.contains("http")) {
                    val = "https://www.stockdesk.example/wiki/" + val;
                }
                Log.config("Adding {" + topic + "=" + val + "}", "help");
                // Each URL is validated only when fine-level help logging is on.
                if (Log.isFine("help")) {
                    BrowserUtil.assertGoodUrl(val);
                }
                // A later row with the same topic replaces the earlier one; rows without a value
                // are skipped.
                keys.put(topic, val);
            }
        }

        if (Log.isConfig("help")) {
            // Runs only when assertions are enabled and config-level help logging is on.
            assert checkUrls();
        }
    }

}
