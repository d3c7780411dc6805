/*
 * Lists imported pick-filter refs named "fake-tickers", with empty text and a tooltip that invite
 * imports of other screeners for comparison.
 */
package eye.page.stock;

import eye.transfer.EyeType;

public class FakeTickersVodel extends RefListVodel {
  public FakeTickersVodel() {
    super("fake-tickers", EyeType.pickFilter);
    emptyText = "Import Stock Screeners";
    setToolTip("Import backtests of other screeners here, so you can compare their performance against your current Stock Screener.");
  }
}
