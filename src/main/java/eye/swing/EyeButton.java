package eye.swing;

import com.jidesoft.swing.ButtonStyle;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.PartialLineBorder;

import eye.service.ServiceEnv;
import eye.swing.widget.EyePanel;
import eye.util.swing.ImageUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.Timer;

/**
 * The program's button. Subclasses implement actionPerformed, which is called on every click;
 * a Throwable from it is reported rather than thrown into the event thread. A button can carry a
 * pulldown menu that opens when the button is held down instead of clicked.
 */
public abstract class EyeButton extends JideButton implements ActionListener {

	/** how long the button must be held down to open the pulldown */
	private static final int HOLD_MILLIS = 500;

	private JPopupMenu pulldown;
	private Timer holdTimer;
	/** set when holding opened the pulldown, so the release does not also click */
	private boolean pulledDown;

	public EyeButton() {
		super();
		init();
	}

	public EyeButton(String text) {
		super(text);
		init();
	}

	public EyeButton(String text, String toolTip) {
		this(text);
		setToolTipText(toolTip);
	}

	public EyeButton(ImageIcon icon, String toolTip) {
		super(icon);
		setToolTipText(toolTip);
		init();
	}

	/** the bold label with the icon, wrapped on a colored background; see wrap */
	public EyePanel actionWrap(String icon, Color c) {
		setFont(getFont().deriveFont(Font.BOLD));
		setIcon(ImageUtil.getScaledIcon(icon, 20, 20));
		return wrap(c, Color.white);
	}

	/** small font and tight border, for buttons in tool bars */
	public EyeButton asCompact() {
		setFont(Styles.Fonts.compactButton);
		setBorder(Styles.compact);
		return this;
	}

	/** a button that stands out from the panel, for the main action of a panel */
	public EyeButton asRaised() {
		setButtonStyle(ButtonStyle.TOOLBOX_STYLE);
		setForeground(Colors.input);
		return this;
	}

	/** the menu that opens when the button is held down; null removes it */
	public void setPulldown(JPopupMenu pulldown) {
		this.pulldown = pulldown;
	}

	/**
	 * Puts the button on a panel of color c with a rounded border of a darker shade, and gives
	 * the label the foreground color.
	 */
	public EyePanel wrap(Color c, Color foreground) {
		EyePanel wrapper = new EyePanel(this, c);
		wrapper.setOpaque(true);
		wrapper.setBorder(new PartialLineBorder(c.darker(), 4, true));
		setForeground(foreground);
		return wrapper;
	}

	private void init() {
		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The release after a hold that opened the pulldown still fires an action event;
				// this swallows that one click and resets the flag.
				if (pulledDown) {
					pulledDown = false;
					return;
				}
				// Throwables are reported here so a failing click never reaches the event thread.
				try {
					EyeButton.this.actionPerformed(e);
				} catch (Throwable t) {
					ServiceEnv.report(t);
				}
			}
		});
		// Fires once, HOLD_MILLIS after the press, and opens the menu under the button only if the
		// button is still pressed then.
		holdTimer = new Timer(HOLD_MILLIS, e -> {
			if (pulldown != null && getModel().isPressed()) {
				pulledDown = true;
				pulldown.show(this, 0, getHeight());
			}
		});
		holdTimer.setRepeats(false);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Reset on every press so a flag left by an earlier hold cannot swallow a normal
				// click.
				pulledDown = false;
				if (pulldown != null) {
					holdTimer.restart();
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// A release before HOLD_MILLIS stops the timer, so a short click never opens the
				// pulldown.
				holdTimer.stop();
			}
		});
	}
}
