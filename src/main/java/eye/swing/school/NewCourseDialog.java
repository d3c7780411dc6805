package eye.swing.school;

import eye.page.stock.NavService;
import eye.swing.EyeDialog;
import eye.swing.EyeWorker;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeRecord;
import eye.util.StringUtil;
import eye.vodel.school.CourseDataService;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Asks the professor for the name of a new course, creates it on the server and opens it. A course
 * is only shown once it exists; cancelling goes back to where the professor came from.
 */
public class NewCourseDialog extends EyeDialog {

	private final CourseView view;

	private JTextField name;

	public NewCourseDialog(CourseView view) {
		this.view = view;
		setTitle("Create Course");
	}

	@Override
	public void callCancel() {
		super.callCancel();
		// Cancelling goes back, because no course exists yet to show.
		NavService.get().goBack();
	}

	@Override
	protected JComponent createContent() {
		cur = new MigPanel();
		cur.add(new JLabel("<HTML>Students join the course by its name, so pick one they will recognise."),
				"spanX, wrap");
		name = addTextField("Course name", "");
		setInitFocusedComponent(name);
		return cur;
	}

	@Override
	protected boolean run() {
		final String courseName = name.getText().trim();
		// A name of only spaces trims to empty and is refused. No course is created.
		if (StringUtil.isEmpty(courseName)) {
			report("A course needs a name");
			return false;
		}
		new EyeWorker() {
			EyeRecord course;

			@Override
			protected void doInBackground() {
				// The course is created in the worker's background step.
				course = CourseDataService.get().create(courseName);
			}

			@Override
			protected void done() {
				// The navigation is marked as needing an update, so it learns of the new course.
				NavService.get().needsUpdate = true;
				// The course is opened by the id the server gave it.
				view.vodel.load(course.getId());
			}
		}.execute();
		// This returns before the course exists. The course opens when the worker is done.
		return true;
	}

}
