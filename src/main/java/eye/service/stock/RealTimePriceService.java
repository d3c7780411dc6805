/*
 * Gets a live share price by downloading a public quote page and cutting the number out of its raw
 * text at fixed marker strings, with a second page as fallback.
 */
package eye.service.stock;

import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.transfer.FetchService;
import eye.util.UserException;
import eye.util.logging.Log;

public class RealTimePriceService extends EyeService {

    public RealTimePriceService(){
        globalService = true;
    }
    
    public static RealTimePriceService get(){
        return ServiceUtil.requireService(RealTimePriceService.class);
    }
    
    /**
     * Skips to the financial-quote marker, then parses the text between "price":" and the next ",
     * as a double; a missing marker or non-numeric text throws.
     */
    public double getMarketWatch(String tickerId) {
        String s = FetchService.get().get("https://www.marketwatch.com/investing/stock/" + tickerId);

        s = s.substring(s.indexOf("\"@type\":\"Intangible/FinancialQuote"));

        String prefix = "\"price\":\"";
        int idx = s.indexOf(prefix) + prefix.length();
        String s1 = s.substring(idx, s.indexOf("\",", idx));
        double price = Double.parseDouble(s1);

        return price;
    }

    /**
     * Any failure of the first source is logged as a warning and the fallback is tried; an error
     * there reaches the caller.
     */
    public double getRealTimePrice(String tickerId) {
        try {
            return getYahoo(tickerId);
        } catch (Throwable e) {
            Log.warning(e);
            return getMarketWatch(tickerId);
        }
    }

    /**
     * Searches for the market price only after the quoteData marker, reading up to the next comma;
     * either marker missing gives a UserException.
     */
    public double getYahoo(String tickerId) {
        String s = FetchService.get().get("https://finance.yahoo.com/quote/" + tickerId);

        String search = "\"quoteData\":{";
        int rootIdx = s.indexOf(search);
        if (rootIdx == -1) {
            throw new UserException("Real time Price not available for " + tickerId, false);
        }

        search = "\"regularMarketPrice\":{\"raw\":";
        int idx = s.indexOf(search, rootIdx);
        if (idx == -1) {
            throw new UserException("Real time Price not available for " + tickerId, false);
        }
        int start = idx + search.length();
        String s1 = s.substring(start, s.indexOf(",", start));

        double result = Double.parseDouble(s1);

        return result;
    }

    @Override
    protected void init() {

    }

}
