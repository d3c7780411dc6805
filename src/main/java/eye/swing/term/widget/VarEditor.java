package eye.swing.term.widget;

import eye.util.DataEntryException;
import eye.util.StringUtil;
import eye.vodel.term.TermVodel;
import eye.vodel.term.UserParseException;

import java.util.ArrayList;

/**
 * Renames a variable. Emptying the name makes the term a plain part of its parent again.
 */
public class VarEditor extends BoxEditor<TermVodel> {

	/** names are made up, so nothing is suggested */
	@Override
	protected ArrayList createSuggestions(String word) {
		return new ArrayList();
	}

	@Override
	protected void doFinish() {
		String text = input.getText().trim();
		// An unchanged name issues no rename, so nothing is rerendered.
		if (text.equals(originalText)) {
			return;
		}
		TermView view = (TermView) vodel.getWidget();
		if (StringUtil.isEmpty(text)) {
			// A nailed-down variable must keep its name; the message reaches the user as a parse
			// error.
			if (vodel.isNailedDown()) {
				throw new UserParseException("Sorry, " + vodel.getName() + " cannot lose its name");
			}
			// The parent renders again because the term now shows as a plain part of it.
			TermView parent = (TermView) ((TermVodel) vodel.getParent()).getWidget();
			vodel.callBecomeLocal();
			parent.rerender();
			return;
		}
		try {
			view.callRename(text);
		} catch (DataEntryException e) {
			// Rename failures become parse errors, so the editor reports them like bad input.
			throw new UserParseException(e.getMessage());
		}
	}

	@Override
	protected String getEditText() {
		return vodel.getName();
	}
}
