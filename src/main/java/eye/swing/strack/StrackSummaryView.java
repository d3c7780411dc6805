package eye.swing.strack;

import eye.page.stock.StrackSummaryVodel;

/**
 * Summary of a trading model: the security it is tried on, the alternative held while the
 * security is sold, the benchmarks and the plot panel. Registered for StrackSummaryVodel.
 */
public class StrackSummaryView extends AbstractStrackSummaryView<StrackSummaryVodel> {

}
