/*
 * Base for table-level backend connections: subclasses fetch and store named tables with key
 * parameters, and records are stored as YAML text. Static helpers load and dump YAML through a new
 * EyeYaml on each call. The deployment flavor comes from setFlavor or, failing that, from the
 * local host name, and init requires computeAddress to supply an address.
 */
package eye.service;

import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeYaml;
import eye.transfer.HttpConnectionService;
import eye.util.ExceptionUtil;
import eye.util.StringUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

public abstract class ConnectionService extends EyeService {

	public static String USER_MESSAGE = "userMessage", ADMIN_MESSAGE = "adminMessage";

	/**
	 * If the dump fails, the record's pretty form is added to the message when it can be built;
	 * otherwise only the prefix is kept, and the original cause is always attached.
	 */
	public static synchronized String dumpYaml(EyeRecord rec) {
		try {
			return getYaml().dumpRecord(rec);
		} catch (Throwable t) {
			String s = "While dumping ";
			try {
				s += rec.toPrettyString();
			} catch (Throwable t2) {
			}
			throw new RuntimeException(s, t);
		}
	}

	public static ConnectionService get() {
		return ServiceEnv.get().ensureConnectionService();
	}

	public static EyeYaml getYaml() {
		return new EyeYaml();
	}

	public static synchronized EyeTable loadTable(String yaml) {
		// The YAML must hold a single table result, or the cast fails.
		return (EyeTable) loadYaml(yaml).singleResult();
	}

	public static synchronized EyeRecord loadYaml(String yaml) {
		return getYaml().loadRecord(yaml);
	}

	private static Flavor calcFlavor() {
		String host;
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e1) {
			throw ExceptionUtil.wrap(e1);
		}
		// Known development hosts are checked first, then "test" before "alpha", so a host named
		// "alpha-test" is classed as testing; this method never yields beta.
		if (StringUtil
				.containsAny(host, new String[] {"devbox-a.example", "devbox-b.example", "devbox-c.example", "devbox-d.example", "devbox-e.example"})) {
			return Flavor.localhost;
		} else if (host.contains("test")) {
			return Flavor.testing;
		} else if (host.contains("alpha")) {
			return Flavor.alpha;
		} else {
			return Flavor.prod;
		}
	}
	
	private Flavor flavor;
	private String address;
	
	/** Deliver the contents of the table named tableName,
	 * with map holding parameters to match the table's keys */
	public abstract EyeRecord get(String tableName, Map<String, String> map);

	public final String getAddress() {
		assert(address != null);
		return address;
	}

	public AuthService getAuthService() {
		return AuthService.get();
	}

	public Flavor getFlavor() {
		if (flavor == null) {
			// Readying the HTTP connection service may set the flavor, so host-based detection
			// runs only if it is still null afterwards.
			HttpConnectionService.get().ready();
			if (flavor == null) {
				flavor = calcFlavor();
			}
		}
		return flavor;
	}
	public String getPassword() {
		return getAuthService().getPassword();
	}
	public String getUserName() {
		return getAuthService().getUserName();
	}

	public boolean isLocalHost() {
		return getFlavor() == Flavor.localhost;
	}

	/** an undetermined flavor counts as prod */
	public boolean isProd() {
		// This reads the field without computing it, so before getFlavor or setFlavor runs it
		// reports prod.
		return flavor == null || flavor == Flavor.prod;
	}

	public final EyeRecord put(String tableName, EyeRecord rec,
			Map<String, String> map) {
		String yaml = rec.toYaml();
		// An empty serialization is rejected rather than sending nothing to the table.
		if (StringUtil.isEmpty(yaml))
			throw new IllegalStateException(
					"Why did our record have no contents when formatted?");
		return put(tableName, yaml, map);
	}

	/** put the value to the table named tableName, with map holding
	 * parameters to match the table's keys */
	public abstract EyeRecord put(String tableName, String value, Map<String, String> map);

	public void setFlavor(Flavor flavor) {
		this.flavor = flavor;
	}

	protected String computeAddress() {
		// The default always fails, so init throws unless a subclass overrides this.
		throw new IllegalStateException("Must have an address configured");
	}

	@Override
	protected void init() {
		address = computeAddress();
		assert(address != null);
	}

	public enum Flavor {
		testing, beta, alpha,
		localhost, prod;
	}

}
