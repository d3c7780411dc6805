package eye.vodel.service;

import eye.transfer.EyeRecord;
import eye.util.logging.Log;
import eye.vodel.page.Env;

/**
 * The data service of a page that has no server: nothing is fetched or stored, the page just
 * takes the state it would have after each request.
 */
public class MockDataService extends DataService {

	/** there is nothing to delete on a server */
	@Override
	public void delete() {
		Log.config("Mock delete of " + Env.getPage(), "data");
	}

	/** the record is not read; the page is told it was loaded */
	@Override
	public void doLoad(EyeRecord record) {
		// onLoadRecord still runs, so the page sets itself up as after a real load.
		Env.getPage().onLoadRecord();
	}

	@Override
	public void load(Long recordId) {
		// The id is ignored; the page keeps whatever content it has.
		Env.getPage().onLoadRecord();
	}

	/** the page's content counts as saved */
	@Override
	public void save() {
		Env.getPage().setDirty(false);
	}

	/** the page's results count as up to date */
	@Override
	public void update() {
		Env.getPage().setOutOfDate(false);
	}

	@Override
	protected void init() {
		Log.config("Using mock data for " + Env.getPage(), "data");
	}

}
