package eye.page.stock;

import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.event.VodelRefreshEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;

/**
 * The explorer: every record the user can open, from the home table of AccountControl/getHome
 * (columns label, description, owner, id, type). Rows without a known owner are roots; the others
 * hang under the root their owner names. Each record node is kept by id in NavService.refs.
 */
public class NavTreeVodel extends LoadTreeVodel {

	/** the home table last shown */
	private EyeTable home;

	public NavTreeVodel() {
		setLabel("Explorer");
		templates = new HashMap<String, LoadNode>();
	}

	/**
	 * Fills another load tree with the records of one type (all types for null), keeping the
	 * roots and groups; records the filter refuses are left out, as are roots left empty. The
	 * nodes are new, so NavService.refs keeps pointing at this tree's nodes.
	 */
	public void copy(LoadTreeVodel target, EyeType type, Predicate<LoadNode> filter) {
		if (home == null) {
			return;
		}
		// A target without templates shares this tree's map rather than a copy of it.
		if (target.templates == null) {
			target.templates = templates;
		}
		int labelIdx = home.findColumn("label");
		int descripIdx = home.findColumn("description");
		int idIdx = home.findColumn("id");
		int sectionIdx = home.findColumn("owner");
		int typeIdx = home.findColumn("type");
		for (Object[] row : home.allRows()) {
			String name = (String) row[labelIdx];
			String descrip = (String) row[descripIdx];
			String section = (String) row[sectionIdx];
			EyeType recordType = EyeType.valueOf((String) row[typeIdx]);
			// A row whose owner the target has no node for becomes a root. Roots are never dropped
			// by type or filter, so an owner row must come before the rows it owns.
			ControlNode parent = target.getParent(section);
			if (parent == null) {
				target.createRoot(name, descrip, recordType);
				continue;
			}
			if (type != null && recordType != type) {
				continue;
			}
			// The node is made before the filter is asked, since the filter tests a node; a
			// refused node is taken out again.
			LoadNode node = target.createNode((Long) row[idIdx], name, descrip, section, parent, recordType);
			if (filter != null && !filter.test(node)) {
				node.removeFromParent();
			}
		}
		// The roots are copied first because target.root would change while empty roots are
		// removed from it.
		List<ControlNode> roots = new ArrayList<ControlNode>();
		for (ControlNode root : target.root) {
			roots.add(root);
		}
		for (ControlNode root : roots) {
			if (root.getChildCount() == 0) {
				root.removeFromParent();
			}
		}
	}

	/** rebuilds the tree and NavService.refs from a new home table */
	@Override
	public void populate(EyeTable table) {
		home = table;
		reset();
		hasOwnContent = false;
		// Cleared before super.populate, so no templates of the previous table are carried over.
		templates.clear();
		super.populate(table);
		refresh(VodelRefreshEvent.DATA);
	}

}
