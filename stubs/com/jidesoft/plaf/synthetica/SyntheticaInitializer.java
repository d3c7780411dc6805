// Stand-in for com.jidesoft.plaf.synthetica, written from the project's call sites only.
package com.jidesoft.plaf.synthetica;

import com.jidesoft.plaf.LookAndFeelFactory;

import javax.swing.UIDefaults;

/**
 * Sets up the UI defaults for JIDE components under the Synthetica look and feel. The stand-in
 * look and feel is Metal underneath, whose defaults the JIDE extension already covers, so there is
 * nothing to add.
 */
public class SyntheticaInitializer implements LookAndFeelFactory.UIDefaultsInitializer {
	@Override
	public void initialize(UIDefaults defaults) {
	}
}
