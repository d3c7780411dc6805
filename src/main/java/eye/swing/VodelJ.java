package eye.swing;

import eye.vodel.Vodel;

import javax.swing.JComponent;

/**
 * The renderer of every vodel without a renderer of its own: it creates the view registered for
 * the vodel's type (ClassMap with suffix "View") and has it show the vodel.
 */
public class VodelJ implements SwingRenderer {

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public JComponent renderWidget(Vodel vodel, SwingRenderingService service) {
		AbstractView view = service.views.create(vodel);
		// The view is created empty; renderView makes it show this vodel before it is returned.
		view.renderView(vodel);
		return view;
	}
}
