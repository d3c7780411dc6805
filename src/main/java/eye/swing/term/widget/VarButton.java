package eye.swing.term.widget;

import eye.swing.Colors;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.ViewAction;
import eye.swing.ViewEditor;
import eye.swing.VodelDisplay;
import eye.vodel.term.TermVodel;

import java.util.List;

/**
 * The name of a variable, shown above its body; clicking it renames the variable.
 */
public class VarButton extends TermButton {

	/** the container that holds the variable's body */
	public final TermContainer child;

	/**
	 * The name is shown above the container child, which holds the variable's body.
	 */
	public VarButton(TermVodel vodel, TermContainer child) {
		super(vodel.getName(), vodel);
		this.child = child;
		setFont(Styles.Fonts.varRef);
		setForeground(Colors.editorVar);
		setTransferHandler(new TermTransferHandler(this, vodel));
		// The text given to super is the raw name; setValue replaces it so a plotted variable
		// shows only its simple name, underlined.
		setValue(vodel.getName());
	}

	/** opens the name editor */
	public void edit() {
		S.setAllowFocus(true);
		S.setEditor(this);
	}

	@Override
	public VodelDisplay getCurrent() {
		// The current display is the var part of the view this variable's term renders into.
		return ((TermView) vodel.getWidget()).var;
	}

	@Override
	public ViewEditor getEditor() {
		return T.getVarBox();
	}

	@Override
	public String getToolTipText() {
		return "<HTML>Variable <b>" + vodel.getName() + "</b><br>Left click to rename.<br>Right click for other options";
	}

	/** shows the name, a plotted variable marked as such */
	public void setValue(String name) {
		// A null name shows as empty text.
		if (name == null) {
			setText("");
		} else if (TermVodel.isPlotted(name)) {
			setText("<HTML><u>" + TermVodel.getSimpleName(name) + "</u>");
		} else {
			setText(name);
		}
	}

	@Override
	protected void addActions(List<ViewAction> actions) {
		actions.add(new TermAction.PlotAction());
		actions.add(new TermAction.SaveMacroAction());
		actions.add(new TermAction.TearOffVarAction());
	}
}
