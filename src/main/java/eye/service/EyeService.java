package eye.service;

import eye.util.ExceptionUtil;
import eye.util.Interupt;
import eye.util.StopWatch;
import eye.util.logging.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

/**
 * Base of every service. start(env) makes a service live; init() runs once, either at start or,
 * with useLazyInit, at the first ready(). Background work runs as ServiceTasks, one at a time per
 * named MyLock; a newer task on a lock supersedes the older one.
 */
public abstract class EyeService {

	/** When false, tasks run on the calling thread instead of in the background. */
	public static boolean USE_ASYNC = true;
	/** When false, every service runs init at start, even one that asks for lazy init. */
	public static boolean USE_LAZY_INIT = true;

	/**
	 * The state only moves forward: created, starting, initializing, then ready or failed.
	 */
	private enum State {
		created, starting, initializing, ready, failed
	}

	/**
	 * A named lock: tasks submitted under the same name run one after the other, and the last one
	 * submitted is the current task. Creating a lock registers it with its service.
	 */
	public class MyLock {
		final String name;
		final ReentrantLock lock = new ReentrantLock();
		volatile ServiceTask current;

		public MyLock(String name) {
			this.name = name;
			// This call may happen inside locks() while addLocks runs; the map is assigned before
			// that, so it does not recurse.
			locks().put(name, this);
		}

		@Override
		public String toString() {
			return getName() + "." + name;
		}
	}

	/** One instance is shared by every env until ServiceUtil.clearGlobalServices(). */
	protected boolean globalService;
	/** init waits for the first ready() instead of running at start */
	protected boolean useLazyInit;
	public volatile boolean closed;
	protected StopWatch watch = new StopWatch(getClass().getSimpleName(), false);

	private volatile State state = State.created;
	private Throwable initError;
	private final Object initLock = new Object();
	private final Object guard = new Object();
	private Map<String, MyLock> locks;
	private final List<Runnable> pending = new ArrayList<>();

	/**
	 * Runs the runnable once init has finished: at once, on the calling thread, when the service is
	 * already ready. Background tasks (e.g. a slow lazy one) do not hold it back.
	 */
	public void addPending(Runnable runnable) {
		// The check and the add share guard with runPendingWhenIdle. A runnable is either queued
		// before the pending list is drained, or it sees ready and runs below, so none is lost.
		synchronized (guard) {
			if (!isReady()) {
				pending.add(runnable);
				return;
			}
		}
		// It runs outside guard, so the runnable may call back into the service.
		runnable.run();
	}

	/** cancels the current task of every lock */
	public void cancel() {
		List<MyLock> all;
		synchronized (guard) {
			// The locks are copied under guard, so cancel(name) runs without holding it.
			all = new ArrayList<>(locks().values());
		}
		for (MyLock lock : all) {
			cancel(lock.name);
		}
	}

	/**
	 * Marks the current task of the lock as cancelled: it does not start if still queued, and
	 * isCancelling() tells a running one to stop.
	 */
	public void cancel(String lockName) {
		ServiceTask task = requireLock(lockName).current;
		if (task != null) {
			task.cancelled = true;
		}
	}

	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		doClose();
	}

	public String getName() {
		return getClass().getSimpleName();
	}

	/** A critical service that fails init stops whoever started it; others are only reported. */
	public boolean isCritical() {
		return false;
	}

	public boolean isReady() {
		return state == State.ready;
	}

	/** true once start has been called */
	public boolean isStarting() {
		return state != State.created;
	}

	public boolean isUpdated() {
		return isReady();
	}

	/**
	 * Blocks until init has run, running it here when nobody has yet, and until the current task of
	 * the "init" lock (a record's load, say) has finished. A failed init of a critical service is
	 * thrown again on every call; another service's failure was only reported.
	 */
	public void ready() {
		if (state != State.ready) {
			if (state == State.created) {
				// A service that was never started is started in the current env first.
				start(ServiceEnv.get());
			}
			// This blocks on initLock while another thread initializes. It returns at once if init
			// already ran, or if this thread is inside init.
			doInit();
			if (state == State.failed && isCritical()) {
				throw ExceptionUtil.wrap(initError);
			}
		}
		MyLock init = locks().get("init");
		ServiceTask loading = init == null ? null : init.current;
		// Waiting on the "init" task lets ready() also cover loading done in the background. await
		// returns at once on the thread running that task.
		if (loading != null) {
			loading.await();
		}
	}

	/** runs the runnable in the background, after the earlier tasks of the named lock */
	public void runLazy(final String lockName, final Runnable runnable) {
		new ServiceTask(this, lockName) {
			@Override
			protected void runTask() {
				runnable.run();
			}
		}.submit(null);
	}

	/** Makes the service live in env; init runs now unless it is lazy. Later calls do nothing. */
	public void start(ServiceEnv env) {
		// Only the first caller gets past this point; the state changes under initLock.
		synchronized (initLock) {
			if (state != State.created) {
				return;
			}
			state = State.starting;
		}
		// Init runs now when either flag says not to be lazy.
		if (!useLazyInit || !USE_LAZY_INIT) {
			doInit();
		}
		if (env != null) {
			env.serviceWatch.report("started " + getName(), false);
		}
	}

	@Override
	public String toString() {
		return getName();
	}

	/** the locks every service has; subclasses add theirs after calling super */
	protected void addLocks() {
		new MyLock("init");
		new MyLock("update!");
		new MyLock("save");
	}

	protected void checkForClose() {
		if (closed) {
			throw new Interupt(getName() + " is closed");
		}
	}

	protected void checkIfUIThread() {
		assert ServiceEnv.assertNotUIThread();
	}

	protected void config(String message) {
		Log.config(message, ServiceUtil.getCat(getClass()));
	}

	/** cancels the tasks and drops the pending runnables; subclasses release their resources */
	protected void doClose() {
		cancel();
		synchronized (guard) {
			pending.clear();
		}
	}

	/** runs the task now, on the calling thread */
	protected Future doSubmitEager(final ServiceTask task) {
		FutureTask<Object> future = new FutureTask<>(() -> runReporting(task), null);
		// FutureTask.run runs on this thread. runReporting handles failures, so the future never
		// completes exceptionally.
		future.run();
		return future;
	}

	/** queues the task on the shared executor */
	protected Future doSubmitLazy(final ServiceTask task) {
		return ServiceEnv.executor.submit(() -> runReporting(task));
	}

	/** the latest task submitted under the lock */
	protected ServiceTask getTask(String lockName) {
		return requireLock(lockName).current;
	}

	protected void info(String message) {
		Log.info(message, ServiceUtil.getCat(getClass()));
	}

	protected abstract void init();

	/** called with a failure of this service's work; by default it is logged */
	protected void onThrowable(Throwable e) {
		Log.warning(getName() + " failed", ServiceUtil.getCat(getClass()), e);
	}

	protected void setLogLevel(Level level) {
		Log.setLevel(this, level);
	}

	final MyLock requireLock(String lockName) {
		MyLock lock;
		synchronized (guard) {
			lock = locks().get(lockName);
		}
		if (lock == null) {
			throw new IllegalStateException(getName() + " has no lock " + lockName + "; add it in addLocks()");
		}
		return lock;
	}

	/** makes task the current task of its lock and runs it, in the background when USE_ASYNC */
	final Future submit(ServiceTask task) {
		task.lock = requireLock(task.taskName);
		// The task becomes current before it is queued, so from here on any older task on the lock
		// sees isCancelling().
		task.lock.current = task;
		if (USE_ASYNC) {
			return doSubmitLazy(task);
		}
		return doSubmitEager(task);
	}

	final void taskDone() {
		runPendingWhenIdle();
	}

	private void doInit() {
		Throwable failure;
		synchronized (initLock) {
			// another thread that initialized meanwhile, or this thread calling back from init
			if (state != State.starting) {
				return;
			}
			state = State.initializing;
			StopWatch initWatch = new StopWatch(getName() + ".init", false);
			try {
				init();
				state = State.ready;
			} catch (Throwable t) {
				// The failure is kept so that ready() on a critical service can throw it again.
				initError = t;
				state = State.failed;
			}
			initWatch.report("init done", false);
			failure = initError;
		}
		// A failed init never becomes ready, so pending runnables stay queued until close clears
		// them.
		if (failure != null) {
			if (isCritical()) {
				throw ExceptionUtil.wrap(failure);
			}
			ServiceEnv.adminReport(failure);
			return;
		}
		runPendingWhenIdle();
	}

	private Map<String, MyLock> locks() {
		synchronized (guard) {
			if (locks == null) {
				// The map is assigned before addLocks, which reaches back here through the MyLock
				// constructors.
				locks = new LinkedHashMap<>();
				addLocks();
			}
			return locks;
		}
	}

	private void runPendingWhenIdle() {
		List<Runnable> toRun;
		synchronized (guard) {
			// The list is copied and cleared under guard and run outside it, so each runnable runs
			// once and may add more work.
			if (!isReady() || pending.isEmpty()) {
				return;
			}
			toRun = new ArrayList<>(pending);
			pending.clear();
		}
		for (Runnable runnable : toRun) {
			try {
				runnable.run();
			} catch (Throwable e) {
				// A failing runnable is reported and does not stop the rest.
				ServiceEnv.report(e);
			}
		}
	}

	private void runReporting(ServiceTask task) {
		try {
			task.run();
		} catch (Throwable e) {
			// The failure is reported to the user and passed to onThrowable; it never reaches the
			// future.
			ServiceEnv.report(e);
			onThrowable(e);
		}
	}
}
