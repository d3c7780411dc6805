/*
 * Draws backtest results on a filter page as a time chart. Its slaves are a manager slave, created
 * only for institutional accounts, and a Monte slave, created once a "monteTable" with rows
 * appears in the environment; that check runs at setup and after each update. Outside callers can
 * only raise the out-of-date flag, and doUpdate alone clears it. Triggering an update marks the
 * chart and page out of date and asks the backtest view to rerun. Tooltips add a button that
 * reshows the page's results as of the hovered date.
 */
package eye.page.stock;

import eye.EyeConstants;
import eye.client.service.stock.EqClientAuthService;
import eye.client.service.stock.TickerTableModel;
import eye.service.stock.report.TableReportService;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.common.graph.ManagerTimeSlave;
import eye.swing.common.graph.MonteSlave;
import eye.swing.common.graph.TimeChartModel;
import eye.swing.common.graph.TimeChartView;
import eye.swing.pick.FilterView;
import eye.swing.stock.BacktestView;
import eye.swing.treemap.TickerMapView;
import eye.swing.widget.EyePanel;
import eye.util.logging.Log;
import eye.vodel.common.TableVodel;
import eye.vodel.page.Env;

import java.awt.event.ActionEvent;
import java.util.Date;

public class BackChartView extends TimeChartView {

    /**
     * Must be assigned before triggerUpdate runs, because that method calls it directly.
     */
    public BacktestView backtest;
    ManagerTimeSlave moneyManager;
    MonteSlave monteSlave;

    public void checkForMonteSlave() {
        TableVodel v2 = (TableVodel) Env.get("monteTable");
        // Creates the slave at most once; later calls keep the existing one, and an absent or
        // empty table leaves it null.
        if (monteSlave == null && v2 != null && v2.getRowCount() > 0) {
            monteSlave = new MonteSlave(this);
        }
    }

    @Override
    public void setOutOfDate(boolean outOfDate) {
        // A false value is ignored, so callers can only raise the flag; doUpdate clears it through
        // super after the update finishes.
        if (outOfDate) {
            super.setOutOfDate(true);
        }

    }

    @Override
    protected String createHighlightReport() {
        // Assumes the current page is a FilterPage, and combines this chart's source with the
        // backtest map's ticker model and the page label.
        FilterPage page = (FilterPage) Env.getPage();
        BacktestVodel b2 = page.backtest;
        TickerTableModel model2 = b2.map.getSource();
        return TableReportService.get().createBacktestHighlightTimeReport(
                vodel.getSource(), model2, Env.getPage().getSimpleLabel());
    }

    @Override
    protected void createSlaves() {
        super.createSlaves();
        if (EqClientAuthService.get().isInstitutional()) {
            moneyManager = new ManagerTimeSlave(this);
        }

        checkForMonteSlave();
    }

    @Override
    protected void doUpdate() {
        super.doUpdate();
        super.setOutOfDate(false);
        checkForMonteSlave();
    }

    @Override
    protected void extraTooltipContent(EyePanel panel, final int row) {
        TimeChartModel m = (TimeChartModel) chart.nearest;
        // Reads the hovered row's x-column value from the nearest model as a millisecond date,
        // which also labels the button.
        final Long date = (Long) chart.getTableModel().getValueAt(row, m.getXColumn());
        panel.add(new EyeButton("Show "
                + Env.getPage().getRecordType().label() + " as of "
                + EyeConstants.dateFormat.format(date)) {

            @Override
            public void actionPerformed(ActionEvent e) {
                FilterPage page = (FilterPage) Env.getPage();
                TickerMapView map = (TickerMapView) page.tickers.getWidget();
                // The map widget may not exist yet, in which case no loading state is shown.
                if (map != null) {
                    map.switchToLoading();
                }
                FilterView fv = (FilterView) page.getWidget();
                EyeDock dock = (EyeDock) S.docker.mgr.getFrame("Results");
                // If no "Results" frame is registered, logs a warning and moves the filter view's
                // result dock to the end before the frame is shown.
                if (dock == null) {
                    Log.warning("Results are missing");
                    S.docker.moveToEnd(fv.resultDock);
                }
                fv.updateAsOf(new Date(date));
                S.docker.showFrame("Results");

            }

        });
    }

    @Override
    protected void triggerUpdate() {
        setOutOfDate(true);
        Env.getPage().setOutOfDate(true);
        backtest.callBacktest();
    }
}
