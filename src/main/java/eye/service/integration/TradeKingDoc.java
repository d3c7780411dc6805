/*
 * Builds FIXML order messages. The constructor creates a document with a FIXML root, and
 * createOrder appends one Order element with instrument and quantity children, then returns the
 * serialized document. Because the document and root are kept in fields, each call adds another
 * Order under the same root, and the returned string holds every order created so far by this
 * instance.
 */
package eye.service.integration;

import eye.util.ExceptionUtil;
import eye.util.xml.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TradeKingDoc {
    private Document doc;
    private final String account;
    private final Element root;

    public TradeKingDoc(String account) {
        this.account = account;
        root = createDoc();
    }

    public static void main(String... args) {

    }

    public String createOrder(EyeOrder order) {
        String ticker = order.ticker;
        int quant = order.getQuantity();
        Element ord = doc.createElement("Order");
        ord.setAttribute("Acct", account);

        String side;

        switch (order.getOrderType()) {
            // Buy and Cover share side 1, and only Cover sets AcctTyp 5. Any other order type
            // throws.
            case Buy:
                 side = "1";
                 break;
            case Cover:
                 side = "1";
                 ord.setAttribute("AcctTyp", "5");
                 break;
            case Sell:
                side = "2";
                break;
            case BuyShort:
                side = "5";
                break;
            default:
                throw ExceptionUtil.throwUnsupported(order.getOrderType());
        }

        ord.setAttribute("Side", side);

        // A positive limit gives a limit order (Typ 2, price in Px, TmInForce 1); zero or a
        // negative limit gives a market order, Typ 1 and TmInForce 0.
        if(order.limit > 0){
            ord.setAttribute("TmInForce", "1");
            // Px uses Java's double text form, e.g. 12.5 becomes "12.5".
            ord.setAttribute("Px",  order.limit+"");
            ord.setAttribute("Typ", "2");
        }
        else {
            ord.setAttribute("TmInForce", "0"); // day only
            ord.setAttribute("Typ", "1");
        }

        root.appendChild(ord);
        createTicker(ticker, ord);
        createQuant(quant, ord);
        return XmlUtil.toString(doc);


    }

    private Element createDoc() {

        doc = XmlUtil.create();
        Element root = doc.createElement("FIXML");
        root.setAttribute("xmlns", "http://www.fixprotocol.org/FIXML-5-0-SP2");
        doc.appendChild(root);
        return root;
    }

    private void createQuant(int quant, Element parent) {
        Element element = doc.createElement("OrdQty");
        element.setAttribute("Qty", quant+"");
        parent.appendChild(element);
    }

    private void createTicker(String ticker, Element parent) {
        Element element = doc.createElement("Instrmt");
        // CS is the FIX security type for common stock.
        element.setAttribute("SecTyp", "CS");
        element.setAttribute("Sym", ticker);
        parent.appendChild(element);
    }

}
