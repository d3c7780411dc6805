package eye.swing;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;

import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.util.StringUtil;
import eye.vodel.Vodel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

/**
 * The program's dialog, modal over the main frame unless set otherwise. Subclasses build their
 * content in createContent, often by adding fields to cur, and do their work in run, which the OK
 * button calls: when it returns true the dialog closes. Cancelling, closing the window or Escape
 * call callCancel. Every way of closing goes through cleanup.
 */
public abstract class EyeDialog extends StandardDialog {

	/** client property keeping the border a field had before it was marked with a warning */
	private static final String WARNED_BORDER = "eye.warnedBorder";
	/**
	 * Stored for a field that had no border, since a null client property means the field is not
	 * warned.
	 */
	private static final Object NO_BORDER = new Object();

	/** the panel the add methods fill */
	protected EyePanel cur;
	protected JButton okButton;
	protected JButton cancelButton;
	protected ButtonPanel buttonPanel;
	/** run when the dialog closes */
	public EyeAction onCleanup;

	private JLabel warning;
	private JLabel banner;
	/**
	 * Set once by cleanup; it keeps the dialog from closing twice and tells display not to show
	 * it.
	 */
	private boolean closed;

	public EyeDialog() {
		super(S.frame);
		// The close box does not just hide the window: windowClosing goes through callCancel, so
		// cleanup still runs.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				callCancel();
			}
		});
	}

	/** adds a line of text to cur */
	public void add(String text) {
		addWidget(new JLabel(text));
	}

	/** adds a caption and a separator to cur, starting a group of fields */
	public void addSep(String caption) {
		cur.addSep(caption);
	}

	public JTextField addTextField() {
		return addTextField(null);
	}

	/** adds a labeled text field to cur and returns the field */
	public JTextField addTextField(String label) {
		return addTextField(label, null);
	}

	public JTextField addTextField(String label, String text) {
		// A MigPanel lays out its own labeled fields; any other panel gets a row with the label to
		// the west.
		if (cur instanceof MigPanel) {
			return ((MigPanel) cur).addTextField(label, text, null);
		}
		JTextField field = new JTextField(text);
		field.setFont(Styles.Fonts.input);
		EyePanel row = new EyePanel(new BorderLayout());
		if (label != null) {
			JLabel l = new JLabel(label);
			l.setFont(Styles.Fonts.fieldLabel);
			l.setLabelFor(field);
			row.add(l, BorderLayout.WEST);
		}
		row.add(field, BorderLayout.CENTER);
		cur.add(row);
		return field;
	}

	/**
	 * Adds a button to cur that runs the action in the background, as it talks to the server,
	 * and closes the dialog when the action is done; Enter in the field presses the button.
	 */
	public EyeButton addServerButton(String label, JTextField field, final Runnable action) {
		EyeButton button = new EyeButton(label) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Disabled while the request runs so a second click cannot send it again;
				// doCleanup enables it.
				setEnabled(false);
				new EyeWorker() {
					@Override
					public void doCleanup() {
						setEnabled(true);
					}

					@Override
					protected void doInBackground() {
						action.run();
					}

					@Override
					protected void done() {
						cleanup();
					}
				}.execute();
			}
		};
		button.asRaised();
		// Enter in the field clicks the button, so it goes through the same disabling.
		field.addActionListener(e -> button.doClick());
		addWidget(button);
		return button;
	}

	/** adds the component to cur, on a line of its own */
	public void addWidget(JComponent c) {
		if (cur instanceof MigPanel) {
			((MigPanel) cur).addLine(c);
		} else {
			cur.add(c);
		}
	}

	/** does what OK does: runs the dialog's work and closes it when that succeeds */
	public void callRun() {
		try {
			// False keeps the dialog open, for instance after run has shown a problem with report.
			if (run()) {
				setDialogResult(RESULT_AFFIRMED);
				cleanup();
			}
		} catch (Throwable t) {
			// A Throwable from run is reported and leaves the dialog open.
			SwingRenderingService.get().report(t);
		}
	}

	public void callCancel() {
		setDialogResult(RESULT_CANCELLED);
		cleanup();
	}

	/** takes the warning mark off the field, and the message off the dialog */
	public void clearWarning(JComponent field) {
		Object border = field.getClientProperty(WARNED_BORDER);
		if (border != null) {
			// NO_BORDER puts the field back to having no border at all.
			field.setBorder(border == NO_BORDER ? null : (Border) border);
			field.putClientProperty(WARNED_BORDER, null);
		}
		// The message goes too, whichever field it was about.
		report(null);
	}

	/** a line of text over the content, hidden until setBannerText */
	@Override
	public JComponent createBannerPanel() {
		banner = new JLabel();
		banner.setFont(Styles.Fonts.h3);
		banner.setBorder(Styles.createEmptyBorder(8, 10, 8, 10));
		banner.setVisible(false);
		return banner;
	}

	/**
	 * OK and Cancel, plus whatever addMoreButtons adds. It is built before the content, so
	 * createContent can already change the buttons.
	 */
	@Override
	public ButtonPanel createButtonPanel() {
		ButtonPanel panel = new ButtonPanel();
		buttonPanel = panel;
		// okButton must be set before hookupEnter, which reads its action.
		okButton = createOkButton();
		if (okButton != null) {
			panel.addButton(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);
			hookupEnter();
		}
		cancelButton = new JButton(new AbstractAction("Cancel") {
			@Override
			public void actionPerformed(ActionEvent e) {
				callCancel();
			}
		});
		panel.addButton(cancelButton, ButtonPanel.CANCEL_BUTTON);
		// Escape runs the same action as Cancel, so it also ends in cleanup.
		setDefaultCancelAction(cancelButton.getAction());
		addMoreButtons(panel);
		return panel;
	}

	@Override
	public JComponent createContentPanel() {
		JComponent content = createContent();
		EyeBorderPanel panel = new EyeBorderPanel();
		// Null content means the dialog gave up; cleanup closes it, and display then sees closed
		// and returns.
		if (content != null) {
			panel.center(content);
		} else {
			// nothing to show: the dialog closes before display would show it
			cleanup();
		}
		// The warning label is made even without content, so report always has a label once the
		// content panel exists.
		warning = new JLabel();
		warning.setFont(Styles.Fonts.input);
		warning.setForeground(Colors.redText);
		warning.setBorder(Styles.createEmptyBorder(4, 8, 4, 8));
		warning.setVisible(false);
		panel.south(warning);
		return panel;
	}

	/** builds, lays out and shows the dialog over the main frame */
	public void display() {
		S.addDialog(this);
		pack();
		// createContent may already have given up and closed the dialog
		if (closed) {
			return;
		}
		setLocationRelativeTo(S.frame);
		setVisible(true);
	}

	/** renders a new widget for the vodel */
	public <W extends JComponent> W render(Vodel vodel) {
		return SwingRenderingService.get().renderVodel(vodel);
	}

	/** shows what went wrong at the bottom of the dialog */
	public void error(String message) {
		report(message);
	}

	/** lets the Enter key press the ok button */
	protected void hookupEnter() {
		setDefaultAction(okButton.getAction());
	}

	/** shows the message at the bottom of the dialog; null takes it away */
	public void report(String message) {
		// Before the content panel is built there is no label, so a message goes to the service
		// instead and null is dropped.
		if (warning == null) {
			if (message != null) {
				SwingRenderingService.get().report(message);
			}
			return;
		}
		warning.setText(message);
		// An empty message hides the label just as null does.
		warning.setVisible(StringUtil.hasContent(message));
		// Repacks so the dialog grows or shrinks with the message.
		pack();
	}

	public void setBannerText(String text) {
		banner.setText(text);
		banner.setVisible(text != null);
	}

	/** shows the message and marks the field it is about; clearWarning takes the mark off */
	public void report(String message, JComponent field) {
		// Only the first warning saves the border, so a second one does not save warningBorder as
		// the original.
		if (field.getClientProperty(WARNED_BORDER) == null) {
			Border border = field.getBorder();
			field.putClientProperty(WARNED_BORDER, border == null ? NO_BORDER : border);
		}
		field.setBorder(Styles.warningBorder);
		report(message);
		field.requestFocusInWindow();
	}

	/** creates the EyePanel that cur becomes, titled, for the caller to place */
	public EyePanel createSection(String title) {
		MigPanel section = new MigPanel(title);
		cur = section;
		return section;
	}

	/** for buttons besides OK and Cancel */
	protected void addMoreButtons(ButtonPanel buttonPanel) {
	}

	/** closes the dialog for good and runs onCleanup */
	protected void cleanup() {
		// Runs at most once, whichever way the dialog is closed.
		if (closed) {
			return;
		}
		closed = true;
		S.removeDialog(this);
		if (onCleanup != null) {
			// Cleared before act, so a one-time action is dropped even if act throws.
			EyeAction action = onCleanup;
			if (action.removeAfterUse) {
				onCleanup = null;
			}
			action.act();
		}
		setVisible(false);
		dispose();
	}

	protected abstract JComponent createContent();

	/** the OK button, which calls run; null for a dialog without one */
	protected JButton createOkButton() {
		return new JButton(new AbstractAction("OK") {
			@Override
			public void actionPerformed(ActionEvent e) {
				callRun();
			}
		});
	}

	/** does the work of the dialog; true closes it */
	protected abstract boolean run();
}
