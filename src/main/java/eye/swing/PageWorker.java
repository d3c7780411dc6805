/*
 * Runs page-bound work through a SwingWorker, starting as soon as it is constructed. It records
 * the page hash on start and registers itself in S.root.workers so PageView.cancelWorkers can
 * cancel it. doInBackground failures are stored and sent to handleThrowable in done, and doCleanup
 * follows. Work is dropped when the page hash no longer matches the one recorded while the current
 * page is live.
 */
package eye.swing;

import eye.service.EyeService;
import eye.util.charactoristic.Cancelable;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import javax.swing.SwingWorker;

public abstract class PageWorker implements Cancelable {

  public PageWorker() {
    execute();
  }

  public boolean USE_EVENT_THREAD_DEBUG;
  public Throwable throwable;
  public boolean canceled;
  private SwingWorker realWorker;

  @Override
  public void cancel() {
    canceled = true;
    // realWorker is set in execute; if execute returned early because canceled was already set, it
    // is still null.
    realWorker.cancel(true);
  }

  /**
   * Cleanup hook, called once the worker has finished, failed or been canceled.
   */
  public void doCleanup() {

  }

  public boolean isCanceled() {
    return canceled || realWorker.isCancelled();
  }

  public boolean isInProgress() {
    return !realWorker.isCancelled() && !realWorker.isDone();
  }

  protected abstract void doInBackground();

  protected void done() {

  }

  protected void handleThrowable(Throwable e) {
    throwable = e;
    doCleanup();
    Env.getRenderingService().report(e);
  }

  private void execute() {
    if (canceled) {
      Log.warning("How did we get to canceled?");
      return;
    }
    final int currentPageHash = Env.getPageHash();
    realWorker = new SwingWorker() {

      @Override
      protected Object doInBackground() throws Exception {
        try {
          // isStillOnPage is true when the page hash has changed and the current page is live; in
          // that case the work is skipped and the worker is cancelled.
          if (isStillOnPage(currentPageHash)) {
            PageWorker.this.cancel();
            Log.config("Exiting worker due to different page hash", "control.flow");
            return null;
          }
          PageWorker.this.doInBackground();
        } catch (Throwable e) {
          // Only the first throwable is kept, and only if no cancel happened first; it also marks
          // the worker as cancelled.
          if (!canceled) {
            throwable = e;
            canceled = true;
          }
        }

        return null;
      }

      @Override
      protected final void done() {
        // The worker leaves the page's list whether it succeeded, failed or was cancelled.
        if (S.root != null && S.root.workers != null) {
          S.root.workers.remove(PageWorker.this);
        }
        if (isStillOnPage(currentPageHash)) {
          Log.config("Exiting worker not on current page", "control.flow");
          PageWorker.this.canceled = true;
          return;
        }

        // A stored throwable takes precedence over cancellation and over the subclass's done.
        if (throwable != null) {
          handleThrowable(throwable);
          doCleanup();
          return;
        }
        if (isCanceled()) {
          doCleanup();
          return;
        }
        try {
          PageWorker.this.done();
          doCleanup();
        } catch (Throwable e) {
          handleThrowable(e);
        }
      }
    };
    S.root.workers.add(this);

    // The work runs synchronously, on the calling thread, when EyeService.USE_ASYNC is off or
    // USE_EVENT_THREAD_DEBUG is set.
    boolean async = !EyeService.USE_ASYNC ? false : !USE_EVENT_THREAD_DEBUG;
    if (async) {
      realWorker.execute();
    } else {
      doInBackground();
      done();
      doCleanup();
    }
  }

  private boolean isStillOnPage(int hash) {
    return hash != Env.getPageHash() && Env.getPage().isLive();
  }
}
