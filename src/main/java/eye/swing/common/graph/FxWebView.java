/*
 * Embeds a JavaFX WebView in a Swing panel, shows given HTML in it, and sends link clicks out of
 * the page. display builds the view and engine on the FX thread, and doAction loads markup into
 * that engine. setHtml hands markup to the inherited action, and showInBalloon wraps the panel in
 * a resizable, movable popup. After each load succeeds, every anchor gets a listener that cancels
 * the page's own navigation and passes the href to clickOnLink on the Swing event thread.
 */
package eye.swing.common.graph;

import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.PartialLineBorder;

import eye.swing.Colors;
import eye.swing.EyeFxPanel;
import eye.swing.EyeSwingUtil;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.widget.EyeBorderPanel;
import eye.util.logging.Log;
import eye.util.swing.BrowserUtil;

import java.awt.Dimension;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class FxWebView extends EyeFxPanel {

	public WebView webView;
	public WebEngine engine;

	public void setHtml(String html) {
		if (html == null) {
			// A null argument shows an empty document.
			html = "<html><body/>";
		}
		action(html);
	}

	public void showInBalloon(int w, int h) {
		JidePopup popup = new JidePopup();
		popup.setResizable(true);
		popup.setMovable(true);
		popup.setPopupBorder(new PartialLineBorder(Colors.alertBorder.darker(),
				2, true));
		popup.setBackground(Colors.alertBorder);
		EyeBorderPanel box = new EyeBorderPanel();
		box.center(this);
		popup.setContentPane(box);
		popup.setPreferredSize(new Dimension(w, h));
		popup.showPopup(0, EyeSwingUtil.getActiveWindow());
	}

	@Override
	protected void display() {
		assert Platform.isFxApplicationThread();
		Log.config("Display", "control.flow");

		webView = new WebView();
		Log.config("Created Web View", "control.flow");
		engine = webView.getEngine();
		assert engine != null;

		add(webView);
		Log.config("Added Web View", "control.flow");

		Log.config("enabled javascript", "control.flow");
		engine
				.getLoadWorker()
				.stateProperty()
				.addListener(
						(observable, oldValue, newValue) -> {
							// Listeners are attached after every successful load, since each load
							// brings a new document.
							if (newValue == Worker.State.SUCCEEDED) {
								// route link clicks through clickOnLink
								EventListener listener = new EventListener() {
									@Override
									public void handleEvent(Event ev) {
										// Cancelling the event keeps the WebView from following
										// the link itself.
										ev.stopPropagation();
										ev.preventDefault();

										Element el = (Element) ev.getCurrentTarget();
										String url = el.getAttribute("href");
										// clickOnLink opens Swing views, so it is handed to the
										// Swing event thread.
										SwingRenderingService
												.runOnEventThread(
														() -> clickOnLink(url),
														false);
									}
								};
								// Only anchors present when loading finishes get the listener.
								NodeList nl = engine.getDocument().getElementsByTagName("a");
								for (int i = 0; i < nl.getLength(); i++) {
									EventTarget et = (EventTarget) nl.item(i);
									et.addEventListener("click", listener,
											false);
								}
							}
						});

	}

	@Override
	protected void doAction(String newHtml) {
		assert Platform.isFxApplicationThread();
		Log.fine("Do load", "control.flow");
		assert newHtml != null;
		assert engine != null;
		engine.loadContent(newHtml);
	}

	private void clickOnLink(String url) {
		// URLs containing "backtest" open inside the app's docker; all others go to the system
		// browser.
		if (url.contains("backtest")) {
			S.docker.showUrl(url);
		} else {
			BrowserUtil.launch(url);
		}
	}

}
