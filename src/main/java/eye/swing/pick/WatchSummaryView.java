/*
 * Lays out a watchlist summary: after the base summary come a detail panel docked east, optional
 * simulator settings, and a blacklist and a whitelist section. Each section pairs a filter ref
 * list with a ticker list. A user edit to either list marks the strategy dirty, then later
 * re-renders an unsaved page or saves a saved one.
 */
package eye.swing.pick;

import eye.page.stock.EditorPage;
import eye.page.stock.RefListVodel;
import eye.page.stock.TickerListVodel;
import eye.page.stock.WatchSummaryVodel;
import eye.page.stock.WatchlistPage;
import eye.swing.Colors;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.common.RefListView;
import eye.swing.stock.HasAccountView;
import eye.swing.stock.TickerListView;
import eye.swing.widget.DecorativeLabel;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.util.swing.EyeTitledBorder;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.page.Env;

import java.awt.Color;
import java.awt.GridBagLayout;

import net.miginfocom.layout.CC;

import org.jdesktop.swingx.VerticalLayout;

public class WatchSummaryView extends FilterSummaryView<WatchSummaryVodel>{

	/**
	 * Returns an empty panel here; whatever it returns is docked east of the summary.
	 */
	protected MigPanel addDetailView(WatchlistPage page) {
		return new MigPanel();
	}
	@Override
	protected void doLayoutSummary() {
		super.doLayoutSummary();
		
		WatchlistPage page = (WatchlistPage)Env.getPage();
		
		WatchlistView root = (WatchlistView)S.root;
		MigPanel valueRehydrate = addDetailView(page);
		children.add(valueRehydrate, new CC().dockEast());
		// The follow-with-simulator setting saves as soon as it changes.
		if (WatchlistPage.FOLLOW_WITH_SIMULATOR) {
			MigPanel simStuff  = new MigPanel("Simulator Settings");
			simStuff.add(render(vodel.followWithSim));
			HasAccountView.saveOnChange(vodel.followWithSim);
			simStuff.addSep();
			simStuff.add(render(vodel.posSize));
			CC cc = new CC().spanX().flowX().width("300:700:900").alignX("center");
			children.add(simStuff, cc);
	
		}
		addSection(root.blacklist, page.blacklist, page.outFilters, Colors.redText);
		addSection(root.buy, page.whitelist, page.inFilters, null);
	}
	/**
	 * Puts the rendered ref list and the ticker list side by side, each 40% wide in one size group
	 * so their heights match. A non-null color tints both buttons; the blacklist passes red and
	 * the whitelist null.
	 */
	@SuppressWarnings("serial")
	private void addSection(MigPanel all, TickerListVodel tickerTvodel,
			RefListVodel refVodel, Color color) {
		EyePanel all2 = new EyePanel(new VerticalLayout());
		all2.add(new DecorativeLabel("Stocks"));
		
		RefListView refRender = (RefListView)render(refVodel);
		if (color!=null) {
			refRender.button.setForeground(color);
			refRender.updateValues(); /* button has already rendered */
		}
		EyePanel bEye = new EyePanel(refRender);
		bEye.setLayout(new GridBagLayout());
		
		bEye.setBorder(new EyeTitledBorder(refVodel.getLabel()));
		all.add(bEye, new CC().width("40%").alignY("top").sizeGroup("align").growY().alignY("center").alignX("center"));

		TickerListView render = (TickerListView)ensureWidget(tickerTvodel);
		
		if (color!=null) {
			render.button.setForeground(color);
		}
		 
		ValueChangeEvent.ValueChangeHandler changeAndReload = new ValueChangeEvent.ValueChangeHandler() {
			
			@Override
			public void onVodelChange(final ValueChangeEvent e) {
				final EditorPage page = (EditorPage)Env.getPage();
				// Only user input on a rendered page triggers a save; programmatic changes are
				// ignored.
				if (page.isRendered() && e.userInput) {
					page.strategy.setDirty(true);
					new LazyAction() {
						
						@Override
						public void run() {
							if (e.userInput) {
								// A new record re-renders the page instead, since only a saved
								// page can be saved in place; the other branch needs the root to
								// be a FilterView.
								if (Env.getPage().isNewRecord()) {
									S.root.updatePage(false);
								} else {
									((FilterView)S.root).savePage();
								}
							}
						}
					};
				}
			}
		};
		tickerTvodel.addValueChangeHandler(changeAndReload);
		refVodel.addValueChangeHandler(changeAndReload);

		render.setBorder(new EyeTitledBorder(tickerTvodel.getLabel()));
		all.add( render, new CC().width("40%").alignY("top").sizeGroup("align").growY().alignY("center").alignX("center"));
	}

}
