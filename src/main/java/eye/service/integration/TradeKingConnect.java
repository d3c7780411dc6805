/*
 * Provides the connection dialog for TradeKingService's browser authorization. createContent
 * queues a task that copies the authorization URL and opens the browser, hides the OK button,
 * shows instructions and starts polling. On cleanup, a session whose user name was generated by
 * TradeKingLoginView is logged out entirely, while any other only has its server token cleared.
 */
package eye.service.integration;

import com.jidesoft.dialog.ButtonPanel;

import eye.service.AuthService;
import eye.swing.Colors;
import eye.swing.ScaledDim;
import eye.swing.stock.HasAccountView;
import eye.swing.widget.EyePanel;
import eye.transfer.HttpConnectionService;
import eye.util.swing.BrowserUtil;
import eye.util.swing.ClipboardUtil;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.jdesktop.swingx.VerticalLayout;

public class TradeKingConnect  extends RestConnect<TradeKingService>{



    protected void addMoreButtons(final ButtonPanel panel) {
        okButton.setText("Now connect client");

    }

    @Override
    protected void cleanup() {
        super.cleanup();
        // User names containing "TradeKing-" are the ones TradeKingLoginView generates.
        if(AuthService.get().getUserName().contains("TradeKing-"))
            HasAccountView.logout();
        else {
            // the dialog closes on the event thread
            HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = true;
            HttpConnectionService.get().get("/TradeKingControl/clearToken");
        }

    }

    protected JComponent createContent() {
        // launch runs first, so the URL task is queued before polling starts.
        launch();
        okButton.setVisible(false);
        setPreferredSize(new ScaledDim(500, 400));
        setTitle("Connect to Ally");
        EyePanel panel = new EyePanel(new VerticalLayout());
        cur = panel;
        panel.setUI(Colors.editorUI.copy());
        panel.add(new JLabel(
                "<HTML>If Your browser does not launch automatically, the url has been pasted into your clipboard. Navigate to your browser to authorize"));
        poll();

        return panel;
    }

    @Override
    protected boolean run() {
        okButton.setVisible(false);
              return false;
    }

    private void launch() {
        service = TradeKingService.get();
        // The URL is fetched only when the service runs its pending tasks.
        TradeKingService.get().addPending(new Runnable() {

            public void run() {
                String url = service.getAuthUrl();

                // The clipboard copy comes before the browser launch, so the URL is available even
                // if no browser opens.
                ClipboardUtil.copyToClipboard(url);

                BrowserUtil.launch(url);
            }
        });

    }


}
