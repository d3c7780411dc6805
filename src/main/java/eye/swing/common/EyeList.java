/*
 * List base class in which every row shows a delete icon, and selecting a row hands its value to
 * the subclass's remove. Rows alternate between two background colours before customize styles
 * them. A right-click menu is shown for the row under the mouse, and that row's value stays in
 * target for the menu's actions through getContextMenuTarget.
 */
package eye.swing.common;

import com.jidesoft.list.StyledListCellRenderer;
import com.jidesoft.navigation.NavigationList;

import eye.swing.Styles;
import eye.swing.menu.EyePopupMenu;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class EyeList<V> extends NavigationList {
	public Color evenRow = Color.decode("#efefef");
	public Color oddRow = Color.decode("#D7D9E0");
	public final EyePopupMenu popup;
	public V target;

	public EyeList() {
		super(new DefaultListModel());
		setCellRenderer(new StyledListCellRenderer() {
			{
				setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
			}

			@SuppressWarnings("unchecked")
			protected void customizeStyledLabel(JList list, Object value,
					int index, boolean isSelected, boolean cellHasFocus) {
				setIcon(Styles.Images.deleteItem);
				// Index 0 and other even indexes get evenRow; odd ones get oddRow.
				if ((index % 2) == 0)
					setBackground(evenRow);
				else
					setBackground(oddRow);
				customize(this, (V) value, index);
			}
		});
		addListSelectionListener(new ListSelectionListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void valueChanged(ListSelectionEvent e) {
				Object o = getSelectedValue();
				// Some selection events carry no selected value, such as when the selection is
				// cleared; those are skipped.
				if (o != null) {
					remove((V) o);
				}
			}
		});
		popup = new EyePopupMenu();
		addMouseListener(new PopupListener());
	}

	private class PopupListener extends MouseAdapter {

		/**
		 * The trigger is checked on both press and release because platforms differ on which one
		 * signals a popup.
		 */
		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
		}

		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}

		@SuppressWarnings("unchecked")
		private void maybeShowPopup(MouseEvent e) {
			if (e.isPopupTrigger()) {
				// The context-menu target is the row under the mouse rollover, not the selection;
				// away from any row there is no target and no menu.
				int row = getNavigationRolloverRow();
				if (row < 0)
					return;
				// target keeps this value after the menu closes, until the next popup trigger.
				target = (V) getModel().get(row);
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	public V getContextMenuTarget() {
		return target;
	}

	protected abstract void customize(StyledListCellRenderer c, V value,
			int index);

	@Override
	public DefaultListModel getModel() {
		// The cast holds because the constructor installs a DefaultListModel.
		return (DefaultListModel) super.getModel();
	}

	public ArrayList<V> getValueList() {
		// Returns a new list in model order, so changes to it do not affect the list.
		ArrayList<V> list = new ArrayList<V>();
		for (int i = 0; i < getModel().getSize(); i++) {
			list.add((V) getModel().getElementAt(i));
		}
		return list;
	}

	protected abstract void remove(V target);

	public void repaint(Rectangle r) {
		// NullPointerExceptions during repaint are ignored
		try {
			super.repaint(r);
		} catch (NullPointerException npe) {
		}
	}
}
