package eye.vodel.school;

import eye.EyeConstants;
import eye.client.service.stock.EqClientAuthService;
import eye.page.stock.HomeworkDataService;
import eye.page.stock.PickFilterPage;
import eye.page.stock.PickFilterSummaryVodel;
import eye.transfer.EyeType;
import eye.vodel.common.DateBoxVodel;
import eye.vodel.common.DoubleVodel;
import eye.vodel.page.Env;

/**
 * A homework: a stock screener a professor sets, which students work on, evaluate by backtesting
 * and submit with their score (HomeworkControl).
 */
public class HomeworkFilterPage extends PickFilterPage {

	/** a teacher trying the homework as a student; such work is never saved */
	public boolean fakeStudent;

	/** the score submitted */
	public DoubleVodel homeworkScore;

	/** when the homework was submitted; empty until then */
	public DateBoxVodel submittedOn;

	public HomeworkFilterPage() {
		dataPath = "Homework";
		setName("HomeworkFilterPage");
	}

	@Override
	public EyeType getRecordType() {
		return EyeType.homework;
	}

	/** whether the homework was already submitted when it was loaded */
	private boolean submitted;

	/**
	 * Submitted homework is complete and cannot change. Submitting sets the date before its save,
	 * so this is the loaded state, not the date field.
	 */
	public boolean isComplete() {
		return submitted;
	}

	public boolean isStudent() {
		// A professor trying the homework counts as a student whatever the login says.
		return fakeStudent || EqClientAuthService.get().isStudent();
	}

	@Override
	public void onLoadRecord() {
		super.onLoadRecord();
		// Read at load, before a submit can fill in the date, so isComplete reflects the saved
		// state.
		submitted = submittedOn.getValue() != null;
		// the homework is backtested over its evaluation period, so the backtest chart shows that
		HomeworkSummaryVodel homework = (HomeworkSummaryVodel) summary;
		backtest.chart.range.dataLow.setValue(homework.range.low.getValue(), false);
		backtest.chart.range.dataHigh.setValue(homework.range.high.getValue(), false);
		// A fake student also gets the student's restricted summary.
		if (isStudent()) {
			((HomeworkSummaryVodel) summary).configureForStudent();
		}
	}

	@Override
	protected void conf(Env env, Mode mode) {
		super.conf(env, mode);
		// Replaces the data service the superclass set, so homework records go through
		// HomeworkDataService.
		env.setDataService(new HomeworkDataService());
	}

	@Override
	protected void createScaffold() {
		super.createScaffold();
		// Runs after super.createScaffold, which makes the backtest.
		backtest.setType("HomeworkBacktest");
		homeworkScore = add(new DoubleVodel(EyeConstants.META_HOMEWORK_GRADE, "Score"));
		// The score can be shown but not typed.
		homeworkScore.setReadOnly(true);
		// No label yet; it is set on the next line.
		submittedOn = add(new DateBoxVodel("meta-submitted-on", null));
		submittedOn.setLabel("Submitted on");
		submittedOn.setReadOnly(true);
	}

	@Override
	protected PickFilterSummaryVodel createSummary() {
		// The header label is set here because the summary is made while the scaffold is built.
		header.setLabel("Homework");
		return new HomeworkSummaryVodel("My Homework",
				"<HTML>Describe what the students must do in this homework, and how it is graded.</HTML>");
	}

}
