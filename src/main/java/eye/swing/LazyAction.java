package eye.swing;

import eye.vodel.page.Env;

import javax.swing.JComponent;

/** wrap UI commands and it will chill out if UI has changed before it is ready to run
 * (or if the view never shows)
 * 
 */
public abstract class LazyAction implements Runnable {
	int hash;
	
	public LazyAction() {	
		// Records the page hash so a later page change can be detected.
		this.hash = Env.getPageHash();
		SwingRenderingService.runOnEventThread(this, false);
	}
	
	public LazyAction(int mode) {	
		this.hash = Env.getPageHash();
		SwingRenderingService.runOnEventThread(this, mode);
	}
	
	public LazyAction(final JComponent target) {	
		this.hash = Env.getPageHash();
		SwingRenderingService.runOnEventThread(new Runnable() {
			@Override
			public void run() {
				if (S.root == null || LazyAction.this.hash != Env.getPageHash() || ! target.isShowing())
					return;
				LazyAction.this.run();
			}
		}, false);
	}
}
