package eye.vodel.common;

import eye.EyeConstants;
import eye.transfer.EyeRecord;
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
import org.apache.commons.lang3.StringEscapeUtils;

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
			// The node's name is the file name up to its first dot. A name without a dot makes
			// indexOf return -1, and substring throws.
			setName(name.substring(0, name.indexOf('.')));
			// Uses the 12-hour clock with an am/pm marker, for example "03:15 PM on Jan 07". The
			// default locale gives the month and marker texts.
			DateFormat format = new SimpleDateFormat("hh:mm aaa 'on' MMM dd");
			setLabel(format.format(new Date(file.lastModified())));
			// The whole file is held in the description, which the constructor's loop parses back
			// into a record.
			setDescription(FileUtil.load(file));
		}

		/** the saved record as the text it is */
		@Override
		public String getPrettyDescription() {
			return "<pre>" + StringEscapeUtils.escapeHtml4(getDescription()) + "</pre>";
		}
	}

	public AutosaveVodel() {
		setLabel("Autosaves");
		searchHint = "Search autosaves";
		String dir = EyeConstants.getEqDir() + "/autosave/" + Env.getPage().dataPath;
		List<File> files = FileUtil.getFiles(dir, "txt");
		// The comparator orders oldest first, so reversing it lists the newest copy first.
		Collections.sort(files, new LastModifiedFileComparator().reversed());
		// only this record's copies: the copy's own id decides, as labels are shared and changed;
		// a page with no record yet takes the copies of its label
		Long id = Env.getPage().getRecordId();
		for (File file : files) {
			AutosaveNode node = new AutosaveNode(file);
			// Every file in the folder is loaded and parsed, including copies of other records.
			EyeRecord copy = EyeRecord.load(node.getDescription());
			if (id == null ? Env.getPage().getLabel().equals(copy.getLabel()) : id.equals(copy.getId())) {
				add(node);
			}
		}
	}

}
