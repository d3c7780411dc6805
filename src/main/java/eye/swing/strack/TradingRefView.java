/*
 * A reference dropdown whose choice can be replaced by a user-defined term named after the vodel.
 * When a term of that name exists in Env, activation is refused with a message, and checkForCustom
 * clears the selection and shows a "Using Custom" placeholder. The load dialog gains a button that
 * creates such a term in a new variable tab.
 */
package eye.swing.strack;

import com.jidesoft.dialog.ButtonPanel;

import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.page.stock.RefVodel;
import eye.swing.EyeButton;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.stock.EditorView;
import eye.vodel.page.Env;
import eye.vodel.term.ImportProp;
import eye.vodel.term.Ops;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.awt.event.ActionEvent;

public class TradingRefView extends RefView {

	@Override
	public void activate() {
		TermVodel existing = (TermVodel) Env.get(getRealName());
		if (existing != null) {
			SwingRenderingService.get().report("You have a custom "+getRealName()+" term, you must delete it before you can use this dropdown");
		}
		else {
			super.activate();
		}
	}


	@Override
	public void display() {
		super.display();
		// The tooltip comes from the template load node keyed by the filter and is set only when
		// that node exists.
		LoadTreeVodel.LoadNode node = NavService.get().getLoadNode("Template:"+((RefVodel)vodel).filter);
		if (node!=null) {
			button.setToolTipText("<HTML><body width=240px>"+node.getDescription());
		}
		checkForCustom();
	}

	/**
	 * Does nothing unless a custom term exists; otherwise it empties the ref and shows the
	 * placeholder.
	 */
	protected void checkForCustom() {
		TermVodel existing = (TermVodel) Env.get(getRealName());
		if (existing != null) {
			((RefVodel)vodel).setValue(null, false);
			vodel.setDefaultContent("Using Custom "+((RefVodel)vodel).filter);
			onRefresh(null);
		} 
	}

	@Override
	protected void customizeButtonPanel(ButtonPanel buttons, final RefLoadDialog dialog) {
		super.customizeButtonPanel(buttons, dialog);
		EyeButton custom = new EyeButton("Create Custom "+((RefVodel)vodel).filter) {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog is cleaned up first. No term is created if one with the name exists,
				// and the new term's operation type is guessed from the filter.
				dialog.cleanup();
				TermVodel existing = (TermVodel) Env.get(getRealName());
				if (existing != null) {
					return;
				} 
				String name = getRealName();
				TermVodel term = new ValueTermVodel();
				term.setLocal(false);
				term.setName(name);
				term.becomeOp(Ops.getValueFor(ImportProp.guessType(((RefVodel)vodel).filter)));
				((EditorView) S.root).createVarTab(term);
				checkForCustom();
			}

		};
		custom.asRaised();
		// Inserted at index 0, ahead of the inherited buttons.
		buttons.add(custom, 0);
	}

	// the term name is the vodel name without its four-character prefix
	protected String getRealName() {
		// A name shorter than four characters makes substring throw
		// StringIndexOutOfBoundsException.
		return vodel.getName().substring(4);
	}
}
