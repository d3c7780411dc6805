/*
 * Holds the course summary fields: name box, homework list and an account tree for importing
 * homeworks. After the children are added, each value-holding child gets a handler that asks the
 * current data service to lazySave on user edits. The label shows the course name after the title.
 */
package eye.vodel.school;

import eye.page.stock.HasAccountTreeVodel;
import eye.vodel.HasValueVodel;
import eye.vodel.Vodel;
import eye.vodel.common.StringVodel;
import eye.vodel.common.TableVodel;
import eye.vodel.common.TextBoxVodel;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.page.Env;
import eye.vodel.term.PageSummaryVodel;

public class CourseSummaryVodel extends PageSummaryVodel {
    public StringVodel pageName;
	public CourseHomeworksVodel homeworks;
	public TableVodel homeworkGradingSummary;
	public HasAccountTreeVodel importHomework;
	public CourseSummaryVodel(String title){
		super(title);
		pageName = add(new TextBoxVodel("course-name"));
		homeworks = add(new CourseHomeworksVodel());
		importHomework = add(new HasAccountTreeVodel(){
			@Override
			protected ControlNode getParent(String tabName) {
				return ensureActionRoot(tabName,"Account");
			}	
		});
		// Runs after all three adds, so every child present here is covered; children added later
		// get no save handler.
		for(Vodel child : this){
			if(child instanceof HasValueVodel){
				HasValueVodel cast = (HasValueVodel)child;
			cast.addValueChangeHandler(s-> {
				// Programmatic value changes carry userInput false and do not trigger a save.
				if(s.userInput){
					Env.getDataService().lazySave();
				}});
			}
		}
	}


	@Override
	protected String formatLabel(String t) {
		// For t "My Course" and course name "Algebra" this gives "My Course(Algebra)"; an unset
		// name gives "My Course(null)".
		return t + "(" + pageName.getValue() + ")";
	}


}
