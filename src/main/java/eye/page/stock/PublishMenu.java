/*
 * Builds the "Publish" menu for the current page. It offers export for debugging accounts, a blog
 * post link, screenshot items with size options, and a REST URL item on screener pages. Each item
 * is added in the constructor, and each acts through its actionPerformed.
 */
package eye.page.stock;

import eye.client.connection.ClientConnectionService;
import eye.client.service.stock.EqClientAuthService;
import eye.service.AuthService;
import eye.service.ServiceEnv;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.menu.EyeMenu;
import eye.swing.menu.EyeMenuItem;
import eye.swing.stock.DataEditorView;
import eye.swing.stock.HasAccountMenu;
import eye.util.EncryptUtil;
import eye.util.FileUtil;
import eye.util.swing.ClipboardUtil;
import eye.util.swing.ScreenshotUtil;
import eye.vodel.page.Env;

import java.awt.event.ActionEvent;

public class PublishMenu extends HasAccountMenu {
	public PublishMenu() {
		super("Publish");
		createPublish();

		createWriteBlog();

		createScreenshots();

		createRestAPI();
	}

	protected void createPublish() {

		// Shown only on a DataEditorView, not on a Mac, and only for debugging accounts.
		if (getPageView() instanceof DataEditorView) {
			if (!FileUtil.isMac()) {
				if (EqClientAuthService.get().isDebuggingAccount()) {
					new EyeMenuItem("Export", null, this) {
						@Override
						public void actionPerformed(ActionEvent ae) {
							getPageView().createExporter().export(getPageView());

						}
					};
				}
			}
		}
	}

	/** Copies a REST URL for the saved screener to the clipboard. */
	protected void createRestAPI() {
		// Added only when the current page is a PickFilterPage.
		if (

		Env.getPage() instanceof PickFilterPage) {

			EyeMenuItem mi = new EyeMenuItem("Publish for Rest API", this) {
				@Override
				public void actionPerformed(ActionEvent ae) {

					// An unsaved screener has no record id, so the item only reports and stops.
					Long id = Env.getPage().getRecordId();

					if (id == null) {
						ServiceEnv.report("Screener must be saved");
						return;
					}

					assert id != null;

					// Joins the record id and record type name with "#" before encrypting.
					String screener = id + "#" + Env.getPage().getRecordType().name();

					// The user name and password are joined with "#" and passed through
					// EncryptUtil.encrypt before going into the URL.
					String security = AuthService.get().getUserName() + "#" + AuthService.get().getPassword();

					security = EncryptUtil.encrypt(security);
					screener = EncryptUtil.encrypt(screener);

					String urlBase = "www.northwind-trading.example/rest/get?key=";
					String url = urlBase + security + "&screener=" + screener + "&date=2014-12-30&metadata=false";

					// The finished URL is only copied to the clipboard and reported, not opened.
					ClipboardUtil.copyToClipboard(url);

					ServiceEnv.report(
							"The URL used to access your stock screener has been pasted to your clipboard");

				}
			};
			add(mi);
		}
	}

	protected void createScreenshots() {

		// The full-page screenshot item is left out on Macs; the tab screenshot item below is
		// always added.
		if (!FileUtil.isMac()) {
			new EyeMenuItem("Screenshot", "F7", this) {
				@Override
				public void actionPerformed(ActionEvent ae) {
					SwingRenderingService.get().createPageScreenshot();

				}
			};
		}

		new EyeMenuItem("Screenshot Tab", "F8", this) {
			@Override
			public void actionPerformed(ActionEvent ae) {
				S.docker.getActiveFrame().callScreenshot();

			}
		}.setToolTipText("Screenshot single tab");

		// Submenu items set the shared screenshotOptions; null selects the original size.
		EyeMenu custom = new EyeMenu("Screenshot Options");

		new EyeMenuItem("Use Original size", custom) {
			@Override
			public void actionPerformed(ActionEvent ae) {
				SwingRenderingService.get().screenshotOptions = null;

			}
		};

		new EyeMenuItem("Use Blog Size(900px width)", custom) {
			@Override
			public void actionPerformed(ActionEvent ae) {
				SwingRenderingService.get().screenshotOptions = ScreenshotUtil.Options.blog;

			}
		};

		new EyeMenuItem("Use Medium Size(400px width)", custom) {
			@Override
			public void actionPerformed(ActionEvent ae) {
				SwingRenderingService.get().screenshotOptions = ScreenshotUtil.Options.medium;

			}
		};

		new EyeMenuItem("Use Small Size(200px width)", custom) {
			@Override
			public void actionPerformed(ActionEvent ae) {
				SwingRenderingService.get().screenshotOptions = ScreenshotUtil.Options.small;

			}
		};

		add(custom);
	}

	private void createWriteBlog() {
		new EyeMenuItem("Write a blog post", null, this) {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Opens the website login aimed at the new-post page.
				ClientConnectionService.get().websiteLogin("wp-admin/post-new.php");
			}
		};

	}
}
