package eye.swing.common.screen.controltree;

import eye.client.yaml.HasAccountDataService;
import eye.swing.SwingRenderingService;
import eye.transfer.EyeRecord;
import eye.transfer.EyeYaml;
import eye.util.FileUtil;
import eye.vodel.common.AutosaveVodel;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.page.Env;

/**
 * Lists the copies of the page's record saved to disk, newest first. Choosing one, once the user
 * agrees, loads it into the page, which is then marked as changed so it can be saved.
 */
public class AutosaveView extends ControlTreeView<AutosaveVodel> {

	@Override
	public void expandForDefault() {
		expandAll();
	}

	@Override
	public void fire(ControlNode node) {
		// Only saved-copy nodes load anything; other nodes go straight to super.
		if (node instanceof AutosaveVodel.AutosaveNode) {
			AutosaveVodel.AutosaveNode saved = (AutosaveVodel.AutosaveNode) node;
			if (SwingRenderingService.get().ask("<HTML>Replace the page with the copy saved at <b>" + saved.getLabel()
					+ "</b>?<br>Changes not saved will be lost.")) {
				EyeRecord record = new EyeYaml().loadRecord(FileUtil.load(saved.file));
				HasAccountDataService.get().populateFields(record);
				// Marked changed so the loaded copy can be saved; otherwise the page would look
				// unchanged.
				Env.getPage().setDirty(true);
			}
		}
		// Runs for every node, whether the user agreed or not.
		super.fire(node);
	}
}
