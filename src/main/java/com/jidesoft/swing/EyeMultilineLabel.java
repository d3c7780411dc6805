package com.jidesoft.swing;

/**
 * The program's multi-line label: jide's read-only text area that looks like a label, kept in
 * jide's package beside it.
 */
public class EyeMultilineLabel extends MultilineLabel {

	/**
	 * Takes the label's text; everything else is as MultilineLabel sets it up.
	 */
	public EyeMultilineLabel(String text) {
		super(text);
	}
}
