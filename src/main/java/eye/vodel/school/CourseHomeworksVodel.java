package eye.vodel.school;

import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.transfer.EyeType;
import eye.vodel.common.screen.controltree.ControlNode;

/**
 * The homeworks the user can open from a course; clicking one goes to its page.
 */
public class CourseHomeworksVodel extends LoadTreeVodel {

	private static final String SECTION = "Homeworks";

	/**
	 * Opens the homework as a made-up student, so a professor can try it out.
	 */
	public static void gotoStuartStudent(Long homeworkId) {
		HomeworkFilterPage page = new HomeworkFilterPage();
		// Makes isStudent true whatever the login is, so a professor sees the student's view.
		page.fakeStudent = true;
		page.setRecordId(homeworkId);
		NavService.get().goForward(page);
	}

	public CourseHomeworksVodel() {
		super("course-homeworks");
		setLabel(SECTION);
		addValueChangeHandler(event -> {
			// Only a user's click navigates; values set from code are ignored here.
			if (event.userInput && getValue() != null) {
				// cleared, so the same homework opens again when the course page comes back
				LoadTreeVodel.LoadNode node = getValue();
				// Set without a user-input flag, so this handler does not navigate a second time.
				setValue(null, false);
				NavService.get().goForward(node);
			}
		});
	}

	/**
	 * Lists the user's own homeworks known to the navigation (a student's copies, a professor's
	 * homeworks), replacing any listed before.
	 */
	public void addActions() {
		NavService nav = NavService.get();
		// refs is read only after the navigation is ready.
		nav.ready();
		// Drops the earlier nodes, so calling this again does not list a homework twice.
		reset();
		ControlNode section = createRoot(SECTION, "Click a homework to work on it", EyeType.homework);
		for (LoadTreeVodel.LoadNode node : nav.refs.values()) {
			if (node.getType() == EyeType.homework && node.isMine()) {
				createNode(node.id, node.getName(), node.getDescription(), SECTION, section, EyeType.homework);
			}
		}
		// The views reload once, after all nodes are in.
		fireReload();
	}

}
