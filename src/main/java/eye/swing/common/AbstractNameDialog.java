/*
 * Dialog that asks for a single name in a text field, optionally with a description line beneath
 * it. init builds the panel that createContent returns, so with the no-argument constructor init
 * must be called before the content is requested.
 */
package eye.swing.common;

import eye.swing.EyeDialog;
import eye.swing.ScaledDim;
import eye.swing.widget.EyePanel;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.jdesktop.swingx.VerticalLayout;

public abstract class AbstractNameDialog extends EyeDialog {

    public JTextField name;
    public String description;

    public AbstractNameDialog() {
    }

    public AbstractNameDialog(String title, String text) {
        init(title, text);
    }

    public AbstractNameDialog(String title, String text, String description) {
        // description is assigned before init, because init only adds the label when it is
        // non-null.
        this.description = description;
        init(title, text);
    }

    public void init(String title, String text) {
        setTitle(title);
        cur = new EyePanel(new VerticalLayout());
        name = new JTextField();
        name.setText(text);
        cur.add(name);
        if (description != null) {
            cur.add(new JLabel(description));
        }

        setInitFocusedComponent(name);
        // Selecting the preset text lets typing replace it outright.
        name.selectAll();
        setPreferredSize(new ScaledDim(300, 210));
        clearWarning(name);
    }

    @Override
    protected JComponent createContent() {
        return cur;
    }

}
