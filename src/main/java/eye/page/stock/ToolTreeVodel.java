package eye.page.stock;

import eye.prop.OpType;
import eye.prop.Prop;
import eye.prop.PropLookupService;
import eye.transfer.EyeType;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;
import eye.vodel.term.OpService;
import eye.vodel.term.Operator;
import eye.vodel.term.TermVodel;

import java.util.ArrayList;
import java.util.List;

/**
 * The tools of the formula editor: the properties a formula can use, grouped by their type, the
 * operators, and the user's formulas (macros) from the navigation. Editor pages share it as a
 * global vodel.
 */
public class ToolTreeVodel extends ControlTreeVodel {

	/** a property of the catalogue */
	public static class PropNode extends ControlNode {
		public final Prop prop;

		public PropNode(Prop prop) {
			super(prop.isInstitutional ? Style.institutionalProperty : Style.property, prop.getLabel(),
					prop.getDescription());
			this.prop = prop;
			setSecondarySearch(prop.getName());
		}
	}

	/** an operator */
	public static class OpNode extends ControlNode {
		public final Operator op;

		public OpNode(Operator op) {
			super(op.isInstitutional ? Style.institutionalOp : Style.op, op.getLabel(), op.getDescription());
			this.op = op;
			setSecondarySearch(op.getName());
		}
	}

	/** a variable of the page's strategy */
	public static class VarNode extends ControlNode {
		public final TermVodel term;

		public VarNode(TermVodel term) {
			super(Style.var, term.getName(), term.toPrettyString());
			this.term = term;
		}
	}

	private static final String FORMULAS = "Formulas";

	public ToolTreeVodel() {
		setLabel("Tools");
		searchHint = "Search properties, operators and formulas";
		// While NavService has no refs yet, the Formulas root is left empty until updateFormulas
		// runs again.
		initData();
	}

	/** the operators a user may use, under one root */
	public void addOps() {
		ControlNode ops = addActionRoot("Operators", Style.opRoot,
				"Operators combine properties and values into formulas");
		for (Operator op : OpService.get().getUserList()) {
			ops.add(new OpNode(op));
		}
	}

	/** the properties, grouped by the type of their values */
	public void addProps() {
		ControlNode props = addActionRoot("Properties", Style.propertyRoot,
				"Properties are the data known about each security");
		PropLookupService lookup = PropLookupService.get();
		// The groups appear in this order. A type with no props gets no group, so no empty heading
		// is shown.
		for (OpType type : new OpType[] { OpType.numOp, OpType.boolOp, OpType.dateOp, OpType.stringOp }) {
			ControlNode group = new ControlNode(Style.propertyRoot, type.getLabel() + " properties",
					"Properties whose values are of type " + type.getLabel());
			for (Prop prop : lookup.getProps(type)) {
				group.add(new PropNode(prop));
			}
			if (group.getChildCount() > 0) {
				props.add(group);
			}
		}
	}

	public void initData() {
		addProps();
		addOps();
		updateFormulas();
	}

	/**
	 * Lists the user's formulas anew from the navigation. Nothing is listed while the navigation
	 * has not loaded yet.
	 */
	public void updateFormulas() {
		final List<ControlNode> formulas = new ArrayList<ControlNode>();
		NavService nav = NavService.get();
		if (nav.refs != null) {
			for (LoadTreeVodel.LoadNode node : nav.refs.values()) {
				// Only leaf macros not marked internal are listed. Each one is copied because its
				// node already has a parent in the navigation tree.
				if (node.getType() == EyeType.macro && !node.internal && node.isLeaf()) {
					formulas.add(copyNode(node, Style.macro));
				}
			}
		}
		replaceChildren(ensureActionRoot(FORMULAS, "Formulas you and others have saved"), formulas);
	}

	/** a new node for the same record, since a node has only one parent */
	protected LoadTreeVodel.LoadNode copyNode(LoadTreeVodel.LoadNode node, Style style) {
		// Only path, name, description, id, type, hasVars and mine are copied; every other field
		// of the copy keeps its default.
		LoadTreeVodel.LoadNode copy = new LoadTreeVodel.LoadNode(node.path, node.getName(), node.getDescription(),
				node.id);
		copy.setType(node.getType());
		copy.hasVars = node.hasVars;
		copy.mine = node.mine;
		copy.style = style;
		return copy;
	}

	/**
	 * Swaps the children of the node; once the tree is shown this happens on the rendering thread.
	 */
	protected void replaceChildren(final ControlNode parent, final List<ControlNode> children) {
		Runnable swap = new Runnable() {
			@Override
			public void run() {
				parent.removeAllChildren();
				for (ControlNode child : children) {
					parent.add(child);
				}
				// source has to be told of the change, or a shown tree keeps drawing the old
				// children.
				source.nodeStructureChanged(parent);
				refresh(VodelRefreshEvent.DATA);
			}
		};
		// Once the tree is shown, its nodes are changed only on the rendering thread. Before that,
		// the swap runs at once on the calling thread.
		if (isRendered()) {
			Env.getRenderingService().runOnRenderingThread(swap, false);
		} else {
			swap.run();
		}
	}

}
