/*
 * Manages the docked "Tools" panel that hosts the page's control tree. Construction registers the
 * instance on S.root and docks a south frame whose callback is restore. restore builds the content
 * panel once and re-adds the tree widget obtained from createControlTreeContent. A listener on
 * that widget routes fired nodes into whichever term editor last had focus, while insertProp and
 * showProp show the frame and drive the tree directly.
 */
package eye.swing.common.screen.controltree;

import eye.page.stock.DataEditorPage;
import eye.page.stock.EditorPage;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.ToolTreeVodel;
import eye.prop.Prop;
import eye.swing.Colors;
import eye.swing.EyeDock;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.SwingRenderingService;
import eye.swing.stock.EditorView;
import eye.swing.term.widget.OpEditor;
import eye.swing.term.widget.TermView;
import eye.swing.term.widget.ValueTermEditor;
import eye.swing.widget.EyePanel;
import eye.util.swing.EyeBalloonTip;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.page.Env;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.util.ArrayList;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 *  Controller for the concierge.
 *
 */
public class ConciergeView {
	/**
	 * Key under which the frame is docked and later shown through S.docker.showFrame.
	 */
	private static final String CONCIERGE_KEY = "Tools";
	public ToolTreeView controlTree;
	public EyeDock frame;
	public EyePanel content;
	/**
	 * Term view passed to the tree on DataEditorPage pages, otherwise null; fixed when the content
	 * panel is first built.
	 */
	private CuzView showIn;
	
	
	public ConciergeView() {
		S.root.concierge = this;
		
		frame = S.docker.south(CONCIERGE_KEY, "wrench-icon" ,()-> restore());
		frame.removeScroller();
		frame.includedInExport=false;
	}
	
	public void doRenderChildren() {
		
	}

	/**
	 * When the tree does not exist yet, the insert is wrapped in a LazyAction rather than run
	 * here, because controlTree stays null until restore sets it. The balloon prompt is wrapped
	 * the same way; it clears the tree selection, then points at the search box in the operator or
	 * property colour.
	 */
	public void insertProp(final ControlTreeVodel.Style style) {
		if (controlTree != null) {
			controlTree.insertProp(style);
			S.docker.showFrame(CONCIERGE_KEY);
			
		} else {
			S.docker.showFrame(CONCIERGE_KEY);
			new LazyAction() {
				@Override
				public void run() {
					controlTree.insertProp(style);
				}
			}; 
		}
		
		new LazyAction() {
			
			@Override
			public void run() {
				controlTree.clearSelection();
				EyeBalloonTip bt = new EyeBalloonTip();
				bt.setFocusable(false);
				if (style == ControlTreeVodel.Style.op)
					bt.show("Select a operator", controlTree.searchBox.getTextField(), Colors.op);
				else
					bt.show("Select a property", controlTree.searchBox.getTextField(), Colors.editorPropRef);

			}
		};
	}

	
	public void restore() {
		// The panel, its UI and showIn are created only on the first restore; later calls reuse
		// them and only re-add the tree widget.
		if (content == null) {
			content = new EyePanel(new MigLayout(new LC().fill().noVisualPadding().insets("0").width(Sizes.MESSAGE_WIDTH+"::")));
			if (Env.getPage() instanceof DataEditorPage) {
				DataEditorPage page = (DataEditorPage)Env.getPage();
				showIn = (CuzView)SwingRenderingService.get().ensureWidget(page.cuz);
			} else {
				showIn = null;
			}
			content.setUI(Colors.propUI.copy());
		}
		controlTree = (ToolTreeView)createControlTreeContent();
		content.add(controlTree, new CC().cell(0,0).width(Sizes.MESSAGE_WIDTH+":70%:").grow());
		controlTree.setShowIn(showIn);
		frame.setContentPane(content);
	}


	/**
	 * Relies on controlTree having been set by an earlier restore.
	 */
	public void showProp(Prop prop) {
		S.docker.showFrame(CONCIERGE_KEY);
		controlTree.showProp(prop);
	}
	
	private ControlTreeView createControlTreeContent() {
		// Assumes the current page is an EditorPage whose control tree is global.
		EditorPage page = (EditorPage)Env.getPage();
		ControlTreeView widget = (ControlTreeView)page.ensureControlTree().getWidget();
		assert  page.ensureControlTree().isGlobal();
		// The listener list is created only when the widget is first rendered, so repeated
		// restores do not stack listeners on the same widget.
		if (widget == null) {
			widget = (ControlTreeView)SwingRenderingService.get().renderVodel(page.ensureControlTree());
			assert page.ensureControlTree().getWidget() != null;
			widget.actionListeners = new ArrayList<ControlTreeView.ActionNodeListener>();
			widget.actionListeners.add(new ControlTreeView.ActionNodeListener() {

				@Override
				public void onFired(ControlNode node) {
					// Load nodes insert a formula through the root EditorView, passing the focused
					// term view only when a ValueTermEditor last had focus.
					if (node instanceof LoadTreeVodel.LoadNode) {
						TermView view = null;
						if (S.lastFocused instanceof ValueTermEditor) {
							view = (TermView) S.getLastVodel().getWidget();
						}
						((EditorView)S.root).insertFormula((LoadTreeVodel.LoadNode) node, view, false);
						return;
					}
					// In a value editor, a property replaces the text and finishes editing. An
					// operator turns the value into a call and renders the resulting term, which
					// must already be attached to the page.
					if (S.lastFocused instanceof ValueTermEditor) {
						ValueTermEditor editor = (ValueTermEditor) S.lastFocused;
						ValueTermVodel editorVodel = editor.vodel;
						if (node.style == ControlTreeVodel.Style.property) {
							editor.setText(((ToolTreeVodel.PropNode)node).prop.getName());
							editor.finish();

						} else if (node instanceof ToolTreeVodel.OpNode) {
							TermVodel termVodel = editorVodel.callToExpr(((ToolTreeVodel.OpNode)node).op, false);
							assert termVodel.isDescendantOf(Env.getPage()) :
								termVodel +" is not connected";
							TermView.render(termVodel, true);
						}
					} else if (S.lastFocused instanceof OpEditor) {
						TermView vodel = (TermView) ((OpEditor) S.lastFocused).vodel.getWidget();
						// clear focus before inserting into the term
						S.setFocus(null);
						if (node.style == ControlTreeVodel.Style.property) {
							vodel.callInsertProp(((ToolTreeVodel.PropNode)node).prop);
						} else if (node instanceof ToolTreeVodel.OpNode) {
							vodel.callInsertOp(((ToolTreeVodel.OpNode)node).op, false);
						}
					} 
				}
				
			});
		}
		frame.setFocusable(true);
		// The default focus looks the widget up again on each request instead of holding this
		// instance.
		frame.defaultFocus = () -> ((ControlTreeView)page.ensureControlTree().getWidget()).searchBox.getTextField();
		frame.setDefaultFocusComponent(widget.searchBox.getTextField());
		return widget;
	}


	
}
