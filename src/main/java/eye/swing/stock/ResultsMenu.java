package eye.swing.stock;

import eye.swing.menu.EyeMenu;
import eye.swing.menu.EyeMenuItem;
import eye.transfer.EyeType;

import java.awt.event.ActionEvent;

/**
 * Menu of the results of an editor page: refreshing and showing them, plus what each page adds in
 * customize.
 */
public abstract class ResultsMenu extends EyeMenu {

	protected final DataEditorView<?> view;

	/** the kind of record whose results the menu works on */
	protected final EyeType type;

	public ResultsMenu(final DataEditorView<?> view, EyeType type) {
		super("Results");
		this.view = view;
		this.type = type;
		new EyeMenuItem("Refresh Results", "control R", this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				view.refreshResults();
			}
		};
		new EyeMenuItem("Show Results", this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Show Results does nothing while the page has no results dock.
				if (view.resultDock != null) {
					view.maybeShowResults(view.resultDock);
				}
			}
		};
		addSeparator();
		// customize runs inside this constructor, before a subclass's own field initializers, and
		// its items come after the separator.
		customize();
	}

	/** adds the page's own items */
	protected abstract void customize();

}
