// Stand-in for com.jidesoft.utils, written from the project's call sites only.
package com.jidesoft.utils;

/**
 * The licence hook the program calls at start. This stand-in holds no key: it checks nothing and
 * unlocks nothing.
 */
public class Lm {
	private Lm() {
	}

	public static void verifyLicense(String company, String project, String key) {
	}
}
