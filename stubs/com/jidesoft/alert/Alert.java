// Stand-in for com.jidesoft.alert, written from the project's call sites only.
package com.jidesoft.alert;

import com.jidesoft.popup.JidePopup;

/** A popup for a short notice, shown beside a component and closed by a click elsewhere. */
public class Alert extends JidePopup {
}
