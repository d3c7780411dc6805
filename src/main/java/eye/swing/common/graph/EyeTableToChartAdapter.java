/*
 * Exposes the rows of an EyeTableModel as chart points, taking x from column xIndex, y from column
 * yIndex, and only rows from startIndex through endIndex. Every change of delegate, row window,
 * column or table contents goes through update, which empties the point cache, marks the model
 * unpopulated and notifies chart listeners. The next getPoint or getXRange calls ensureUpdate,
 * which runs populate to rebuild every point and the x and y extremes. populate can also drop y
 * outliers from the cache according to discardOutliers. getYRange does not repopulate, so it
 * reflects the last populate.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.annotation.Annotation;
import com.jidesoft.chart.model.AnnotatedChartModel;
import com.jidesoft.chart.model.ChartModelIterator;
import com.jidesoft.chart.model.ChartModelListener;
import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.model.Highlight;
import com.jidesoft.chart.model.RealPosition;
import com.jidesoft.range.NumericRange;
import com.jidesoft.range.Positionable;
import com.jidesoft.range.Range;

import eye.service.ServiceEnv;
import eye.transfer.EyeTableModel;
import eye.util.ExceptionUtil;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class EyeTableToChartAdapter implements AnnotatedChartModel,
        TableModelListener {

    /**
     * index is the absolute table row, so toString prints the full row from the delegate.
     */
    public class TablePoint extends ChartPoint {
        public int index;

        public TablePoint(Positionable x, Positionable y, int i) {
            super(x, y);
            this.index = i;
        }

        @Override
        public String toString() {
            return delegate.toPrettyRow(index, false);
        }
    }

    private EyeTableModel delegate;
    private final String name;
    private final List<Annotation> annotations = new ArrayList<Annotation>();
    /**
     * A copy-on-write list lets listeners add or remove listeners while fireModelChanged iterates.
     */
    private final List<ChartModelListener> chartModelListeners = new CopyOnWriteArrayList<ChartModelListener>();
    /**
     * Keys are point indexes relative to startIndex, not table rows.
     */
    private final Map<Integer, Highlight> highlights = new HashMap<Integer, Highlight>();
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    /**
     * Point index to point; outlier removal deletes entries, so getPoint can return null for
     * indexes below getPointCount.
     */
    private final Map<Integer, ChartPoint> cache = new HashMap<Integer, ChartPoint>();

    private boolean populated = false;
    private double minX;
    double minY;
    private double maxX;
    double maxY;

    private boolean cyclical = false;

    private int xIndex = 0;
    private int yIndex = 1;

    private Integer startIndex = null;
    private Integer endIndex = null;

    /**
     * Used both as a percentage of unique y values and as a minimum count of values to drop; 0
     * disables it.
     */
    public int discardOutliers = 0;

    public EyeTableToChartAdapter(String name, EyeTableModel delegate) {
        assert delegate != null;
        setDelegate(delegate);
        assert delegate != null;
        this.name = name;
    }

    public void addAnnotation(Annotation annotation) {
        annotations.add(annotation);
    }

    @Override
    public void addChartModelListener(ChartModelListener l) {
        // Adding a listener already present does nothing.
        if (!chartModelListeners.contains(l)) {
            chartModelListeners.add(l);
        }
    }

    public void addHighlight(int i, Highlight h) {
        // Rebuilds the point at once so its cache entry carries the highlight.
        highlights.put(i, h);
        createPoint(i);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        changeSupport.addPropertyChangeListener(l);
    }

    public void clearAnnotations() {
        annotations.clear();
    }

    @Override
    public Annotation getAnnotation(int index) {
        return (Annotation) annotations.get(index);
    }

    @Override
    public int getAnnotationCount() {
        return annotations.size();
    }

    public javax.swing.table.TableModel getDelegate() {
        return delegate;
    }

    public Integer getMaxRow() {
        return endIndex;
    }

    public Integer getMinRow() {
        return startIndex;
    }

    @Override
    public String getName() {
        return name;
    }

    // ChartModel
    @Override
    public Chartable getPoint(int i) {
        ensureUpdate();
        return cache.get(i);
    }

    @Override
    public int getPointCount() {
        if (delegate == null) {
            return 0;
        }
        // Counts the rows from startIndex up to and including endIndex, within the table.
        int start = startIndex == null ? 0 : startIndex;
        int end = endIndex == null ? delegate.getRowCount() : Math.min(endIndex + 1, delegate.getRowCount());
        // Example: startIndex 2, endIndex 5, 10 rows gives end 6 and count 4; startIndex 12 with
        // 10 rows gives 0.
        return Math.max(0, end - start);
    }

    public int getXColumn() {
        return xIndex;
    }

    public Range<?> getXRange() {
        ensureUpdate();
        return new NumericRange(minX, maxX);
    }

    public int getYColumn() {
        return yIndex;
    }

    public Range<?> getYRange() {
        // Returns the bounds from the last populate without calling ensureUpdate.
        return new NumericRange(minY, maxY);
    }

    @Override
    public boolean isAnnotationsVisible() {
        return true;
    }

    @Override
    public boolean isCyclical() {
        return cyclical;
    }

    @Override
    public Iterator<Chartable> iterator() {
        return new ChartModelIterator(this);
    }

    public void removeAnnotation(Annotation annotation) {
        annotations.remove(annotation);
    }

    @Override
    public void removeChartModelListener(ChartModelListener l) {
        chartModelListeners.remove(l);
    }

    public void removeHighlight(int i) {
        highlights.remove(i);
        createPoint(i);
    }

    @Override
    public void setAnnotationsVisible(boolean visible) {
        // Annotations are always visible, so this setter always throws.
        throw new UnsupportedOperationException();
    }

    public void setCyclical(boolean b) {
        this.cyclical = b;
    }

    public void setDelegate(EyeTableModel dataModel) {
        if (delegate != null) {
            // The old table stops notifying this adapter before the new one is attached and the
            // cache is rebuilt.
            delegate.removeTableModelListener(this);
        }

        this.delegate = dataModel;
        if (delegate != null) {
            delegate.addTableModelListener(this);
            update();
        }
    }

    public void setMaxRow(Integer endIndex) {
        this.endIndex = endIndex;
        update();
    }

    public void setMinRow(Integer startIndex) {
        this.startIndex = startIndex;
        update();
    }

    public void setRowInterval(Integer startIndex, Integer endIndex) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        update();
    }

    public void setXColumn(int column) {
        int old = xIndex;
        this.xIndex = column;
        // PropertyChangeSupport fires nothing when the old and new column are equal, but update
        // always runs.
        changeSupport.firePropertyChange("XColumn", old, column);
        update();
    }

    public void setYColumn(int column) {
        int old = yIndex;
        this.yIndex = column;
        changeSupport.firePropertyChange("YColumn", old, column);
        update();
    }

    public void tableChanged(TableModelEvent e) {
        update();
    }

    public void update() {
        cache.clear();
        populated = false;
        fireModelChanged();
    }

    protected ChartPoint createPoint(int i) {
        int base = startIndex == null ? 0 : startIndex;
        assert delegate != null;
        Object _x = delegate.getValueAt(base + i, xIndex);
        // The y cell must hold a Double or the cast throws ClassCastException; the x cell may be
        // any Number.
        Number _y = (Number) (Double) delegate.getValueAt(base + i, yIndex);
        RealPosition X = new RealPosition(((Number) _x).doubleValue());
        RealPosition Y = new RealPosition(_y.doubleValue());

        ChartPoint point = new TablePoint(X, Y, base + i);
        // Highlights are looked up by relative index i, while the point stores the absolute row
        // base + i.
        Object h = highlights.get(i);
        if (h != null) {
            point.setHighlight((Highlight) h);
        }
        cache.put(i, point);
        return point;
    }

    protected void fireModelChanged() {
        for (ChartModelListener l : chartModelListeners) {
            l.chartModelChanged();
            // The loop stops after the first listener unless ChartPoint.e is true.
            if (!ChartPoint.e) {
                break;
            }
        }
    }

    protected void populate() {
        // maxX and maxY start at the most negative double, minX and minY at the largest.
        maxX = -Double.MAX_VALUE;
        minX = Double.MAX_VALUE;
        maxY = -Double.MAX_VALUE;
        minY = Double.MAX_VALUE;

        int c = getPointCount();

        // Only y values that differ from the previous row's are collected, so repeats are dropped
        // only when adjacent: 3,3,5,3 gives 3,5,3.
        double last = Double.MIN_VALUE;
        List<Double> unique = (discardOutliers > 0) ? new ArrayList<Double>()
                : null;

        for (int i = 0; i < c; i++) {
            Chartable chartable = createPoint(i);

            double x = chartable.getX().position();
            double y = chartable.getY().position();

            if (unique != null) {
                if (y != last) {
                    unique.add(y);
                    last = y;
                }
            }

            if (x < minX) {
                minX = x;
            }

            if (x > maxX) {
                maxX = x;
            }
            if (y < minY) {
                minY = y;
            }

            if (y > maxY) {
                maxY = y;
            }
        }

        // Set before the outlier pass so getPoint there reads the cache instead of running
        // populate again.
        populated = true;

        if (discardOutliers > 0 && !unique.isEmpty()) {
            // top and bottom are the first and last collected values in row order, read before
            // sorting; rows with these y values are never dropped.
            double top = unique.get(0);
            double bottom = unique.get(unique.size() - 1);
            Collections.sort(unique);

            // Example: discardOutliers 5 with 400 unique values gives batch 20, so up to 20 go;
            // with 40 values batch is 2, so up to 5 go.
            int batch = (int) (discardOutliers / 100f * unique.size());
            int max = Math.max(discardOutliers, batch);
            // Each step drops whichever extreme lies farther from its neighbour, the lowest on a
            // strict gap win and otherwise the highest; at least two values stay.
            for (int i = 0; i < max && unique.size() > 2; i++) {
                // pop from larger side
                double t2b = unique.get(1) - unique.get(0);
                int size = unique.size();
                double b2t = unique.get(size - 1) - unique.get(size - 2);
                if (t2b > b2t) {
                    unique.remove(0);
                } else {
                    unique.remove(size - 1);
                }
            }

            ServiceEnv.report("Removed " + max + " of " + unique.size()
                    + " unique values");
            // After sorting, topLimit is the smallest kept value and bottomLimit the largest.
            double topLimit = unique.get(0);
            double bottomLimit = unique.get(unique.size() - 1);
            maxY = -Double.MAX_VALUE;
            minY = Double.MAX_VALUE;

            for (int i = 0; i < c; i++) {
                Chartable chartable = getPoint(i);
                double y = chartable.getY().position();
                // Points outside the kept range leave the cache and the recomputed y bounds, e.g.
                // limits 2..9 drop y=15 unless 15 was the first or last row's value.
                if (y != top && y != bottom
                        && (y < topLimit || y > bottomLimit)) {
                    cache.remove(i);
                } else {
                    if (y < minY) {
                        minY = y;
                    }
                    if (y > maxY) {
                        maxY = y;
                    }
                }
            }
        }

        // With no points, or all removed, the y range falls back to 0..0.
        if (maxY == -Double.MAX_VALUE || minY == Double.MAX_VALUE) {
            maxY = 0;
            minY = 0;
        }
    }

    private void ensureUpdate() {
        if (delegate == null) {
            throw new IllegalStateException(
                    "Why are we trying to ensure an update on a dead table?");
        }

        if (!populated) {
            try {
                // On failure populated stays false, so the next call tries again after the wrapped
                // exception is thrown.
                populate();
            } catch (Throwable t) {
                if (delegate != null) {
                    throw ExceptionUtil.wrap(t);
                }
                ServiceEnv.adminReport(t);
            }
        }
    }
}
