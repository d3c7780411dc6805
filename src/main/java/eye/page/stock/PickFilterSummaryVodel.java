package eye.page.stock;

/**
 * Summary of a stock screener. A new screener's description starts as the given text, which
 * tells the user what to write there.
 */
public class PickFilterSummaryVodel extends FilterSummaryVodel {

	public PickFilterSummaryVodel(String title, String description) {
		super(title);
		// The given text replaces the description FilterSummaryVodel starts with.
		this.description.setValue(description, false);
	}

}
