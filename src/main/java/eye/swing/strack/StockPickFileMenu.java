/*
 * Adds a New item to the stock pick file menu that opens a dialog for choosing a security. Picking
 * a ticker in the field stores its id and runs the dialog's check at once. The check rejects an
 * empty or unknown choice with a message. Otherwise it clears the current page record, sets the
 * summary's ticker id, shows the security's tear sheet and brings the Overview frame forward.
 */
package eye.swing.strack;

import eye.page.stock.StockPickPage;
import eye.page.stock.StrackSummaryVodel;
import eye.service.stock.TickerService;
import eye.swing.EyeDialog;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.common.TickerField;
import eye.swing.menu.EyeMenuItem;
import eye.swing.stock.EyeFileMenu;
import eye.swing.widget.EyePanel;
import eye.transfer.EyeType;
import eye.util.StringUtil;
import eye.vodel.page.Env;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

import org.jdesktop.swingx.VerticalLayout;

public class StockPickFileMenu
		extends EyeFileMenu {

	public StockPickFileMenu(StockPickView view) {
		super(view, EyeType.stockPick);
	}

	@Override
	protected void createNew() {
		new EyeMenuItem("New ", this) {
			@Override
			public void actionPerformed(ActionEvent e) {

				new EyeDialog() {
					// Empty until a ticker is picked, so run reports a missing security if it is
					// invoked first.
					String ticker;

					@Override
					protected JComponent createContent() {
						setTitle("Enter new ticker");
						cur = new EyePanel(new VerticalLayout());

						addSep("Select a new security");
						TickerField x = new TickerField(this) {

							@Override
							public void addTicker(TickerService.Ticker selected) {
								// Picking a ticker submits straight away through callRun, so run
								// sees the chosen id.
								ticker = selected.getId();
								callRun();
							}
						};

						cur.add(x);

						return cur;
					}

					@Override
					protected boolean run() {
						String s = ticker;
						// Returning false after a report leaves the page untouched.
						if (StringUtil.isEmpty(s)) {
							SwingRenderingService.get().report("You must provide a new security");
							return false;
						}

						TickerService.Ticker tickerByName = TickerService.get().getTickerByName(s);
						if (tickerByName == null) {
							SwingRenderingService.get().report(s + " is not a known ticker");
							return false;
						}

						// The casts expect a stock pick page whose summary is a StrackSummaryVodel
						// shown by a StockPickSummaryView; any other page makes them throw.
						StockPickPage page = (StockPickPage) Env.getPage();
						page.clearRecord();

						((StrackSummaryVodel) page.summary).sec.tickerId.setValue(s,  true);
						// The pick's tear sheet follows its row, so the new security's is shown here.
						((StockPickSummaryView) page.summary.getWidget()).sheet.display(s, null, -1);

						// Brings the Overview frame forward so the new pick is visible.
						S.docker.showFrame("Overview");
						return true;
					}

				}.display();

			}
		};

	}

}
