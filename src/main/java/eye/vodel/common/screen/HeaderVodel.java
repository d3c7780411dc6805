package eye.vodel.common.screen;

import eye.vodel.Vodel;
import eye.vodel.page.Env;

/**
 * The heading of a page, showing its label. It holds the page's breadcrumbs, so they are
 * normalized (and their clicks handled) with the page.
 */
public class HeaderVodel extends Vodel {

	public HeaderVodel() {
		// Without a current page, the header holds no crumbs.
		if (Env.getPage() != null) {
			add(Env.getPage().crumbs);
		}
	}
}
