package eye.swing.common;

import eye.page.stock.EditorPage;
import eye.transfer.EyeType;
import eye.util.StringUtil;
import eye.vodel.page.Env;

/**
 * Asks for the name of the record the current editor page holds, and gives the page that name.
 */
public class NameDialog extends AbstractNameDialog {

	public NameDialog(EyeType type, String defaultName) {
		super("Name your " + type.label(), defaultName);
	}

	/** an empty name keeps the dialog open */
	@Override
	protected boolean run() {
		// Trimmed first, so a name of only spaces counts as empty.
		String text = name.getText().trim();
		if (StringUtil.isEmpty(text)) {
			report("Please enter a name");
			return false;
		}
		// Assumes the current page is an EditorPage; any other page fails the cast.
		EditorPage page = (EditorPage) Env.getPage();
		// The summary's label box takes the name as a user change, and the page label too.
		page.summary.labelBox.setValue(text, true);
		page.setLabel(text);
		return true;
	}
}
