/*
 * Renders the page's navigation trail as a horizontal strip. The strip holds back and home
 * buttons, one clickable entry per PageLinkVodel child of the vodel, and the current page's icon
 * and title. Clicking an entry navigates by calling vodel.setValue with that crumb. A refresh
 * handler rewrites the last entry when a "label" property refreshes.
 */
package eye.swing.common.screen;

import com.jidesoft.alert.Alert;

import eye.swing.AbstractView;
import eye.swing.Colors;
import eye.swing.EyeButton;
import eye.swing.widget.BreadCrumbTrail;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.common.screen.BreadCrumbsVodel;
import eye.vodel.common.screen.PageLinkVodel;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.jdesktop.swingx.HorizontalLayout;

public class BreadCrumbsView extends AbstractView<BreadCrumbsVodel> {

	private BreadCrumbTrail trail = new BreadCrumbTrail();

	@Override
	public void display() {
		// A new trail is built on every display, replacing the one made at construction, so
		// updateTitle acts on the most recently shown trail.
		trail = new BreadCrumbTrail();

		trail.setOpaque(false);
		trail.setBackground(null);
		add(trail);
		
		setLayout(new HorizontalLayout());
		
		setBackground(null);
		setOpaque(false);
		setAlignmentX(0);
		int iconSize = 28;

		ImageIcon icon;
		String iconName = Env.getPage().getRecordType().name()+".png";
		
		String pageTitle = null; 
		
		// The icon is named after the page's record type; if scaling it throws, a warning is
		// logged and a generic icon is used.
		try {
			icon = ImageUtil.getScaledIcon(iconName, iconSize, iconSize);
		} catch (Throwable e) {
			Log.warning("Cannot find "+iconName);
			icon = ImageUtil.getScaledIcon("visuals.png", iconSize, iconSize);
		}
				
		final ImageIcon back = ImageUtil.getScaledIcon("back", iconSize, iconSize);
		// Back and home appear only when at least one crumb exists: back targets the last child,
		// home the first.
		if (vodel.getChildCount() > 0) {
			EyeButton backButton = new EyeButton(back, "Go back") {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (vodel.getChildCount() > 0) {
						PageLinkVodel crumbVodel = (PageLinkVodel) vodel.getChild(vodel.getChildCount()-1);
						vodel.setValue(crumbVodel, true);
					}
				}
			};
			backButton.setBorder(null);
			trail.add(backButton);
			
			ImageIcon home = ImageUtil.getScaledIcon("home", 25, 25);
			EyeButton homeButton = new EyeButton(home, "Go home") {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (vodel.getChildCount() > 0) {
						PageLinkVodel crumbVodel = (PageLinkVodel) vodel.getChild(0);
						vodel.setValue(crumbVodel, true);
					}
				}
			};
			homeButton.setBorder(null);
			trail.add(homeButton);
			trail.emitBar();
		}
		
		// Child 0 is reached only through home, so the loop starts at 1. With more than three
		// children all but the last read "...": for five children, entries 1 to 3 are shortened
		// and entry 4 keeps its label.
		for (int i = 1; i<vodel.getChildCount(); i++) {
			final PageLinkVodel crumb = (PageLinkVodel)vodel.getChild(i);
			String label = crumb.getLabel();
			if (vodel.getChildCount() > 3 && i < vodel.getChildCount()-1) {
				label = "...";
			}
			trail.append(label, new Runnable() {
				@Override
				public void run() {
					// A crumb without a target pops up an under-construction notice anchored on
					// the trail instead of navigating.
					if (crumb.target == null) {
						Alert alert = new Alert();
						alert.getContentPane().setLayout(new BorderLayout());
						alert.getContentPane().add(new JLabel(crumb.getLabel() + " is under construction"));
						alert.getContentPane().setBackground(Colors.alertBackground);
						alert.showPopup(trail);
					} else {
						vodel.setValue(crumb, true);
					}

				}
			});
		}
		String title = getTitle();
		 
		trail.setTitle(icon, title, new Runnable() {
			
			@Override
			public void run() {
				
			}
		});
		
		Env.getPage().addVodelRefreshHandler(new VodelRefreshEvent.VodelRefreshHandler() {
			@Override
			public void onRefresh(VodelRefreshEvent event) {
				if (event.propName == "label") {
					updateTitle();
				}
			}
		});
	}

	/**
	 * Replaces the trail's last entry, the title appended during display, with the page's current
	 * title.
	 */
	public void updateTitle() {
		trail.replaceLast(getTitle());
	}

	private String getTitle() {
		return Env.getPage().getTitle();
	}
}
