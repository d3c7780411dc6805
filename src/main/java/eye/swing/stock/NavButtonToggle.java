package eye.swing.stock;

import eye.swing.widget.EyePanel;
import eye.transfer.EyeType;
import eye.util.swing.ImageUtil;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;

/**
 * A toggle of the explorer that shows only the items of one type. At most one toggle is pressed:
 * pressing another switches to its type, pressing the same one again shows every type.
 */
public class NavButtonToggle extends JToggleButton implements ActionListener {

	/** the types the explorer can be narrowed to, in the order of their toggles */
	private static final EyeType[] TYPES = { EyeType.watchlist, EyeType.pickFilter, EyeType.macro,
			EyeType.tradingModel };

	/** the toggles for the explorer, in a row */
	public static EyePanel createNavButtonToggles(NavTreeView view) {
		EyePanel panel = new EyePanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
		panel.setOpaque(false);
		for (EyeType type : TYPES) {
			panel.add(new NavButtonToggle(view, type));
		}
		return panel;
	}

	public final EyeType type;

	private final NavTreeView view;

	private NavButtonToggle(NavTreeView view, EyeType type) {
		// The icon is looked up by the type's name, scaled to 20 by 20.
		super(ImageUtil.getScaledIcon(type.name(), 20, 20));
		this.view = view;
		this.type = type;
		setToolTipText("<HTML>Show only " + type.label() + "s<br><i>Click again to show everything");
		// Not focusable, so a click leaves keyboard focus where it was.
		setFocusable(false);
		addActionListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// view.selected holds the one pressed toggle, or null while every type shows.
		NavButtonToggle previous = view.selected;
		if (previous == this) {
			view.selected = null;
		} else {
			if (previous != null) {
				previous.setSelected(false);
			}
			view.selected = this;
		}
		// Swing has already flipped this button on the click, so its state is set again to match
		// view.selected.
		setSelected(view.selected == this);
		// The tree model refreshes to apply the new narrowing, then the default expansion is
		// applied again.
		view.searchBox.getDisplayTreeModel().refresh();
		view.expandForDefault();
	}

}
