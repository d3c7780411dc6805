/*
 * Builds a dialog for joining a course in one of two ways: picking a tutorial from a combo box
 * filled from the courses table, or typing a student id with a private class code. The caller must
 * set summary and courses before the dialog is displayed, because createContent reads both. Each
 * join button runs a background worker that calls joinCourse, then refreshes navigation, shows a
 * confirmation and queues a jump to the new course's page. When input is missing, the dialog
 * reports it and sends nothing.
 */
package eye.swing.school;

import com.jidesoft.dialog.JideOptionPane;

import eye.page.stock.AccountDataService;
import eye.page.stock.AccountSummaryVodel;
import eye.page.stock.NavService;
import eye.swing.EyeButton;
import eye.swing.EyeDialog;
import eye.swing.EyeWorker;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.common.ComboBoxView;
import eye.swing.common.TextBoxView;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.util.NamedObject;
import eye.util.StringUtil;
import eye.util.swing.EyeTitledBorder;
import eye.vodel.school.CoursePage;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

public class JoinCourseDialog extends EyeDialog {

	/**
	 * Shared with the account summary view; its courses, studentId and privateCourse fields back
	 * the three inputs shown here.
	 */
	public AccountSummaryVodel summary;
	public EyeTable courses;

	@Override
	protected JComponent createContent() {
		setTitle("Join Class");
		// Clears any widget left on the shared fields from an earlier dialog, so render below
		// builds fresh views instead of reusing ones owned by a closed window.
		summary.courses.clearWidget();
		summary.studentId.clearWidget();
		summary.privateCourse.clearWidget();
		MigPanel panel = new MigPanel();
		CC gapTop = new CC().newline().width("300px").wrap();
		// Column indexes are looked up once by header name; each row's name becomes the code sent
		// to the server and its label becomes the tooltip.
		int nameColumn = courses.findColumn("name");
		int labelColumn = courses.findColumn("label");
		// The standard OK button is hidden because each section submits through its own button.
		okButton.setVisible(false);
		List<NamedObject> list = new ArrayList<NamedObject>();
		// An empty courses table gives an empty combo list.
		for (int i = 0; i < courses.getRowCount(); i++) {
			String courseName = (String) courses.get(i, nameColumn);
			final String courseLabel = (String) courses.get(i, labelColumn);
			list.add(new NamedObject(courseName) {
				@Override
				public String getLabel() {
					return courseLabel;
				}
			});
		}
		summary.courses.setSource(list);
		ComboBoxView comboBoxView = (ComboBoxView) render(summary.courses);
		// A MigLayout on the combo view lets the Join Tutorial button sit on its own line beneath
		// the list.
		comboBoxView.setLayout(new MigLayout());
		comboBoxView.add(new EyeButton("Join Tutorial") {

			@Override
			public void actionPerformed(ActionEvent ev) {
				tutorialSubmit();
			}

		}.asRaised(), new CC().newline().wrap());
		comboBoxView.combo.setFont(Styles.Fonts.h3);
		// Keeps the default cell text and only adds the course label as a tooltip; values that are
		// not NamedObject get no tooltip.
		comboBoxView.combo.setRenderer(new DefaultListCellRenderer() {

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value instanceof NamedObject) {
					label.setToolTipText(((NamedObject) value).getLabel());
				}
				return label;
			}
		});

		CC gapTop2 = new CC().wrap().newline().gap("10px", "10px", "10px", "10px").growX();
		panel.add(comboBoxView, gapTop2);
		panel.addLine(new JSeparator());
		panel.add(createPrivateCourse(gapTop), gapTop2);

		return panel;
	}

	protected MigPanel createPrivateCourse(CC gapTop) {
		MigPanel panel = new MigPanel();
		EyeTitledBorder border = new EyeTitledBorder("Join private course");
		border.setTitleColor(Color.DARK_GRAY);
		border.setTitleFont(Styles.Fonts.subSectionLabel);
		panel.setBorder(new CompoundBorder(border, new EmptyBorder(5, 10, 5, 10)));
		panel.add(render(summary.studentId), gapTop);
		panel.add(render(summary.privateCourse), gapTop);
		panel.add(new EyeButton("Join Private Course") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// Clears the active editor before the typed values are read.
				S.setEditor(null);
				privateSubmit();
			}
		}.asRaised());
		return panel;
	}

	@Override
	protected boolean run() {
		return false;
	}
	
	private void privateSubmit() {
		String code = summary.privateCourse.getValue();
		final String studentId = summary.studentId.getValue();
		// The student id is checked before the class code, so when both are blank only the student
		// id message appears.
		if (StringUtil.isEmpty(studentId)) {
			report("must enter your student id");
			return;
		}
		if (StringUtil.hasContent(code)) {
			new EyeWorker() {
				EyeRecord record;

				@Override
				protected void doInBackground() {
					record = AccountDataService.get().joinCourse(code, studentId);
				}

				@Override
				protected void done() {
					// cleanup runs on both the success and the failure path, since handleThrowable
					// calls it as well.
					cleanup();
					NavService.get().needsUpdate = true;
					NavService.get().update();
					// The option pane is modal, so the navigation to the course is queued only
					// after the user closes it.
					JideOptionPane.showMessageDialog(S.root, "You have joined " + record.getLabel() + ". Your course will appear in your explorer tab in a few seconds");
					NavService.get().addPending(new Runnable() {
						@Override
						public void run() {
							// Opens the page of the record the server returned, looked up by its
							// id.
							CoursePage course = new CoursePage();
							course.setRecordId(record.getId());
							NavService.get().teleportTo(course);
						}
					});
				}

				@Override
				protected void handleThrowable(Throwable e) {
					super.handleThrowable(e);
					cleanup();
				}
			}.execute();
		} else {
			report("must provide the class code");
			// Points the editor at the class code box and moves focus there, so the user can type
			// the missing code.
			new LazyAction() {

				@Override
				public void run() {
					S.setEditor(((TextBoxView) summary.privateCourse.getWidget()).getDisplay());
					summary.privateCourse.requestFocus();
				}
			};
		}
	}

	private void tutorialSubmit() {
		// The selected entry's name is the course code; tutorials are joined with a null student
		// id, unlike private courses.
		final String code = summary.courses.getValue().getName();
		if (StringUtil.hasContent(code)) {
			new EyeWorker() {
				EyeRecord record;

				@Override
				protected void doInBackground() {
					record = AccountDataService.get().joinCourse(code, null);
				}

				@Override
				protected void done() {
					cleanup();
					NavService.get().needsUpdate = true;
					NavService.get().update();
					JideOptionPane.showMessageDialog(S.root, "You have joined " + record.getLabel() + ". Your course will appear in your explorer tab in a few seconds");
					NavService.get().addPending(new Runnable() {
						@Override
						public void run() {
							CoursePage course = new CoursePage();
							course.setRecordId(record.getId());
							NavService.get().teleportTo(course);
						}
					});
				}

				@Override
				protected void handleThrowable(Throwable e) {
					super.handleThrowable(e);
					cleanup();
				}
			}.execute();
		} else {
			report("must select a tutorial");
		}
	}

}
