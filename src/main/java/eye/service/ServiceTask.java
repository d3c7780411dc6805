package eye.service;

import eye.util.Interupt;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * A piece of a service's background work, run under the service's lock of the same name. Only the
 * latest task submitted under a lock is current; an older one sees isCancelling() and should stop.
 */
public abstract class ServiceTask implements Runnable {

	private final EyeService service;
	final String taskName;
	/** page hash at submission, stamped by the env */
	public int currentHash;
	volatile boolean cancelled;
	EyeService.MyLock lock;
	private Future waitFor;
	private final CountDownLatch finished = new CountDownLatch(1);

	public ServiceTask(EyeService service, String taskName) {
		this.service = service;
		this.taskName = taskName;
	}

	/** cancelled, superseded by a newer task on the same lock, or the service closed */
	public boolean isCancelling() {
		// lock is null until submit, so a task that was never submitted is cancelling only when
		// cancelled or closed.
		return cancelled || service.closed || (lock != null && lock.current != this);
	}

	/**
	 * Waits for the future given to submit, then runs runTask while holding the lock, unless the
	 * task was cancelled first.
	 */
	@Override
	public void run() {
		try {
			// A task cancelled while queued ends here without waiting or locking. The finally
			// block still counts down and calls taskDone.
			if (cancelled) {
				return;
			}
			if (waitFor != null) {
				try {
					// If waitFor fails or the wait is interrupted, this task does not run.
					waitFor.get();
				} catch (InterruptedException | ExecutionException e) {
					throw new Interupt(e);
				}
			}
			lock.lock.lock();
			try {
				if (!cancelled && !service.closed) {
					// A superseded task that was not cancelled still runs; it should check
					// isCancelling() itself.
					runTask();
				}
			} finally {
				lock.lock.unlock();
			}
		} finally {
			// This always counts down, so await never blocks on a task that was dropped or failed.
			finished.countDown();
			service.taskDone();
		}
	}

	/** waits until the task has run or been dropped; at once on the thread that runs it */
	void await() {
		// A task of this lock waiting on this lock's task would wait for itself.
		if (lock != null && lock.lock.isHeldByCurrentThread()) {
			return;
		}
		try {
			finished.await();
		} catch (InterruptedException e) {
			throw new Interupt(e);
		}
	}

	/**
	 * Makes this the current task of its lock and hands it to the service; it runs after waitFor
	 * (may be null) completes.
	 */
	public Future submit(Future waitFor) {
		this.waitFor = waitFor;
		ServiceEnv env = ServiceEnv.get();
		if (env != null) {
			// The hash is stamped before the task is queued, so it reflects the page when the task
			// was asked for.
			env.setHash(this);
		}
		return service.submit(this);
	}

	@Override
	public String toString() {
		return service.getName() + ":" + taskName;
	}

	protected abstract void runTask();
}
