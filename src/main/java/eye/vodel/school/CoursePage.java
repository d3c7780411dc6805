/*
 * Builds the course page's vodel tree and wires its interactions. conf installs a
 * CourseDataService on Env, and the handlers here reach it through CourseDataService.get(). A
 * student row button confirms and then removes the student. The grade table renders a selected
 * student as HTML rows. A change in the portfolio table opens a PortfolioPage only when both
 * evaluation dates are set. The reset button hands off to the page's widget on the rendering
 * thread.
 */
package eye.vodel.school;

import eye.page.stock.HasAccountPage;
import eye.page.stock.NavService;
import eye.page.stock.PortfolioPage;
import eye.transfer.EyeType;
import eye.util.DateUtil;
import eye.util.HtmlUtil;
import eye.util.LinkedEyeMap;
import eye.util.NumberUtil;
import eye.vodel.FieldVodel;
import eye.vodel.VodelUtil;
import eye.vodel.common.DateBoxVodel;
import eye.vodel.common.TableVodel;
import eye.vodel.common.screen.ButtonVodel;
import eye.vodel.event.ClickVodelEvent;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.service.RenderingService;

import java.util.Date;
import java.util.Set;

import javax.swing.JOptionPane;

/**
 * A Course page
 */
public class CoursePage extends HasAccountPage<CourseSummaryVodel> {
	/**
	 * Implemented by the page's widget; the reset button casts getWidget() to this type, so a
	 * widget of another type throws ClassCastException.
	 */
	public interface Widget {
		public void resetHomeworks();
	}

	public TableVodel students;

	public TableVodel studentHomeworks;
	public TableVodel portfolios;
	public DateBoxVodel startPortEval, endPortEval;
	public ButtonVodel resetHomeworks;
	public CoursePage() {
		setName("Course");
		setType("Course");
		dataPath = "Course";
		setInitialDocks("Course");
	}

	@Override
	public EyeType getRecordType() {
		return EyeType.course;
	}

	@Override
	public boolean isDirty() {
		// A page that is only being browsed never reports unsaved changes.
		if (browsing) {
			return false;
		} else {
			return super.isDirty();
		}
	}

	@Override
	protected void conf(Env env, PageVodel.Mode mode) {
		super.conf(env, mode);
		// Later CourseDataService.get() calls cast Env's service, so they depend on this line
		// having run.
		env.setDataService(new CourseDataService());
	}

	@Override
	protected CourseSummaryVodel createSummary() {
		return new CourseSummaryVodel("My Course");
	}

	@Override
	protected void createVodel() {
		super.createVodel();
		students = add(new TableVodel("student-table"));
		students.rowButtons.add(new ButtonVodel("remove student",
				new ClickVodelEvent.ClickVodelHandler() {

					@Override
					public void onVodelClick(ClickVodelEvent event) {

						// The table's value is the selected row's map; with no selection nothing
						// happens.
						LinkedEyeMap map = (LinkedEyeMap) students.getValue();
						if (map != null) {
							String remove = (String) map
									.require("owner");
							// 0 is JOptionPane.YES_OPTION, so only Yes removes the student; No,
							// Cancel or closing the dialog (-1) leave the course unchanged.
							if (JOptionPane.showConfirmDialog(eye.swing.S.root,
									"Remove student from course? All current homeworks will be deleted") == 0) {
								CourseDataService.get().removeStudent(remove);
								CourseDataService.get().update();
							}
						}
					}
				}));

		studentHomeworks = add(new TableVodel("grade-table") {
			@Override
			public String getValueAsHtml() {
				LinkedEyeMap map = (LinkedEyeMap) getValue();
				StringBuilder sb = new StringBuilder();
				sb.append("<HTML><h2>" + map.require("label")
						+ "</h2> <table width=100%>");
				HtmlUtil.emitRow("email", sb , map.get("email"));
				Object ll = map.get("last login");
				if (ll != null) {
					HtmlUtil.emitRow("last login", sb, DateUtil.format(ll));
				}
				// Only keys ending in "grade" are shown, and NaN values are skipped, so an
				// ungraded homework produces no row; a non-Double value under such a key throws
				// ClassCastException.
				for (String key : (Set<String>) map.keySet()) {
					if (key.endsWith("grade")) {
						Double dval = (Double) map.get(key);
						if (!dval.isNaN()) {
							HtmlUtil.emitRow(key, sb, dval);
						}
					}
				}
				return sb.toString();
			}
		});
		//portfolio grading
		portfolios = add(new TableVodel("portfolios") {
			@Override
			public String getValueAsHtml() {
				return "Cannot evaluate student portfolios before setting Start/Eval dates or if they don't exist";
			}
		});
		startPortEval = add(new DateBoxVodel("meta-eval-start-date", null));
		startPortEval.setDefaultContent("<HTML><font color=red>Click to set");
		portfolios.addValueChangeHandler(new ValueChangeEvent.ValueChangeHandler() {
			@Override
			public void onVodelChange(ValueChangeEvent event) {
				// Null is the cleared state that the branches below set, so there is nothing to
				// open.
				if(portfolios.getValue() == null){
					return;	
				}
				// With either date missing, the selection is dropped and no page opens.
				if(startPortEval.getValue() == null || endPortEval.getValue() == null){
					portfolios.setValue(null, false);
				} else {
					PortfolioPage page = new PortfolioPage();
					LinkedEyeMap map = (LinkedEyeMap) portfolios.getValue();
					long studentPortId = NumberUtil.toLong(map.require("id"));
					// An id of 0 or less opens nothing and leaves the selection in place; for
					// example, id 42 opens portfolio 42 for the chosen date range.
					if(studentPortId > 0){
						page.professor = true;
						page.requestedPort = studentPortId;
						page.requestedStart = startPortEval.getValue();
						page.requestedEnd = endPortEval.getValue();
						portfolios.setValue(null, false);
						NavService.get().goForward(page);
					}
				}
			}
		});
		startPortEval.labelPos = FieldVodel.LabelPos.West;
		startPortEval.setLocal(false);
		// The eval date defaults to now, while the start date starts empty and shows the red
		// "Click to set" text until chosen.
		endPortEval = add(new DateBoxVodel("meta-eval-end-date", new Date()));
		VodelUtil.addLazySave(startPortEval, endPortEval);
		startPortEval.setLabel("<HTML><table width=100px>Start Date: </table>");
		endPortEval.labelPos = FieldVodel.LabelPos.West;
		endPortEval.setLabel("<HTML><table width=100px>Eval Date: </table>");
		resetHomeworks = new ButtonVodel("Open Reset Dialog");
		studentHomeworks.rowButtons.add(resetHomeworks);
		resetHomeworks.addClickVodelHandler(new ClickVodelEvent.ClickVodelHandler() {
			@Override
			public void onVodelClick(ClickVodelEvent event) {
				// With no widget the click does nothing; the reset call itself is queued on the
				// rendering thread.
				Widget w = (Widget) CoursePage.this.getWidget();
				if(w != null){
					RenderingService.get().runOnRenderingThread(()->{
						w.resetHomeworks();
					});
				}
			}
		});
	}

}
