package eye.page.stock;

/**
 * Steps of the guided set-up a new page can start with (see HasAccountPage.wizard).
 */
public enum EqWizard {
	/** pick the market segment to watch */
	Segment
}
