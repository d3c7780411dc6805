// Stand-in for com.jidesoft.combobox, written from the project's call sites only.
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JPanel;

/** A panel for picking a colour, which can also be shown in a modal dialog. */
public class ColorChooserPanel extends JPanel {
	/**
	 * This stub wraps Swing's JColorChooser; JIDE's panel shows a grid of colour swatches.
	 */
	private final JColorChooser chooser = new JColorChooser();

	public ColorChooserPanel() {
		super(new BorderLayout());
		add(chooser, BorderLayout.CENTER);
	}

	/**
	 * Shows the chooser in a modal dialog starting at the initial colour, and returns the colour
	 * chosen, or the very initial object when the dialog is cancelled or closed.
	 */
	public Color showColorChooserDialog(Component parent, String title, Color initial) {
		chooser.setColor(initial);
		Color[] chosen = { initial };
		JDialog dialog = JColorChooser.createDialog(parent, title, true, chooser,
				e -> chosen[0] = chooser.getColor(), null);
		dialog.setVisible(true);
		dialog.dispose();
		add(chooser, BorderLayout.CENTER);
		return chosen[0];
	}
}
