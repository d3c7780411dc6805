/*
 * Builds the login screen: a centred dock frame with email and password fields and Forgot and
 * Login buttons. Enter or Tab in the email field moves to the password field. Enter there, or the
 * Login button, checks both fields and submits HoldingPage.configureAccount through Env. The
 * Options menu flips a static LoginPage flag, clears AuthService and reloads the view. Any login
 * exception stored on the page is reported once the frame is shown.
 */
package eye.swing;

import com.jidesoft.dialog.ButtonPanel;

import eye.page.stock.HoldingPage;
import eye.page.stock.LoginPage;
import eye.service.AuthService;
import eye.swing.menu.EqMenuBar;
import eye.swing.menu.EyeMenu;
import eye.swing.menu.EyeMenuItem;
import eye.swing.widget.EyePanel;
import eye.swing.widget.NavigationHandler;
import eye.util.LoginEx;
import eye.util.StringUtil;
import eye.util.swing.BrowserUtil;
import eye.vodel.page.Env;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.jdesktop.swingx.VerticalLayout;

public class LoginView extends PageView<LoginPage> {

	/**
	 * Assigned in doFillLogin; run reads them, so they need doRenderBeforeData to have run first.
	 */
	JTextField name;
	JTextField password;

	EyeDock frame;

	public String[] nameAndPassword;

	@Override
	protected void addMenuBarItems(EqMenuBar nodesMenu) {
		super.addMenuBarItems(nodesMenu);
		EyeMenu options = new EyeMenu("Options");
		options.add(new EyeMenuItem("Login With Ally") {

			public void actionPerformed(ActionEvent e) {
				// The flag is set before credentials are cleared and the view reloads, so the
				// reloaded page sees the chosen mode.
				LoginPage.USE_TRADE_KING = true;
				AuthService.get().clear();
				LoginView.this.reload(true);
			}
		});
		options.add(new EyeMenuItem("Stockview Login") {

			
			
			public void actionPerformed(ActionEvent e) {
				LoginPage.USE_TRADE_KING = false;
				AuthService.get().clear();
				LoginView.this.reload(true);
			}
		});
		nodesMenu.add(options);
	}
	
	
	/**
	 * Accepts an insertion only if every character is a word character, '@', '_' or '.'; otherwise
	 * the whole string is dropped, so pasting "a.b@c" inserts it and "a b" inserts nothing.
	 */
	protected PlainDocument createFilter() {
		return new PlainDocument() { 
		    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException { 
		        if (str.matches("[\\w@_.]*"))
		            super.insertString(offs, str, a); 
		    }};
	    
	}


	@Override
	protected void doRenderWithData() {
		
	}
	protected void doFillLogin(JPanel p) {
		EyePanel fields = new EyePanel(new VerticalLayout());
		p.add(fields);
		
		fields.addSep("Email");
		name = new JTextField();
		
		// Enter or Tab in the name field moves focus to the password field.
		name.addKeyListener(new KeyAdapter() {
			
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER
					|| e.getKeyCode() == KeyEvent.VK_TAB)
					password.requestFocus();
			}
			
		});
		
		NavigationHandler.disableTabs(name);
		fields.add(name);
		fields.addSep("Password");
		
		password = new JPasswordField();
		password.addKeyListener(new KeyAdapter() {
			
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
					run();
			}
			
		});
		fields.setPreferredSize(new ScaledDim(200, 140));
		fields.add(password);
		
		EyeButton login = new EyeButton("Login") {
			
					
			public void actionPerformed(ActionEvent e) {
				LoginView.this.run();
				}
			};
		
				
		EyeButton forgot = new EyeButton("Forgot?") {
			@Override
			public void actionPerformed(ActionEvent e) {
				BrowserUtil.launch("https://www.portfolio-site.example/forgot-password/");
			}
		};
		
		ButtonPanel buttons = new ButtonPanel();
		buttons.add(forgot);
		buttons.add(login);

		p.add(buttons, BorderLayout.SOUTH);

		
		// Deferred to the event thread so the name field is focused after the frame below is built
		// and shown.
		new LazyAction() {
			
			@Override
			public void run() {
				name.requestFocus();
			}
		};
	}


	@Override
	protected void doRenderBeforeData() {
		JPanel p = new JPanel(new BorderLayout());
		p.setBorder(Styles.alertBorder);
		p.setOpaque(true);

		doFillLogin(p);
		
		// Docked centrally under the key "login", refreshed, then brought to the front by that
		// key.
		frame = S.docker.center("login", null, new EyePanel(p, new FlowLayout()).ui(Colors.mapTabUI.copy()));
		frame.setDefaultFocusComponent(name); 
		S.refresh();
		S.docker.showFrame(frame.getKey());
		
		// An exception from an earlier attempt is reported only if it carries a message.
		LoginEx exception = ((LoginPage)vodel).loginException;
		if (exception != null &&
			exception.getMessage() != null)
			SwingRenderingService.get().report(exception);

	}

	
	private void run() {
		// Both values are trimmed; the name is checked before the password, and a blank one
		// reports a message and stops.
		String username = name.getText().trim();
		String pw = password.getText().trim();
		if (StringUtil.isEmpty(username)) {
			report("Must provide a name");
			return;
		}
		if (StringUtil.isEmpty(pw)) {
			report("Must provide a password");
			return;
		}
		
		// The captured strings go to Env.submit, so account setup is not run inline in this key or
		// button handler.
		Env.submit(()->HoldingPage.configureAccount(username, pw));

		
	}

}
