/*
 * Portfolio summary that adds a grade field, shown in a professor view. Each user edit to the
 * grade saves it through PortfolioDataService. It also marks the parent page to update when it
 * reloads.
 */
package eye.page.stock;

import eye.vodel.FieldVodel;
import eye.vodel.common.DoubleVodel;
import eye.vodel.event.ValueChangeEvent;

/**
 * represents the final grading metric
 */
public class PortfolioSummaryForProfVodel extends PortfolioSummaryVodel {

	/**
	 * Grading metric
	 */
	public DoubleVodel grade = add(new DoubleVodel("grade", "Grade"));

	public PortfolioSummaryForProfVodel() {

		grade.labelPos = FieldVodel.LabelPos.Section;
		grade.setLabel("Grade");
		grade.setDefaultContent("Set numeric grade");
		grade.setInstructions("Grade for the portfolio");
		grade.addValueChangeHandler(new ValueChangeEvent.ValueChangeHandler() {

			@Override
			public void onVodelChange(ValueChangeEvent event) {
				// Only user edits are saved, so setting the value from code does not trigger a
				// save.
				if (event.userInput) {
					PortfolioDataService.get().saveGrade(grade.getValue());
					NavService.get().getParentPage().updateOnReload = true;

				}

			}

		});
	}

}
