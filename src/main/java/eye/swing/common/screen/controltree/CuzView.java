/*
 * Lays out two tree views rendered from the vodel's show and hide children, one above the other,
 * each in a bevelled panel and paired with a transfer object that gets the tree and this view. A
 * refresh event refreshes both trees, so display must run before any refresh arrives.
 */
package eye.swing.common.screen.controltree;

import eye.page.stock.CuzVodel;
import eye.swing.AbstractView;
import eye.swing.EyeDock;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.vodel.event.VodelRefreshEvent;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

public class CuzView extends AbstractView<CuzVodel> implements VodelRefreshEvent.VodelRefreshHandler {

    public CuzTreeView show, hide;
    public CuzHideTransfer hideTransfer;
    public CuzShowTransfer showTransfer;

	@Override
	public void display() {
		setLayout(new MigLayout(MigPanel.layoutLC().fillX()));
		assert vodel != null;
		// The cast relies on renderChild producing a CuzTreeView for these child vodels.
		show = (CuzTreeView) renderChild(vodel.show);
        showTransfer = new CuzShowTransfer(show, this);
		hide = (CuzTreeView) renderChild(vodel.hide);
        hideTransfer = new CuzHideTransfer (hide, this);
        EyePanel jp = new EyePanel(show, new BorderLayout());
		jp.setBorder(BorderFactory.createBevelBorder(1));
        EyePanel jp2 = new EyePanel(hide, new BorderLayout());
		jp2.setBorder(BorderFactory.createBevelBorder(1));
		add(jp,  new CC().growX());
		add(jp2, new CC().growX().newline());
	}

	@Override
	public EyeDock getDock() {
		return dock;
	}

    @Override
    public void onRefresh(VodelRefreshEvent event) {
        show.refresh();
        hide.refresh();
    }
}
