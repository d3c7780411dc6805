package eye.swing.term;

import eye.swing.Styles;
import eye.swing.term.widget.OpButton;
import eye.swing.term.widget.RootTermView;
import eye.swing.term.widget.TermContainer;
import eye.swing.term.widget.TermNavigator;
import eye.swing.term.widget.TermView;
import eye.swing.term.widget.ValueTermButton;
import eye.swing.term.widget.VarButton;
import eye.swing.widget.DecorativeLabel;
import eye.util.StringUtil;
import eye.vodel.term.AbstractSeqOp;
import eye.vodel.term.InfixOp;
import eye.vodel.term.Operator;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.SeqOp;
import eye.vodel.term.TemplateOp;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

/**
 * Lays out the terms of a root in its container, the way the operators print: a value as its
 * button, a template operator word by word with its arguments in place, an infix operator between
 * its arguments, any other operator before them. A named term shows its name in place and its
 * body in a box of its own below; the arguments of a vertically laid out term each get a row.
 */
public class OpRenderer {

	/**
	 * Renders the root's clauses again from its vodel and relinks the keyboard navigation. Every
	 * term below the root gets a new view. The root is laid out vertically, one clause per row.
	 */
	public static void rerenderChild(RootTermView root) {
		RootTermVodel vodel = (RootTermVodel) root.vodel;
		vodel.checkDead();
		TermContainer container = root.getContainer();
		// The old widgets of every clause are dropped, and the container is emptied, before new
		// views are built.
		vodel.getChildren().clearWidgets();
		container.reset();
		for (TermVodel clause : vodel.iter()) {
			renderChild(container, root, clause);
		}
		container.pack();
		// Navigation is linked once every term view is in the packed container.
		TermNavigator.visit(container);
		container.revalidate();
		container.repaint();
	}

	/**
	 * A named term, or an argument of a vertical term, gets a container of its own below the
	 * parent's row; any other term is laid out in the parent's container, in parentheses when it
	 * is an infix term of several arguments.
	 */
	private static void renderChild(TermContainer container, TermView parent, TermVodel child) {
		// A local term is laid out in place even when it has a name.
		boolean named = !child.isLocal() && child.getName() != null;
		boolean vertical = parent.vodel.verticalLayout;
		if (named || vertical) {
			TermView view = new TermView(child);
			// The body is filled and packed before it is added under the parent, as a row or as a
			// box.
			TermContainer body = new TermContainer(view);
			renderTerm(body, view);
			body.pack();
			if (vertical) {
				if (named) {
					// In a vertical layout a named term also gets a VarButton linked to its body.
					view.var = new VarButton(child, body);
				}
				container.addVerticalChild(view, parent);
			} else {
				container.addChild(view, parent);
			}
		} else {
			TermView view = container.createWidget(child);
			// Parentheses only for an infix term of two or more arguments that is not a clause of
			// the root, as "(a + b)" in "(a + b) * c".
			boolean parens = child.op instanceof InfixOp && child.getChildCount() > 1 && !parent.vodel.isRootTerm();
			if (parens) {
				// childParens counts the parent's parenthesized children.
				parent.childParens++;
				view.add(new DecorativeLabel("(", Styles.Fonts.paren3));
			}
			renderTerm(container, view);
			if (parens) {
				view.add(new DecorativeLabel(")", Styles.Fonts.paren3));
			}
		}
	}

	private static void renderTerm(TermContainer container, TermView view) {
		TermVodel term = view.vodel;
		if (term instanceof ValueTermVodel) {
			// A value term shows only its button, with no op button and no children.
			view.value = new ValueTermButton((ValueTermVodel) term);
			view.add(view.value);
			return;
		}
		Operator op = term.op;
		if (op instanceof TemplateOp) {
			renderTemplate(container, view, (TemplateOp) op);
		} else if (op instanceof AbstractSeqOp && term.verticalLayout) {
			// A sequence laid out vertically shows its vertical label, then each argument on a row
			// of its own.
			addOp(view, ((AbstractSeqOp) op).verticalLabel);
			for (TermVodel child : term.iter()) {
				renderChild(container, view, child);
			}
		} else if (op instanceof InfixOp) {
			renderInfix(container, view, op);
		} else {
			renderPrefix(container, view, op);
		}
	}

	/** the op button, showing its label, or the text given */
	private static void addOp(TermView view, String text) {
		view.op = new OpButton(view.vodel);
		if (StringUtil.hasContent(text)) {
			view.op.setText(text);
		}
		view.add(view.op);
	}

	/** "a + b + c": the op button after the first argument, the op's label between the others */
	private static void renderInfix(TermContainer container, TermView view, Operator op) {
		boolean first = true;
		for (TermVodel child : view.vodel.iter()) {
			if (!first) {
				// The first gap gets the op button and later gaps a label styled like it: "a + b +
				// c" gives a, button, b, label, c.
				if (view.op == null) {
					addOp(view, null);
				} else {
					DecorativeLabel separator = new DecorativeLabel(op.getLabel());
					OpButton.customizeFont(separator, op);
					view.add(separator);
				}
			}
			first = false;
			renderChild(container, view, child);
		}
		// With fewer than two arguments no gap was reached, so the op button goes at the end; each
		// term gets one.
		if (view.op == null) {
			addOp(view, null);
		}
	}

	/** "label x, y": the op button, then the arguments, with the sequence's separators */
	private static void renderPrefix(TermContainer container, TermView view, Operator op) {
		addOp(view, null);
		// The comma is the default; a sequence operator can change it and add a leading separator.
		String separator = ",";
		if (op instanceof SeqOp) {
			SeqOp seq = (SeqOp) op;
			if (StringUtil.hasContent(seq.leadingSep)) {
				// Separators are trimmed before they are added.
				view.add(seq.leadingSep.trim());
			}
			if (StringUtil.hasContent(seq.middleSep)) {
				separator = seq.middleSep.trim();
			}
		}
		boolean first = true;
		for (TermVodel child : view.vodel.iter()) {
			if (!first) {
				view.add(separator);
			}
			first = false;
			renderChild(container, view, child);
		}
	}

	/** the template's words, its arguments and the op button, in the template's order */
	private static void renderTemplate(TermContainer container, TermView view, TemplateOp op) {
		for (Object part : op.template) {
			if (part instanceof String) {
				view.add((String) part);
			} else if (part instanceof TemplateOp.Arg) {
				// An Arg takes the child at its position in childArgs; a position beyond the
				// term's children is skipped.
				int index = op.childArgs.indexOf(part);
				if (index >= 0 && index < view.vodel.getChildCount()) {
					renderChild(container, view, view.vodel.getChild(index));
				}
			} else if (part == op) {
				// The operator itself in the template marks where its button goes.
				addOp(view, null);
			} else {
				// Any other part is another operator, shown only as a label in that operator's
				// font.
				DecorativeLabel other = new DecorativeLabel(((Operator) part).getLabel());
				OpButton.customizeFont(other, (Operator) part);
				view.add(other);
			}
		}
		// A template without the operator in it gets the button at the end.
		if (view.op == null) {
			addOp(view, null);
		}
	}
}
