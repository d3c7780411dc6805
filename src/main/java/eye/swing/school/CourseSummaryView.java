package eye.swing.school;

import eye.client.service.stock.EqClientAuthService;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.swing.EyeButton;
import eye.swing.EyeWorker;
import eye.swing.SwingRenderingService;
import eye.swing.strack.PageSummaryView;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeTable;
import eye.vodel.page.Env;
import eye.vodel.school.CourseDataService;
import eye.vodel.school.CourseSummaryVodel;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

import net.miginfocom.layout.CC;

/**
 * Summary of a course: its title, description and name, the homeworks one can open from it and,
 * for the professor who owns it, homeworks of other courses to import into it.
 */
public class CourseSummaryView extends PageSummaryView<CourseSummaryVodel> {

	private MigPanel importPanel;

	@Override
	protected void doLayoutSummary() {
		super.doLayoutSummary();
		// Each section gets its own line across all columns, 300 to 900 wide (preferably 700),
		// centred, 10 below the one above.
		CC line = new CC().newline().spanX().width("300:700:900").alignX("center").gapTop("10");
		children.add(render(vodel.pageName), line);
		JComponent homeworks = render(vodel.homeworks);
		children.add(homeworks, new CC().newline().spanX().width("300:700:900").alignX("center").gapTop("10"));
		// The import panel is shown only to a professor, and not while browsing.
		if (!Env.getPage().browsing && EqClientAuthService.get().isProfessor) {
			children.add(createImport(), new CC().newline().spanX().width("300:700:900").alignX("center").gapTop("10"));
		}
	}

	/**
	 * The homeworks that can be imported are fetched only when asked for; picking one imports it
	 * into this course and lists it with the course's homeworks.
	 */
	private MigPanel createImport() {
		importPanel = new MigPanel("Import Homework");
		importPanel.add(new EyeButton("Find homeworks to import") {
			@Override
			public void actionPerformed(ActionEvent e) {
				final EyeButton trigger = this;
				// The button stays disabled until the fetch is done, so only one fetch runs from
				// it at a time.
				trigger.setEnabled(false);
				new EyeWorker() {
					EyeTable listings;

					@Override
					protected void doInBackground() {
						listings = CourseDataService.get().getHomeworksForImport();
					}

					@Override
					protected void done() {
						trigger.setEnabled(true);
						// The tree is reset before being populated, so listings from an earlier
						// fetch do not stay.
						vodel.importHomework.reset();
						vodel.importHomework.populate(listings);
						vodel.importHomework.fireReload();
						// The tree is rendered only the first time. Later fetches reload it in
						// place.
						if (vodel.importHomework.getWidget() == null) {
							importPanel.addLine(render(vodel.importHomework));
							importPanel.refresh();
						}
					}
				}.execute();
			}
		}.asRaised());
		vodel.importHomework.addValueChangeHandler(event -> {
			final LoadTreeVodel.LoadNode node = vodel.importHomework.getValue();
			// Only a pick by the user imports. Clearing the choice sets null, which this handler
			// ignores, and lets the same homework be picked again.
			if (event.userInput && node != null) {
				vodel.importHomework.setValue(null, false);
				importHomework(node);
			}
		});
		return importPanel;
	}

	private void importHomework(final LoadTreeVodel.LoadNode node) {
		new EyeWorker() {
			@Override
			protected void doInBackground() {
				CourseDataService.get().importHomework(node.id);
				// the course's homeworks are listed from the navigation, which must know the new one
				NavService.get().populate();
			}

			@Override
			protected void done() {
				// The course's homeworks are shown again once the navigation knows the new one.
				vodel.homeworks.addActions();
				SwingRenderingService.get().report("<HTML>Imported <b>" + node.getName() + "</b> into this course");
			}
		}.execute();
	}

}
