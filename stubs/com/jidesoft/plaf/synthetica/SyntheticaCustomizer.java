// Stand-in for com.jidesoft.plaf.synthetica, written from the project's call sites only.
package com.jidesoft.plaf.synthetica;

import com.jidesoft.plaf.LookAndFeelFactory;

import javax.swing.UIDefaults;

/**
 * Adjusts the UI defaults of JIDE components under the Synthetica look and feel. The stand-in
 * look and feel is Metal underneath, whose defaults the JIDE extension already covers, so there is
 * nothing to change.
 */
public class SyntheticaCustomizer implements LookAndFeelFactory.UIDefaultsCustomizer {
	@Override
	public void customize(UIDefaults defaults) {
	}
}
