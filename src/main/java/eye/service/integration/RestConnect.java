package eye.service.integration;

import eye.swing.EyeDialog;

import javax.swing.Timer;

/**
 * A dialog that waits while the user authorizes the client at a brokerage's web site: poll asks
 * the service every few seconds to connect on its own; once it is connected the dialog closes.
 * Closing it otherwise (cleanup) gives up.
 */
public abstract class RestConnect<T extends BrokerageService> extends EyeDialog {

    private static final int POLL_MILLIS = 3000;

    protected T service;
    private Timer timer;

    @Override
    protected void cleanup() {
        // Polling is stopped first, so no later tick asks the service to connect after giving up.
        stopPolling();
        super.cleanup();
    }

    protected void poll() {
        // A Swing Timer runs this on the event thread every POLL_MILLIS until it is stopped, so
        // dispose is called there.
        timer = new Timer(POLL_MILLIS, e -> {
            if (service.isConnected()) {
                // done: closed without cleanup, which would give the connection up
                stopPolling();
                dispose();
            } else {
                service.checkForAutoConnect();
            }
        });
        timer.start();
    }

    private void stopPolling() {
        // The timer is null when poll was never called.
        if (timer != null) {
            timer.stop();
        }
    }
}
