package eye.swing.pick;

import eye.page.stock.FilterSummaryVodel;
import eye.swing.strack.PageSummaryView;

/**
 * Base of the summaries of pages that filter securities (screeners, watchlists, portfolios): the
 * page's name and description, laid out by the page summary, to which each kind of page adds its
 * own settings.
 */
public abstract class FilterSummaryView<V extends FilterSummaryVodel> extends PageSummaryView<V> {

}
