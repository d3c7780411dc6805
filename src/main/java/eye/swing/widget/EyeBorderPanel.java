package eye.swing.widget;

import java.awt.BorderLayout;
import java.awt.Component;

/**
 * Panel with a BorderLayout; each region holds one component, and setting a region again
 * replaces what it held.
 */
public class EyeBorderPanel extends EyePanel {

	public EyeBorderPanel() {
		super(new BorderLayout());
	}

	public void center(Component c) {
		put(c, BorderLayout.CENTER);
	}

	public void east(Component c) {
		put(c, BorderLayout.EAST);
	}

	public void north(Component c) {
		put(c, BorderLayout.NORTH);
	}

	public void south(Component c) {
		put(c, BorderLayout.SOUTH);
	}

	public void west(Component c) {
		put(c, BorderLayout.WEST);
	}

	private void put(Component c, String region) {
		// One component per region: whatever held it is removed before the new one goes in.
		Component old = ((BorderLayout) getLayout()).getLayoutComponent(region);
		// Putting the same component again is left to add, which takes it from its parent first.
		if (old != null && old != c) {
			remove(old);
		}
		add(c, region);
		refresh();
	}
}
