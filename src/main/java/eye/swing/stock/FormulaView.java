package eye.swing.stock;

import eye.page.stock.FormulaPage;
import eye.swing.menu.EqMenuBar;
import eye.swing.strack.EyeToolBar;
import eye.transfer.EyeType;

/**
 * Editor of a formula: one variable, which other pages import and plot. A formula has no results
 * of its own, so the tool bar only loads and saves.
 */
public class FormulaView extends EditorView<FormulaPage> {

	@Override
	public void addMenuBarItems(EqMenuBar bar) {
		// Formulas are filed under the macro type.
		bar.add(new EyeFileMenu(this, EyeType.macro));
		bar.add(new EditorMenu(this));
		super.addMenuBarItems(bar);
	}

	@Override
	public void customizeToolBar(EyeToolBar bar) {
		// A formula has no results, so only load and save follow the split.
		bar.split();
		bar.add(createLoadButton());
		bar.add(createSaveButton());
	}

}
