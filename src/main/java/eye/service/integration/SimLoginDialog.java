/*
 * Shows a dialog for choosing the simulator's active portfolio by joining with a secret key,
 * creating a new named one, or switching to one the server lists. create fetches the portfolio
 * list on a worker and builds the dialog only in done(), so createContent can read record. Each
 * path ends in a server call whose portfolio record is passed to
 * SimBrokerageService.loadPortfolio. Cancelling disconnects the brokerage; there is no OK button
 * and run returns false.
 */
package eye.service.integration;

import com.jidesoft.swing.AutoCompletionComboBox;

import eye.client.connection.ClientConnectionService;
import eye.service.ServiceEnv;
import eye.swing.EyeDialog;
import eye.swing.EyeWorker;
import eye.swing.LazyAction;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.swing.ClipboardUtil;
import eye.vodel.page.Env;

import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class SimLoginDialog extends EyeDialog {


    JTextField key;
    JTextField label;

    /**
     * Holds the retrieveAll result while the dialog is built; a join replaces it with the
     * setActive response.
     */
    EyeRecord record;
    /**
     * Accepts 3 to 20 letters, digits or whitespace; e.g. "My Fund 2" passes, while "ab" and
     * "a-b-c" fail.
     */
    private final Pattern labelPattern = java.util.regex.Pattern
            .compile("^[a-zA-Z0-9\\s]{3,20}$");

    public SimLoginDialog(EyeRecord record) {
        this.record = record;
    }

    public static void create() {
        new EyeWorker() {
            EyeRecord record;

            protected void done() {

                new SimLoginDialog(record).display();
            }

            @Override
            protected void doInBackground() {
                // Fetched off the event thread; the dialog is built only after this returns.
                record = ClientConnectionService.get().get(
                        "PortfolioWorld/retrieveAll");
            };
        }.execute();
    }

    @Override
    public void callCancel() {
        // Cancel disconnects the brokerage before closing, so leaving without a choice leaves no
        // portfolio connected.
        BrokerageService.get().disconnect();
        super.callCancel();
    }

    @Override
    protected JComponent createContent() {
        MigPanel panel = new MigPanel();
        panel.lc.width(":500:");
        cur = panel;
        setTitle("Select Virtual Portfolio");

        String active = record.get("activePortfolio");
        String status;
        if (active == null)
            status = "No active portfolio";
        else
            status = "Current Portfolio is " + active;

        add(status);

        EyePanel createSec = createSection("Join Portfolio");
        addSep("Enter Secret Key");
        key = addTextField("Enter ");

        // Joins with an empty label, since only the key is known here; a blank key is reported
        // rather than sent.
        addServerButton("Join", key, () -> {
            String text = key.getText().trim();
            if(!StringUtil.hasContent(text))
                 Env.get().report("Must supply a secret key");
            else
                 join("", text);
                });

        panel.addLine(createSec);

        createSec = createSection("Create Portfolio");
        addSep("Enter New Portfolio Name");
        this.label = addTextField();
        // Runs of whitespace collapse to one space and the ends are trimmed before validation,
        // e.g. "  My   Fund " becomes "My Fund".
        addServerButton("Create", this.label, () -> createNewPortfolio(this.label.getText().replaceAll("\\s+", " ").trim()));
        panel.addLine(createSec);

        EyeTable table = (EyeTable) record.require("portfolios");
        // The switch section appears only when the server lists at least one portfolio; column 0
        // holds the label and column 1 the key.
        if (table.getRowCount() > 0) {
            createSec = createSection("Switch to Portfolio");
            final AutoCompletionComboBox combo = new AutoCompletionComboBox();
            combo.setStrict(true);
            final DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>();
            // The placeholder at index 0 shifts entries by one, so selection index i maps to table
            // row i-1, and choosing the placeholder does nothing.
            model.addElement("Select Active Portfolio");
            for (int row = 0; row < table.size(); row++)
                model.addElement((String) table.getValueAt(row, 0));
                combo.setModel(model);
                combo.addActionListener(e -> {
                    if (combo.getSelectedIndex() > 0) {
                        final String token = (String) table.getValueAt(
                                combo.getSelectedIndex() - 1, 1);
                        final String label = (String) table
                                .getValueAt(
                                        combo.getSelectedIndex() - 1,
                                        0);
                        // The join runs on a worker and the dialog is cleaned up once it
                        // completes.
                        new EyeWorker() {
                            protected void doInBackground() {
                                join(label, token);
                            }

                            protected void done() {
                                cleanup();
                            };

                        }.execute();
                    }
                });

            addWidget(combo);
            panel.add(createSec);
        }

        return panel;
    }

    @Override
    protected JButton createOkButton() {
        // null leaves no OK button; actions happen through the section buttons and the combo.
        return null;
    }

    @Override
    protected boolean run() {
        return false;
    }

    private void createNewPortfolio(String text) {
        if (StringUtil.isEmpty(text))
            throw new UserException(
                    "Must specify a name for your virtual account", true);
        if (!labelPattern.matcher(text).matches()) {
            throw new UserException(
                    "<HTML>Your account name must have no special characters(except space) and be between 3 and 20 characters long",
                    true);
        }
        // The create response is a full portfolio record, which is loaded at once.
        EyeRecord record = ClientConnectionService.get().get(
                "PortfolioWorld/create", "label", text);
        SimBrokerageService.get().loadPortfolio(record);
        final String code = record.require("secret-code");

        // The key copy and welcome run through LazyAction(100), after the portfolio is loaded.
        new LazyAction(100) {

            @Override
            public void run() {
                ClipboardUtil.copyToClipboard(code);
                ServiceEnv.report("<HTML> <font size=5> Welcome to the <b>" + text
                        + "</b> portfolio </font> </br><br> <br> We've copied your <b>secret portfolio key </b> to the clipboard so you can share your portfolio with others.");
            }
        };

    }

    private void join(String label, String code) {

        // Only the combo passes a label, so for keyed joins the label in this message is empty.
        if (StringUtil.isEmpty(code))
            throw new UserException("Why does " + label
                    + " have no valid security key?", false);
        record = ClientConnectionService.get().get("PortfolioWorld/setActive",
                "code", code);

        SimBrokerageService.get().loadPortfolio(record);
    }

}
