package eye.swing;

import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.EyePanel;
import eye.util.ExceptionUtil;
import eye.util.UserException;
import eye.util.logging.Log;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A placeholder whose content is built by create the first time the panel is added to a shown
 * window, so content that is never looked at is never built. While doNotInit is set, the panel
 * can be moved around without building it. If create fails, an error report takes its place.
 */
public abstract class LazyPanel extends EyePanel {

	public static boolean doNotInit;

	private boolean created;

	public LazyPanel() {
		super(new BorderLayout());
		setOpaque(false);
	}

	/** a panel telling the user that the content could not be shown, and why */
	public static EyeBorderPanel createErrorReport(Throwable e) {
		EyeBorderPanel panel = new EyeBorderPanel();
		// A UserException's message is shown as it is; any other is prefixed with an apology.
		String message = e instanceof UserException ? e.getMessage() : "Sorry, this could not be shown: "
				+ ExceptionUtil.getMessage(e);
		// The HTML prefix lets the label wrap a long message.
		JLabel label = new JLabel("<HTML>" + message);
		label.setFont(Styles.Fonts.input);
		label.setForeground(Colors.redText);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setBorder(Styles.alertPadding);
		panel.center(label);
		return panel;
	}

	/** builds the content, on the event thread */
	public abstract JComponent create();

	@Override
	public void addNotify() {
		super.addNotify();
		// created is set before create runs, so a failing create is not tried again on a later
		// addNotify.
		if (!created && !doNotInit) {
			created = true;
			JComponent content;
			try {
				content = create();
			} catch (Throwable t) {
				Log.warning(t);
				content = createErrorReport(t);
			}
			add(content, BorderLayout.CENTER);
			refresh();
		}
	}
}
