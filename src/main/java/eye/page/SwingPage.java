/*
 * Installs this page's environment services according to the launch mode. A new naming service is
 * always set. Rendering is Swing or a mock depending on whether a UI is used, and the connection
 * is a client or a mock depending on whether a server is used.
 */
package eye.page;

import eye.client.connection.ClientConnectionService;
import eye.service.MockConnectionService;
import eye.swing.SwingRenderingService;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.service.MockRenderingService;
import eye.vodel.service.naming.NamingService;

public abstract class SwingPage extends PageVodel {

	@Override
	protected void conf(Env env, Mode mode) {
		env.setNamingService(new NamingService());
		if (mode.useUi) {
			env.setRenderingService(new SwingRenderingService());
		} else {
			env.setRenderingService(new MockRenderingService());
		}
		if (mode.useServer) {
			env.setConnectionService(new ClientConnectionService());
		} else {
			env.setConnectionService(new MockConnectionService());
		}
	}
}
