package eye.swing.term.widget;

import eye.swing.EyeDock;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.stock.EditorView;
import eye.swing.term.OpRenderer;
import eye.vodel.term.RootTermVodel;

import javax.swing.JLabel;

/**
 * A special TermView that represents a full frame for editing a term (as opposed to
 * a component in the parent frame like a property or var view).
 */

public class RootTermView extends TermView {
  private EyeDock dockFrame;

  public RootTermView(RootTermVodel t) {
    super(t);

  }

  public EyeDock getDockFrame() {
    return dockFrame;
  }

  public void prepareToKill() {
    // A transient frame is destroyed outright; any other frame is kept but emptied and shows a
    // loading label.
    if (getDockFrame().isTransient()) {
      try {
        S.root.setPreparingUpdate(true);

        EyeDock nextDock = null;
        // The next frame is chosen before destroying this one, and only when this one is visible.
        if (dockFrame.isShowing()) {
          nextDock = S.docker.getNextFrame(false);
        }

        EyeDock dock = getDockFrame();
        S.docker.destroy(dock.getKey());

        if (!((EditorView) S.root).blockUpdate) {
          if (nextDock != null) {
            S.docker.showFrame(nextDock);
          }

          // TODO: this is a hack
          new LazyAction() {
            public void run() {
              S.setAllowFocus(true);
              S.docker.getActiveFrame().requestFocus();
              S.root.setPreparingUpdate(false);
            }
          };
        }

      }
      finally {
        // JUST IN CASE !
        S.root.setPreparingUpdate(false);
      }
    }
    else {
      getDockFrame().vodel = null;
      getDockFrame().view = null;
      getDockFrame().setContentPane(new JLabel("Loading..."));
    }
  }

  @Override
  public void requestFocus() {
    container.requestFocus();
  }

  
  @Override
  public void rerender() {
    OpRenderer.rerenderChild(this);
  }
  
  @Override
  public void showContextMenu() {
    // do nothing
  }
  
  public void setDockFrame(EyeDock dockFrame) {
    this.dockFrame = dockFrame;
    // Links both ways, so the frame's view points back to this view.
    this.dockFrame.view = this;
  }

}
