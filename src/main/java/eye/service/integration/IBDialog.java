package eye.service.integration;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shown when no program of the broker answered on any of the ports IBService tries: tells how
 * to let the client in, and offers to try again.
 */
public class IBDialog extends JDialog {

    public IBDialog() {
        // There is no owner frame and the dialog is not modal, so the rest of the client stays
        // usable while it shows.
        super((Frame) null, "Connect to Interactive Brokers", false);
        // The width style makes the label wrap its text at 360 pixels instead of showing it on one
        // long line.
        JLabel text = new JLabel("<html><body style='width: 360px'>"
            + "<h3>Could not reach Interactive Brokers</h3>"
            + "The client talks to Interactive Brokers through the broker's trading program or its "
            + "gateway, running on this computer. Neither answered on the ports 7496, 7497 (paper "
            + "trading), 4001 or 4002 (paper trading).<br><br>"
            + "Start one of them, log in, and in its API settings enable socket clients and "
            + "trust connections from this computer. Then try again.</body></html>");
        text.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        JButton retry = new JButton("Try Again");
        retry.addActionListener(e -> {
            // The dialog is closed before connect runs again, so it is already gone if that
            // attempt fails.
            dispose();
            IBService.get().connect();
        });
        JButton close = new JButton("Close");
        close.addActionListener(e -> dispose());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(retry);
        buttons.add(close);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(text, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Closing by the window frame disposes the dialog, just as Close does.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /** Shows the dialog in the middle of the screen; call on the event thread. */
    public void display() {
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }
}
