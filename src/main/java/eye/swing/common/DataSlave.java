/*
 * Base panel for a transient frame docked below the main view, which renders data from an
 * EyeTableModel and rebuilds lazily. The constructor replaces any frame with the same key and
 * registers a lazy panel and an activation listener, both of which lead into startUpdate.
 * triggerUpdate marks the view stale. startUpdate then runs init once, calls onDataInit the first
 * time the model has at least two rows, and calls update, or shows a no-results message when there
 * are fewer rows. Subclasses supply init and update and may hook onDataInit, onSwitch and the tool
 * tip.
 */
package eye.swing.common;

import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;

import eye.page.stock.PickFilterPage;
import eye.page.stock.PickMapVodel;
import eye.swing.Colors;
import eye.swing.EyeDock;
import eye.swing.LazyAction;
import eye.swing.LazyPanel;
import eye.swing.S;
import eye.swing.table.EyeTableWidget;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.EyePanel;
import eye.transfer.EyeTableModel;
import eye.util.swing.ImageUtil;
import eye.vodel.page.Env;
import eye.vodel.term.Ops;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Base class for a special panel that goes somewhere in the NMV framework.
 * Default location is to appear underneath main result view.
 */
public abstract class DataSlave extends EyePanel {

    public final EyeDock dock;
    public String frameTitle;
    /**
     * Set by triggerUpdate and cleared by startUpdate once a rebuild has run; while false,
     * startUpdate only refreshes.
     */
    public boolean needsUpdate;
    protected EyeBorderPanel content;
    protected boolean inited;
    protected boolean dataInited;
    protected EyeTableModel model;
    public boolean DEBUG;

    public static interface IsTableSlave {
        public EyeTableWidget getTableWidget();
    }

    public DataSlave(final EyeTableModel model, String key, String title) {
        super();
        setLayout(new BorderLayout());
        frameTitle = key;
        this.model = model;
        // Drops any existing frame under this key first, so rebuilding a slave does not leave a
        // second dock with the same key.
        S.docker.destroy(frameTitle);
        dock = S.docker.south(key, title,
                new LazyPanel() {

                    @Override
                    public JComponent create() {
                        // The frame's content is first created on demand, and that moment forces a
                        // full update.
                        triggerUpdate();
                        return DataSlave.this;
                    }
                });
        dock.view = this;
        dock.setTransient(true);
        String slaveToolTip = getSlaveToolTip();
        if (slaveToolTip != null) {
            dock.setHelpText(slaveToolTip);
        }
        dock.setDefaultListener(new DockableFrameAdapter() {
            @Override
            public void dockableFrameActivated(DockableFrameEvent event) {
                startUpdate();
            }

            public String toString() {
                return "Data Slave updator";
            };

        });
        setUI(Colors.sexyControlUI.copy());
    }

    public void destroy() {
        S.docker.destroy(frameTitle);
    }

    public void display() {
        S.docker.showFrame(frameTitle);
    }

    public String getReturnLabel() {
        // Picks a column label from the current score term. With no term it gives a fixed
        // one-month label, or on a pick-filter page the picked range as HTML. A CHANGE term whose
        // two children are values, with the second a number, e.g. series close and 30, gives close
        // return since 30 days. Any other term gives plain Return.
        TermVodel anchor = (TermVodel) Env.get("score");
        if (anchor == null) {
            if (!(Env.getPage() instanceof PickFilterPage)) {
                return "Returns 1 month";
            } else {
                PickMapVodel v = (PickMapVodel) ((PickFilterPage) Env.getPage()).tickers;
                return "<HTML>Return<br/><b> " + v.range.low.formatValue()
                        + " </b> to <b> " + v.range.high.formatValue();
            }
        }

        String text = "Return";
        if (anchor.op.equals(Ops.CHANGE)) {
            TermVodel s1 = anchor.getChild(0);
            TermVodel s2 = anchor.getChild(1);
            if (s1 instanceof ValueTermVodel && s2 instanceof ValueTermVodel) {
                String series = ((ValueTermVodel) s1).getValue().toString();
                ValueTermVodel n2 = (ValueTermVodel) s2;
                if (n2.getValue() instanceof Number) {
                    int days = ((Number) n2.getValue()).intValue();
                    text = series + " return since " + days + " days";
                }
            }
        }
        return text;
    }

    public void setOutOfDate(boolean break1) {
        if (dock != null)
            dock.setOutOfDate(break1);
    }

    public final void triggerUpdate() {
        needsUpdate = true;
        startUpdate();
    }

    protected String getSlaveToolTip() {
        return null;
    }

    protected abstract void init();

    protected void noResults() {
        JLabel l = new JLabel(ImageUtil.getIcon("lib/images/noResults.png"));
        l.setText("You need at least two data points");
        removeAll();
        add(l);
    }

    protected void onDataInit() {
    }

    protected void onSwitch() {
    }

    // Rebuilds the content when an update is pending, then refreshes
    protected final void startUpdate() {
        // Nothing is rebuilt while the docker is clearing its frames.
        if (S.docker.clearing)
            return;
        if (needsUpdate) {
            removeAll();
            // Later rebuilds re-add the existing content panel rather than calling init again.
            if (inited) {
                if (this.content != null)
                    add(content);
            } else {
                inited = true;
                init();
            }
            needsUpdate = false;
            // Fewer than two rows replaces the panel with the no-results message, and update is
            // not called.
            if (model.getRowCount() < 2) {
                noResults();
            } else {
                if (!dataInited) {
                    dataInited = true;
                    onDataInit();
                }
                update();
            }
        }
        refresh();
        // Refreshes now and again through a LazyAction, whose run repeats the refresh.
        new LazyAction() {
            @Override
            public void run() {
                refresh();
            }
        };
        // Once init has run, this fires on every call whose rebuild left needsUpdate false, so
        // right after an update as well as on a plain frame switch.
        if (!needsUpdate && inited) {
            onSwitch();
        }
    }

    protected abstract void update();

}
