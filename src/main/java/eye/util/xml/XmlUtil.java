/*
 * Creates empty DOM documents and writes documents out as XML text. The checked exceptions of the
 * JAXP factories are passed to ExceptionUtil.wrap, and its result is thrown, so callers need no
 * catch blocks.
 */
package eye.util.xml;

import eye.util.ExceptionUtil;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XmlUtil {

	/** a new, empty document */
	public static Document create() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/** the document as XML text, without the XML declaration */
	public static String toString(Document doc) {
		try {
			// A transformer made without a stylesheet is an identity transform: it copies the tree
			// unchanged into the output.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter out = new StringWriter();
			// The whole document is serialized into the in-memory writer, whose text is returned.
			transformer.transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		} catch (TransformerException e) {
			throw ExceptionUtil.wrap(e);
		}
	}
}
