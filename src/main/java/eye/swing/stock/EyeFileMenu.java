/*
 * Builds the File menu for account pages. The constructor adds Save, Open, New, Reload and Exit,
 * and adds Save as and Restore autosave only when the given view is an EditorView.
 * doRenderWithData later sets the mnemonic and appends Delete unless the current page is being
 * browsed. Each item calls the current page view or a page-level service.
 */
package eye.swing.stock;

import eye.page.stock.HasAccountPage;
import eye.page.stock.NavService;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.menu.EyeMenuItem;
import eye.transfer.EyeType;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.service.RenderingService;

import java.awt.event.ActionEvent;

public class EyeFileMenu extends HasAccountMenu {
	protected final String target;
	protected final String imageUrl;
	
	PageVodel testRestore;

	/**
	 * The parameter is a view and is used only to decide whether the editor-only items are added.
	 */
	public EyeFileMenu(HasAccountView vodel, EyeType type) {
		super("File");
		this.imageUrl = type.name() + ".png";
		this.target = type.label();
		createSave();
		if (vodel instanceof EditorView) {
			createSaveAs();
		}
		createLoad();
		createNew();
		addSeparator();
		createReload();
		if (vodel instanceof EditorView) {
			createRestore();
		}
		addSeparator();
		EyeMenuItem item = new EyeMenuItem("Exit") {
			@Override
			public void actionPerformed(ActionEvent event) {
				System.exit(0);
			}
		};
		add(item);
	}

	/**
	 * Delete is added here after Exit, below a separator, and only for pages that are not being
	 * browsed.
	 */
	public void doRenderWithData() {
		boolean imported = isImported();
		setMnemonic('f');
		if (!imported) {
			addSeparator();
			createDelete();
		}
	}

	protected void createDelete() {
		new EyeMenuItem("Delete ", this) {
			@Override
			public void actionPerformed(ActionEvent event) {
				getPageView().deletePage();
			}
		};
	}

	protected void createLoad() {
		new EyeMenuItem("Open ", "control O", this) {
			public void actionPerformed(ActionEvent event) {
				// Shows the home frame at once and then again through a LazyAction constructed
				// with 300.
				doOpen();
				new LazyAction(300) {
					public void run() {
						doOpen();
					}
				};
			}
		};
	}

	protected void createNew() {
		new EyeMenuItem("New ", null,  this) {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Loads with a null id only after canLeavePage lets the user leave the current
				// page.
				RenderingService.get().canLeavePage(() ->  Env.getPage().load((Long) null));
			}
		};
	}

	protected void createSave() {
		new EyeMenuItem("Save ", "control S", this) {
			@Override
			public void actionPerformed(ActionEvent event) {
				getPageView().savePage();
			}
		};
	}

	protected void createSaveAs() {
		new EyeMenuItem("Save as ", "control alt S", this) {
			@Override
			public void actionPerformed(ActionEvent event) {
				((EditorView) getPageView()).savePageAs();
			}
		};
	}
	
	/**
	 * True only when the current page is a HasAccountPage with browsing set. It is false for any
	 * other page.
	 */
	protected boolean isImported() {
		boolean imported = false;
		if (Env.getPage() instanceof HasAccountPage) {
			imported = ((HasAccountPage) Env.getPage()).browsing;
		}
		return imported;
	}

	private void createReload() {
		new EyeMenuItem("Reload ", "F5", this) {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Flags navigation for update before the page view reloads.
				NavService.get().needsUpdate = true;
				getPageView().reload(false);
			}
		};
	}

	private void createRestore() {
		new EyeMenuItem("Restore autosave ", this) {
			@Override
			public void actionPerformed(ActionEvent event) {
				new AutosaveDialog().display();
			}
		};
	}
	
	private void doOpen() {
		S.docker.showFrame(getPageView().home);
	}

}
