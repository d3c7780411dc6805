package eye.swing.stock;

import eye.page.stock.EditorPage;
import eye.swing.EyeDialog;
import eye.swing.Sizes;
import eye.swing.common.screen.controltree.ControlTreeView;
import eye.transfer.EyeRecord;
import eye.vodel.common.AutosaveVodel;
import eye.vodel.page.PageVodel;

import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Lists the copies of the page's record written to disk whenever it was saved or updated, newest
 * first; picking one loads the page again from that copy.
 */
public class AutosaveDialog extends EyeDialog {

	private EditorPage page;

	public AutosaveDialog() {
		setTitle("Restore autosave");
		setPreferredSize(Sizes.getFrameDim(.8));
	}

	@Override
	protected void cleanup() {
		super.cleanup();
		// Closing the dialog kills the autosave vodel and removes it from the page.
		if (page != null && page.autosave != null) {
			page.autosave.kill(true);
			page.autosave = null;
		}
	}

	@Override
	protected JComponent createContent() {
		page = (EditorPage) eye.vodel.page.Env.getPage();
		// An autosave vodel from an earlier opening is killed before a new one is made.
		if (page.autosave != null) {
			page.autosave.kill(true);
		}
		AutosaveVodel autosave = new AutosaveVodel();
		autosave.setLocal(true);
		// With no copies, only a message is shown and nothing is added to the page.
		if (autosave.root.getChildCount() == 0) {
			return new JLabel("<HTML>There are no autosaves of " + page.getRecordType().label() + "s yet.");
		}
		// It is added to the page, so cleanup can find and kill it.
		page.autosave = page.add(autosave);
		ControlTreeView<?> view = (ControlTreeView<?>) render(autosave);
		// This replaces any listeners of the view with this one.
		view.actionListeners = new ArrayList<ControlTreeView.ActionNodeListener>();
		view.actionListeners.add(node -> {
			// Only a saved copy restores. Other nodes are ignored.
			if (node instanceof AutosaveVodel.AutosaveNode) {
				restore((AutosaveVodel.AutosaveNode) node);
			}
		});
		return view;
	}

	/** picking a copy restores it, so there is nothing to confirm */
	@Override
	protected JButton createOkButton() {
		return null;
	}

	@Override
	protected boolean run() {
		// There is no OK button, so run always does nothing.
		return false;
	}

	/** loads a fresh instance of the page, with the same record and label, from the saved copy */
	private void restore(AutosaveVodel.AutosaveNode node) {
		// The node's description holds the saved record.
		EyeRecord record = EyeRecord.load(node.getDescription());
		PageVodel restored = page.newInstance(page.getRecordId());
		restored.recordData = record;
		restored.setLabel(record.getLabel());
		// The autosave vodel is killed before the page is replaced.
		cleanup();
		page.reload(restored);
	}

}
