package eye.swing.term.widget;

import eye.swing.JLabelDisplay;
import eye.swing.ViewAction;
import eye.swing.VodelDisplay;
import eye.vodel.term.TermVodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A clickable part of a rendered term: its value, its operator or its variable name. The owner is
 * the view of the term; the arrow and tab neighbours are linked by the TermNavigator.
 */
public abstract class TermButton extends JLabelDisplay<TermVodel> {

	/** the view of the term this button belongs to */
	public TermView owner;

	/** the term's view must exist already, as it becomes the owner */
	public TermButton(String text, TermVodel vodel) {
		super(vodel);
		owner = (TermView) vodel.getWidget();
		setText(text);
	}

	/** the primary button of the term's current view */
	@Override
	public VodelDisplay getCurrent() {
		return ((TermView) vodel.getWidget()).getPrimaryButton();
	}

	/** the actions on the term: the term actions, bound to the owner */
	@Override
	public List<ViewAction> getVodelActions() {
		List<ViewAction> actions = new ArrayList<ViewAction>();
		addActions(actions);
		owner.addWidgetActions(actions, this);
		return actions;
	}

	/** true if tabbing stops here: the button takes input */
	public boolean isInput() {
		return false;
	}

	/** adds the actions of this kind of button, ahead of the term actions */
	protected void addActions(List<ViewAction> actions) {
	}
}
