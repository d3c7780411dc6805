/*
 * Cycles a panel through a list of image URLs, with a title bar holding previous and next buttons
 * around a centred title, and an ImageButton showing the image. init must run before setIndex or
 * setUrls, because it creates titleBox and image. setIndex wraps the index and loads through
 * image.setUrl. On success it updates the title, tooltip, visibility and countdown; on failure it
 * drops the URL and retries at the same position. The Rotator's Swing timer advances one image per
 * tick, and clicking a navigation button or the image stops it.
 */
package eye.swing.common;

import com.jidesoft.utils.ColorUtils;

import eye.swing.Colors;
import eye.swing.EyeButton;
import eye.swing.GradientPanelUI;
import eye.swing.LazyAction;
import eye.swing.term.widget.JMultiLineToolTip;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JToolTip;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public abstract class ImageRotator extends EyePanel {

	/**
	 * urls and titles are parallel lists that share indexes; when descriptions is set, it is read
	 * at the same index.
	 */
	protected List<String> urls;
	protected List<String> titles;
	protected List<String> descriptions;
	private int index = 0;
	protected JLabel titleBox;
	private ImageButton image;
	private final Rotator rotator = new Rotator();
	public boolean disablePopup;
	public boolean useCountDown;
	/**
	 * With useCountDown, setUrls sets this to the URL count, and each successful load decrements
	 * it. With 3 URLs it goes 3, 2, 1, 0, and the fourth load (back to the first image) stops
	 * rotation.
	 */
	int countdown;// connected to useCountDown

	public ImageRotator() {
		urls = new ArrayList();
		titles = new ArrayList();
	}

	public void init(int width, int maxHeight) {
		setLayout(new MigLayout(new LC().fillX()));
		titleBox = new JLabel() {
			@Override
			public JToolTip createToolTip() {
				JMultiLineToolTip tip = new JMultiLineToolTip(300);
				tip.setBackground(ColorUtils.getDerivedColor(getForeground(), .95f));
				return tip;
			}
		};
		titleBox.setForeground(Colors.action);
		titleBox.setHorizontalAlignment(SwingConstants.CENTER);
		titleBox.setHorizontalTextPosition(SwingConstants.CENTER);

		EyeButton previous = new EyeButton("<<") {
			@Override
			public void actionPerformed(ActionEvent e) {
				stopRotate();
				shift(-1);
			}
		};
		previous.asCompact();
		EyeButton next = new EyeButton(">>") {
			@Override
			public void actionPerformed(ActionEvent e) {
				stopRotate();
				shift(1);
			}
		};
		next.asCompact();

		MigPanel tools = createTitleBar();
		tools.add(previous, new CC());
		tools.add(titleBox, new CC().growX(200).alignX("center"));
		tools.add(next, new CC().alignX("right"));

		add(tools, new CC().dockNorth());

		// The popup is deferred through a LazyAction and skipped when disablePopup is set; the
		// click always stops rotation.
		image = new ImageButton() {
			@Override
			public void actionPerformed(ActionEvent e) {
				stopRotate();
				if (!disablePopup) {
					new LazyAction() {
						@Override
						public void run() {
							showPopup(image.getUrl());
						}
					};
				}
			}
		};
		image.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				stopRotate();
			}
		});
		image.width = width;
		image.maxHeight = maxHeight;
		image.setCursor(null);
		add(image, new CC().grow());
		if (urls.size() > 0) {
			setIndex(0);
		}
		// The panel stays hidden until the first successful load's callback makes it visible.
		setVisible(false);
	}

	public void rotate() {
		rotator.rotate();
	}

	public void stopRotate() {
		rotator.stopRotate();
	}

	/** override colors if you like */
	protected MigPanel createTitleBar() {
		MigPanel tools = new MigPanel(new LC().noVisualPadding().gridGap("0", "0").fillX().insets("0px 20px 0px 20px"));
		tools.setUI(new GradientPanelUI(Color.decode("#cccccc"), Color.white));
		return tools;
	}

	protected boolean isLive() {
		return true;
	}

	/**
	 * @return true if removed
	 */
	protected boolean removeUrl(String url) {
		int index = urls.indexOf(url);
		if (index == -1) {
			return false;
		}
		// Both lists lose the same position, which keeps urls and titles aligned.
		urls.remove(index);
		titles.remove(index);
		assert urls.size() == titles.size();
		return true;
	}

	protected void setIndex(int index) {
		if (urls.size() == 0) {
			return;
		}
		// The index wraps at both ends: with 4 URLs, 4 becomes 0 and -1 becomes 3.
		if (index >= urls.size()) {
			index = 0;
		} else if (index < 0) {
			index = urls.size() - 1;
		}
		this.index = index;
		final String url = urls.get(index);
		final String title = titles.get(index);
		// The "<HTML>" prefix makes Swing render the tooltip as HTML.
		final String desc = descriptions == null ? null : "<HTML>" + descriptions.get(index);
		image.setUrl(url, new Runnable() {
			@Override
			public void run() {
				titleBox.setText(title);
				image.setTitle(title);
				if (desc != null) {
					titleBox.setToolTipText(desc);
				}
				setVisible(true);
				if (useCountDown) {
					if (countdown-- == 0) {
						rotator.stopRotate();
					}
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				// After removal, the failed position now holds the next URL, so the same index is
				// retried. setIndex wraps it if the failed URL was last and stops once the list is
				// empty.
				if (removeUrl(url)) {
					setIndex(ImageRotator.this.index);
				}
			}
		});
	}

	/**
	 * Only urls is replaced; callers must keep titles aligned with the new list.
	 */
	protected void setUrls(List<String> urls) {
		this.urls = urls;
		if (urls.size() > 0) {
			if (useCountDown) {
				countdown = urls.size();
			}
			setIndex(0);
		}
	}

	/** nothing by default */
	protected void showPopup(String url) {

	}

	private void shift(int i) {
		int newix = index + i;
		// The equality wrap covers only steps of plus or minus one; setIndex wraps any other
		// out-of-range value.
		if (newix == urls.size()) {
			newix = 0;
		} else if (newix == -1) {
			newix = urls.size() - 1;
		}
		setIndex(newix);
	}

	class Rotator implements ActionListener {
		/**
		 * The timer fires every 2000 ms. After the first advance the initial delay drops to 1000
		 * ms, which takes effect on the next start or restart.
		 */
		private final Timer timer = new Timer(2000, this);

		@Override
		public void actionPerformed(ActionEvent e) {
			// When not live, the timer stops, but this tick still advances one image.
			if (!isLive()) {
				timer.stop();
			}
			if (urls.size() > 0) {
				shift(1);
				timer.setInitialDelay(1000);
			}
		}

		public boolean isStarted() {
			return timer != null && timer.isRunning();
		}

		/** restart the timer if it is running */
		public void poke() {
			if (isStarted()) {// keep one-time rotates one-time
				timer.restart();
			}
		}

		public void rotate() {
			timer.start();
		}

		public void stopRotate() {
			if (timer != null) {
				timer.stop();
			}
		}
	}
}
