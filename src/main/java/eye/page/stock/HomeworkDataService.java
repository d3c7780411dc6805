/*
 * Saves homework filter data through the editor data service, but refuses with a user-facing error
 * once the homework is complete.
 */
package eye.page.stock;

import eye.transfer.EyeRecord;
import eye.util.UserException;
import eye.vodel.page.Env;
import eye.vodel.school.HomeworkFilterPage;

public class HomeworkDataService extends EditorDataService {
  @Override
  protected EyeRecord doSave(EyeRecord data) {
    // The environment's current page must be a HomeworkFilterPage, or this cast throws
    // ClassCastException.
    HomeworkFilterPage page = (HomeworkFilterPage) Env.getPage();
    if (page.isComplete())
      throw new UserException("Cannot save already complete homework", true);
    return super.doSave(data);
  }

}
