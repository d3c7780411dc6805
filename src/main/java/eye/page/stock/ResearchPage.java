package eye.page.stock;

/**
 * A stock pick opened to research one security, not from a screener's results: the user may
 * change its ticker and there are no neighbouring picks to step to.
 */
public class ResearchPage extends StockPickPage {
}
