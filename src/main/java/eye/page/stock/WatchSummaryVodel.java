package eye.page.stock;

import eye.EyeMetaInfo;
import eye.vodel.FieldVodel;
import eye.vodel.common.CheckBoxVodel;
import eye.vodel.common.DoubleVodel;

/**
 * Summary of a watchlist, with the settings for following it in the trading simulator.
 */
public class WatchSummaryVodel extends FilterSummaryVodel {

	/** when set, the simulator trades on the watchlist's signals */
	public final CheckBoxVodel followWithSim;

	/** amount invested in each position the simulator opens */
	public final DoubleVodel posSize;

	/**
	 * A new watchlist's summary title starts as My Watchlist.
	 */
	public WatchSummaryVodel() {
		super("My Watchlist");
		followWithSim = add(new CheckBoxVodel(EyeMetaInfo.META_FOLLOW, "Follow with the simulator"));
		// false, as getValue reports for null, so loading a saved false is no change to save
		followWithSim.setRawValue(false);
		followWithSim.setToolTip("<HTML>Buy and sell in the simulator whenever this watchlist signals a trade");
		// The position size is a dollar amount, not a percent.
		posSize = add(new DoubleVodel(EyeMetaInfo.META_FOLLOW_POS_SIZE, "Position size"));
		posSize.labelPos = FieldVodel.LabelPos.Section;
		posSize.setInstructions("Dollars invested in each new position");
	}

}
