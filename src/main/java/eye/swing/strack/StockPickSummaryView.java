/*
 * Shows one stock pick: the security view, a tear sheet beside or below it, and a trading-rules
 * panel placed in the root view's trading dock, plus previous/next controls that step through rows
 * of the parent filter page's primary ticker table. display builds the layout, and
 * createNavButtons sets the starting row through calcIndex. navRow writes the chosen row's
 * TickerId into the security vodel, records the index, updates the controls and redraws the tear
 * sheet. rowIndex is the shared state: at -1 no table row is tracked, and refreshRow instead
 * updates the page and shows the tear sheet for the current ticker alone.
 */
package eye.swing.strack;

import eye.page.stock.EditorDataService;
import eye.page.stock.EyeRef;
import eye.page.stock.FilterPage;
import eye.page.stock.HoldingPage;
import eye.page.stock.NavService;
import eye.page.stock.ResearchPage;
import eye.page.stock.StockPickPage;
import eye.page.stock.StockPickSummaryVodel;
import eye.page.stock.TradingModelPage;
import eye.swing.Colors;
import eye.swing.EyeButton;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.common.graph.StockPickTearSheet;
import eye.swing.menu.EyeMenuItem;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.util.Interupt;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.common.TickerMapVodel;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.page.Env;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

public class StockPickSummaryView extends AbstractStrackSummaryView<StockPickSummaryVodel> {
	public JLabel title;
	private EyeButton prevButton;
	private EyeButton nextButton;
	private EyeMenuItem prevMenu;
	private EyeMenuItem nextMenu;

	/**
	 * -1 means no row of the primary table is tracked; createNavButtons sets it from calcIndex and
	 * navRow replaces it with each row it shows.
	 */
	private int rowIndex = -1;

	/**
	 * Refreshed from the filter page's tearSheet each time navRow shows a row.
	 */
	public EyeRef filterTearSheet;

	StockPickTearSheet sheet;

	/**
	 * Each direction is enabled only when the table returns a non-null row for the neighbouring
	 * index, so at row 0 both previous controls are disabled. The buttons and menu items must
	 * already exist, which createNavButtons ensures.
	 */
	public void adjustNavButtons() {
		final FilterPage page = (FilterPage) NavService.get().getParentPage();

		final Object[] next = page.getPrimaryTickers().getRow(getRowIndex() + 1);
		Object[] prev = page.getPrimaryTickers().getRow(getRowIndex() - 1);
		prevButton.setEnabled(prev != null);
		prevMenu.setEnabled(prev != null);
		nextButton.setEnabled(next != null);
		nextMenu.setEnabled(next != null);
	}

	/**
	 * Returns without creating any control when the parent page has no primary table or calcIndex
	 * gives -1, and the nav fields then stay null. Otherwise it makes buttons and file-menu items
	 * that move the row by one and hands the buttons to secView.
	 */
	public void createNavButtons(final EyePanel summary, final StockPickSecView secView) {
		final FilterPage page = (FilterPage) NavService.get().getParentPage();
		assert page != null;
		if (page.getPrimaryTickers() == null) {
			return;
		}
		assert page.getPrimaryTickers() != null;
		assert page.isLive();

		setRowIndex(calcIndex(page));

		if (getRowIndex() == -1) {// hide if necessary
			return;
		}

		// create buttons

		prevButton = new EyeButton("<< Previous") {
			@Override
			public void actionPerformed(final ActionEvent e) {
				navRow(getRowIndex() - 1);
			}

		};
		prevButton.setButtonStyle(3);
		prevButton.setIcon(ImageUtil.getScaledIcon("stockPick", 20, 20));
		prevButton.setHorizontalTextPosition(SwingConstants.LEFT);
		// The tooltip names the same shift-arrow shortcuts that are passed to the menu items
		// below.
		prevButton.setToolTipText("Go to previous stock pick" + "    shift left");

		nextButton = new EyeButton("Next >>") {
			@Override
			public void actionPerformed(final ActionEvent e) {
				navRow(getRowIndex() + 1);
			}
		};
		nextButton.setIcon(ImageUtil.getScaledIcon("stockPick", 20, 20));
		nextButton.setButtonStyle(3);
		nextButton.setToolTipText("Go to  next stock pick" + "   shift right");

		// create menu items
		final StockPickView root = (StockPickView) S.root;
		// The menu items go into the root view's file menu and make the same navRow calls as the
		// buttons. The cast requires S.root to be a StockPickView.
		prevMenu = new EyeMenuItem("Previous Stock Pick", "shift left", root.fileMenu) {

			@Override
			public void actionPerformed(final ActionEvent ae) {
				navRow(getRowIndex() - 1);
			}
		};
		nextMenu = new EyeMenuItem("Next Stock Pick", "shift right", root.fileMenu) {

			@Override
			public void actionPerformed(final ActionEvent ae) {
				navRow(getRowIndex() + 1);
			}
		};

		secView.addNavButtons(prevButton, nextButton);

	}

	@Override
	public void display() {
		vodel.clearWidget();

		setLayout(new BorderLayout());
		final MigPanel summary = new MigPanel(new LC().fillX().flowX().alignX("center"));
		summary.setUI(Colors.editorUI.copy());
		createTradingRules();

		final StockPickSecView secView = (StockPickSecView) render(((StockPickSummaryVodel) vodel).sec);

		createNavButtons(summary, secView);

		sheet = new StockPickTearSheet(this);

		// Example: a frame 1800 wide at scale 2 gives 900, under 1200, so the sheet goes below the
		// security view in cell (0,1). At scale 1 it sits to the right in cell (1,0).
		if (S.frame.getWidth() / Sizes.getScale() < 1200) {
			summary.add(secView, new CC().cell(0, 0).alignX("left").alignY("top").width("650"));
			summary.add(sheet, new CC().cell(0, 1).growY().spanY().width("600"));
		} else {
			summary.add(secView, new CC().cell(0, 0).alignX("left").alignY("top").width("650"));
			summary.add(sheet, new CC().cell(1, 0).growY().spanY().width("600"));
		}

		// Only an editable ticker gets the listener, so each change to the security re-runs
		// refreshRow.
		if (!((StockPickPage) Env.getPage()).readOnlyTicker) {
			((StockPickSummaryVodel) vodel).sec.addValueChangeHandler(new ValueChangeEvent.ValueChangeHandler() {

				@Override
				public void onVodelChange(final ValueChangeEvent event) {
					refreshRow();
				}

			});
		}

		add(summary);

		refreshRow();

	}

	public void gotoNextRow() {
		navRow(getRowIndex() + 1);
	}

	/**
	 * When rowIndex is -1 this asks whether row 0 exists.
	 */
	public boolean hasNextRow() {
		final FilterPage page = (FilterPage) NavService.get().getParentPage();
		return page.getPrimaryTickers().getRow(getRowIndex() + 1) != null;

	}

	/**
	 * Passes a 400 delay while the root is preparing an update or the update timer is already
	 * running, otherwise 0.
	 */
	public void navRow(final int row) {
		if (S.root.isPreparingUpdate() || S.updateTimer.isRunning()) {
			navRow(row, 400);
		} else {
			navRow(row, 0);
		}
	}

	/**
	 * On a ResearchPage it only starts the update timer with delay i. With no primary table it
	 * opens the holding page and throws Interupt to abandon the current flow. Otherwise it shows
	 * the given row and schedules the update.
	 */
	public void navRow(final int row, int i) {
		if (!(Env.getPage() instanceof StockPickPage)) {
			return;
		}
		if (Env.getPage() instanceof ResearchPage) {
			S.updateTimer.start(i);
			return;
		}

		final FilterPage page = (FilterPage) NavService.get().getParentPage();
		final TickerMapVodel table = page.getPrimaryTickers();
		if (page.getPrimaryTickers() == null) {
			new HoldingPage().run();
			throw new Interupt("Now going to holding page");
		}
		// The timer is stopped before the ticker changes and started again at the end, so one
		// update runs after delay i.
		S.updateTimer.stop();
		final Object[] rowVector = table.getRow(row);
		assert rowVector != null : "row for " + row + " does not exist";
		// The row must exist and have a TickerId column; the asserts only check the row when
		// assertions are enabled.
		final String tickerId = (String) rowVector[table.findColumn("TickerId")];
		assert vodel != null : "should not have a null vodel";
		assert ((StockPickSummaryVodel) vodel).sec != null : "Should not have null security";
		assert ((StockPickSummaryVodel) vodel).sec.tickerId != null : " Should not have null ticker id";
		((StockPickSummaryVodel) vodel).sec.tickerId.setValue(tickerId, true);
		setRowIndex(row);

		filterTearSheet = page.tearSheet.getValue();

		adjustNavButtons();
		sheet.display(tickerId, table.getTable(), getRowIndex());

		S.updateTimer.start(i); // try again later

	}

	/**
	 * With a tracked row it shows that same row again with no delay. Otherwise it updates the page
	 * directly if the editor data is not yet updated, or restarts the timer at once. It then shows
	 * the tear sheet with no table and index -1.
	 */
	public void refreshRow() {
		if (getRowIndex() != -1) {
			navRow(getRowIndex(), 0);
		} else {
			if (!EditorDataService.get().isUpdated()) {
				Log.config("Direct update", "server.update");
				S.root.updatePage(false);
			} else {
				S.updateTimer.restart(0);
			}
			sheet.display(((StockPickSummaryVodel) vodel).sec.tickerId.getValue(), null, -1);
		}
	}

	/**
	 * Returns -1 on a ResearchPage, for a missing or empty table, or with no selection. If the
	 * page names a ticker, the first column of each row is matched against it, so a ticker in row
	 * 3 gives 3 even when row 0 is selected; with no match it logs a warning and returns -1.
	 */
	protected int calcIndex(final FilterPage page) {
		if (Env.getPage() instanceof ResearchPage) {
			return -1;
		}
		if (page.getPrimaryTickers() == null || page.getPrimaryTickers().getSource() == null
				|| page.getPrimaryTickers().getSource().getRowCount() == 0) {
			return -1;
		}
		final int selRow = page.getPrimaryTickers().getSelectedIndex();
		if (selRow == -1) {
			return -1;
		}

		final StockPickPage stockPickPage = (StockPickPage) Env.getPage();
		if (stockPickPage.getTicker() != null) {
			final String tickerId = stockPickPage.getTicker();
			for (int i = 0; i < page.getPrimaryTickers().getRowCount(); i++) {
				final Object val = getParentRow(page, i)[0];
				if (val instanceof String && ((String) val).equals(tickerId)) {
					return i;
				}
			}

			Log.warning("Could not found " + stockPickPage.getTicker());
			return -1;
		}

		return selRow;

	}

	/**
	 * The panel built here goes into the root view's trading dock, not into this view. Its
	 * dropdown lists Featured entries, and its create-new action opens a TradingModelPage for the
	 * current ticker through the page crumbs.
	 */
	protected void createTradingRules() {
		final MigPanel summary = new MigPanel();
		summary.setUI(Colors.editorUI.copy());
		RefView rc = (RefView) render(((StockPickSummaryVodel) vodel).tradingRef);
		rc.setFilter("Featured");
		rc.createNew = new Runnable() {

			@Override
			public void run() {
				TradingModelPage page = new TradingModelPage();
				page.setTicker(((StockPickPage) Env.getPage()).getTicker());
				Env.getPage().crumbs.goForwardTo(page);
			}
		};
		summary.add(rc, new CC().maxWidth("600px").alignX("center").cell(0, 0));
		summary.add(render(((StockPickSummaryVodel) vodel).alternative), new CC().alignX("left").cell(1, 0));
		summary.add(createBenchmarks(), new CC().alignX("left").width("400px::600").wrap().cell(1, 1));

		((StockPickView) S.root).tradingDock.setContentPane(summary);
	}

	/**
	 * calcIndex reads rows through this overridable hook.
	 */
	protected Object[] getParentRow(final FilterPage page, final int row) {
		return page.getPrimaryTickers().getRow(row);
	}

	private int getRowIndex() {
		return rowIndex;
	}

	private void setRowIndex(final int rowIndex) {
		this.rowIndex = rowIndex;
	}
}
