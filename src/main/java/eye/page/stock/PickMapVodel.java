package eye.page.stock;

import eye.vodel.common.DateRangeVodel;
import eye.vodel.common.TickerMapVodel;

/**
 * Map of the securities a screener picks. The securities are picked as of the range's first date
 * ("bought on") and scored by their return up to its last date ("returned on").
 */
public class PickMapVodel extends TickerMapVodel {

	public final DateRangeVodel range;

	public PickMapVodel(String name) {
		super(name);
		// Its first date is when picks are made and its last ends the scoring.
		range = add(new DateRangeVodel());
		range.setLabel("Scoring Period");
	}

}
