package eye.swing.strack;

import eye.page.stock.StrackPage;
import eye.swing.S;
import eye.swing.common.graph.StockChartView;
import eye.swing.menu.EqMenuBar;
import eye.swing.menu.EyeMenuItem;
import eye.swing.stock.DataEditorView;
import eye.swing.stock.EditorMenu;
import eye.swing.stock.EyeFileMenu;
import eye.swing.stock.ResultsMenu;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

/**
 * Editor of a page that trades one security: when to buy it and when to sell it (the strategy's
 * buy and sell roots), its summary, and the results chart of the security traded that way.
 */
public class StrackView<G extends StrackPage> extends DataEditorView<G> {

	/** the results chart; null until the data arrived */
	protected StockChartView chart;

	@Override
	public void addMenuBarItems(EqMenuBar bar) {
		// Kept in fileMenu and made by createFileMenu, which a stock pick overrides with its own
		// menu.
		fileMenu = createFileMenu();
		bar.add(fileMenu);
		bar.add(new EditorMenu(this));
		// Edit Notes does nothing until the chart exists.
		resultMenu = new ResultsMenu(this, vodel.getRecordType()) {
			@Override
			protected void customize() {
				new EyeMenuItem("Edit Notes", this) {
					@Override
					public void actionPerformed(ActionEvent e) {
						if (chart != null) {
							chart.editNotes();
						}
					}
				};
			}
		};
		bar.add(resultMenu);
		// The page's own menus are added before those of the super class.
		super.addMenuBarItems(bar);
	}

	protected EyeFileMenu createFileMenu() {
		return new EyeFileMenu(this, vodel.getRecordType());
	}

	@Override
	protected void doNullifyFields() {
		super.doNullifyFields();
		chart = null;
	}

	/** the results dock exists from the start, as pages may open on it */
	@Override
	protected void doRenderBeforeData() {
		super.doRenderBeforeData();
		// The dock starts with no content; doRenderWithData puts the chart in once the data
		// arrived.
		resultDock = S.docker.south("Results", "stockPick.png", (JComponent) null);
	}

	@Override
	protected void doRenderWithData() {
		super.doRenderWithData();
		chart = renderChild(vodel.viewGraph);
		resultDock.setContentPane(chart);
	}

	@Override
	protected void setOutOfDate(boolean isOutOfDate) {
		// Before the data arrived there is no chart, and the call is dropped.
		if (chart != null) {
			chart.setOutOfDate(isOutOfDate);
		}
	}

}
