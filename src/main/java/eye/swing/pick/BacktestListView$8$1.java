/*
 * Runs the BacktestControl/clearAll server request in the background. Its done step then logs and
 * calls BacktestListView.updateData with the stored button, which reloads the list with that
 * button as its trigger.
 */
package eye.swing.pick;

import eye.swing.EyeButton;
import eye.swing.EyeWorker;
import eye.util.logging.Log;
import eye.vodel.page.Env;

class BacktestListView$8$1 extends EyeWorker {
    final EyeButton clear;
    final BacktestListView$8 outer;
    
    BacktestListView$8$1(BacktestListView$8 owner, EyeButton eyebutton) {
      super();
      this.outer = owner;
      this.clear = eyebutton;
    }

    protected void doInBackground() {
        Env.getConnectionService().get("BacktestControl/clearAll", null);
    }

    protected void done() {
        Log.config("Finished adding task", "server.backtest");
        BacktestListView.updateData(clear);
    }
}
