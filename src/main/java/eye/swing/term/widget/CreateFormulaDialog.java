package eye.swing.term.widget;

import eye.page.stock.EditorDataService;
import eye.swing.EyeDialog;
import eye.swing.ScaledDim;
import eye.swing.widget.MigPanel;
import eye.util.StringUtil;
import eye.vodel.term.RootTermVodel;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Saves the variable of a tab, with the variables it uses, as a formula of its own that other
 * strategies can clone. The name defaults to the variable's.
 */
public class CreateFormulaDialog extends EyeDialog {

	private final RootTermVodel root;
	private JTextField name;
	private JTextField description;

	public CreateFormulaDialog(RootTermVodel root) {
		this.root = root;
	}

	@Override
	protected JComponent createContent() {
		setTitle("Save variable as formula");
		cur = new MigPanel();
		name = addTextField("Name", StringUtil.uppercaseFirstLetterInEachWord(root.getLabel().replace("_", " ")));
		description = addTextField("Description", root.hasCustomTooltip() ? root.getToolTip() : "");
		setInitFocusedComponent(name);
		name.selectAll();
		setPreferredSize(new ScaledDim(400, 200));
		return cur;
	}

	/** an empty name keeps the dialog open */
	@Override
	protected boolean run() {
		String label = name.getText().trim();
		if (StringUtil.isEmpty(label)) {
			report("Please name the formula");
			return false;
		}
		EditorDataService.get().saveMacro(label, description.getText().trim(), root);
		return true;
	}
}
