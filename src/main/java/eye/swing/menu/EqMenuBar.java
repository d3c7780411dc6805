/*
 * Builds the application menu bar. The debug menu is added only for debugging accounts, and a
 * 5-pixel border marks non-production connections: blue for testing, green for localhost, red for
 * any other flavor. The background is painted with a shared gradient, and doRenderWithData
 * forwards to each EyeMenu.
 */
package eye.swing.menu;

import eye.client.service.stock.EqClientAuthService;
import eye.service.ConnectionService;
import eye.swing.Colors;
import eye.swing.PageView;
import eye.vodel.page.Env;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JMenuBar;
import javax.swing.border.LineBorder;

public class EqMenuBar extends JMenuBar {

	public EqMenuBar(PageView pageView) {

		if (EqClientAuthService.get().isDebuggingAccount()) {
			add(new DebugMenu(pageView));
		}

		ConnectionService connectionService = Env.getConnectionService();
		ConnectionService.Flavor flavor = connectionService.getFlavor();
				
		// A null or prod flavor gets no border, so production looks unmarked.
		if (flavor != null  && flavor != ConnectionService.Flavor.prod) {
			Color color;
			switch (Env.getConnectionService().getFlavor()) {
			case testing:
				color = Color.blue;
				break;
			case localhost:
				color = Color.green;
				break;
			default:
				color = Color.red;
			}
			setBorder(new LineBorder(color, 5));
		}

	}

	public void doRenderWithData() {
		// Menus that are not EyeMenu are skipped, as only EyeMenu has doRenderWithData.
		for (int n = 0; n < getMenuCount(); n++) {
			if (getMenu(n) instanceof EyeMenu) 				
				((EyeMenu) getMenu(n)).doRenderWithData();
		}

	}

	public GradientPaint background;

	/**
	 * handles painting of gradient
	 */
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The shared gradient is given this bar's current height before it is used, so the fill
		// spans the whole bar after a resize.
		Colors.Page.menuBarUI.setHeight(getHeight());
		Graphics2D g2d = (Graphics2D) g;
		g2d.setPaint(Colors.Page.menuBarUI.gradient);
		g2d.fillRect(0, 0, getWidth(), getHeight());
	}
}
