package eye.service;

import eye.transfer.EyeRecord;

import java.util.HashMap;
import java.util.Map;

/**
 * The connection of pages that run without a server: what is put under a path is kept in memory
 * and given back by a get of the same path; a path nothing was put under answers an empty record.
 */
public class MockConnectionService extends ConnectionService {

	private final Map<String, String> stored = new HashMap<>();

	public MockConnectionService() {
		// no server, so never production
		setFlavor(Flavor.localhost);
	}

	@Override
	public synchronized EyeRecord get(String tableName, Map<String, String> map) {
		// Only the table name is the key; the map of parameters is ignored by both get and put.
		String yaml = stored.get(tableName);
		if (yaml == null) {
			return new EyeRecord();
		}
		return loadYaml(yaml);
	}

	/** Keeps the record and answers it back, as the server echoes what it stores. */
	@Override
	public synchronized EyeRecord put(String tableName, String value, Map<String, String> map) {
		// A later put to the same path replaces the earlier value, and get answers the latest one.
		stored.put(tableName, value);
		return loadYaml(value);
	}

	@Override
	protected String computeAddress() {
		return "mock://localhost/";
	}
}
