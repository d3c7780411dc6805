package eye.service;

import eye.EyeConstants;
import eye.transfer.DiskCacheService;
import eye.util.ExceptionUtil;
import eye.util.StringUtil;
import eye.util.logging.Log;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Static helpers for services: the global services shared across envs, lookups that work with or
 * without an env, log categories, and the client version each disk-cache entry was written under.
 */
public class ServiceUtil {

	private static final Map<Class<?>, EyeService> globalServices = new LinkedHashMap<>();
	private static Properties cacheVersions;

	/** closes every global service, so the next env starts fresh ones (e.g. after a log out) */
	public static void clearGlobalServices() {
		List<EyeService> all;
		synchronized (globalServices) {
			// The map is emptied under its lock, and the services are closed only after the lock
			// is released.
			all = new ArrayList<>(globalServices.values());
			globalServices.clear();
		}
		for (EyeService service : all) {
			service.close();
		}
	}

	/** may this thread wait for a service; the env checks (for instance, not on a UI thread) */
	public static void checkWait() {
		ServiceEnv env = ServiceEnv.get();
		if (env != null) {
			env.doNextWaitCheck();
		}
	}

	/** the log category of a service class, e.g. services.fetchService */
	public static String getCat(Class<? extends EyeService> serviceClass) {
		return Log.Cat.SERVICES + "." + StringUtil.lowerCaseFirstLetter(serviceClass.getSimpleName());
	}

	public static boolean hasEnv() {
		return ServiceEnv.get() != null;
	}

	/**
	 * False only when the cache entry was written under another client version; an entry with no
	 * recorded version counts as current.
	 */
	public static boolean isSameVersion(DiskCacheService cache, String key) {
		synchronized (ServiceUtil.class) {
			// The version table is read and written under the class lock only.
			String version = versions().getProperty(key);
			return version == null || version.equals(EyeConstants.VERSION);
		}
	}

	/**
	 * The service from the current env, created there when missing. Without an env, one instance
	 * per class is kept with the global services.
	 */
	public static <T extends EyeService> T reqService(Class<T> serviceClass) {
		ServiceEnv env = ServiceEnv.get();
		if (env != null) {
			return env.ensureService(serviceClass);
		}
		T service;
		synchronized (globalServices) {
			// Lookup and creation share one lock, so concurrent callers without an env get the
			// same instance.
			service = getGlobal(serviceClass);
			if (service == null) {
				service = create(serviceClass);
				globalServices.put(serviceClass, service);
			}
		}
		// start runs outside the lock and does nothing after the first call.
		service.start(null);
		return service;
	}

	/** ServiceEnv.requireService on the current env, which must exist */
	public static <T extends EyeService> T requireService(Class<T> serviceClass) {
		ServiceEnv env = ServiceEnv.get();
		if (env == null) {
			throw new IllegalStateException("No service environment to find " + serviceClass.getSimpleName() + " in");
		}
		return env.requireService(serviceClass);
	}

	/** records that the cache entry was written by this client version */
	public static void updateVersion(DiskCacheService cache, String key) {
		synchronized (ServiceUtil.class) {
			Properties versions = versions();
			// The whole table is rewritten to disk on every update.
			versions.setProperty(key, EyeConstants.VERSION);
			File file = getVersionFile();
			// This creates the cache directory on the first write.
			file.getParentFile().mkdirs();
			try (Writer out = new FileWriter(file)) {
				versions.store(out, "client version of each cache entry");
			} catch (IOException e) {
				throw ExceptionUtil.wrap(e);
			}
		}
	}

	static <T extends EyeService> T create(Class<T> serviceClass) {
		try {
			// A no-argument constructor is required; any reflective failure is wrapped and thrown.
			return serviceClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/** the global service of that class or a subclass, or null */
	static <T extends EyeService> T getGlobal(Class<T> serviceClass) {
		synchronized (globalServices) {
			// This takes the first match in insertion order, and a subclass counts.
			for (EyeService service : globalServices.values()) {
				if (serviceClass.isInstance(service)) {
					return serviceClass.cast(service);
				}
			}
			return null;
		}
	}

	static void putGlobal(EyeService service) {
		synchronized (globalServices) {
			// The map is keyed by exact class, so a new service of that class replaces the old
			// entry without closing it.
			globalServices.put(service.getClass(), service);
		}
	}

	private static File getVersionFile() {
		return new File(EyeConstants.getEqDir() + "/cache/versions.properties");
	}

	private static Properties versions() {
		// The table is loaded from disk once, on first use; a missing file gives an empty table.
		if (cacheVersions == null) {
			cacheVersions = new Properties();
			File file = getVersionFile();
			if (file.exists()) {
				try (Reader in = new FileReader(file)) {
					cacheVersions.load(in);
				} catch (IOException e) {
					throw ExceptionUtil.wrap(e);
				}
			}
		}
		return cacheVersions;
	}
}
