// Stand-in for de.javasoft.plaf.synthetica, written from the project's call sites only.
package de.javasoft.plaf.synthetica;

import java.text.ParseException;

/** The standard Synthetica look and feel: Swing's Metal under the Synthetica name. */
public class SyntheticaStandardLookAndFeel extends SyntheticaLookAndFeel {
	public SyntheticaStandardLookAndFeel() throws ParseException {
	}

	@Override
	public String getName() {
		return "SyntheticaStandardLookAndFeel";
	}

	@Override
	public String getID() {
		return "SyntheticaStandardLookAndFeel";
	}

	@Override
	public String getDescription() {
		return "Synthetica standard look and feel (Metal based stand-in)";
	}
}
