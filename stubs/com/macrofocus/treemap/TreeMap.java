// Stand-in for com.macrofocus.treemap, written from the project's call sites only.
package com.macrofocus.treemap;

import com.macrofocus.colormap.SimpleColorMap;
import com.macrofocus.crossplatform.swing.SwingFactory;
import com.macrofocus.igraphics.swing.SwingColor;
import com.macrofocus.interval.OpenInterval;
import com.macrofocus.palette.FixedPalette;
import com.macrofocus.palette.InterpolatedPalette;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.table.TableModel;

/**
 * A treemap of a table: one rectangle per row, its area from the size field and its colour from the
 * colour field, nested in the rectangles of its groups, laid out as squarified rectangles (rows of
 * rectangles whose sides stay as close to square as the areas allow).
 */
public class TreeMap extends JComponent {

	private static final int GROUP_PADDING = 2;

	private final TreeMapModel model;
	private boolean laidOut;
	private Dimension laidOutSize;
	private SimpleColorMap rangeColorMap;

	public TreeMap(TableModel table) {
		this.model = new TreeMapModel(table);
		setOpaque(true);
		setBackground(Color.DARK_GRAY);
		setForeground(Color.WHITE);
		setPreferredSize(new Dimension(400, 300));
		model.addChangeListener(e -> {
			laidOut = false;
			repaint();
		});
	}

	/**
	 * Licence hook of the treemap library. The stand-in holds no key and there is nothing to unlock,
	 * so the call has no effect.
	 */
	public static void setLicenseKey(String licensee, String key) {
	}

	public TreeMapModel getModel() {
		return model;
	}

	/** The deepest node whose rectangle holds the point, or null. */
	public AbstractTreeMapNode getNodeAt(int x, int y) {
		ensureLayout();
		AbstractTreeMapNode node = model.getRoot();
		if (node.bounds == null || !node.bounds.contains(x, y))
			return null;
		search: while (!node.isLeaf()) {
			for (AbstractTreeMapNode child : node.getChildren()) {
				if (child.bounds != null && child.bounds.contains(x, y)) {
					node = child;
					continue search;
				}
			}
			break;
		}
		return node;
	}

	@Override
	protected void paintComponent(Graphics g) {
		ensureLayout();
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2.setColor(getBackground());
			g2.fillRect(0, 0, getWidth(), getHeight());
			g2.setFont(getFont());
			paintNode(g2, model.getRoot());
		} finally {
			g2.dispose();
		}
	}

	private void ensureLayout() {
		Dimension size = getSize();
		if (laidOut && size.equals(laidOutSize))
			return;
		AbstractTreeMapNode root = model.getRoot();
		Rectangle2D all = new Rectangle2D.Double(0, 0, size.width, size.height);
		root.bounds = all;
		layoutChildren(root, all);
		rangeColorMap = createRangeColorMap(root);
		laidOutSize = size;
		laidOut = true;
	}

	/** Lays out the children of a group inside its rectangle, less padding and a header for its name. */
	private void layoutChildren(AbstractTreeMapNode node, Rectangle2D r) {
		if (node.isLeaf())
			return;
		Rectangle2D inner = r;
		if (node.getParent() != null) {
			int header = getFont() == null ? 0 : getFontMetrics(getFont()).getHeight();
			double top = header > 0 && r.getHeight() > 3 * header ? header : GROUP_PADDING;
			inner = new Rectangle2D.Double(r.getX() + GROUP_PADDING, r.getY() + top,
					Math.max(0, r.getWidth() - 2 * GROUP_PADDING), Math.max(0, r.getHeight() - top - GROUP_PADDING));
		}
		List<AbstractTreeMapNode> children = new ArrayList<>();
		for (AbstractTreeMapNode child : node.getChildren()) {
			if (child.size > 0)
				children.add(child);
			else
				clearBounds(child);
		}
		children.sort(Comparator.comparingDouble((AbstractTreeMapNode n) -> n.size).reversed());
		squarify(children, inner, node.size);
		for (AbstractTreeMapNode child : children)
			layoutChildren(child, child.bounds);
	}

	private static void clearBounds(AbstractTreeMapNode node) {
		node.bounds = null;
		for (AbstractTreeMapNode child : node.getChildren())
			clearBounds(child);
	}

	/**
	 * Fills the rectangle with the nodes (largest first): each row along the shorter side takes
	 * nodes while that keeps its worst aspect ratio from growing, then the rest of the rectangle
	 * takes the next row.
	 */
	private static void squarify(List<AbstractTreeMapNode> nodes, Rectangle2D r, double total) {
		if (nodes.isEmpty())
			return;
		double x = r.getX(), y = r.getY(), w = r.getWidth(), h = r.getHeight();
		double scale = total > 0 ? w * h / total : 0;
		int i = 0;
		while (i < nodes.size()) {
			double side = Math.min(w, h);
			int end = i;
			double rowArea = 0;
			double worst = Double.MAX_VALUE;
			while (end < nodes.size()) {
				double area = nodes.get(end).size * scale;
				double next = worst(nodes, i, end + 1, rowArea + area, side, scale);
				if (end > i && next > worst)
					break;
				worst = next;
				rowArea += area;
				end++;
			}
			if (w >= h) {
				// the row is a column at the left
				double colW = h > 0 ? rowArea / h : 0;
				double yy = y;
				for (int k = i; k < end; k++) {
					double hh = colW > 0 ? nodes.get(k).size * scale / colW : 0;
					nodes.get(k).bounds = new Rectangle2D.Double(x, yy, colW, hh);
					yy += hh;
				}
				x += colW;
				w -= colW;
			} else {
				// the row is a strip at the top
				double rowH = w > 0 ? rowArea / w : 0;
				double xx = x;
				for (int k = i; k < end; k++) {
					double ww = rowH > 0 ? nodes.get(k).size * scale / rowH : 0;
					nodes.get(k).bounds = new Rectangle2D.Double(xx, y, ww, rowH);
					xx += ww;
				}
				y += rowH;
				h -= rowH;
			}
			i = end;
		}
	}

	/** The largest aspect ratio of the nodes from..to laid as one row of the given area along side. */
	private static double worst(List<AbstractTreeMapNode> nodes, int from, int to, double rowArea, double side,
			double scale) {
		if (rowArea <= 0 || side <= 0)
			return Double.MAX_VALUE;
		double max = 0, min = Double.MAX_VALUE;
		for (int k = from; k < to; k++) {
			double a = nodes.get(k).size * scale;
			max = Math.max(max, a);
			min = Math.min(min, a);
		}
		double s2 = side * side, r2 = rowArea * rowArea;
		return Math.max(s2 * max / r2, r2 / (s2 * min));
	}

	/** Red to green over the range of the colour field's values on the leaves. */
	private SimpleColorMap createRangeColorMap(AbstractTreeMapNode root) {
		TreeMapField field = model.getSettings().getColorField();
		if (field == null)
			return null;
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		List<Integer> rows = new ArrayList<>();
		root.collectRows(rows);
		TableModel table = model.getTableModel();
		for (int row : rows) {
			Object v = table.getValueAt(row, field.column);
			if (v instanceof Number && !Double.isNaN(((Number) v).doubleValue())) {
				min = Math.min(min, ((Number) v).doubleValue());
				max = Math.max(max, ((Number) v).doubleValue());
			}
		}
		if (min > max)
			return null;
		FixedPalette<SwingColor> colors = new FixedPalette<>(new SwingColor(new Color(0xD0, 0x20, 0x20)),
				new SwingColor(new Color(0x20, 0xB0, 0x30)));
		return new SimpleColorMap(SwingFactory.getInstance(), new OpenInterval(min, max),
				new InterpolatedPalette<>(SwingFactory.getInstance(), colors));
	}

	private Color colorOf(AbstractTreeMapNode node) {
		TreeMapField field = model.getSettings().getColorField();
		if (field == null)
			return Color.GRAY;
		Object v = model.getValue(node, field);
		if (!(v instanceof Number) || Double.isNaN(((Number) v).doubleValue()))
			return Color.GRAY;
		SimpleColorMap map = model.getSettings().getColorMap();
		if (map == null)
			map = rangeColorMap;
		if (map == null)
			return Color.GRAY;
		return (Color) map.getColor(((Number) v).doubleValue()).getNativeColor();
	}

	private void paintNode(Graphics2D g, AbstractTreeMapNode node) {
		if (node.bounds == null)
			return;
		Rectangle r = node.bounds.getBounds();
		if (r.width <= 0 || r.height <= 0)
			return;
		if (node.isLeaf()) {
			Color fill = colorOf(node);
			g.setColor(fill);
			g.fillRect(r.x, r.y, r.width, r.height);
			g.setColor(getBackground());
			g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
			TreeMapField labelField = model.getSettings().getLabelField();
			if (labelField != null) {
				Object label = model.getValue(node, labelField);
				if (label != null)
					drawText(g, String.valueOf(label), r, textColor(fill), true);
			}
			return;
		}
		if (node instanceof AbstractTreeMapNode.Group && ((AbstractTreeMapNode.Group) node).field != null) {
			Object value = ((AbstractTreeMapNode.Group) node).value;
			drawText(g, String.valueOf(value), r, getForeground(), false);
		}
		for (AbstractTreeMapNode child : node.getChildren())
			paintNode(g, child);
	}

	/** Writes text centred in the rectangle, or at its top left for a group; only when it fits. */
	private static void drawText(Graphics2D g, String text, Rectangle r, Color color, boolean centre) {
		FontMetrics fm = g.getFontMetrics();
		int width = fm.stringWidth(text);
		if (width + 4 > r.width || fm.getHeight() > r.height)
			return;
		g.setColor(color);
		int x = centre ? r.x + (r.width - width) / 2 : r.x + GROUP_PADDING;
		int y = centre ? r.y + (r.height - fm.getHeight()) / 2 + fm.getAscent() : r.y + fm.getAscent();
		g.drawString(text, x, y);
	}

	private static Color textColor(Color fill) {
		double luminance = 0.299 * fill.getRed() + 0.587 * fill.getGreen() + 0.114 * fill.getBlue();
		return luminance > 140 ? Color.BLACK : Color.WHITE;
	}
}
