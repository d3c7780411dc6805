package eye.swing.pick;

import eye.swing.school.HomeworkFilterView;

/**
 * View of a homework under its other name, an assignment: a page of type "AssignmentFilter" is
 * shown like a homework.
 */
public class AssignmentFilterView extends HomeworkFilterView {

}
