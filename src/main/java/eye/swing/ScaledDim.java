package eye.swing;

import java.awt.Dimension;

/** a dimension given in unscaled pixels, multiplied by the display scale */
public class ScaledDim extends Dimension {

	public ScaledDim(int width, int height) {
		// Each side is scaled on its own, e.g. (160, 40) becomes Sizes.scale(160) by
		// Sizes.scale(40).
		super(Sizes.scale(width), Sizes.scale(height));
	}
}
