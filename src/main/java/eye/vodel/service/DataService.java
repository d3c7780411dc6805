package eye.vodel.service;

import eye.service.ServiceTask;
import eye.transfer.EyeRecord;
import eye.vodel.page.Env;

/**
 * Loads, saves, updates and deletes the record of the current page.
 */
public abstract class DataService extends PageService {

	public abstract void delete();

	/** fills the page from a record already at hand */
	public abstract void doLoad(EyeRecord record);

	/**
	 * true while this is the data service of the live current page
	 */
	public boolean isCurrent() {
		// Every part must hold: the service is open, an env exists, this is its data service, and
		// its page is live. A closed or replaced service gives false.
		return !closed && Env.get() != null && Env.getDataService() == this && Env.getPage() != null
				&& Env.getPage().isLive();
	}

	/**
	 * true while this service is current and the task, if any, is not cancelled or superseded
	 */
	public boolean isCurrent(ServiceTask task) {
		// A null task checks only the service.
		return isCurrent() && (task == null || !task.isCancelling());
	}

	/** saves the page in the background */
	public void lazySave() {
		runLazy("save", this::save);
	}

	/** loads the record with the given id into the page */
	public abstract void load(Long recordId);

	public abstract void save();

	/** brings the page's results up to date with its content */
	public abstract void update();

}
