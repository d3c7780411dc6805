package eye.swing.strack;

import eye.page.stock.TradingModelPage;

/**
 * Editor of a trading model: the buy and sell rules, tried out on one security whose results
 * chart shows how the model trades it. Registered for TradingModelPage.
 */
public class TradingModelView extends StrackView<TradingModelPage> {

}
