package eye.swing;

import eye.util.StringUtil;
import eye.util.swing.BrowserUtil;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Follows links clicked in html panes: web addresses open in the browser, "programRef" links
 * open inside the program, and any other target names a wiki page.
 */
public class EyeHyperlinkListener implements HyperlinkListener {

	@Override
	public void hyperlinkUpdate(HyperlinkEvent e) {
		// Only clicks are followed; entering and leaving a link do nothing.
		if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
			return;
		}
		String value = e.getDescription();
		// Checked in this order: the http prefix also covers https, and the programRef prefix is
		// cut off before launching.
		if (value.startsWith("http")) {
			BrowserUtil.launch(value);
		} else if (value.startsWith("programRef")) {
			S.root.launch(StringUtil.substring(value, "programRef", null));
		} else {
			BrowserUtil.launchWiki(value);
		}
	}
}
