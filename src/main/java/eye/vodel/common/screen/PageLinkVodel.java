package eye.vodel.common.screen;

import eye.vodel.Vodel;
import eye.vodel.page.PageVodel;

/**
 * A link to a page, as shown in the bread crumbs. Links are never registered by name.
 */
public class PageLinkVodel extends Vodel {

	/** the page linked to; null for a link that is still pending */
	public PageVodel target;

	/** a link to the given page, labelled like it */
	public PageLinkVodel(PageVodel target) {
		// target must not be null, because its label is read below.
		setLocal(true);
		this.target = target;
		// The label is copied once, so renaming the page later does not change the link.
		setLabel(target.getLabel());
	}

	/** a pending link, with no page yet */
	public PageLinkVodel(String label) {
		setLocal(true);
		setLabel(label);
	}

}
