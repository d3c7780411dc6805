package eye.swing.stock;

import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.swing.SwingRenderingService;
import eye.util.StringUtil;
import eye.vodel.page.Env;

/**
 * Opens an item of the account from a "programRef" link in html: the link names the item by its
 * record id, or by its name in the account's explorer.
 */
public class AccountLauncher {

	public void launch(String uniqueId) {
		// A null id is treated as empty. Spaces around the id are ignored.
		final String target = uniqueId == null ? "" : uniqueId.trim();
		final LoadTreeVodel.LoadNode node = find(target);
		if (node == null) {
			SwingRenderingService.get().report("<HTML>Cannot find <b>" + target + "</b>. Perhaps it was deleted?");
			return;
		}
		// The item opens only once the current page agrees to be left.
		Env.getPage().canLeavePage(() -> NavService.get().goForward(node));
	}

	private LoadTreeVodel.LoadNode find(String target) {
		NavService nav = NavService.get();
		// The navigation is made ready before any lookup, even for an empty target.
		nav.ready();
		if (StringUtil.isEmpty(target)) {
			return null;
		}
		// All digits means a record id, so "123" is looked up as id 123 and "a1" as a name. More
		// than 19 digits overflows a long, and parseLong throws.
		if (target.chars().allMatch(Character::isDigit)) {
			return nav.getLoadNode(Long.parseLong(target));
		}
		return nav.getLoadNode(target);
	}

}
