package eye.swing.pick;

import eye.page.stock.FilterPage;
import eye.page.stock.NavService;
import eye.page.stock.TradingModelPage;
import eye.swing.SwingRenderingService;
import eye.swing.strack.RefView;
import eye.swing.widget.MigPanel;
import eye.util.swing.EyeTitledBorder;
import eye.vodel.page.Env;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

/**
 * The trading model a filter page trades its picks with: a button to pick one among the saved
 * models, with the model's description under it. Picking "new" designs a model for the page,
 * tried on the selected security, which becomes the page's model once saved.
 */
public class TradingModelButton extends MigPanel {

	public TradingModelButton() {
		super(new LC().fill().insets("0"));
		setOpaque(false);
		setBorder(new EyeTitledBorder("Trading Model"));
		// This only works on a FilterPage, as the cast shows.
		final FilterPage page = (FilterPage) Env.getPage();
		RefView model = SwingRenderingService.get().ensureWidget(page.getTradingModel());
		// This runs later, when "new" is picked, so the page's tickers are read at that moment.
		model.createNew = new Runnable() {
			@Override
			public void run() {
				TradingModelPage designer = new TradingModelPage();
				// The designer keeps the page as its owner, so the saved model becomes the page's.
				designer.owner = page;
				// Without a selected ticker, the designer opens with none.
				if (page.tickers != null && page.tickers.getValue() != null) {
					designer.setTicker(page.tickers.getSelectedTickerId());
				}
				NavService.get().goForward(designer);
			}
		};
		add(model, new CC().grow());
	}

}
