package eye.swing.term;

import eye.swing.SwingRenderer;
import eye.swing.SwingRenderingService;
import eye.vodel.Vodel;
import eye.vodel.term.StrategyVodel;

import javax.swing.JComponent;

/**
 * Renders a strategy: its StrategyView puts each of its root terms in a dock of its own.
 */
public class StrategyJ implements SwingRenderer {

	@Override
	public JComponent renderWidget(Vodel vodel, SwingRenderingService service) {
		StrategyView view = new StrategyView();
		view.renderView((StrategyVodel) vodel);
		return view;
	}
}
