package eye.service;

import eye.transfer.EyeType;
import eye.util.ExceptionUtil;
import eye.util.Interupt;
import eye.util.StopWatch;
import eye.util.UserException;
import eye.util.logging.Log;

import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The container of the services a page works with: it finds them by class, starts them, and
 * routes reports to the user and the admin. Services marked global are shared with later envs
 * through ServiceUtil.
 */
public abstract class ServiceEnv {

	public static boolean TESTING;

	/** finds the current env */
	public static Callable<ServiceEnv> getter;

	/** runs service starts and background tasks */
	public static ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "service");
		// Daemon threads, so unfinished service work does not keep the JVM running.
		thread.setDaemon(true);
		return thread;
	});

	public static Interupt adminReport(String msg) {
		return adminReport(new UserException(msg, false));
	}

	/** Tells the admin about t; the returned Interupt can be thrown to stop quietly. */
	public static Interupt adminReport(Throwable t) {
		ServiceEnv env = get();
		if (env == null) {
			// Without an env the problem is only logged.
			Log.warning(t);
			return new Interupt(t);
		}
		return env.doAdminReport(t);
	}

	/** for use in assert: false (after reporting) when called on a UI thread */
	public static boolean assertNotUIThread() {
		ServiceEnv env = get();
		// With no env there is nothing to check, so the assertion passes.
		return env == null || env.doAssertNotUIThread();
	}

	/** the current env, or null outside one */
	public static ServiceEnv get() {
		if (getter == null) {
			return null;
		}
		try {
			return getter.call();
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/** shows the message to the user */
	public static void report(String msg) {
		report(new UserException(msg, true));
	}

	/** shows the problem to the user */
	public static void report(Throwable t) {
		ServiceEnv env = get();
		if (env == null) {
			Log.warning(t);
		} else {
			env.doReport(t);
		}
	}

	public static void submit(Runnable runnable) {
		executor.submit(runnable);
	}

	protected final List<EyeService> services = new CopyOnWriteArrayList<>();
	protected final StopWatch serviceWatch = new StopWatch("services", false);
	private final List<Future> inits = new CopyOnWriteArrayList<>();
	private volatile boolean started;
	private volatile boolean closed;

	/** adds what identifies this env to a log line */
	public abstract void addToLog(StringBuilder sb);

	/** closes the services that are not global */
	public void close() {
		closed = true;
		for (EyeService service : services) {
			// Global services outlive the env; ServiceUtil.clearGlobalServices closes them.
			if (!service.globalService) {
				service.close();
			}
		}
		services.clear();
	}

	public abstract boolean doAssertNotUIThread();

	public abstract boolean doIsEventThread();

	public abstract void emergencyReport(Object msg);

	public abstract ConnectionService ensureConnectionService();

	public abstract Object ensureRef(Long refId, EyeType dataForType);

	/** the registered service of that class, or a new one registered now */
	public <T extends EyeService> T ensureService(Class<T> serviceClass) {
		T service = getService(serviceClass);
		if (service == null) {
			service = ServiceUtil.create(serviceClass);
			putService(service);
		}
		return service;
	}

	/** the registered service of service's class if there is one, else service, registered now */
	public <T extends EyeService> T ensureService(T service) {
		T found = getService((Class<T>) service.getClass());
		if (found != null) {
			return found;
		}
		putService(service);
		return service;
	}

	public abstract String getLabelForId(long id);

	/**
	 * The service of that class (or a subclass) in this env; failing that, a global service of
	 * that class, which joins this env. Null when there is none.
	 */
	public <T extends EyeService> T getService(Class<T> serviceClass) {
		for (EyeService service : services) {
			// This takes the first match in registration order. A subclass counts, so asking for
			// an abstract base finds its implementation.
			if (serviceClass.isInstance(service)) {
				return serviceClass.cast(service);
			}
		}
		T global = ServiceUtil.getGlobal(serviceClass);
		if (global != null) {
			// The global joins this env's list but is not started here.
			services.add(global);
		}
		return global;
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * Registers the service in place of one of the same class; it starts at once when this env
	 * has already started its services.
	 */
	public void putService(EyeService service) {
		// Removing while iterating is allowed, because the CopyOnWriteArrayList loop walks a
		// snapshot.
		for (EyeService old : services) {
			// Only the exact class is replaced; another subclass of the same base stays
			// registered.
			if (old.getClass() == service.getClass()) {
				services.remove(old);
			}
		}
		services.add(service);
		if (service.globalService) {
			ServiceUtil.putGlobal(service);
		}
		// A service added after startServices starts here, on the calling thread, even with
		// USE_ASYNC.
		if (started) {
			service.start(this);
		}
	}

	public void removeService(EyeService service) {
		services.remove(service);
	}

	/**
	 * Like ensureService, except that with no service registered for an abstract class it
	 * returns null.
	 */
	public <T extends EyeService> T requireService(Class<T> serviceClass) {
		// ServiceUtil.create cannot instantiate an abstract class, so only a lookup is done.
		if (Modifier.isAbstract(serviceClass.getModifiers())) {
			return getService(serviceClass);
		}
		return ensureService(serviceClass);
	}

	/** starts every registered service not started yet, in the background when USE_ASYNC */
	public void startServices() {
		// This is set first, so a putService during the loop starts its own service.
		started = true;
		for (EyeService service : services) {
			// Services that are already started, by ready() or putService, are skipped.
			if (service.isStarting()) {
				continue;
			}
			if (EyeService.USE_ASYNC) {
				inits.add(executor.submit(() -> service.start(this)));
			} else {
				service.start(this);
			}
		}
	}

	/** blocks until the starts begun by startServices are done; a critical failure is thrown */
	public void waitForInits() {
		for (Future init : inits) {
			try {
				init.get();
			} catch (InterruptedException e) {
				throw new Interupt(e);
			} catch (ExecutionException e) {
				// A critical init failure thrown by start surfaces here as the cause.
				throw ExceptionUtil.wrap(e.getCause());
			} finally {
				// Each future is dropped once waited on, failed or not, so a second call neither
				// waits nor throws for it again.
				inits.remove(init);
			}
		}
	}

	protected abstract Interupt doAdminReport(Throwable t);

	/** called before a service blocks waiting on something */
	protected abstract void doNextWaitCheck();

	protected abstract void doReport(Throwable e);

	protected abstract int doScale(int size);

	protected abstract boolean isRunningUI();

	/** stamps the task with the hash of what is current, so that stale results can be dropped */
	protected abstract void setHash(ServiceTask task);
}
