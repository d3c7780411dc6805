package eye.service.stock.report;

import eye.client.yaml.TimeTableModel;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.transfer.EyeType;

import java.util.Arrays;

import org.apache.commons.math3.stat.descriptive.AbstractUnivariateStatistic;
import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import org.apache.commons.math3.stat.descriptive.rank.Median;
import org.apache.commons.math3.stat.descriptive.rank.Percentile;
import org.jsoup.nodes.Element;

/** supports some of the higher level root stats that are collected, but
 * not a particular point in time. Ex: quartiles, median. */
public abstract class TableStory extends AbstractTableStory {

    public Element root;

    /** column to store raw values in */
    protected double[] column;

    /** points to position in source table that the return value is stored */
    public int columnIndex;

    public EyeTableModel table;

    /** all the values for this report. */
    protected double[] scores;

    public double[] getSortedScores() {
        // Sorts a copy so scores keep their time order.
        double[] s = Arrays.copyOf(scores, scores.length);
        Arrays.sort(s);
        return s;
    }

    /**
     * Uses the default column.
     */
    public final EyeTable report(EyeTableModel table) {
        return report(table, null);
    }

    /**
     * setData must come before emitReport, which reads the column and scores that setData fills.
     */
    public final EyeTable report(EyeTableModel source, Object id) {
        setData(source, id);
        emitReport();
        return result;
    }

    public void setSource(TimeTableModel table) {
        setData(table, null);        
    }
    
    /** id can be either the column, or the column name */
    protected void calcDataColumn(Object idObj) {
        // A String is looked up by name, null means the default column, and anything else must be
        // an Integer index.
        if (idObj instanceof String) {
            columnIndex = table.findColumn((String) idObj);
        }
        else if (idObj == null) {
            columnIndex = getDefaultColumn();
        }
        else {
            columnIndex = (Integer) idObj;
        }
       column = table.createDoubleColumn(columnIndex);
    }

    /** shared logic */
    protected void emitPercentiles(double[] d) {
        Percentile perc = new Percentile();
        perc.setData(d);
        // Quantiles are in percent, 1 to 99, as Percentile expects.
        for (double p : new double[] { 1, 2.5, 5, 10, 25, 50, 75, 90, 95, 97.5, 99 }) {
            perc.setQuantile(p);
            result.addRow(p, EyeType.Percent.format(Double.valueOf(perc.evaluate())));
        }
    }
    
    /** emits average, median and standard deviation rows for the scores */
    protected void emitSummary() {
        emitSummaryRow("<b>Average</b> ", new Mean());
        emitSummaryRow("<b>Median</b> ", new Median());
        emitSummaryRow("<b>Standard Deviation</b>", new StandardDeviation());
    }
    
    /** appends a row for the given label and value, formatting it as percent */
    protected void emitSummaryRow(String label, AbstractUnivariateStatistic func) {
        // Works on scores, not column, so subclasses must fill scores in init.
        double v = func.evaluate(scores);
        result.addRow(label, EyeType.Percent.format(Double.valueOf(v)));
    }

    /** column to run on when none is given */
    protected int getDefaultColumn() {
        // Column 0 holds the labels, so values start at column 1.
        return  1;
    }

    protected void init() {}
    
    /**
     * Order matters: the table, then the column, then init, which may read both.
     */
    protected void setData(EyeTableModel source, Object id) {
        this.table = source;
        calcDataColumn(id);
        init();        
    }
    
}
