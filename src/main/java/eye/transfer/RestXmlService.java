package eye.transfer;

import eye.service.EyeService;
import eye.util.NumberUtil;
import eye.util.StringUtil;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

/**
 * Base of services that read the XML answers of REST services: parses an answer and reads the text
 * of the child elements of its elements. A missing element is an error.
 */
public abstract class RestXmlService extends EyeService {

    /** The first element with the tag in the XML. */
    public Element parse(String xml, String tag) {
        // Matches at any depth and takes the first one in document order.
        Element e = parseDoc(xml).getElementsByTag(tag).first();
        if (e == null) {
            throw new IllegalStateException("No <" + tag + "> in " + StringUtil.cutOff(xml, 400));
        }
        return e;
    }

    /** Every element with the tag in the XML, in document order; none gives an empty list. */
    public Elements parseList(String xml, String tag) {
        return parseDoc(xml).getElementsByTag(tag);
    }

    /** The text of the first element named name inside e. */
    public String requireText(Element e, String name) {
        // Searched at any depth, so a same-named element inside a nested child can match before a
        // direct child that comes later.
        Element child = e.getElementsByTag(name).first();
        if (child == null) {
            throw new IllegalStateException(e.tagName() + " must have " + name);
        }
        // An element that is present but empty gives "", which the number readers below reject
        // with NumberFormatException.
        return child.text().trim();
    }

    public boolean requireBoolean(Element e, String name) {
        // Anything but "true", in any letter case, reads as false, including an empty element.
        return Boolean.parseBoolean(requireText(e, name));
    }

    /** The amount of money in the element, formatted as cash. */
    public String requireCash(Element e, String name) {
        return NumberUtil.formatCash(requireDouble(e, name));
    }

    /** A date written as yyyy-mm-dd, optionally followed by a time that is dropped. */
    public Date requireDate(Element e, String name) {
        String text = requireText(e, name);
        // Only the first ten characters are parsed, so a trailing time such as "T10:15:00" is
        // dropped; shorter text must be a whole date, or parsing fails.
        LocalDate day = LocalDate.parse(text.substring(0, Math.min(10, text.length())));
        // Midnight of that day in the JVM's default zone, so the same text gives another instant
        // under another zone.
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public double requireDouble(Element e, String name) {
        return Double.parseDouble(requireText(e, name));
    }

    public int requireInt(Element e, String name) {
        return Integer.parseInt(requireText(e, name));
    }

    @Override
    protected void init() {
        // a parser holds nothing to load
    }

    private Document parseDoc(String xml) {
        // The XML parser keeps tag names as written; the HTML parser would add html and body
        // elements and lower-case the tags.
        return Jsoup.parse(xml, "", Parser.xmlParser());
    }
}
