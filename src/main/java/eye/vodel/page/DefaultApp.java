package eye.vodel.page;

import eye.page.stock.HoldingPage;

/**
 * The desktop program. It opens the home page, which falls back to the login page when no user
 * is present.
 */
public class DefaultApp extends AbstractApp {

	/**
	 * Created when the class loads; main starts this shared instance.
	 */
	public static final AbstractApp instance = new DefaultApp();

	@Override
	protected PageVodel createFirstPage() {
		return new HoldingPage();
	}

	public static void main(String... args) {
		instance.start();
	}
}
