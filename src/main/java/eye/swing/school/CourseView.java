/*
 * Builds the instructor's view of a saved course: a "Course" dock at the bottom for the summary
 * and, unless the page is only being browsed, three more bottom docks for students, homework
 * grades and portfolios. The summary frame is created in doRenderBeforeData and filled in
 * doRenderWithData, which also creates the other docks and hands each dock a Runnable that builds
 * its content. Grades and portfolios are fetched from CourseDataService by StudentHomeWorker and
 * PortfolioWorker, whose done() rebuilds the matching dock's panel, so those docks must exist
 * before either worker finishes. resetHomeworks offers a popup of per-homework reset buttons that
 * delete a record and then reload the grades.
 */
package eye.swing.school;

import com.jidesoft.docking.DockableFrame;
import com.jidesoft.popup.JidePopup;

import eye.page.stock.EyeRef;
import eye.swing.Colors;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.EyeWorker;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.common.table.TableView;
import eye.swing.menu.EqMenuBar;
import eye.swing.stock.HasAccountView;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.LinkedEyeMap;
import eye.util.StringUtil;
import eye.util.swing.EyeLabel;
import eye.vodel.school.CourseDataService;
import eye.vodel.school.CoursePage;
import eye.vodel.school.CourseSummaryVodel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Map;
import java.util.Set;

import javax.swing.JLabel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.VerticalLayout;

public class CourseView extends HasAccountView<CoursePage> implements
		
		CoursePage.Widget {

	/**
	 * Created empty in doRenderBeforeData and given the rendered summary in doRenderWithData.
	 */
	DockableFrame summary;
	/**
	 * These three docks are created only when vodel.browsing is false and stay null otherwise.
	 */
	EyeDock studentDock;
	EyeDock homeworkDock;
	EyeDock portfolioDock;
	
	public void addMenuBarItems(EqMenuBar bar) {
	}

	@Override
	public void doRestorePage() {
		super.doRestorePage();
		// The portfolio table is refetched only when its dock exists and is visible. Otherwise the
		// page itself is updated.
		if (portfolioDock!=null && portfolioDock.isVisible()) {
			new PortfolioWorker().execute();
		} else {
			updatePage(true);
		}	
	}

	
	public void resetHomeworks() {
		final MigPanel content = new MigPanel();
		// Only entries whose value is an EyeRef get a button, so `any` stays false when the map
		// holds none of them.
		LinkedEyeMap map = (LinkedEyeMap) vodel.studentHomeworks.getValue();
		final JidePopup tip = new JidePopup();
		int c=0;
		boolean any = false;
		for (Map.Entry e : (Set<Map.Entry>) map.entrySet()) {
			
			Object w = e.getValue();
			if (w instanceof EyeRef) {
				final EyeRef p = (EyeRef) w;
				
				// The button label uses the map key cut by StringUtil.substring at ":".
				EyeButton b = new EyeButton("Reset  " + StringUtil.substring((String) e.getKey(), null, ":")) {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Deletes the pickFilter record behind this entry, closes the popup and
						// reruns the grade fetch so the homework table shows the reset.
						CourseDataService.get().deleteItem(EyeType.pickFilter, p.getRecordId(), null);
						tip.hidePopup();
						new StudentHomeWorker().execute();
					}
				};
				b.asRaised();
				any=true;
				// a vertical separator after every third button
				if (++c>0 && c%3==0) {
					content.addVerticalSep();
				}
				content.add(b);		
			}
			
		}

		tip.setContentPane(content);
		if (!any) {
			// The label is added to the panel after it is set as the popup content, so it still
			// appears in the popup.
			content.add(new JLabel("No homeworks started"));
		} else {
			// dockNorth places this hint above the buttons even though it is added last.
			content.add(new JLabel("<HTML>After resetting all homeworks, remember to click on <b>Reload Homework </b>"), new CC().dockNorth());
		}
		
		tip.showPopup(0, this);			
	}
	
	
	protected void createGrades() {

		new StudentHomeWorker().execute();
	}
	
	protected void createPortfolios() {
		new PortfolioWorker().execute();
		
	}
	
	@Override
	protected void doRenderBeforeData() {
		super.doRenderBeforeData();
		// Only saved courses render here. New records are routed to NewCourseDialog by doWizard.
		assert !vodel.isNewRecord();
		summary = S.docker.south("Course", null);

	}

	@Override
	protected void doRenderWithData() {
		super.doRenderWithData();
		CourseSummaryVodel summ = vodel.summary;
		// Summary homework actions are added before the summary is rendered into the frame.
		summ.homeworks.addActions();
		summary.setContentPane(renderChild(summ));
		
		// The instructor docks are left out while browsing, so workers that write to them must not
		// run in that state.
		if (!vodel.browsing) {
			studentDock = S.root.docker.south("Students", "students", new Runnable() {
				@Override
				public void run() {
					createStudentTable();
					
				}});
			homeworkDock = S.root.docker.south("Student Homeworks", "course", new Runnable() {
				@Override
				public void run() {
					createGrades();					
				}});
			
			portfolioDock = S.root.docker.south("Student Portfolios" , "portfolio", new Runnable() {
				@Override
				public void run() {
					createPortfolios();					
				}});
		}
	}
	
	@Override
	protected void doWizard() {
		
		if (vodel.isNewRecord()) {
			
			new NewCourseDialog(this).display();
		} else {
			super.doWizard();
		}
		
	}
	
	private void createStudentTable() {
		// The heading shows the source row count, for example "Students:12" when twelve rows are
		// loaded. The table gets the second row and grows to fill the dock.
		TableView v = (TableView) render(vodel.students);
		
		MigPanel p = new MigPanel(new LC().fillX().fillY());
		p.setUI(Colors.mapTabUI.copy());
		
		p.add(new EyeLabel("Students:" + vodel.students.getSource().getRowCount() , Styles.Fonts.sectionLabel).
				color(Color.WHITE), new CC().gapBefore("20px"));
		p.add(v, new CC().newline().growX().growY());
				
		studentDock.setContentPane(p);
		
	}
	
	/**Used for instructor to evaluate student homework. Gets a table of homeworks and projects them for 
	 * score update
	 */
	public final class StudentHomeWorker extends EyeWorker {
		/**
		 * Written by doInBackground and read by done once the fetch returns.
		 */
		EyeTable homeworkTable;
		@Override
		protected void doInBackground() {
			
			homeworkTable = CourseDataService.get().getHomeworkGrades();		
		}
		
		@Override
		protected void done() {
			// The old widget is cleared before the new table is set and rendered, and a new panel
			// replaces the dock's content on each reload.
			vodel.studentHomeworks.clearWidget();
			vodel.studentHomeworks.setTable(homeworkTable);
			TableView t = (TableView) render(vodel.studentHomeworks);
			MigPanel p = new MigPanel(new LC().fillX().fillY());
			p.setUI(Colors.mapTabUI.copy());
			p.add(new EyeLabel("<HTML><h2>Student Homeworks </h2> Right click on header to configure the visible columns").
					color(Color.WHITE), new CC().gapBefore("20px"));
			
			p.add(new EyeButton("Reload homeworks") {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Each reload starts a new worker instance.
					new StudentHomeWorker().execute();
				}}, new CC().alignX("right").spanX());
			
			
			
			p.add(t, new CC().newline().growX().growY().height("80%").spanX());
			// Writes into homeworkDock, which is null unless doRenderWithData created it.
			homeworkDock.setContentPane(p);
			
		}
	}
	
	/**Used for instructor to evaluate student portfolio submissions. Allows determination of the date range that the eval
	 * covers.
	 */
	public final class PortfolioWorker extends EyeWorker {
		EyeTable portTable;
		@Override
		protected void doInBackground() {

			portTable = CourseDataService.get().getPortfolios();
		}

		@Override
		protected void done() {
			// The portfolio table and both evaluation date widgets are cleared because the whole
			// panel, date editors included, is rendered again below.
			vodel.portfolios.clearWidget();
			vodel.startPortEval.clearWidget();
			vodel.endPortEval.clearWidget();

		
			vodel.portfolios.setTable(portTable);
			TableView t = (TableView) render(vodel.portfolios);
			MigPanel p = new MigPanel(new LC().fillX().fillY());
			p.setUI(Colors.editorUI.copy());
			p.add(new EyeLabel("<HTML><h2>Student Portfolios </h2>").
					color(Color.BLACK), new CC().gapBefore("20px"));
			p.add(new EyeButton("Reload Portfolios") {
				@Override
				public void actionPerformed(ActionEvent e) {
					new PortfolioWorker().execute();
				}}, new CC().alignX("right").spanX());
			
			
			EyePanel evalPanel = new EyePanel(new MigLayout()
				, "Evaluate Student Portfolios");
			EyePanel datePanel = new EyePanel(new VerticalLayout());
			// Start and end date editors are stacked vertically and docked to the left of the
			// explanation text.
			datePanel.add(render(vodel.startPortEval));
			datePanel.add(render( vodel.endPortEval));
			evalPanel.add(datePanel, new CC().dockWest());
			evalPanel.add(new JLabel("<HTML>Evaluate portfolios from the close of the <b>start date </b> to the close the <b>eval date.</b> <br> Warning:" +
					"These dates must be set before you can evaluate your students portfolios"), 
					new CC().gap("40", "20", "0", "0").alignY("top"));
			p.add(evalPanel, new CC().newline());
			
			
			p.add(t, new CC().newline().growX().growY().height("80%").spanX());
			// The dock's scroller is removed before the new panel is installed.
			portfolioDock.removeScroller();
			portfolioDock.setContentPane(p);
			
		}
	}
	
	
}
