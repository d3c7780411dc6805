package eye.swing.term.widget;

import eye.swing.Sizes;

import javax.swing.JToolTip;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * A tooltip that shows several lines: plain text breaks at its newlines, and with a width given
 * the text wraps at that width (in unscaled pixels).
 */
public class JMultiLineToolTip extends JToolTip {

	/** the width to wrap at, 0 for none */
	private final int width;

	public JMultiLineToolTip() {
		this(0);
	}

	public JMultiLineToolTip(int width) {
		this.width = width;
	}

	@Override
	public void setTipText(String text) {
		super.setTipText(toHtml(text));
	}

	private String toHtml(String text) {
		if (text == null) {
			return null;
		}
		boolean html = text.regionMatches(true, 0, "<html>", 0, 6);
		if (html && width == 0) {
			return text;
		}
		String body = html ? text.substring(6) : StringEscapeUtils.escapeHtml4(text).replace("\n", "<br>");
		if (width == 0) {
			return "<html>" + body;
		}
		return "<html><div style='width:" + Sizes.scale(width) + "px'>" + body + "</div>";
	}
}
