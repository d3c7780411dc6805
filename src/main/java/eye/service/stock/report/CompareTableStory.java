/*
 * Compares two result tables and lists their differences as rows of ticker, range, score and
 * difference. report finds the score and date columns in the first table, then emitReport sorts
 * both row lists by their first maxCols columns and walks them together, pairing rows by ticker,
 * start date and end date. A paired row yields one entry naming each differing column; an unpaired
 * row is reported as First Only or Second Only. firstX and secondX are cursors shared by
 * emitReport and emitMissing.
 */
package eye.service.stock.report;

import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CompareTableStory extends AbstractTableStory {

   /**
    * These indexes are static and are overwritten by each report call, so all instances share the
    * last values set.
    */
   private static int SCORE_X = 6;

   private static int START_DATE_X = 1;

   private static int END_DATE_X = 3;

   private EyeTable second;

   private EyeTable first;

   private int maxCols;

   private int firstX;

   private int secondX;

   List<Object[]> firstRows;

   List<Object[]> secondRows;

   public EyeTable report(
         EyeTable first_,
         EyeTable second_,
         int ignoreCnt,
         int maxCols_) {
      this.second = second_;
      this.first = first_;
      result.addColumn("ticker", EyeType.String);
      result.addColumn("range", EyeType.String);
      result.addColumn("score", EyeType.String);
      result.addColumn("difference", EyeType.String);
      maxCols = maxCols_;
      // Indexes are looked up in the first table only but also used on rows of the second, so both
      // tables need the same column layout.
      SCORE_X = first.findColumn("score");
      START_DATE_X = first.findColumn("Start_Date");
      END_DATE_X = first.findColumn("End_Date");
      emitReport();
      return result;
   }

   /**
    * When key1 sorts first, the first row has no partner; it is reported and the loop's increment
    * moves past it. Otherwise the second row is reported and skipped, and firstX is stepped back
    * so the loop's increment revisits the same first row.
    */
   protected void emitMissing(
         String firstKey,
         Comparable key1,
         Comparable key2) {
      Object[] row;
      if (key1.compareTo(key2) < 0) {
         row = firstRows.get(firstX);
         emitDifference("First Only", row);
      } else {
         row = secondRows.get(secondX);
         emitDifference("Second Only", row);
         secondX++;
         //Visit the current first row again, since it is still unmatched
         firstX--;
      }
   }

   @Override
   protected void emitReport() {
      for (int i = 0; i < maxCols; i++) {
         if (!first.getColumnNames().get(i).equals(second.getColumnNames().get(i))) {
            throw new IllegalStateException(
                  "Our report columns do not match. " + first.getColumnNames() + " vs " + second
                        .getColumnNames());
         }
      }
      firstRows = first.getRows();
      secondRows = second.getRows();
      // Both lists are sorted with the same column-by-column order so the merge walk below can
      // pair equal rows.
      firstRows.sort(new TableSorter());
      secondRows.sort(new TableSorter());
      secondX = 0;
      StringBuilder html = new StringBuilder();
      for (firstX = 0; firstX < firstRows.size(); firstX++) {
         Object[] row1 = firstRows.get(firstX);
         String key1 = row1[0].toString();
         // Once the second list is used up, every remaining first row is unpaired.
         if (secondX >= secondRows.size()) {
            emitDifference("First Only", row1);
            continue;
         }
         Object[] row2 = secondRows.get(secondX);
         String key2 = row2[0].toString();
         if (!key1.equals(key2)) {
            emitMissing(key1, key1, key2);
            continue;
         }
         long long1 = (Long) row1[START_DATE_X];
         long long2 = (Long) row2[START_DATE_X];
         if (long1 != long2) {
            emitMissing(key1, long1, long2);
            continue;
         }
         long1 = (Long) row1[END_DATE_X];
         long2 = (Long) row2[END_DATE_X];
         if (long1 != long2) {
            emitMissing(key1, long1, long2);
            continue;
         }
         secondX++;
         html.setLength(0);
         // Columns 0 and 1 are skipped; only the rest, up to maxCols, are compared for changes.
         for (int j = 2; j < maxCols; j++) {
            Object oldValue = row1[j];
            Object newValue = row2[j];
            if (!ObjectUtil.equals(oldValue, newValue)) {
               html.append(first.getColumnNames().get(j) + ": " + first.formatValue(oldValue, j)
                     + ", " + second.formatValue(newValue, j) + "<br/>");
            }
         }
         if (html.length() > 0) {
            html.append("</table>");
            emitDifference(html.toString(), row1);
         }
      }
      // Rows left in the second list after the walk have no partner in the first.
      for (; secondX < secondRows.size(); secondX++) {
         emitDifference("Second Only", secondRows.get(secondX));
      }
   }

   private void emitDifference(
         String v,
         Object[] values) {
      String datespan = DateUtil.format(new Date((Long) values[START_DATE_X]),
            new Date((Long) values[END_DATE_X]));
      // The score cell must hold a Double; it is formatted with units and a percent sign appended.
      String score = NumberUtil.formatWithUnits((Double) values[SCORE_X]) + "%";
      result.addRow(values[0], datespan, score, v);
   }

   public final class TableSorter implements Comparator<Object[]> {
      @Override
      public int compare(
            Object[] table1,
            Object[] table2) {
         for (int j = 0; j < maxCols; j++) {
            Object oldValue = table1[j];
            Object newValue = table2[j];
            // Each compared cell must be Comparable to its counterpart; a null cell in table1
            // throws NullPointerException.
            int val = ((Comparable<Object>) oldValue).compareTo(newValue);
            if (val != 0) {
               return val;
            }
         }
         return 0;
      }
   }
}
