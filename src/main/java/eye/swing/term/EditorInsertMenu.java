package eye.swing.term;

import eye.prop.OpType;
import eye.swing.menu.EyeMenu;
import eye.swing.term.widget.T;
import eye.swing.term.widget.TermAction;
import eye.swing.term.widget.TermView;
import eye.vodel.term.OpService;
import eye.vodel.term.Operator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The insert menu of a term: add a property, an operator or a reference to a variable, or wrap the
 * term in an operator (the wrap menu). Without a term given, the actions work on the current term.
 */
@SuppressWarnings("serial")
public class EditorInsertMenu extends EyeMenu {

	/** how many operators the wrap menu offers at most */
	private static final int MAX_WRAPPERS = 15;

	/** by the type of term wrapped: the best ranked user operators that take such a term */
	private static final Map<OpType, List<Operator>> wrappers = new HashMap<OpType, List<Operator>>();

	/** the operators the term can be wrapped in, listed as the menu opens */
	public final EyeMenu wrap;

	private final TermView view;

	public EditorInsertMenu() {
		this(null);
	}

	public EditorInsertMenu(TermView view) {
		super("Insert");
		this.view = view;
		new TermAction.InsertPropAction().addToMenu(view, this);
		new TermAction.InsertOpAction().addToMenu(view, this);
		TermAction.addVarShortcuts(this, view);
		wrap = new EyeMenu("Wrap with");
		wrap.addMenuListener(new MenuListener() {
			@Override
			public void menuCanceled(MenuEvent e) {
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuSelected(MenuEvent e) {
				// Filled on each opening, as the current term can change between openings.
				fillWrap();
			}
		});
		add(wrap);
	}

	/** forgets the operators found for each type, as the operators may have changed */
	public static void clearCache() {
		wrappers.clear();
	}

	private static List<Operator> getWrappers(OpType type) {
		List<Operator> ops = wrappers.get(type);
		if (ops == null) {
			ops = new ArrayList<Operator>();
			// Taken in the order of the user list, whose ranking decides which operators are kept.
			for (Operator op : OpService.get().getUserList()) {
				if (op.matchesAnyChild(type)) {
					ops.add(op);
					// A type that more operators take offers only the first 15.
					if (ops.size() == MAX_WRAPPERS) {
						break;
					}
				}
			}
			// An empty list is cached too, so a type that no operator takes is not searched again
			// until clearCache.
			wrappers.put(type, ops);
		}
		return ops;
	}

	private void fillWrap() {
		wrap.removeAll();
		// Without a term given, the term current when the menu opens.
		final TermView target = view != null ? view : T.getView();
		// A root term cannot be wrapped, so the menu stays empty, as it was emptied above.
		if (target == null || target.vodel.isRootTerm()) {
			return;
		}
		for (final Operator op : getWrappers(target.vodel.getCurrentType())) {
			new TermAction(op.getLabel(), wrap) {
				@Override
				public void doAction() {
					target.callInsertOp(op, true);
				}
			}.setToolTipText(op.getToolTip());
		}
	}
}
