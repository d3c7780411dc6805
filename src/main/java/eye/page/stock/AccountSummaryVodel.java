package eye.page.stock;

import eye.service.integration.BrokerageService;
import eye.transfer.EyeType;
import eye.util.LabeledObject;
import eye.util.NamedObject;
import eye.vodel.FieldVodel;
import eye.vodel.common.CheckBoxVodel;
import eye.vodel.common.TextBoxVodel;
import eye.vodel.term.PageSummaryVodel;

import java.util.ArrayList;
import java.util.List;

/**
 * The account settings. The tear sheet chosen here is every page's default; the loaded user
 * preferences carry its id under DataEditorPage.TEAR_SHEET.
 */
public class AccountSummaryVodel extends PageSummaryVodel {

	/**
	 * A choice among named items, shown as a combo box.
	 */
	public static class ComboBoxVodel extends FieldVodel<NamedObject> {

		/**
		 * Empty rather than null, so a combo box with no choices lists nothing.
		 */
		private List<? extends NamedObject> source = new ArrayList<NamedObject>();

		/** the items to choose from */
		public List<? extends NamedObject> getSource() {
			return source;
		}

		public void setSource(List<? extends NamedObject> source) {
			this.source = source;
		}
	}

	public final CheckBoxVodel sendEmail;
	public final ComboBoxVodel brokerage;
	public final RefVodel tearSheet;
	public final TextBoxVodel studentId;

	/** the public courses, to join one of them */
	public final ComboBoxVodel courses;

	/** class code of a private course to join */
	public final TextBoxVodel privateCourse;

	public AccountSummaryVodel() {
		super("My Account");

		sendEmail = add(new CheckBoxVodel("sendEmail", "Send me e-mail when my watchlists signal a trade"));

		// the brokerages BrokerageService.configure knows are the only choices, so no other can be saved
		brokerage = add(new ComboBoxVodel());
		brokerage.setName("brokerage");
		brokerage.setLabel("Brokerage");
		List<LabeledObject> brokerages = new ArrayList<LabeledObject>();
		// Each brokerage is shown under its own name.
		for (String name : BrokerageService.NAMES) {
			LabeledObject choice = new LabeledObject(name);
			choice.setLabel(name);
			brokerages.add(choice);
		}
		brokerage.setSource(brokerages);

		// Same name and record type as the tear sheet of DataEditorPage.
		tearSheet = add(new RefVodel("tearSheet", EyeType.macro));
		tearSheet.setLabel("Default Tear Sheet");
		tearSheet.suffix = "Tear Sheet";

		studentId = add(new TextBoxVodel("studentId"));
		studentId.setLabel("Student Id");
		studentId.labelPos = FieldVodel.LabelPos.Section;
		studentId.setInstructions("The id your school knows you by");

		// the course choices are only used to join a course, never saved with the account
		courses = add(new ComboBoxVodel());
		courses.setLabel("Tutorials");
		courses.setLocal(true);
		courses.saved = false;

		privateCourse = add(new TextBoxVodel());
		privateCourse.setLabel("Class Code");
		privateCourse.labelPos = FieldVodel.LabelPos.Section;
		privateCourse.setLocal(true);
		// Like courses, the class code is only used to join a course.
		privateCourse.saved = false;
	}

}
