/*
 * Fills a time chart from an EyeTable, taking its raw data from the nested "relativeGraph" table
 * when present. Each non-empty table under "indicators" becomes a coloured TimeIndicator whose
 * offsets start at the table's "startDate". Every column except the date and price columns becomes
 * a chart column, and saving does nothing.
 */
package eye.client.yaml;

import eye.swing.Colors;
import eye.transfer.EyeData;
import eye.transfer.EyeTable;
import eye.util.collection.ListUtil;
import eye.vodel.common.graph.TimeChartVodel;
import eye.vodel.common.graph.TimeIndicator;
import eye.vodel.term.TermVodel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdesktop.swingx.color.ColorUtil;

/**
 * loads a time chart based on eyetable data with indicators
 */
public class TimeChartDatum extends WidgetDatum<TimeChartVodel, EyeTable> {

  public static String COLUMN = "column";

  /**
   * Reset to the date and price columns on every load and excluded from the chart columns; being
   * static, it is shared by all instances.
   */
  public static ArrayList<String> dataColumns = new ArrayList();

  private static final String DESCRIPTION = "description";

  public static String INDICATORS = "indicators";

  @Override
  public void load(TimeChartVodel chart, EyeTable r) {
    dataColumns = (ArrayList) ListUtil.create("date", "Open", "High", "Low", "Close", "Volume");
    assert r.getColumnDescription(0) != null : "Not column descriptions, keys are " + r.getKeys();
    EyeTable t1 = (EyeTable) r.get("relativeGraph");
    if (t1 != null) {
      r.rawData = t1.rawData;
    }
    r.init();
    chart.indicators.clear();
    List indicators = (List) r.get(INDICATORS);
    Date startAtDate = r.requireDate("startDate");
    if (indicators != null) {
      for (EyeTable t2 : (List<EyeTable>) indicators) {
        TimeIndicator i = new TimeIndicator();
        t2.init();
        if (t2.getRowCount() == 0) {
          continue;
        }

        TimeOffsetTableModel t = new TimeOffsetTableModel();
        t.setStartDate(startAtDate);

        t.setTableData(t2);

        i.source = t;
        i.column = (String) t2.get(TimeChartDatum.COLUMN);
        i.description = (String) t2.get(DESCRIPTION);
        // Indicator colours come from Colors.graphIndicators in turn, with an alpha of 20 out of
        // 255.
        int alpha = 20;
        i.color = ColorUtil.setAlpha(Colors.graphIndicators.next(indicators), alpha);
        i.label = TermVodel.getLabel((String) t2.get("label"));

        // A single-row best-held indicator is dropped when it starts no later than a day after the
        // chart's first date and ends less than a day before its last. In that case the "trading
        // model" column is removed, its colour is reapplied at the same index and the colour
        // sequence advances. For example, ind1 = chart1 + 86400000 still matches.
        if (t.getRowCount() == 1 && t2.getName().equals("viewGraph_best_held")) {
          long ind1 = t.getValueAt(0, 0);
          long chart1 = (Long) r.getValueAt(0, 0);
          long ind2 = t.getValueAt(0, 1);
          long chart2 = (Long) r.getValueAt(r.getRowCount() - 1, 0);
          // 86400000 ms is one day of tolerance at either end
          boolean sameInCharts = (ind1 - 86400000L <= chart1)
              && (ind2 + 86400000L > chart2);
          if (sameInCharts) {
            int index = r.findColumn("trading model");
            String c = Colors.getColumnColor(r, index);
            r.removeColumn(index);
            Colors.graphIndicators.next(null);
            if (c != null) {
              r.setColumnColor(index, c);
            }
            continue;
          }

        }

        chart.indicators.add(i);
      }
    }
    // Column indices are taken from r after any removal above, and then the chart's source gets
    // the table and the chart's current range.
    TimeTableModel source = (TimeTableModel) chart.getSource();
    ArrayList columns = new ArrayList();
    for (String n : r.getColumnNames()) {
      if (!dataColumns.contains(n)) {

        columns.add(r.findColumn(n));
      }
    }
    chart.setColumns(columns);
    source.setTableData(r);
    source.setRange(chart.range.low.getValue(), chart.range.high.getValue(), true);

    assert chart.getSource().getTable().getColumnDescription(0) != null;
  }

  @Override
  protected void save(TimeChartVodel o, EyeData w) {
    // loading only; nothing is saved
  }

}
