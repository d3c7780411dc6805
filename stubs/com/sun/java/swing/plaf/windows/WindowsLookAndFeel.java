// Stand-in for com.sun.java.swing.plaf.windows, written from the call sites of the served jide-oss
// library (its styled label painting checks for this look and feel).
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.basic.BasicLookAndFeel;

/** The Windows look and feel, which JDKs for other systems lack; it is never installed here. */
public abstract class WindowsLookAndFeel extends BasicLookAndFeel {

	/** mnemonics are hidden until Alt is pressed only while this look and feel is installed */
	public static boolean isMnemonicHidden() {
		return false;
	}
}
