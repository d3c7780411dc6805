/*
 * Lays out the account summary page: name and description, a button that opens the online account
 * login, the send-email and brokerage fields, a course management panel and the default tear sheet
 * picker. The listed fields save on change, and changes to brokerage or the label box flag the
 * home holding view to reload when it is restored. The Join Course button fetches the course table
 * in the background and hands it, together with this view's vodel, to JoinCourseDialog.
 */
package eye.swing.stock;

import eye.client.connection.ClientConnectionService;
import eye.page.stock.AccountDataService;
import eye.page.stock.AccountSummaryVodel;
import eye.page.stock.NavService;
import eye.swing.EyeButton;
import eye.swing.EyeWorker;
import eye.swing.Styles;
import eye.swing.pick.HoldingView;
import eye.swing.school.JoinCourseDialog;
import eye.swing.strack.PageSummaryView;
import eye.swing.strack.RefView;
import eye.swing.widget.EyePanel;
import eye.transfer.EyeTable;
import eye.util.swing.EyeTitledBorder;
import eye.util.swing.ImageUtil;
import eye.vodel.FieldVodel;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.school.CoursePage;

import java.awt.event.ActionEvent;

import net.miginfocom.layout.CC;

import org.jdesktop.swingx.VerticalLayout;

public class AccountSummaryView extends PageSummaryView<AccountSummaryVodel> {

	@Override
	protected void doLayoutSummary() {
		children.add(name, nameCC.gapBefore("20px").alignX("left"));

		children.add(description, descCC.gapBefore("20px").alignX("left").spanX(2));
		children.addSep();

		EyeButton loginButton = new EyeButton("Log into online account to change your user name, password, or email") {
			@Override
			public void actionPerformed(ActionEvent event) {
				ClientConnectionService.get().websiteLogin("account-summary");
			}
		};
		loginButton.setFont(Styles.Fonts.fieldLabel);
		loginButton.setButtonStyle(3);

		// CC methods change the instance, so this one is shared only by rows that add no
		// constraints of their own.
		final CC gapTop = new CC().newline().gapBottom("20px").gapBefore("20px");
		// Uses its own CC so that spanX(2) lets the login button cross both columns without
		// widening the sendEmail and brokerage rows.
		children.add(loginButton, new CC().newline().gapBottom("20px").gapBefore("20px").spanX(2));

		children.add(render(vodel.sendEmail), gapTop);
		children.add(render(vodel.brokerage), gapTop);
		EyePanel coursePanel = createCourseManagement();
		// cell(1, 4, 2, 2) places the panel at column 1, row 4, spanning two columns and two rows,
		// aligned right beside the field rows.
		children.add(coursePanel, new CC().newline().gapBottom("20px").gapBefore("20px").width("200px").cell(1, 4, 2, 2).alignX("right").wrap());

		children.addVerticalSep();
		final RefView v = (RefView) renderChild(vodel.tearSheet);
		v.setFilter("tear sheet");
		v.setBorder(new EyeTitledBorder("Default Tear Sheet"));
		children.add(v, new CC().gapTop("0:20:40"));

		// studentId is listed although this view does not render it; JoinCourseDialog renders that
		// field from this same vodel.
		HasAccountView.saveOnChange(vodel.labelBox, vodel.description, vodel.tearSheet, vodel.sendEmail, vodel.brokerage, vodel.studentId);
		reloadHomeOnChange(vodel.brokerage, vodel.labelBox);
	}

	/**
	 * @return the panel
	 */
	private EyePanel createCourseManagement() {
		// The VerticalLayout panel below stacks Join Course above Create Course.
		EyeButton go = new EyeButton("Create Course") {
			@Override
			public void actionPerformed(ActionEvent event) {
				NavService.get().goForward(new CoursePage());
			}
		};
		EyeButton go2 = new EyeButton("Join Course") {
			// Caches the course table across clicks; it is fetched again only when it was never
			// loaded or the last result had no rows.
			private EyeTable courses;

			@Override
			public void actionPerformed(ActionEvent event) {
				new EyeWorker() {
					@Override
					protected void doInBackground() {
						if (courses == null || courses.getRowCount() == 0)
							courses = AccountDataService.get().getCourses();
					}

					@Override
					protected void done() {
						// Both fields are set before display because the dialog's createContent
						// reads them.
						JoinCourseDialog jCD = new JoinCourseDialog();
						jCD.courses = courses;
						jCD.summary = vodel;
						jCD.display();
					}

				}.execute();

			}
		};
		go2.setIcon(ImageUtil.getScaledIcon("lib/images/course.png", 25, 25));
		go2.setFont(Styles.Fonts.deriveSystem(25));

		EyePanel panel = new EyePanel(new VerticalLayout(), go2, go);

		panel.setBorder(new EyeTitledBorder("Course Management"));
		return panel;
	}

	private void reloadHomeOnChange(FieldVodel... args) {
		for (FieldVodel field : args) {
			// Each change marks the home HoldingView to reload on restore; the cast assumes the
			// home widget is a HoldingView.
			field.addValueChangeHandler(new ValueChangeEvent.ValueChangeHandler() {
				@Override
				public void onVodelChange(ValueChangeEvent ev) {
					((HoldingView) NavService.get().getHome().getWidget()).reloadOnRestore = true;

				}
			});
		}

	}
}
