/*
 * Builds a control tree of the HTML reports in the report service's directory, newest first. Each
 * report goes under a root named for its file-name prefix, and its label shows when it was
 * modified. The node's description carries the report's full text. Only the newest instance keeps
 * the "time-report" name, since construction kills the existing one first.
 */
package eye.vodel.common.graph;

import eye.service.stock.report.TableReportService;
import eye.util.DateUtil;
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

public class TimeReportCompareVodel extends ControlTreeVodel {

	public String currentReport;

	public TimeReportCompareVodel() {
		// Any vodel already found under "time-report" is killed before this one takes that name.
		TimeReportCompareVodel old = (TimeReportCompareVodel) Env
				.get("time-report");

		if (old != null)
			old.kill(false);

		setName("time-report");
		setLocal(false);

	}

	/**
	 * Returns how many compare nodes were added; zero when the directory has no html files.
	 */
	public int addListings() {

		String reportDir = TableReportService.get().getReportDir();
		int count = 0;
		List<File> files = FileUtil.getFiles(reportDir, "html");
		if (files.size() < 1)
			return count;
		Collections.sort(files, new LastModifiedFileComparator().reversed());
		Style style = Style.valueOf(Env.getPage().getRecordType().name());

		// Files last modified before a point 31 days back from DateUtil.getPureDate are moved into
		// an "old" subdirectory and skipped.
		Date week = DateUtil.addDays(DateUtil.getPureDate(), -31);
		int start = -1;
		int end = -1;
		for (File file : files) {

			if (file.lastModified() < week.getTime()) {
				FileUtil.moveToSubDir(file, "old");
				continue;
			}
			String fname = file.getName();

			start = fname.indexOf("-from-");
			end = fname.indexOf("-to-");
			// A name lacking either marker ends the whole scan, returning the count so far,
			// including for any later valid files.
			if (start == -1 || end == -1) {
				return count;
			}

			// The set name is the prefix before "-from-" with underscores turned into spaces, so
			// "My_Set-from-..." groups under "My Set".
			String set = fname.substring(0, start).replaceAll("_", " ");

			ControlNode root = ensureActionRoot(set, "All "
					+ Env.getPage().getRecordType().shortLabel() + "s that"
					+ " were saved under the given name");

			CompareNode compareNode = new CompareNode(style, file, start, end);
			root.add(compareNode);
			count++;
		}

		return count;
	}

	public class CompareNode extends ControlNode {

		public String fromFile;
		public boolean showingDetails;
		public final File file;

		public CompareNode(Style style, File file, int start, int end) {
			super(style);
			this.file = file;

			String name = file.getName();

			// The offsets come from addListings on the same file name;
			// "My_Set-from-Jan-to-Feb.html" slices to "-from-Jan-to-Feb" and renders as "Jan to
			// Feb".
			end = name.indexOf(".", end);

			name = name.substring(start, end);

			name = name.replace("-from-", "").replace("-to-", " to ");

			Date date = new Date(file.lastModified());

			DateFormat format = new SimpleDateFormat(
					"hh:mm aaa 'on' MMM dd");

			setName(name);
			setLabel(format.format(date));
			// The entire report file is read into memory and shown as the node's description.
			fromFile = FileUtil.load(this.file);
			setDescription(fromFile);

		}
	}

}
