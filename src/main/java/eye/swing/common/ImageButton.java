/*
 * Shows a remote image as a button that loads its icon in the background and, when clicked, opens
 * a larger copy with its title in a balloon tip. setUrl cancels any load still running, hides the
 * button and starts a worker. The worker's done step either installs the icon, shows the button
 * and runs the success callback, or runs the error callback. Nonzero width and maxHeight fix the
 * load size; otherwise the parent's and the button's own sizes are used.
 */
package eye.swing.common;

import eye.swing.Colors;
import eye.swing.EyeButton;
import eye.swing.EyeWorker;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.widget.EyePanel;
import eye.util.StringUtil;
import eye.util.swing.EyeBalloonTip;
import eye.util.swing.ImageUtil;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.jdesktop.swingx.VerticalLayout;

/**
 * clicking opens the image itself.
 * 
 */
public class ImageButton extends EyeButton {

	private String url;
	private String title;
	public int width;
	public int maxHeight;
	private EyeWorker worker;

	public ImageButton() {
		setButtonStyle(3);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		showImage(0);
	}

	@Override
	public Cursor getCursor() {
		return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** use EyeWorker to load */
	public void setUrl(String url, final Runnable then, final Runnable onError) {
		// An unchanged URL returns at once, so repeated calls neither restart the load nor hide
		// the button.
		if (StringUtil.equals(url, this.url)) {
			return;
		}
		// Locking keeps the URL swap, the cancel of the old worker and the start of its
		// replacement together.
		synchronized (this) {
			this.url = url;
			if (worker != null && worker.isInProgress()) {
				worker.cancel();
			}
			// The button stays hidden until a load succeeds, and stays hidden after a failed load.
			setVisible(false);
			worker = new EyeWorker() {
				{
					registerAsWorker = false;
				}

				private boolean hadError;
				private ImageIcon icon;

				@Override
				protected void doInBackground() {
					try {
						int targw = width;
						// A width of zero means fit the parent less 18 pixels; for example, a
						// parent 418 wide gives a target of 400.
						if (width == 0) {
							targw = getParent().getWidth() - 18;
						}
						int targh = getHeight() - 20;
						if (maxHeight != 0) {
							targh = maxHeight;
						}
						assert targw > 0;
						icon = ImageUtil.getUnscaledIcon(getUrl(), targw, targh, false);
					} catch (Throwable e) {
						// A failure caused by cancelling is not recorded, so onError never runs
						// for a superseded URL.
						if (canceled) {
							return;
						}
						hadError = true;
					}
				}

				@Override
				protected void done() {
					if (hadError) {
						if (onError != null) {
							onError.run();
						}
						return;
					}
					// A cancelled worker never installs its icon, so a stale image cannot replace
					// the one for the newer URL.
					if (icon != null && !isCanceled()) {
						setIcon(icon);
						setVisible(true);
						if (then != null) {
							then.run();
						}
					}
				}
			};
			worker.execute(100);
		}
	}

	protected void showImage(int width) {
		// A width of zero is replaced by a width that Sizes.getFrameWidth derives with factor 0.8.
		if (width == 0) {
			width = Sizes.getFrameWidth(this, 0.8);
		}
		ImageIcon img = ImageUtil.getIcon(getUrl(), width);
		EyePanel panel = new EyePanel(new VerticalLayout());
		JLabel caption = new JLabel(title);
		caption.setFont(Styles.Fonts.h3);
		panel.add(caption);
		panel.add(new JLabel(img));
		EyeBalloonTip tip = new EyeBalloonTip(panel);
		tip.setColor(Colors.alertBorder);
		tip.panel.setBackground(Colors.alertBorder);
		tip.showBottom(this);
		setBorder(null);
	}
}
