/*
 * Asks for a name and saves the current editor page under it through the given EditorView.
 * createContent builds a panel with one text field prefilled from the current page label, and run
 * reads that field back when the dialog is confirmed, refusing an empty name.
 */
package eye.swing.stock;

import com.jidesoft.dialog.ButtonPanel;

import eye.page.stock.EditorPage;
import eye.swing.Colors;
import eye.swing.EyeDialog;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.EyePanel;
import eye.transfer.EyeType;
import eye.util.StringUtil;
import eye.util.swing.ImageUtil;
import eye.vodel.page.Env;

import javax.swing.BorderFactory;
import javax.swing.JTextField;

public class SaveAsDialog extends EyeDialog {
	protected final String target;
	protected final EyeType type;
	protected final String imageUrl;
	protected String title;
	private JTextField nameBox;
	EditorView pageView;

	public SaveAsDialog(final EyeType type, final EditorView pageView) {
		this.type = type;
		imageUrl = type.name() + ".png";
		target = type.label();

		// E.g. a type labelled "Screener" gives "Save Screener As...".
		title = "Save " + target + " As...";

		setTitle(title);
		setIconImage(ImageUtil.getScaledIcon(imageUrl, 20, 20).getImage());
		this.pageView = pageView;
	}

	@Override
	public ButtonPanel createButtonPanel() {
		final ButtonPanel panel = super.createButtonPanel();
		panel.setBackground(Colors.controlBody);
		return panel;
	}

	@Override
	protected EyePanel createContent() {
		cur = new EyeBorderPanel();

		cur.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		cur.setBackground(Colors.controlBody);

		// The current page must be an EditorPage, or this cast throws ClassCastException.
		final EditorPage page = (EditorPage) Env.getPage();

		final String label = Env.getPage().getLabel();

		String name = null;
		// When not browsing, the default is "<label> Copy". When browsing, it is the text after
		// the last colon, trimmed, prefixed with "My": "Samples: Value Picks" gives "My Value
		// Picks". With no colon, lastIndexOf is -1, so the whole label is used.
		if (!page.browsing) {
			name = label + " Copy";
		} else {
			final int lastIndexOf = label.lastIndexOf(":");
			name = "My " + label.substring(lastIndexOf + 1).trim();
			title = "Save " + target + " As...";

		}
		nameBox = addTextField("Save as  ", name);
		setInitFocusedComponent(nameBox);
		// The whole default is selected, so typing replaces it.
		nameBox.selectAll();
		return cur;
	}

	@Override
	protected boolean run() {
		final String text = nameBox.getText();
		// A name that StringUtil.isEmpty rejects returns false, and nothing is saved.
		if (StringUtil.isEmpty(text)) {
			return false;
		}
		pageView.savePageAs(text);

		return true;

	}
}
