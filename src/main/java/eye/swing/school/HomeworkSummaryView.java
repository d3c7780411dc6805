package eye.swing.school;

import eye.swing.pick.PickFilterSummaryView;
import eye.swing.widget.MigPanel;
import eye.vodel.page.Env;
import eye.vodel.school.HomeworkFilterPage;
import eye.vodel.school.HomeworkSummaryVodel;

import net.miginfocom.layout.CC;

/**
 * Summary of a homework: what the professor asks, the evaluation settings and requirements (its
 * east fields), and for students and submitted homework, when it was submitted and its score.
 */
public class HomeworkSummaryView extends PickFilterSummaryView<HomeworkSummaryVodel> {

	@Override
	protected void doLayoutSummary() {
		super.doLayoutSummary();
		// This only works on a HomeworkFilterPage, as the cast shows.
		HomeworkFilterPage page = (HomeworkFilterPage) Env.getPage();
		// The fields follow their values, so a submission made while the page shows appears here.
		if (page.isStudent() || page.isComplete()) {
			MigPanel submitted = new MigPanel("Submission");
			submitted.add(render(page.submittedOn));
			submitted.add(render(page.homeworkScore));
			// The submission gets its own line across all columns, centred, 10 below the fields
			// above.
			children.add(submitted, new CC().newline().spanX().alignX("center").gapTop("10"));
		}
	}

}
