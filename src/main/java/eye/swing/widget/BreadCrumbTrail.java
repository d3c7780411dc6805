package eye.swing.widget;

import eye.swing.Colors;
import eye.swing.Styles;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;

import org.jdesktop.swingx.HorizontalLayout;

/**
 * A row of links to the pages visited before this one, separated by arrows and ending in the
 * title of the current page.
 */
public class BreadCrumbTrail extends EyePanel {

	private boolean hasCrumbs;
	private JLabel last;

	public BreadCrumbTrail() {
		// Entries sit 4 pixels apart.
		super(new HorizontalLayout(4));
	}

	/** adds a link to an earlier page, after an arrow when it is not the first */
	public LinkButton append(String label, Runnable onClick) {
		emitArrow();
		LinkButton link = new LinkButton(label, onClick);
		link.setFont(Styles.Fonts.BreadCrumb.rest);
		add(link);
		// From now on every entry, link or title, is preceded by an arrow.
		hasCrumbs = true;
		return link;
	}

	/** adds a vertical bar, setting the buttons before it apart from the crumbs after it */
	public void emitBar() {
		add(createFiller("|"));
	}

	/** replaces the text of the last entry, the title */
	public void replaceLast(String title) {
		// Before setTitle there is no title, and nothing changes.
		if (last != null) {
			last.setText(title);
			refresh();
		}
	}

	/** ends the trail with the title of the current page; clicking it runs onClick */
	public void setTitle(Icon icon, String title, final Runnable onClick) {
		// The title gets an arrow only when links come before it.
		emitArrow();
		last = new JLabel(title, icon, JLabel.LEFT);
		last.setFont(Styles.Fonts.BreadCrumb.current);
		// Without onClick the title is plain text, keeping the default cursor.
		if (onClick != null) {
			last.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			last.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					onClick.run();
				}
			});
		}
		add(last);
		refresh();
	}

	private JLabel createFiller(String text) {
		JLabel filler = new JLabel(text);
		filler.setFont(Styles.Fonts.BreadCrumb.filler);
		filler.setForeground(Colors.decorative);
		return filler;
	}

	private void emitArrow() {
		// emitBar does not set hasCrumbs, so a bar alone puts no arrow before the next entry.
		if (hasCrumbs) {
			add(createFiller(">"));
		}
	}
}
