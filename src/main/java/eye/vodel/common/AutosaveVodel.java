package eye.vodel.common;

import eye.EyeConstants;
import eye.util.FileUtil;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.page.Env;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

/**
 * The copies of the current page's record that were written to disk when it was saved, newest
 * first, so one can be restored.
 */
public class AutosaveVodel extends ControlTreeVodel {

	/** one saved copy; its description is the saved record */
	public static class AutosaveNode extends ControlNode {

		public final File file;

		public AutosaveNode(File file) {
			super(Style.action);
			this.file = file;
			String name = file.getName();
			setName(name.substring(0, name.indexOf('.')));
			DateFormat format = new SimpleDateFormat("hh:mm aaa 'on' MMM dd");
			setLabel(format.format(new Date(file.lastModified())));
			setDescription(FileUtil.load(file));
		}
	}

	public AutosaveVodel() {
		setLabel("Autosaves");
		searchHint = "Search autosaves";
		String dir = EyeConstants.getEqDir() + "/autosave/" + Env.getPage().dataPath;
		List<File> files = FileUtil.getFiles(dir, "txt");
		Collections.sort(files, new LastModifiedFileComparator().reversed());
		for (File file : files) {
			add(new AutosaveNode(file));
		}
	}

}
