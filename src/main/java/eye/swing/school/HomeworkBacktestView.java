/*
 * Specializes the backtest view for homework pages: its launch button runs the backtest only for
 * students, while teachers are offered a save and a switch to a dummy student account. When a
 * backtest finishes, an incomplete student homework is saved in the background, and a deferred
 * step checks that the backtest produced matches before opening a grading dialog. The dialog
 * computes monthly average, std, CVaR, beta and drawdown from the chart data and reports them
 * against "home-reqs". It then checks each "affirm_" criterion of the "grading_criteria" term tree
 * and turns failures into a percent score. Submitting stores that score and the submission date on
 * the page, saves, and navigates back.
 */
package eye.swing.school;

import eye.client.yaml.TimeTableModel;
import eye.page.stock.BacktestVodel;
import eye.page.stock.EditorDataService;
import eye.page.stock.NavService;
import eye.service.ServiceEnv;
import eye.service.stock.report.AbsoluteDailyStory;
import eye.service.stock.report.SummaryMonthlyStory;
import eye.swing.Colors;
import eye.swing.EyeButton;
import eye.swing.EyeDialog;
import eye.swing.EyeWorker;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.ServerWorker;
import eye.swing.stock.BacktestView;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeTable;
import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.VodelVisitor;
import eye.vodel.page.Env;
import eye.vodel.school.CourseHomeworksVodel;
import eye.vodel.school.HomeReqsVodel;
import eye.vodel.school.HomeworkFilterPage;
import eye.vodel.term.TermVodel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import net.miginfocom.layout.CC;

public class HomeworkBacktestView extends BacktestView {
	
	
	/**
	 * Taken from the backtest map's table after a backtest. The dialog opens only when this table
	 * has at least one row, so checkForFailure can read its column names.
	 */
	private EyeTable positions;


	/**Create a backtest launcher.
	 */
	@Override
	public EyeButton createBacktestButton() {
		button = new EyeButton() {

			@Override
			public void actionPerformed(ActionEvent e) {
				callBacktestAction();
			}

			private void callBacktestAction() {
				// The current page is assumed to be a HomeworkFilterPage. Any other page type
				// makes this cast throw.
				final HomeworkFilterPage page = (HomeworkFilterPage) Env.getPage();
				// For a teacher the backtest never starts, whatever the answer. On "yes" the page
				// is saved in the background, and only after that is gotoStuartStudent called with
				// its record id.
				if (!page.isStudent()) {
					if (JOptionPane.showConfirmDialog(this, 
						    "As a teacher you cannot evaluate homework."
		                    + " \nDo you want to save and test  using a dummy student account?") == JOptionPane.YES_OPTION) {
						new EyeWorker() {
							@Override
							protected void doInBackground()  {
								EditorDataService.get().save();	
								
							}

							@Override
							protected void done() {
								
								CourseHomeworksVodel.gotoStuartStudent(page.getRecordId());
								
							}
							
						}.execute();
					}
					return;
				}
				
				((BacktestVodel) vodel).chart.range.useDataRange();

				startBacktest();
				return;

			}

		};
		ImageIcon icon = ImageUtil.getScaledIcon(
				"course.png", 20, 20);
		button.setIcon(icon);
		button.setToolTipText("Evaluate homework");
		return button;
	}
		
		@Override
		protected  void onBacktaskFinish() {
			final HomeworkFilterPage page = (HomeworkFilterPage) Env.getPage();
			// The auto-save runs only for a student who is not browsing and has not completed the
			// homework. Its result is not awaited before the report step below.
			if (page.isStudent() && !page.browsing && !page.isComplete()) {
			new EyeWorker() {
				@Override
				protected void doInBackground()  {
					EditorDataService.get().save();	
					
				}

				@Override
				protected void done() {
				}
				
			}.execute();
			}
			// The positions check and the dialog are deferred through LazyAction instead of
			// running inline in this callback.
			new LazyAction(100) {

				@Override
				public void run() {
					positions = ((BacktestVodel)vodel).map.getSource().getTable();
					if (positions == null || positions.getRowCount() == 0) {
						ServiceEnv.report("Must have at least one stock match before we can generate a report");
					} else {
						new HomeworkSubmitDialog().display();						
					}
				} };

		}
	
	
	
	
	private class HomeworkSubmitDialog extends EyeDialog {
		/**
		 * Collects the HTML report text along with the criteria count and failure count that give
		 * the score.
		 */
		HomeReqsVodel.HomeworkReport report = new HomeReqsVodel.HomeworkReport();
		SummaryMonthlyStory story;
		@Override
		protected JComponent createContent() {			
			this.setTitle("Homework report");
			MigPanel p = new MigPanel();
			cancelButton.setVisible(false);
			// The OK button is relabeled "Try Again" and the cancel button is hidden, so the
			// dialog offers Try Again plus the submit button added later.
			okButton.setText("Try Again");
			
			final TermVodel tree = (TermVodel) Env.require("grading_criteria");
			final TimeTableModel table = ((BacktestVodel) vodel).chart.getSource();
			// The report opens with the chart's first-to-last date range.
			report.append(DateUtil.format(table.getFirstDate(), table.getLastDate()));
			story = new SummaryMonthlyStory();
			story.setSource(((BacktestVodel) vodel).chart.getSource());
			
			double averageMonthly = story.getAverage();
			double std = story.getStd();			

			final HomeReqsVodel reqs = (HomeReqsVodel) Env.require("home-reqs");
			// Each requirement reports its measured value into the shared report: monthly average,
			// monthly std, CVaR, beta, then daily drawdown.
			reqs.minScore.report(averageMonthly, report);
			reqs.std.report(std, report);
			reqs.maxCvar.report(story.getCvar(), report);
			reqs.beta.report(story.getBeta(), report);
			AbsoluteDailyStory abs = new AbsoluteDailyStory();
			abs.report(table);
			double skew = abs.getDrawdown();
							
			reqs.drawdown.report(skew, report);
			
			// A node whose name starts with "affirm_" is scored and its children are skipped by
			// returning false. Every other node is descended into.
			tree.getChildren().visit(new VodelVisitor<TermVodel>() {

				@Override
				public boolean beginVisit(TermVodel vodel) {
			        if (vodel.getName() != null && vodel.getName().startsWith("affirm_")) {
						checkForFailure(vodel);
						return false;
					}
					return true;
				}

				
				private void checkForFailure(TermVodel vodel) {
					// Every visited criterion counts toward the total. A criterion fails when its
					// name is a column of the positions table, or, for names containing "matches",
					// a column of the chart table. The label strips "affirm", so "affirm_x" is
					// looked up as "_x".
					report.numCriteria++;
					if (positions.getColumnNames().indexOf(vodel.getName()) > -1) {
						report.failed++;
						report.emitFailed("Failed homework " + TermVodel.getLabel(vodel.getName().replace("affirm", "")) + " criteria");
					
					} else if (positions.getColumnNames().indexOf(vodel.getName()) > -1) {
						report.failed++;
						report.emitFailed("Failed homework " + TermVodel.getLabel(vodel.getName().replace("affirm", "")) + " criteria");

					} else if (vodel.getName().contains("matches")) {
						try {
							if (((HomeworkFilterPage)Env.getPage()).backtest.chart.getSource().getTable().getColumnNames().
									indexOf(vodel.getName()) > -1) {
								report.failed++;
								report.emitFailed("Failed homework " + TermVodel.getLabel(vodel.getName().replace("affirm", "")) + " criteria");
							}	
						} catch (Throwable e) {
							// An error while reading the chart table is only logged, and the
							// criterion then counts as passed.
							Log.severe(e);
						}
									
					}
					
				}
			});
			
			// Percentage of criteria passed, rounded to a whole number. For example 4 criteria
			// with 1 failure gives round(3/4 × 100) = 75.
			double hwscore = Math.round(((double) (report.numCriteria-report.failed)/report.numCriteria) * (double) 100.0);
			// A rule separates the summary line from the report only when more than 100 characters
			// have already been written.
			if (report.accum.length()>100) {
				report.append("<hr>");
			}
			report.emitLine(report.numCriteria-report.failed + " out of " + report.numCriteria +" criteria passed: " + 
					NumberUtil.formatAsPercent(hwscore));
			
			final JEditorPane text = new JEditorPane("text/html", report.toString());
			text.setBackground(Colors.alertBackground);
			text.setEditable(false);
			p.add(new JScrollPane(text), new CC().maxHeight("500px").width("600px"));
			
			EyeButton submit = createSubmitButton(averageMonthly, std, hwscore);
			
			final HomeworkFilterPage page = (HomeworkFilterPage) Env.getPage();

			// Teachers and browsing users get a disabled grey submit button. A completed homework
			// also disables it, so resubmitting is not possible.
			if (!page.isStudent() || page.browsing) {
				submit.setEnabled(false);
				submit.setText("Browsing,Cannot Submit");
				submit.setButtonStyle(2);
				submit.setBackground(Color.gray);
				submit.setToolTipText("As the teacher, you cannot submit homeworks");
				okButton.setText("Try Again");
			} else if (page.isComplete()) {
				submit.setText("Already completed. Cannot resubmit.");
				submit.setToolTipText("Already submitted");
				submit.setEnabled(false);
			}
			
			return p;
		}

		

		protected EyeButton createSubmitButton( double averageMonthly, double std, double finalScore) {
			EyeButton submit = new EyeButton("Submit homework") {
				@Override
				public void actionPerformed(ActionEvent e) {	
					final HomeworkFilterPage page = (HomeworkFilterPage) Env.getPage();
					// A score of 0 is refused outright. A score below 100 needs a confirmation. A
					// full 100 submits without asking.
					if (finalScore == 0) {
						cleanup();
						ServiceEnv.report("Cannot submit a homework where you got nothing correct");
						return;
					} else if (finalScore < 100) {
						if (JOptionPane.showConfirmDialog(this, 
							    "Are you sure you want to submit your homework?") != JOptionPane.YES_OPTION) {
							cleanup();
			                return;
			            }
					} 
					
					// In browsing mode nothing is stored. The user is told what would happen and
					// is navigated back.
					if (page.browsing) {
						ServiceEnv.report("If you were a student, you would have submitted the homework");
						goToNext();
						return;
					}
					// Score and date are set on the page before the save so that the save sends
					// them. The dialog is cleaned up when the save finishes, and navigation back
					// is deferred through LazyAction.
					page.homeworkScore.setValue(finalScore, true);
					page.submittedOn.setValue(new Date(), true);
					
					
					S.root.doWaitingForServer(new ServerWorker() {

						@Override
						protected void doInBackground()  {
							
								EditorDataService.get().save();
							
						}
						
						@Override
						protected void done() {
							new LazyAction() {

								@Override
								public void run() {
									goToNext();
								} };
			
							
							cleanup();		
						}
					});
				}
			};
			submit.asRaised();
			// The submit button is placed in the dialog's button panel next to Try Again.
			buttonPanel.add(submit);
			return submit;
			
		}
		
		
		
		protected void goToNext() {
			// Leaves the homework page by going back in navigation history.
			NavService.get().goBack();
		}

		
		@Override
		protected boolean run() {	
			return true;
		}

	}

}
