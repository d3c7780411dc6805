/*
 * Keeps the navigation trail of the current page as PageLinkVodel children. The vodel's value is
 * the crumb just clicked. The handler added in beginNormalize clears that value and, once
 * canLeavePage allows it, returns to the crumb's page. Moving forward copies the trail, appends
 * the current page and gives that list to the target page's crumbs before running it. Teleporting
 * replaces the trail with the home page alone.
 */
package eye.vodel.common.screen;

import eye.page.stock.HasAccountPage;
import eye.page.stock.HoldingPage;
import eye.page.stock.NavService;
import eye.util.logging.Log;
import eye.vodel.HasValueVodel;
import eye.vodel.Vodel;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

import java.util.ArrayList;
import java.util.List;

public class BreadCrumbsVodel extends HasValueVodel<PageLinkVodel> {
	public BreadCrumbsVodel() {
		setReadOnly(true);
		setLocal(true);
	}

	public void add(int i, Vodel vodel) {
		// Mirrors isAllowed: only page links may be inserted.
		assert vodel instanceof PageLinkVodel;
		super.add(i, vodel);
	}

	public void copyFrom(PageVodel page) {
		// Replaces this trail with copies of the given page's crumbs.
		this.setLinks(page.crumbs.getChildren());
	}

	public PageLinkVodel create(PageVodel page) {
		PageLinkVodel link = new PageLinkVodel(page);
		assert page.getLabel() != null;
		link.setName(page.getName() + "Crumb");
		link.setLabel(page.getLabel());
		add(link);
		return link;
	}

	public PageLinkVodel createPending(String msg) {
		PageLinkVodel link = new PageLinkVodel(msg);
		link.setLabel(msg);
		add(link);
		return link;
	}

	@Override
	public Vodel.Children<PageLinkVodel> getChildren() {
		return (eye.vodel.Vodel.Children<eye.vodel.common.screen.PageLinkVodel>) super
				.getChildren();
	}

	public PageVodel getParentPage() {
		return ((PageLinkVodel) getLastChild()).target;
	}

	public void goBack() {
		goBackTo(((PageLinkVodel) getLastChild()).target);
	}

	public void goBackTo(PageVodel page) {

		try {
			// Collects the links that precede the target; for a trail Home, A, B, going back to A
			// leaves A with crumbs [Home]. A rendered page is restored, and any other page is
			// re-run. If the target is absent, the method throws; a failure is logged, the page
			// restored and the error reported.
			List<PageLinkVodel> set = new ArrayList<PageLinkVodel>();
			for (PageLinkVodel link : getChildren()) {
				if (link.target == page) {
					page.crumbs.setLinks(set);

					if (page.isRendered()) {
						Env.restorePage(page);
					} else {
						page.run();
					}
					return;
				}
				set.add(link);
			}
		} catch (Throwable t) {
			Log.severe(t);
			Env.restorePage(page);
			Env.getRenderingService().report(t);
			return;
		}

		throw new IllegalStateException(page
				+ "was not in my list(" + getChildren()
				+ ") why was I asked to configure it?");
	}

	public boolean goForwardTo(PageVodel vodel) {
		// A page that is already rendered is simply swapped in, and its crumbs are left unchanged.
		HasAccountPage page = (HasAccountPage) vodel;
		if (page.isRendered()) {
			Env.get().mothballPage();
			Env.restorePage(page);
			return true;
		}

		// this will be the new list
		ArrayList<PageLinkVodel> set = new ArrayList<PageLinkVodel>();
		for (PageLinkVodel link : getChildren()) {
			set.add((PageLinkVodel) link.copy());
		}

		// The new trail is the copied links plus a link to the page being left, which is
		// mothballed before the target runs.
		set.add(new PageLinkVodel(Env.getPage()));
		HasAccountPage current = (HasAccountPage) Env.getPage();

		Env.get().mothballPage();

		return goForward(page, current, set);

	}

	public void goForwardTo(PageVodel page, Long id) {
		// The record id must be set before navigation, because the target page runs with it.
		page.setRecordId(id);
		goForwardTo(page);
	}

	@Override
	public boolean isAllowed(Vodel vodel) {
		return vodel instanceof PageLinkVodel;
	}

	@Override
	public void populate(String heartbeat) {
	}

	public void teleportTo(HasAccountPage linked) {
		// The trail becomes only the home link, and the current page is killed rather than
		// mothballed; if the target fails to run, goForward restores home.
		HasAccountPage current = (HasAccountPage) Env.getPage();
		assert !current.isHomeFor(linked);

		HoldingPage home = NavService.get().getHome();

		// set as the sole link
		ArrayList<PageLinkVodel> set = new ArrayList<PageLinkVodel>();
		set.add(new PageLinkVodel(home));
		Env.get().killPage();
		goForward(linked, home, set);
	}

	public void updateOnReload() {
		// Flags each crumb's target page to update on reload, then makes sure the home page
		// exists.
		for (PageLinkVodel vo : getChildren()) {
			vo.target.updateOnReload = true;
		}
		NavService.get().ensureHome();
	}

	protected boolean beginNormalize() {
		super.beginNormalize();
		// ensure that we will always notice a value change
		addValueChangeHandler(new ValueChangeEvent.ValueChangeHandler() {
			@Override
			public void onVodelChange(ValueChangeEvent e) {
				if (!isLive()) {
					assert false : "BreadCrums should not be dead when being normalized";
					return;
				}
				// the link that we clicked on
				PageLinkVodel node = getValue();

				// Cleared before navigating, so clicking the same crumb again still registers as a
				// change.
				setValue(null, false);
				if (node == null || node.target == null)
					return;

				// Navigation happens only through the callback, leaving canLeavePage to decide
				// whether goBackTo runs.
				Env.getPage().canLeavePage(() -> goBackTo(node.target));
			}
		});
		return true;
	}

	protected boolean goForward(HasAccountPage page,
			HasAccountPage current, ArrayList<PageLinkVodel> set) {

		// Crumbs are set before run, so the page starts with its new trail; on failure the
		// previous page is restored, the error is reported lazily and false is returned.
		page.crumbs.setLinks(set);
		try {
			page.run();
			return true;
		} catch (Throwable t) {
			Log.warning(t);
			current.doRestore();
			Env.getRenderingService().lazyReport(t);
			return false;
		}

	}

	private void setLinks(Iterable<PageLinkVodel> list) {
		// always a clean slate
		getChildren().removeAll(false);
		for (PageLinkVodel node : list) {
			add((PageLinkVodel) node.copy());
		}
	}

}
