package eye.swing.term.widget;

import eye.page.stock.LoadTreeVodel;
import eye.page.stock.ToolTreeVodel;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.stock.EditorView;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

/**
 * Drag and drop on a part of a term. The term can be dragged onto another term, which it then
 * replaces (the replaced term goes to the clipboard), or out as text. A property, operator or
 * formula from the tools can be dropped on the term.
 */
public class TermTransferHandler extends AbstractTermTransferHandler {

	/** while a drag picture is painted: the leftmost x of the dragged term in dragContainer */
	public static int dragX;
	/** while a drag picture is painted: the container of the dragged term */
	public static TermContainer dragContainer;

	private final TermVodel vodel;

	public TermTransferHandler(JComponent component, TermVodel vodel) {
		super(component, 0.7f);
		this.vodel = vodel;
	}

	@Override
	public boolean canImport(TransferHandler.TransferSupport support) {
		if (!vodel.isLive() || vodel.isReadOnly() || vodel.isRootTerm()) {
			return false;
		}
		if (support.isDataFlavorSupported(termFlavor)) {
			TermVodel dragged = getTerm(support);
			return dragged != vodel && dragged.isLive() && !vodel.isDescendantOf(dragged);
		}
		if (support.isDataFlavorSupported(ControlTreeVodel.flavor)) {
			ControlNode node = getNode(support);
			if (node instanceof ToolTreeVodel.PropNode) {
				return vodel instanceof ValueTermVodel;
			}
			return node instanceof ToolTreeVodel.OpNode || node instanceof LoadTreeVodel.LoadNode;
		}
		return false;
	}

	@Override
	public int getSourceActions(JComponent c) {
		return vodel.isReadOnly() || vodel.isNailedDown() || vodel.isRootTerm() ? NONE : MOVE;
	}

	@Override
	public boolean importData(TransferHandler.TransferSupport support) {
		if (!canImport(support)) {
			return false;
		}
		try {
			TermView view = (TermView) vodel.getWidget();
			if (support.isDataFlavorSupported(termFlavor)) {
				TermVodel dragged = getTerm(support);
				RootTermVodel source = dragged.getRootTerm();
				TermVodel next = vodel.callReplace(dragged);
				TermView.render(next, true);
				// the term left a hole where it came from
				if (source != null && source != next.getRootTerm() && source.isLive()
						&& source.getWidget() instanceof RootTermView) {
					((RootTermView) source.getWidget()).rerender();
				}
			} else {
				ControlNode node = getNode(support);
				if (node instanceof ToolTreeVodel.PropNode) {
					view.callInsertProp(((ToolTreeVodel.PropNode) node).prop);
				} else if (node instanceof ToolTreeVodel.OpNode) {
					view.callInsertOp(((ToolTreeVodel.OpNode) node).op);
				} else {
					((EditorView) S.root).insertFormula((LoadTreeVodel.LoadNode) node, view, false);
				}
			}
			return true;
		} catch (Throwable e) {
			SwingRenderingService.get().report(e);
			return false;
		}
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return termFlavor.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
	}

	/** the term, and its text for drops outside the editor */
	@Override
	protected Transferable createTransferable(JComponent c) {
		if (!vodel.isLive()) {
			return null;
		}
		return new Transferable() {
			@Override
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				if (termFlavor.equals(flavor)) {
					return vodel;
				}
				if (DataFlavor.stringFlavor.equals(flavor)) {
					return vodel.toPrettyString();
				}
				throw new UnsupportedFlavorException(flavor);
			}

			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { termFlavor, DataFlavor.stringFlavor };
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return TermTransferHandler.this.isDataFlavorSupported(flavor);
			}
		};
	}

	/**
	 * The dragged term alone, cut out of a picture of its container: only the darkened term's
	 * wrappers paint while paintingForDrag is set.
	 */
	@Override
	protected Image createDragImage(JComponent comp, Point cursor) {
		TermView view = (TermView) vodel.getWidget();
		TermContainer container = view == null ? null : view.getContainer();
		if (container == null || container.getWidth() <= 0 || container.getHeight() <= 0) {
			return super.createDragImage(comp, cursor);
		}
		BufferedImage picture = new BufferedImage(container.getWidth(), container.getHeight(),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = picture.createGraphics();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
		dragContainer = container;
		dragX = Integer.MAX_VALUE;
		paintingForDrag = true;
		try {
			container.paint(g);
		} finally {
			paintingForDrag = false;
			dragContainer = null;
			g.dispose();
		}
		if (dragX <= 0 || dragX >= picture.getWidth()) {
			dragX = 0;
		}
		Point origin = SwingUtilities.convertPoint(container, dragX, 0, comp);
		setDragImageOffset(new Point(origin.x - cursor.x, origin.y - cursor.y));
		return picture.getSubimage(dragX, 0, picture.getWidth() - dragX, picture.getHeight());
	}

	/** the dragged term is highlighted, so it alone shows in the drag picture */
	@Override
	protected void doStartDrag() {
		S.setEditor(null);
		if (vodel.getWidget() instanceof TermView) {
			T.setHighlight((TermView) vodel.getWidget());
		}
	}

	private ControlNode getNode(TransferHandler.TransferSupport support) {
		try {
			return (ControlNode) support.getTransferable().getTransferData(ControlTreeVodel.flavor);
		} catch (UnsupportedFlavorException | IOException e) {
			return null;
		}
	}
}
