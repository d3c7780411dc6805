package eye.swing.stock;

import eye.EyeConstants;
import eye.client.yaml.HasAccountDataService;
import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.util.FileUtil;
import eye.util.StringUtil;

import java.io.File;
import java.io.IOException;

/**
 * Exports a page as pictures: one screenshot for each tab showing, except the tabs that are not
 * part of the page's content (explorer, tools, alerts), into a folder named after the page.
 */
public class EditorPublisher {

	public void export(HasAccountView view) {
		String label = view.vodel.getLabel();
		String folder = EyeConstants.getPublicEqDir() + "/Export/" + HasAccountDataService.toFileName(label);
		File dir = FileUtil.ensureDir(folder);
		int count = 0;
		for (String key : S.docker.mgr.getAllVisibleFrameKeys()) {
			EyeDock dock = (EyeDock) S.docker.mgr.getFrame(key);
			// A dock that is missing, marked out of export, or not showing (a tab behind another)
			// gives no picture and is not counted.
			if (dock == null || !dock.includedInExport || !dock.isShowing()) {
				continue;
			}
			// The picture's file is named after the frame key in Java normal form.
			dock.callScreenshot(new File(dir, StringUtil.javaNormalForm(key) + ".jpg"));
			count++;
		}
		try {
			// getCanonicalPath can throw an IOException, and then the error is reported in place
			// of the count.
			SwingRenderingService.get().report("<HTML>Exported " + count + " tabs of <b>" + label + "</b> to <br>" + dir.getCanonicalPath());
		} catch (IOException e) {
			SwingRenderingService.get().report(e);
		}
	}

}
