package eye.swing.term.widget;

import eye.util.ExceptionUtil;
import eye.vodel.term.TermVodel;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

/**
 * Drag and drop of terms. Dragging the component with the left button starts a drag, shown as a
 * translucent picture (of the given opacity) of what is dragged; doStartDrag runs first. A
 * component whose source actions are none is not dragged.
 */
public abstract class AbstractTermTransferHandler extends TransferHandler {

	/** set while a drag picture is painted: term wrappers then paint only the dragged term */
	public static boolean paintingForDrag;

	/** a term dragged within the editor; the data is the TermVodel */
	public static final DataFlavor termFlavor = new DataFlavor(TermVodel.class, "Term");

	protected final JComponent component;
	/** the opacity of the drag picture, 0 to 1 */
	protected final float alpha;
	private boolean dragging;

	public AbstractTermTransferHandler(final JComponent component, float alpha) {
		this.component = component;
		this.alpha = alpha;
		MouseAdapter drag = new MouseAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				if (!dragging && SwingUtilities.isLeftMouseButton(e)) {
					dragging = true;
					exportAsDrag(component, e, MOVE);
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				dragging = false;
			}
		};
		component.addMouseMotionListener(drag);
		component.addMouseListener(drag);
	}

	@Override
	public void exportAsDrag(JComponent comp, InputEvent e, int action) {
		if ((getSourceActions(comp) & action) == 0) {
			// nothing to drag: the drag is refused
			super.exportAsDrag(comp, e, action);
			return;
		}
		doStartDrag();
		if (e instanceof MouseEvent) {
			Point cursor = ((MouseEvent) e).getPoint();
			Image picture = createDragImage(comp, cursor);
			if (picture != null) {
				setDragImage(picture);
			}
		}
		super.exportAsDrag(comp, e, action);
	}

	@Override
	public int getSourceActions(JComponent c) {
		return MOVE;
	}

	/** true if this handler gives or takes data of the flavor */
	public abstract boolean isDataFlavorSupported(DataFlavor flavor);

	/**
	 * The picture shown while dragging, its offset from the cursor set as the drag image offset;
	 * by default the component itself.
	 */
	protected Image createDragImage(JComponent comp, Point cursor) {
		if (comp.getWidth() <= 0 || comp.getHeight() <= 0) {
			return null;
		}
		BufferedImage picture = new BufferedImage(comp.getWidth(), comp.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = picture.createGraphics();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
		comp.paint(g);
		g.dispose();
		setDragImageOffset(new Point(-cursor.x, -cursor.y));
		return picture;
	}

	/** runs as the drag starts */
	protected abstract void doStartDrag();

	@Override
	protected void exportDone(JComponent source, Transferable data, int action) {
		dragging = false;
	}

	/** the term being dragged in the drop */
	protected TermVodel getTerm(TransferHandler.TransferSupport support) {
		try {
			return (TermVodel) support.getTransferable().getTransferData(termFlavor);
		} catch (UnsupportedFlavorException | IOException e) {
			throw ExceptionUtil.wrap(e);
		}
	}
}
