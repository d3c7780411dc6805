// Stand-in for com.jidesoft.chart, written from the project's call sites only.
package com.jidesoft.chart;

import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.style.ChartStyle;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel that shows one label per model of its charts (less the excluded ones), then the items
 * added by hand. Items run in rows that wrap to the legend's width, or in a column, or in a grid
 * of the number of columns set.
 */
public class Legend extends JPanel {

	private static final int GAP = 8;

	private final boolean horizontal;
	private int columns;
	private final List<Chart> charts = new ArrayList<Chart>();
	private final Set<ChartModel> excluded = new HashSet<ChartModel>();
	private final List<LegendItem> items = new ArrayList<LegendItem>();

	public Legend() {
		this(true, 0);
	}

	/**
	 * @param horizontal items run in rows rather than a column
	 * @param columns    the number of columns, 0 to let the legend choose
	 */
	public Legend(boolean horizontal, int columns) {
		this.horizontal = horizontal;
		this.columns = columns;
		applyLayout();
	}

	public void addChart(Chart chart) {
		charts.add(chart);
		updateLegend();
	}

	public void addExcludedModels(ChartModel... models) {
		excluded.addAll(Arrays.asList(models));
		updateLegend();
	}

	public void addLegendItem(LegendItem item) {
		items.add(item);
		updateLegend();
	}

	/**
	 * 0 lets the legend choose: rows that wrap, or a column.
	 */
	public void setColumns(int columns) {
		this.columns = columns;
		applyLayout();
		revalidate();
	}

	/**
	 * Builds the labels again from the charts' models and the added items.
	 */
	protected void updateLegend() {
		removeAll();
		List<LegendItem> all = new ArrayList<LegendItem>();
		for (Chart chart : charts) {
			for (ChartModel m : chart.getModels()) {
				if (!excluded.contains(m)) {
					all.add(createModelLegendItem(m, chart));
				}
			}
		}
		all.addAll(items);
		for (LegendItem item : all) {
			add(item.getModel() != null ? createLegendLabel(item.getModel()) : createLegendLabel(item.getLabel()));
		}
		revalidate();
		repaint();
	}

	protected LegendItem createModelLegendItem(ChartModel model, Chart chart) {
		return new LegendItem(model);
	}

	/**
	 * The model's name beside a sample of its style.
	 */
	protected JComponent createLegendLabel(ChartModel model) {
		return new JLabel(model.getName(), new StyleIcon(styleOf(model)), JLabel.LEADING);
	}

	protected JComponent createLegendLabel(String header) {
		return new JLabel(header);
	}

	private ChartStyle styleOf(ChartModel model) {
		for (Chart chart : charts) {
			ChartStyle style = chart.getStyle(model);
			if (style != null) {
				return style;
			}
		}
		return null;
	}

	private void applyLayout() {
		if (columns > 0) {
			setLayout(new GridLayout(0, columns, GAP, 2));
		} else if (horizontal) {
			setLayout(new WrapLayout());
		} else {
			setLayout(new GridLayout(0, 1, GAP, 2));
		}
	}

	/** a short sample of a style: its bar, or its line, with a point when points show */
	private static final class StyleIcon implements Icon {
		private final ChartStyle style;

		StyleIcon(ChartStyle style) {
			this.style = style;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			if (style == null) {
				return;
			}
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int w = getIconWidth();
			int h = getIconHeight();
			if (style.isBarsVisible()) {
				g2.setColor(style.getBarColor());
				g2.fillRect(x + 2, y + 1, w - 4, h - 2);
			} else {
				g2.setColor(style.getLineColor());
				g2.setStroke(new BasicStroke(2));
				g2.drawLine(x, y + h / 2, x + w, y + h / 2);
			}
			if (style.isPointsVisible()) {
				g2.setColor(style.getPointColor());
				g2.fillOval(x + w / 2 - 3, y + h / 2 - 3, 6, 6);
			}
			g2.dispose();
		}

		@Override
		public int getIconWidth() {
			return 16;
		}

		@Override
		public int getIconHeight() {
			return 10;
		}
	}

	/** a flow of items in rows, whose preferred height takes in every row at the current width */
	private static final class WrapLayout extends FlowLayout {

		WrapLayout() {
			super(FlowLayout.LEFT, GAP, 2);
		}

		@Override
		public Dimension preferredLayoutSize(Container target) {
			return size(target, true);
		}

		@Override
		public Dimension minimumLayoutSize(Container target) {
			return size(target, false);
		}

		private Dimension size(Container target, boolean preferred) {
			synchronized (target.getTreeLock()) {
				Insets in = target.getInsets();
				int width = target.getWidth() > 0 ? target.getWidth() : Integer.MAX_VALUE;
				int room = width - in.left - in.right - 2 * getHgap();
				int rowWidth = 0, rowHeight = 0, w = 0, h = 0;
				for (Component c : target.getComponents()) {
					if (!c.isVisible()) {
						continue;
					}
					Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
					if (rowWidth > 0 && rowWidth + getHgap() + d.width > room) {
						w = Math.max(w, rowWidth);
						h += rowHeight + getVgap();
						rowWidth = 0;
						rowHeight = 0;
					}
					rowWidth += (rowWidth > 0 ? getHgap() : 0) + d.width;
					rowHeight = Math.max(rowHeight, d.height);
				}
				w = Math.max(w, rowWidth);
				h += rowHeight;
				return new Dimension(w + in.left + in.right + 2 * getHgap(), h + in.top + in.bottom + 2 * getVgap());
			}
		}
	}
}
