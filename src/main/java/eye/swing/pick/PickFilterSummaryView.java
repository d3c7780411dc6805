package eye.swing.pick;

import eye.page.stock.PickFilterSummaryVodel;

/**
 * Summary of a stock screener: name, description and tear sheet. Registered for
 * PickFilterSummaryVodel, whose type would otherwise fall back to the plain page summary.
 */
public class PickFilterSummaryView<V extends PickFilterSummaryVodel> extends FilterSummaryView<V> {

}
