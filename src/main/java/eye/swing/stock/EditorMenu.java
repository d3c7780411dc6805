/*
 * Builds the Editor menu: an Edit term submenu of term actions plus an insert menu, an undo item,
 * a plot toggle, a new-tab item and two items that open external pages in a browser. Enablement is
 * driven by listeners registered in handleEnabled: opening the Editor menu enables the submenu
 * only when a term view is present and each single-term action only when it reports itself active,
 * while closing or cancelling the menu turns them all back on. handleEnabled runs after the
 * submenu is filled, so edit is already set when its listener is attached.
 */
package eye.swing.stock;

import eye.swing.menu.EyeMenu;
import eye.swing.menu.EyeMenuItem;
import eye.swing.term.EditorInsertMenu;
import eye.swing.term.widget.SingleTermAction;
import eye.swing.term.widget.T;
import eye.swing.term.widget.TermAction;
import eye.util.swing.BrowserUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class EditorMenu extends EyeMenu implements MenuListener {

	EyeMenu edit;

	public EditorMenu(final EditorView pageView) {
		super("Editor");
		assert pageView != null;
		
		TermAction.addCloneObjects(this, null);
		
		edit = new EyeMenu("Edit term");
		add(edit);
		new TermAction.AddArgAction().addToMenu(edit);
		new TermAction.AddClauseAction().addToMenu(edit);
		edit.addSeparator();
		new TermAction.CutAction().addToMenu(edit);
		new TermAction.CopyAction().addToMenu(edit);
		new TermAction.PasteAction().addToMenu(edit);
		new TermAction.DeleteAction().addToMenu(edit);
		
		edit.addSeparator();
		new TermAction.DisableAction().addToMenu(edit);
		new TermAction.SetToolTipAction().addToMenu(edit);
		new TermAction.ClearClipboardAction().addToMenu(edit);
		edit.addSeparator();

		EditorInsertMenu ir = new EditorInsertMenu();
		edit.add(ir);

		new EyeMenuItem("Undo", "control Z", this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				pageView.undo();
			}
		};
		
		edit.addSeparator();
		
		new TermAction.AddNameAction().addToMenu(edit);
		new TermAction.AddNamePlottedAction().addToMenu(edit);
		new TermAction.SaveMacroAction().addToMenu(edit);
		new TermAction.TearOffVarAction().addToMenu(edit);

		new TermAction.ExploreFormulaAction().addToMenu(edit);
		
		handleEnabled();
		
		addSeparator();
		
		
		new TermAction.PlotToggleAction().addToMenu(this);
		new EyeMenuItem("New Tab", "control T", this) {
			public void actionPerformed(ActionEvent e) {
				pageView.createVarTab();
			}
		};
		
		addSeparator();
		
		new EyeMenuItem("<HTML>Browse FRED spreadsheet <br>(macro economic properties)", null, this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				BrowserUtil.launch("https://docs.example/spreadsheets/d/fred-properties/edit");
			}
		};

		new EyeMenuItem("<HTML>Search for FRED properties <br>(paste URL into editor)", "control alt f", this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				BrowserUtil.launch("https://www.google.com/?as_sitesearch=fred.stlouisfed.org/");
			}
		};
	}

	@Override
	public void menuCanceled(MenuEvent e) {
		enableAllEditActions();
	}
	@Override
	public void menuDeselected(MenuEvent e) {
		enableAllEditActions();
	}
	@Override
	public void menuSelected(MenuEvent e) {
		// A null term view means no term is under edit, so the whole submenu is greyed out.
		boolean selected = T.getView() != null;
		edit.setEnabled(selected);
		// Only SingleTermAction children are toggled; separators, the insert menu and other items
		// keep their state.
		for (Component child : edit.getMenuComponents()) {
			if (child instanceof SingleTermAction) {
				SingleTermAction filledMenuAction = (SingleTermAction) child;
				filledMenuAction.setEnabled(filledMenuAction.isActive());
			}
		}
	}

	/**
	 * Undoes the per-open disabling so every single-term item is enabled again after the menu
	 * closes.
	 */
	protected void enableAllEditActions() {
		edit.setEnabled(true);
		for (Component child : edit.getMenuComponents()) {
			if (child instanceof SingleTermAction) {
				SingleTermAction filledMenuAction = (SingleTermAction) child;
				filledMenuAction.setEnabled(true);
			}
		}
	}
	protected void handleEnabled() {
		addMenuListener(this);
		// The submenu's own listener re-enables all its items when it is opened or cancelled;
		// deselecting it leaves them as they are.
		edit.addMenuListener(new MenuListener(){
			@Override
			public void menuCanceled(MenuEvent e) {
				enableAllEditActions();
			}
			@Override
			public void menuDeselected(MenuEvent e) {
			}
			@Override
			public void menuSelected(MenuEvent e) {
				enableAllEditActions();
			}
		});
	}
}
