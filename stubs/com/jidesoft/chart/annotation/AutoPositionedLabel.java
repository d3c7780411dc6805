// Stand-in for com.jidesoft.chart.annotation, written from the project's call sites only.
package com.jidesoft.chart.annotation;

import java.awt.Color;
import java.awt.Font;

/**
 * The text of an axis label, which may be HTML, with its colour and font. A null colour or font
 * means the chart's own.
 */
public class AutoPositionedLabel {

	private final String label;
	private final Color color;
	private Font font;

	public AutoPositionedLabel(String label) {
		this(label, null);
	}

	public AutoPositionedLabel(String label, Color color) {
		this.label = label;
		this.color = color;
	}

	public String getLabel() {
		return label;
	}

	public Color getColor() {
		return color;
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}
}
