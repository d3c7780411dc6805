package eye.page.stock;

import eye.vodel.term.PageSummaryVodel;

/**
 * Summary (name and description) of a page that filters securities.
 */
public class FilterSummaryVodel extends PageSummaryVodel {

	/**
	 * Each page gives its own title, as HoldingPage gives "Home".
	 */
	public FilterSummaryVodel(String title) {
		super(title);
	}

}
