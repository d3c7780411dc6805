/*
 * Sends course actions to the server and unpacks their replies for the course page. Most methods
 * call doEagerAction with an action name and arguments built by createLocalArgs, taking the course
 * id from the page Env currently holds. getPortfolios instead puts the page's student table
 * straight to a portfolio endpoint. Table results are read from the reply under fixed keys and
 * cast to EyeTable. CoursePage installs an instance on Env in conf, which is what lets get() find
 * one.
 */
package eye.vodel.school;

import eye.client.yaml.HasAccountDataService;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.HttpConnectionService;
import eye.util.UserException;
import eye.vodel.page.Env;

public class CourseDataService extends HasAccountDataService<CoursePage> {
/**
 * Casts whatever service Env holds, so it throws ClassCastException if the active page installed a
 * different service.
 */
public static CourseDataService get(){ return (CourseDataService) Env.getDataService();}


public EyeRecord create( String courseName){
	return doEagerAction("createCourse", null, createLocalArgs("name", courseName));}

public EyeTable getHomeworkGrades(){
	// The course id comes from the page currently shown, so these are only this course's grades
	// while a course page is active.
	return (EyeTable) doEagerAction("getHomeworks",null,createLocalArgs("courseId",Env.getPage().getRecordId())).require("grade-table");}

public EyeTable getHomeworksForImport(){
	return (EyeTable) doEagerAction("getHomeworksForImport",null,null).require("listings");}

public EyeTable getPortfolios(){
	// Sends the whole student table loaded in the students vodel, not just a selected row; the
	// cast fails if the active page is not a CoursePage.
	EyeTable students = ((CoursePage) Env.getPage()).students.getSource().getTable();
	EyeRecord args = new EyeRecord();
	args.add(students);
	EyeRecord rc = HttpConnectionService.get().put("PortfolioWorld/retrieveCourseOverview", args, null);
	return (EyeTable) rc.require("course-overview");
}
public EyeRecord importHomework(Long homeworkId){
	CoursePage course = (CoursePage) Env.getPage();
	// An unsaved course has no id, so no import request is sent for it.
	if(course.isNewRecord()){
		throw new UserException("Must save a course before you can add homeworks to it", true);
	}
	return doEagerAction("importHomework", null, createLocalArgs("homeworkId", homeworkId,  "courseId", course.getRecordId()));
}

/**
 * Only sends the removal; the remove student button in CoursePage follows it with update() to
 * refresh the page.
 */
public void removeStudent(String studentAccount) {
	long courseid = Env.getPage().getRecordId();
	doEagerAction("removeMember", null, createLocalArgs("courseId",courseid,"studentAccount",studentAccount));
}

public EyeRecord workOnHomework(Number homeId){
	return doEagerAction("workOnHomework", null, createLocalArgs("homeworkId",homeId));
}

}
