package eye.vodel.common.screen;

import eye.vodel.Vodel;

/**
 * A labelled group of vodels, laid out in a grid.
 */
public class SectionVodel extends Vodel {

	/** how many columns the children are laid out in */
	public int grid = 1;

}
