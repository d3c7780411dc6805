/*
 * Lays out a homework's summary: an evaluation date range, a grid of visibility and export
 * checkboxes, and the homework requirements. The three sections are nested under one outer section
 * that becomes eastFields. configureForStudent hides the settings grid and passes the student
 * setup on to the requirements. The label gets a "(hidden)" suffix while the homework is hidden.
 */
package eye.vodel.school;

import eye.page.stock.PickFilterSummaryVodel;
import eye.vodel.common.CheckBoxVodel;
import eye.vodel.common.DateBoxVodel;
import eye.vodel.common.DateRangeVodel;
import eye.vodel.common.screen.SectionVodel;

import java.util.Date;

public class HomeworkSummaryVodel extends PickFilterSummaryVodel {

public DateRangeVodel range;
public CheckBoxVodel hideTradingRules;
public CheckBoxVodel hideCriteria;
public CheckBoxVodel hideHomework;
public CheckBoxVodel allowExport;
SectionVodel settings;
HomeReqsVodel performance;
	public HomeworkSummaryVodel(String label, String input){
		super(label, input);
		// Date(String) parses "1/1/2014" as January 1 in the local time zone, so the default range
		// runs from 2014 to 2015.
		DateBoxVodel start = add(new DateBoxVodel("meta-start-date",new Date("1/1/2014")));
		start.setLabel("Start Date: ");
		DateBoxVodel end = add(new DateBoxVodel("meta-end-date",new Date("1/1/2015")));
		range = new DateRangeVodel(start, end); 
		// The upper bound is fixed when the summary is built, so dates after that moment fall
		// outside the range.
		range.setValidRange(new Date("1/1/1990"), new Date());
		SectionVodel eval = new SectionVodel();
		eval.setLabel("Evaluation Period");
		eval.add(range);
		settings = new SectionVodel();
		settings.grid = 2;
		settings.setLabel("Settings");
		
		hideHomework = new CheckBoxVodel("meta-hide-homework", "Hide Homework");
		hideHomework.setToolTip("Hide the homework from the students");
		settings.add(hideHomework);
		hideTradingRules = new CheckBoxVodel("meta-hide", "Hide Trading Rules");
		// Trading rules, import and grading criteria start checked, while Hide Homework starts
		// unset.
		hideTradingRules.setValue(true, false);
		settings.add(hideTradingRules);
		allowExport = new CheckBoxVodel("meta-public-homework", "Allow import");
		allowExport.setToolTip("Allow this homework to be imported by other professors");
		allowExport.setValue(true, false);
		settings.add(allowExport);
		hideCriteria = new CheckBoxVodel("meta-hide-criteria", "Hide Grading Criteria");
		hideCriteria.setValue(true, false);
		settings.add(hideCriteria);
		//general settings
		SectionVodel all = new SectionVodel();
		all.add(eval);
		all.add(settings);
		performance = new HomeReqsVodel();
		all.add(performance);
		// Only the outer section is added as a child; eval, settings and performance reach the
		// page through it.
		this.eastFields = add(all);
	}
	
	
	/**
	 * Students never see the settings grid.
	 */
	public void configureForStudent(){
		settings.setNeverRendered(true);
		performance.configureForStudent();
	}
	@Override
	protected String formatLabel(String t){
		// For label "HW1" with Hide Homework checked this gives "HW1(hidden)".
		if(hideHomework.isTrue()){
			return t + "(hidden)";
		} else {
			return t;
		}
	}
	
}
