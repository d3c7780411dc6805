/*
 * Shows errors and notices to the user as a popup and keeps a history of them in a docked Messages
 * list. show docks the panel and then create builds the list; both must run before addAlert, which
 * asserts loaded. addAlert turns a throwable into popup text through showAlert and into history
 * entries through recordAlert. createComponent renders each message as HTML or plain text and
 * copies it to the clipboard when pressed. The popup and its content panel are static, so a popup
 * still showing from one panel also collects the next panel's messages.
 */
package eye.swing;

import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.EyeMultilineLabel;
import com.jidesoft.swing.PartialLineBorder;

import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.EyePanel;
import eye.swing.widget.LinkButton;
import eye.swing.widget.MigPanel;
import eye.util.ExceptionUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.util.swing.BrowserUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.VerticalLayout;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class AlertPanel extends EyeBorderPanel {
	/**
	 * Placed between history entries in messages, which is the text that copy to clipboard hands
	 * over.
	 */
	private static final Object MESSAGE_SEPERATOR = "\n---------------------------------\n";
	@SuppressWarnings("rawtypes")
	private static JidePopup lastAlert;

	
	/** Add an alert for the user to see and also show it immediately
	 * 
	 */
	public void addAlert(Throwable t) {
		assert loaded;
		// A UserException shows its own message; an empty message only hides the current popup and
		// records nothing.
		if (t instanceof UserException) {
			UserException userException = (UserException) t;
			String m = t.getMessage();
			if (StringUtil.isEmpty(m)) {
				hideAlert();
			} else {
				showAlert(m, userException.expected);				
				if (userException.getCause() != null) {
					// When the exception is expected and its cause is not a UserException, the
					// cause is only logged at info level; any other cause goes to the history with
					// its stack trace. The cause is recorded first, and each entry is inserted at
					// the top, so the message ends up above its cause.
					if (userException.expected && !(userException.getCause() instanceof UserException)) {
							Log.info(userException.getCause(), "control.flow");	
					} else {
						recordAlert("Caused by:" + ExceptionUtil.toStringWithStackTrace(userException.getCause()));							
					}
				}
				recordAlert(t.getMessage());
			}
		} else {
			// Any other throwable gets a generic popup with the support line, because expected is
			// false, and its full stack trace goes to the history.
			showAlert("Sorry, something went wrong with your last action. Check logs for more details", false);
			recordAlert(ExceptionUtil.toStringWithStackTrace(t));
		}
	}


	public void clearAll() {
		alertList.removeAll();
		// Empties both the visible list and the text used for copying.
		messages.setLength(0);
		refresh();
	}

	public void copyToClipboard() {  
		copyToClipboard(messages.toString());
	}

	public void copyToClipboard(String s) {
		StringSelection ss = new StringSelection(s);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, ss);
	}

	public JComponent create() {
		createContent();
		loaded = true;
		return alertList;
	}

	@SuppressWarnings("serial")
	public JComponent createComponent(final String msg) {
		JComponent c;
		// Text that starts with <HTML>, in any letter case, is rendered by an editor pane with
		// link handling; all other text becomes a multiline label that does not wrap.
		if (StringUtils.startsWithIgnoreCase(msg, "<HTML>")) {
			JEditorPane p =new JEditorPane("text/html", msg) {
				@Override
				public Dimension getPreferredSize() {
					Dimension d = super.getPreferredSize();
					// Only the width is clamped; the height stays what the pane prefers for its
					// content.
					d.width = calcMessageWidth(d);
					return d;
				}
			};
			Colors.makeTransparent(p);
			p.addHyperlinkListener(new EyeHyperlinkListener());
			p.setEditable(false);
			c = p;
		} else {
			EyeMultilineLabel comp = new EyeMultilineLabel(msg);
			comp.setFocusable(true);
			comp.setLineWrap(false);
			c = comp;
		}
		
		c.setOpaque(false);
		// Pressing anywhere on the message copies its raw text, HTML tags included.
		c.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				copyToClipboard(msg);
			}
		});
		return c;
	}

	public void hideAlert() {
		if (lastAlert != null && lastAlert.isShowing())
			lastAlert.hidePopup();
	}


	public boolean isDocked() {
		return alertFrame.isDocked();
	}

	public void show(Docker d) {
		docker = d;
		dock();
		create();
	}

	protected int calcMessageWidth(Dimension d) {
		// Clamps the width between MESSAGE_WIDTH_MIN and MESSAGE_WIDTH: with limits of 100 and
		// 300, a pane 500 wide gets 300 and one 50 wide gets 100.
		return Math.max((int) Math.min(Sizes.MESSAGE_WIDTH, d.getWidth()), Sizes.MESSAGE_WIDTH_MIN);
	}

	JPanel alertList;
	/** the content of lastAlert, shared as it is by every panel (a new page makes a new panel) */
	static MigPanel content;
	Docker docker;
	private EyeDock alertFrame;

	boolean loaded;

	/**
	 * Together with lastMessageDate, lets showAlert drop a repeat of the same text within one
	 * second.
	 */
	String lastMessage;
	Date lastMessageDate;

	/**
	 * Grows with every recorded entry and, unlike alertList, is never trimmed.
	 */
	StringBuilder messages = new StringBuilder();

	private void createAlertPanel() {
		alertList = new JPanel();
		alertList.setBackground(Color.white);
		alertList.setLayout(new VerticalLayout(3));
		center(alertList);
	}

	private void createContent() {
		createAlertPanel();
		EyePanel header = new EyePanel(new FlowLayout(FlowLayout.LEADING));
		header.add(new LinkButton("copy to clipboard", new Runnable() {
			@Override
			public void run() {
				copyToClipboard();
			}}));
		EyeButton  clearButton = new EyeButton("clear all") {
			@Override
			public void actionPerformed(ActionEvent e) {
				clearAll();
			}
		};
		header.add(clearButton);
		clearButton.setHorizontalTextPosition(SwingConstants.LEFT);
		clearButton.setHorizontalAlignment(SwingConstants.LEFT);
		north(header);

	}

	private void dock() {
		// The dock starts out unavailable and is left out of exports.
		alertFrame = docker.west("Messages", "lib/images/messages.png", this, Sizes.MESSAGE_WIDTH);

		alertFrame.setAvailable(false);
		alertFrame.setInitIndex(100);
		alertFrame.includedInExport = false;
	}

	private void recordAlert(String m) {
		try {
			messages.append(MESSAGE_SEPERATOR);
			messages.append(m);
			JComponent comp = createComponent(m);
			comp.setOpaque(true);
			comp.setBackground(Colors.alertBackground);
			comp.setBorder(Styles.alertBorder);
			// Trims the list to 100 entries before inserting the new one at the top, so it holds
			// at most 101, newest first.
			while (alertList.getComponentCount() > 100) 
				alertList.remove(100);
			alertList.add(comp, 0);
			revalidate();
			repaint();
		} catch (Throwable t) {
			Log.warning("while adding message", t);
		}

	}

	@SuppressWarnings("unchecked")
	private void showAlert(final String message, boolean expected) {
		assert SwingUtilities.isEventDispatchThread();
		// An identical message within 1000 ms of the last one is dropped, so a burst of the same
		// error shows only once.
		if (lastMessage != null 
				&& lastMessage.equals(message)
				&& System.currentTimeMillis() - lastMessageDate.getTime() < 1000)
			return;
		
		lastMessage = message;
		lastMessageDate = new Date();
		
		JidePopup p; 
		// A popup that is still showing is reused, and the new message is stacked under the
		// earlier ones. Otherwise a new popup is built and the shared content is emptied first.
		if (lastAlert == null || !lastAlert.isShowing()) {
			p = new JidePopup();
			p.setResizable(true);
			p.setMovable(true);
			
			if (content == null) {
				content = new MigPanel(new LC().fill().topToBottom().gridGap("0", "0").insets("0px 0px"));
			} else {
				content.removeAll();
			}
			p.getContentPane().add(content);
		} else  {
			p = lastAlert;
		}
		
		JComponent displayComp = createComponent(message);
		Colors.makeTransparent(displayComp);
		EyePanel container = new EyePanel();

		displayComp.setBorder(null);
		container.setBorder(Styles.alertBorder);
		container.setLayout(new BorderLayout());
		container.setUI(Colors.alertUI.copy());
		// Each message spans the full width in its own bordered container, no taller than 400px.
		content.add(container, new CC().wrap().alignX("center").spanX().flowX().growX().height("::400px"));
		
		// Unexpected errors get a line asking the user to contact support; clicking it opens a
		// mail draft.
		if (!expected)  {
			JEditorPane lowerComp = new JEditorPane("text/html", "<i>please contact <a href='bogus'>support@helpdesk.example </a> for help");
			lowerComp.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
			        Desktop desktop = Desktop.getDesktop();
		            try {
						desktop.mail(new URI("mailto:support@helpdesk.example"));
					} catch (IOException ex) {
						throw ExceptionUtil.wrap(ex);
					} catch (URISyntaxException ex) {
						throw ExceptionUtil.wrap(ex);
					}
				}
			});

			container.add(lowerComp, BorderLayout.SOUTH);
		}
		
		// Clicking a message that contains a link opens the href of its first anchor in the
		// browser; a failure there is only logged.
		if (message.contains("</a>")) {			
			displayComp.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					try {
			            Document doc = Jsoup.parse(message);
			            Element link = doc.getElementsByTag("a").first();
			            String href = link.attr("href");
			            BrowserUtil.launch(href);
					} catch (Throwable t) {
						Log.severe(t);
					}
				}
			});
		}
		
		displayComp.setToolTipText("<HTML>Click outside to hide. <br>Click inside to copy message to clipboard. <br/> Don't worry, you can see it again in the  messages tab.");
		p.setPopupBorder(new PartialLineBorder(Colors.alertBorder.darker(), 2, true)); 
		p.setBackground(Colors.alertBorder);
        JScrollPane scrollPane = EyeSwingUtil.wrapWithScrollPane(displayComp);
        container.add(scrollPane);
		
		// Only a newly built popup gets these focus settings; a reused popup keeps the settings it
		// was built with.
		if (p != lastAlert) { // don't grab focus
			p.setDefaultFocusComponent(null);
			p.setReturnFocusToOwner(false);
			p.setRequestFocusEnabled(false);
			p.setFocusable(true);
		}
		
		p.DISTANCE_TO_SCREEN_BORDER = Sizes.getFrameHeight(0.5);

		Component activeWindow = EyeSwingUtil.getActiveWindow();
		// When the main frame is active, the popup is anchored to its north side; otherwise it
		// shows over the active window, such as a dialog.
		if (activeWindow == S.frame) 
			p.showPopup(SwingConstants.NORTH, S.frame);
		else {
			p.showPopup(0, activeWindow);
			// A dialog that closes right after reporting hides the popup with it: the report shows
			// again over the frame (once, if several stacked in it). One dismissed while its dialog
			// shows stays hidden.
			final JidePopup shown = p;
			p.addPopupMenuListener(new PopupMenuListener() {
				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					// The listener removes itself on the first hide, so it acts at most once per
					// popup.
					shown.removePopupMenuListener(this);
					if (!activeWindow.isShowing())
						SwingUtilities.invokeLater(() -> {
							if (!shown.isPopupVisible())
								shown.showPopup(SwingConstants.NORTH, S.frame);
						});
				}

				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				}

				@Override
				public void popupMenuCanceled(PopupMenuEvent e) {
				}
			});
		}
		
		final JScrollPane finalScroll = scrollPane;
		// Once the pane is showing, its view is scrolled back to the top, so long messages start
		// at their first line.
		new LazyAction() {
			@Override
			public void run() {
				if (finalScroll.isVisible() && finalScroll.isShowing())
					finalScroll.getViewport().setViewPosition(new Point(0,0));				
			}
		};
		
		// Kept so that the next showAlert can stack onto this popup and hideAlert can close it.
		lastAlert = p;
	}

}
