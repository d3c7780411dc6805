package eye.page.stock;

import eye.transfer.EyeType;
import eye.vodel.HasListVodel;

import java.util.ArrayList;

/**
 * list of EyeRef objects.
 */
public class RefListVodel extends HasListVodel<EyeRef> {

	public EyeType refType;

	/** Local tables have labels */
	public String refLabel;

	/** Text to display for no reports */
	public String emptyText;

	/** Optional text for user comment */
	public String helpText = "";

	// put in search query
	public String search;

	public EyeRef newRef;

	public String filter;


	public RefListVodel(String name, EyeType type) {
		super();

		setName(name);
		this.refType = type;
		// Starts with an empty list, so getValue() is not null after construction.
		setValue(new ArrayList<EyeRef>(), false);
	}

	/**
	 * Pretends every ref in the list is a part of the portfolio by assigning them an
	 * imaginary ticker. i.e B1 B2. Not very smart...
	 */
	public String getFakeTickerFor(EyeRef ref) {
		int idx = getValue().indexOf(ref);
		String ticker;

		if (idx == -1) {
			// A ref that is not in the list gets an error string, not an exception.
			ticker = "ERROR:" + ref.recordLabel + " not registered";
		} else {
			ticker = "B" + (idx + 1);
		}
		return ticker;
	}

	@Override
	public void populate(String profile) {
		// This list cannot be populated from a profile.
		throw new IllegalStateException("Not supported");
	}

	@Override
	protected void onValueChange() {
	}
}
