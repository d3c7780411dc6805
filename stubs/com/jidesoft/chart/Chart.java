// Stand-in for com.jidesoft.chart, written from the project's call sites only.
package com.jidesoft.chart;

import com.jidesoft.chart.annotation.AutoPositionedLabel;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.axis.AxisPlacement;
import com.jidesoft.chart.axis.Tick;
import com.jidesoft.chart.event.PointSelection;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.ChartModelListener;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.model.Highlight;
import com.jidesoft.chart.render.BarRenderer;
import com.jidesoft.chart.render.DefaultPointRenderer;
import com.jidesoft.chart.render.PointRenderer;
import com.jidesoft.chart.render.RaisedBarRenderer;
import com.jidesoft.chart.style.ChartStyle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.CellRendererPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel that plots chart models against an x axis and one or more y axes. Models are painted in
 * the order they were added, each with its style: bars, then a line, then points through the point
 * renderer. Drawables go over the models and the axes around the plot: the primary y axis on the
 * left, trailing y axes on the right one after another, the x axis below.
 */
public class Chart extends JPanel {

	private static final int PAD = 8;
	/** how far (pixels) tick labels must stand apart to be drawn, unless overlap is allowed */
	private static final int LABEL_GAP = 4;

	private Axis xAxis = new Axis();
	/** index 0 is the primary y axis */
	private final List<Axis> yAxes = new ArrayList<Axis>();
	private final List<Entry> entries = new ArrayList<Entry>();
	private final Map<Highlight, ChartStyle> highlightStyles = new HashMap<Highlight, ChartStyle>();
	private final List<Drawable> drawables = new ArrayList<Drawable>();

	private PointRenderer pointRenderer = new DefaultPointRenderer();
	private BarRenderer barRenderer = new RaisedBarRenderer();

	private Paint panelBackground;
	private Paint chartBackground = Color.white;
	private Color gridColor = new Color(225, 225, 225);
	private boolean verticalGridLinesVisible = true;
	private int tickLength = 5;
	private Font tickFont;
	private int axisLabelPadding = 4;
	private Border chartBorder;
	private boolean allowTickLabelOverlap;
	private boolean barsGrouped;
	private double barGroupGapProportion = .2;
	private boolean rolloverEnabled;
	private boolean recordingShapes = true;
	private boolean autoRanging;
	private AutoRanger autoRanger = new ZeroAlignedAutoRanger();

	/** hit shapes of the last paint, in paint order */
	private final List<Hit> hits = new ArrayList<Hit>();
	private Chartable currentChartPoint;
	/** the plot area while a paint is going on, else null */
	private Rectangle paintPlot;

	private final CellRendererPane rendererPane = new CellRendererPane();
	/** one renderer per axis label, so its HTML is laid out once */
	private final Map<AutoPositionedLabel, JLabel> labelRenderers = new WeakHashMap<AutoPositionedLabel, JLabel>();

	private final ChangeListener axisListener = new ChangeListener() {
		@Override
		public void stateChanged(ChangeEvent e) {
			repaint();
		}
	};

	private final ChartModelListener modelListener = new ChartModelListener() {
		@Override
		public void chartModelChanged() {
			modelsChanged();
		}
	};

	public Chart() {
		super(null);
		yAxes.add(new Axis());
		xAxis.addChangeListener(axisListener);
		yAxes.get(0).addChangeListener(axisListener);
		add(rendererPane);
		MouseAdapter tracker = new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				track(e.getPoint());
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				track(e.getPoint());
			}

			@Override
			public void mousePressed(MouseEvent e) {
				track(e.getPoint());
			}

			@Override
			public void mouseExited(MouseEvent e) {
				track(null);
			}
		};
		addMouseListener(tracker);
		addMouseMotionListener(tracker);
	}

	// ----------------------------------------------------------------- axes

	public Axis getXAxis() {
		return xAxis;
	}

	public void setXAxis(Axis axis) {
		xAxis.removeChangeListener(axisListener);
		xAxis = axis;
		axis.addChangeListener(axisListener);
		repaint();
	}

	/**
	 * The primary y axis.
	 */
	public Axis getYAxis() {
		return yAxes.get(0);
	}

	/**
	 * Replaces the primary y axis; models plotted on the old one move to the new one.
	 */
	public void setYAxis(Axis axis) {
		Axis old = yAxes.get(0);
		old.removeChangeListener(axisListener);
		yAxes.set(0, axis);
		axis.addChangeListener(axisListener);
		for (Entry e : entries) {
			if (e.axis == old) {
				e.axis = axis;
			}
		}
		repaint();
	}

	public Axis getYAxis(int index) {
		return yAxes.get(index);
	}

	/**
	 * The y axis the model is plotted on.
	 */
	public Axis getYAxis(ChartModel model) {
		Entry e = entry(model);
		return e == null ? getYAxis() : e.axis;
	}

	public int getYAxisCount() {
		return yAxes.size();
	}

	/**
	 * Adds a y axis with its own scale.
	 */
	public void addYAxis(Axis axis) {
		addAxis(axis);
	}

	// ----------------------------------------------------------------- models

	public Chart addModel(ChartModel model, ChartStyle style) {
		putModel(model, getYAxis(), style);
		return this;
	}

	/**
	 * Plots the model against the given y axis, which is added to the chart if it is new. Adding a
	 * model again takes the new axis and style.
	 */
	public Chart addModel(ChartModel model, Axis yAxis, ChartStyle style) {
		putModel(model, yAxis, style);
		return this;
	}

	public void removeModel(ChartModel model) {
		Entry e = entry(model);
		if (e != null) {
			entries.remove(e);
			model.removeChartModelListener(modelListener);
			modelsChanged();
		}
	}

	/**
	 * The first model added, or null.
	 */
	public ChartModel getModel() {
		return entries.isEmpty() ? null : entries.get(0).model;
	}

	public ChartModel getModel(int index) {
		return entries.get(index).model;
	}

	/**
	 * The model of that name, or null.
	 */
	public ChartModel getModel(String name) {
		for (Entry e : entries) {
			if (name != null && name.equals(e.model.getName())) {
				return e.model;
			}
		}
		return null;
	}

	/**
	 * A copy of the list of models, in the order they were added.
	 */
	public List<ChartModel> getModels() {
		List<ChartModel> models = new ArrayList<ChartModel>();
		for (Entry e : entries) {
			models.add(e.model);
		}
		return models;
	}

	/**
	 * The style the model was added with, or null.
	 */
	public ChartStyle getStyle(ChartModel model) {
		Entry e = entry(model);
		return e == null ? null : e.style;
	}

	/**
	 * The style a point is drawn with: the style of its highlight when one is registered, else the
	 * style of its model.
	 */
	public ChartStyle getPointStyle(ChartModel model, Chartable point) {
		Highlight h = point == null ? null : point.getHighlight();
		ChartStyle style = h == null ? null : highlightStyles.get(h);
		return style != null ? style : getStyle(model);
	}

	public void setHighlightStyle(Highlight highlight, ChartStyle style) {
		highlightStyles.put(highlight, style);
		repaint();
	}

	/**
	 * Works the auto range out again, when auto-ranging, and repaints.
	 */
	public void update() {
		if (autoRanging) {
			autoRanger.adjustRanges(this);
		}
		repaint();
	}

	public void addDrawable(Drawable drawable) {
		drawables.add(drawable);
		repaint();
	}

	// ----------------------------------------------------------------- ranging

	public boolean isAutoRanging() {
		return autoRanging;
	}

	/**
	 * When on, the axis ranges are worked out from the data whenever the models change.
	 */
	public void setAutoRanging(boolean autoRanging) {
		this.autoRanging = autoRanging;
		update();
	}

	public void setAutoRanger(AutoRanger autoRanger) {
		this.autoRanger = autoRanger;
	}

	// ----------------------------------------------------------------- look

	public void setPanelBackground(Paint paint) {
		panelBackground = paint;
		repaint();
	}

	public void setChartBackground(Paint paint) {
		chartBackground = paint;
		repaint();
	}

	public void setGridColor(Color gridColor) {
		this.gridColor = gridColor;
		repaint();
	}

	public void setVerticalGridLinesVisible(boolean visible) {
		verticalGridLinesVisible = visible;
		repaint();
	}

	public void setTickLength(int tickLength) {
		this.tickLength = tickLength;
		repaint();
	}

	/**
	 * Sets the tick font of every axis, and of axes added later that have none.
	 */
	public void setTickFont(Font font) {
		tickFont = font;
		xAxis.setTickFont(font);
		for (Axis a : yAxes) {
			a.setTickFont(font);
		}
	}

	/**
	 * Pixels between the tick labels and the axis label.
	 */
	public void setAxisLabelPadding(int padding) {
		axisLabelPadding = padding;
		repaint();
	}

	/**
	 * A border drawn around the plot area.
	 */
	public void setChartBorder(Border border) {
		chartBorder = border;
		repaint();
	}

	/**
	 * Whether tick labels are drawn even where they would overlap the one before.
	 */
	public void setAllowTickLabelOverlap(boolean allow) {
		allowTickLabelOverlap = allow;
		repaint();
	}

	/**
	 * This chart draws no title, so there is nothing to show or hide.
	 */
	public void setTitleVisible(boolean visible) {
	}

	/**
	 * This chart shows its data at once, without animation.
	 */
	public void setAnimateOnShow(boolean animate) {
	}

	/**
	 * This chart draws no shadows.
	 */
	public void setShadowVisible(boolean visible) {
	}

	/**
	 * This chart always renders every point in one pass, so the threshold changes nothing.
	 */
	public void setLazyRenderingThreshold(int threshold) {
	}

	/**
	 * Whether paints record where points and bars are, so the one under the mouse is known
	 * (getCurrentChartPoint).
	 */
	public void setRecordingShapes(boolean recording) {
		recordingShapes = recording;
		if (!recording) {
			hits.clear();
			currentChartPoint = null;
		}
	}

	public void setPointRenderer(PointRenderer renderer) {
		pointRenderer = renderer;
		repaint();
	}

	public void setBarRenderer(BarRenderer renderer) {
		barRenderer = renderer;
		repaint();
	}

	/**
	 * Grouped bars of several models stand side by side in their slot; otherwise each model's bars
	 * are centred on the slot.
	 */
	public void setBarsGrouped(boolean grouped) {
		barsGrouped = grouped;
		repaint();
	}

	/**
	 * The part of each slot left empty between groups of bars.
	 */
	public void setBarGroupGapProportion(double proportion) {
		barGroupGapProportion = proportion;
		repaint();
	}

	/**
	 * Bars always keep the share of their slot their style gives (RESIZE_OFF), the one policy
	 * there is.
	 */
	public void setBarResizePolicy(BarResizePolicy policy) {
	}

	/**
	 * Whether the point or bar under the mouse is drawn as rolled over.
	 */
	public void setRolloverEnabled(boolean enabled) {
		rolloverEnabled = enabled;
		repaint();
	}

	// ----------------------------------------------------------------- geometry and hits

	/**
	 * Pixel x where the plot starts; the y axis area is left of it.
	 */
	public int getXStart() {
		return plot().x;
	}

	/**
	 * Pixel y of the bottom of the plot; the x axis area is below it.
	 */
	public int getYStart() {
		Rectangle plot = plot();
		return plot.y + plot.height;
	}

	public int getChartWidth() {
		return plot().width;
	}

	public int getChartHeight() {
		return plot().height;
	}

	/**
	 * The pixel of a data point (x, y), y taken on the given y axis.
	 */
	public Point calculatePixelPoint(Point2D point, Axis yAxis) {
		Rectangle plot = plot();
		return new Point((int) Math.round(xPixel(plot, point.getX())),
				(int) Math.round(yPixel(plot, yAxis, point.getY())));
	}

	/**
	 * The model drawn closest to the pixel (its line, points or bars), or null when no model has a
	 * point.
	 */
	public ChartModel nearestModel(Point p) {
		Rectangle plot = plot();
		int bars = barModelCount();
		int barIndex = 0;
		ChartModel nearest = null;
		double best = Double.MAX_VALUE;
		for (Entry e : entries) {
			double d = distance(plot, e, e.style.isBarsVisible() ? barIndex++ : -1, bars, p);
			if (d < best) {
				best = d;
				nearest = e.model;
			}
		}
		return nearest;
	}

	/**
	 * The point of the model closest to the pixel, with its index; index -1 when the model has no
	 * point.
	 */
	public PointSelection nearestPoint(Point p, ChartModel model) {
		Rectangle plot = plot();
		Axis axis = getYAxis(model);
		PointSelection selection = new PointSelection();
		double best = Double.MAX_VALUE;
		for (int i = 0; i < model.getPointCount(); i++) {
			Chartable c = model.getPoint(i);
			if (c == null) {
				continue;
			}
			double d = p.distance(xPixel(plot, c.getX().position()), yPixel(plot, axis, c.getY().position()));
			if (d < best) {
				best = d;
				selection.setIndex(i);
				selection.setSelected(c);
			}
		}
		return selection;
	}

	/**
	 * The point or bar under the mouse, or null.
	 */
	public Chartable getCurrentChartPoint() {
		return currentChartPoint;
	}

	// ----------------------------------------------------------------- painting

	@Override
	protected void paintComponent(Graphics graphics) {
		Graphics2D g = (Graphics2D) graphics.create();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			if (panelBackground != null) {
				g.setPaint(panelBackground);
				g.fillRect(0, 0, getWidth(), getHeight());
			} else if (isOpaque()) {
				g.setColor(getBackground());
				g.fillRect(0, 0, getWidth(), getHeight());
			}
			paintPlot = plotArea();
			Rectangle plot = paintPlot;
			if (chartBackground != null) {
				g.setPaint(chartBackground);
				g.fill(plot);
			}
			paintGrid(g, plot);

			hits.clear();
			Graphics2D pg = (Graphics2D) g.create();
			pg.clip(plot);
			paintModels(pg, plot);
			for (Drawable d : drawables) {
				d.draw(pg);
			}
			pg.dispose();

			if (chartBorder != null) {
				Insets bi = chartBorder.getBorderInsets(this);
				chartBorder.paintBorder(this, g, plot.x - bi.left, plot.y - bi.top,
						plot.width + bi.left + bi.right, plot.height + bi.top + bi.bottom);
			}
			paintAxes(g, plot);
		} finally {
			paintPlot = null;
			g.dispose();
		}
	}

	private void paintGrid(Graphics2D g, Rectangle plot) {
		g.setColor(gridColor);
		g.setStroke(new BasicStroke(1));
		for (Tick t : getYAxis().getTicks()) {
			if (inRange(getYAxis(), t.getPosition())) {
				int y = (int) Math.round(yPixel(plot, getYAxis(), t.getPosition()));
				g.drawLine(plot.x, y, plot.x + plot.width, y);
			}
		}
		if (verticalGridLinesVisible) {
			for (Tick t : xAxis.getTicks()) {
				if (inRange(xAxis, t.getPosition())) {
					int x = (int) Math.round(xPixel(plot, t.getPosition()));
					g.drawLine(x, plot.y, x, plot.y + plot.height);
				}
			}
		}
	}

	private void paintModels(Graphics2D g, Rectangle plot) {
		int bars = barModelCount();
		int barIndex = 0;
		for (Entry e : entries) {
			ChartModel model = e.model;
			if (e.style.isBarsVisible()) {
				Graphics2D bg = (Graphics2D) g.create();
				for (int i = 0; i < model.getPointCount(); i++) {
					Chartable c = model.getPoint(i);
					if (c != null) {
						Shape s = barRenderer.renderBar(bg, this, model, c, isRollover(c),
								barBounds(plot, e, barIndex, bars, c));
						record(s, c);
					}
				}
				bg.dispose();
				barIndex++;
			}
			if (e.style.isLinesVisible()) {
				Path2D path = linePath(plot, e);
				g.setColor(e.style.getLineColor());
				g.setStroke(e.style.getLineStroke());
				g.draw(path);
			}
			if (e.style.isPointsVisible()) {
				Graphics2D rg = (Graphics2D) g.create();
				rg.setStroke(new BasicStroke(1));
				for (int i = 0; i < model.getPointCount(); i++) {
					Chartable c = model.getPoint(i);
					if (c == null) {
						continue;
					}
					int px = (int) Math.round(xPixel(plot, c.getX().position()));
					int py = (int) Math.round(yPixel(plot, e.axis, c.getY().position()));
					boolean highlighted = c.getHighlight() != null && highlightStyles.containsKey(c.getHighlight());
					// the chart keeps no selection of its own, so no point is drawn as selected
					Shape s = pointRenderer.renderPoint(rg, this, model, c, false, isRollover(c), highlighted, px, py);
					record(s, c);
				}
				rg.dispose();
			}
		}
	}

	private void paintAxes(Graphics2D g, Rectangle plot) {
		g.setStroke(new BasicStroke(1));
		if (xAxis.isVisible()) {
			int edge = plot.y + plot.height;
			int line = edge;
			if (xAxis.getPlacement() == AxisPlacement.FLOATING && inRange(getYAxis(), 0)) {
				line = (int) Math.round(yPixel(plot, getYAxis(), 0));
			}
			paintHorizontalAxis(g, plot, xAxis, edge, line);
		}
		int leftOffset = 0;
		int rightOffset = 0;
		for (Axis a : yAxes) {
			if (!a.isVisible()) {
				continue;
			}
			if (a.getPlacement() == AxisPlacement.TRAILING) {
				int edge = plot.x + plot.width + rightOffset;
				paintVerticalAxis(g, plot, a, edge, edge, true);
				rightOffset += depth(a, false);
			} else {
				int edge = plot.x - leftOffset;
				int line = edge;
				if (a.getPlacement() == AxisPlacement.FLOATING && leftOffset == 0 && inRange(xAxis, 0)) {
					line = (int) Math.round(xPixel(plot, 0));
				}
				paintVerticalAxis(g, plot, a, edge, line, false);
				leftOffset += depth(a, false);
			}
		}
	}

	/**
	 * The axis line and tick labels go along lineY, the axis label below the edge.
	 */
	private void paintHorizontalAxis(Graphics2D g, Rectangle plot, Axis axis, int edgeY, int lineY) {
		g.setColor(axis.getAxisColor());
		g.drawLine(plot.x, lineY, plot.x + plot.width, lineY);
		int extent = 0;
		if (axis.isTicksVisible()) {
			Font font = tickFontOf(axis);
			FontMetrics fm = getFontMetrics(font);
			g.setFont(font);
			double rotation = axis.getTickLabelRotation();
			int top = lineY + tickLength + axis.getTickLabelOffset();
			double last = -Double.MAX_VALUE;
			for (Tick t : axis.getTicks()) {
				if (!inRange(axis, t.getPosition())) {
					continue;
				}
				int x = (int) Math.round(xPixel(plot, t.getPosition()));
				g.setColor(axis.getAxisColor());
				g.drawLine(x, lineY, x, lineY + tickLength);
				String label = t.getLabel();
				if (label == null || label.isEmpty()) {
					continue;
				}
				int w = fm.stringWidth(label);
				g.setColor(axis.getTickLabelColor());
				if (rotation == 0) {
					int lx = x - w / 2;
					if (!allowTickLabelOverlap && lx < last + LABEL_GAP) {
						continue;
					}
					g.drawString(label, lx, top + fm.getAscent());
					last = lx + w;
				} else {
					if (!allowTickLabelOverlap && x < last + fm.getHeight()) {
						continue;
					}
					Graphics2D rg = (Graphics2D) g.create();
					rg.translate(x, top);
					rg.rotate(-rotation);
					rg.drawString(label, -w, fm.getAscent());
					rg.dispose();
					last = x;
				}
			}
			extent = tickLength + axis.getTickLabelOffset() + tickLabelExtent(axis, true);
		}
		if (hasLabel(axis)) {
			JLabel r = labelRendererFor(axis.getLabel());
			Dimension d = r.getPreferredSize();
			paintLabel(g, r, plot.x + plot.width / 2.0, edgeY + extent + axisLabelPadding + d.height / 2.0, 0);
		}
	}

	/**
	 * The axis line and tick labels go along lineX, the axis label outside the edge; a right-hand
	 * axis has them on its right.
	 */
	private void paintVerticalAxis(Graphics2D g, Rectangle plot, Axis axis, int edgeX, int lineX, boolean right) {
		g.setColor(axis.getAxisColor());
		g.drawLine(lineX, plot.y, lineX, plot.y + plot.height);
		int extent = 0;
		int dir = right ? 1 : -1;
		if (axis.isTicksVisible()) {
			Font font = tickFontOf(axis);
			FontMetrics fm = getFontMetrics(font);
			g.setFont(font);
			int gap = tickLength + axis.getTickLabelOffset();
			double last = Double.NaN;
			for (Tick t : axis.getTicks()) {
				if (!inRange(axis, t.getPosition())) {
					continue;
				}
				int y = (int) Math.round(yPixel(plot, axis, t.getPosition()));
				g.setColor(axis.getAxisColor());
				g.drawLine(lineX, y, lineX + dir * tickLength, y);
				String label = t.getLabel();
				if (label == null || label.isEmpty()) {
					continue;
				}
				if (!allowTickLabelOverlap && Math.abs(y - last) < fm.getHeight()) {
					continue;
				}
				int w = fm.stringWidth(label);
				int x = right ? lineX + gap : lineX - gap - w;
				g.setColor(axis.getTickLabelColor());
				g.drawString(label, x, y + (fm.getAscent() - fm.getDescent()) / 2);
				last = y;
			}
			extent = gap + tickLabelExtent(axis, false);
		}
		if (hasLabel(axis)) {
			JLabel r = labelRendererFor(axis.getLabel());
			Dimension d = r.getPreferredSize();
			double cx = edgeX + dir * (extent + axisLabelPadding + d.height / 2.0);
			paintLabel(g, r, cx, plot.y + plot.height / 2.0, right ? Math.PI / 2 : -Math.PI / 2);
		}
	}

	private void paintLabel(Graphics2D g, JLabel r, double cx, double cy, double angle) {
		Dimension d = r.getPreferredSize();
		Graphics2D lg = (Graphics2D) g.create();
		lg.translate(cx, cy);
		lg.rotate(angle);
		rendererPane.paintComponent(lg, r, this, -d.width / 2, -d.height / 2, d.width, d.height, true);
		lg.dispose();
	}

	// ----------------------------------------------------------------- private

	private void putModel(ChartModel model, Axis axis, ChartStyle style) {
		if (axis != xAxis) {
			addAxis(axis);
		}
		Entry e = entry(model);
		if (e == null) {
			entries.add(new Entry(model, axis, style));
			model.addChartModelListener(modelListener);
		} else {
			e.axis = axis;
			e.style = style;
		}
		modelsChanged();
	}

	private void addAxis(Axis axis) {
		if (!yAxes.contains(axis)) {
			yAxes.add(axis);
			if (axis.getTickFont() == null && tickFont != null) {
				axis.setTickFont(tickFont);
			}
			axis.addChangeListener(axisListener);
			repaint();
		}
	}

	private void modelsChanged() {
		if (autoRanging) {
			autoRanger.adjustRanges(this);
		}
		repaint();
	}

	private Entry entry(ChartModel model) {
		for (Entry e : entries) {
			if (e.model == model) {
				return e;
			}
		}
		return null;
	}

	private int barModelCount() {
		int n = 0;
		for (Entry e : entries) {
			if (e.style.isBarsVisible()) {
				n++;
			}
		}
		return n;
	}

	private boolean isRollover(Chartable c) {
		return rolloverEnabled && c == currentChartPoint;
	}

	private void record(Shape shape, Chartable c) {
		if (shape != null && recordingShapes) {
			hits.add(new Hit(shape, c));
		}
	}

	/**
	 * Finds the point or bar under the mouse from the shapes of the last paint; the topmost wins.
	 */
	private void track(Point p) {
		Chartable found = null;
		if (p != null) {
			for (int i = hits.size() - 1; i >= 0; i--) {
				if (hits.get(i).shape.contains(p)) {
					found = hits.get(i).point;
					break;
				}
			}
		}
		if (found != currentChartPoint) {
			currentChartPoint = found;
			if (rolloverEnabled) {
				repaint();
			}
		}
	}

	private Path2D linePath(Rectangle plot, Entry e) {
		Path2D path = new Path2D.Double();
		boolean first = true;
		for (int i = 0; i < e.model.getPointCount(); i++) {
			Chartable c = e.model.getPoint(i);
			if (c == null) {
				continue;
			}
			double x = xPixel(plot, c.getX().position());
			double y = yPixel(plot, e.axis, c.getY().position());
			if (first) {
				path.moveTo(x, y);
				first = false;
			} else {
				path.lineTo(x, y);
			}
		}
		if (e.model.isCyclical() && !first) {
			path.closePath();
		}
		return path;
	}

	/**
	 * A bar spans its slot, one x unit wide around the point: grouped bars of n models share
	 * the slot less the group gap, otherwise the bar takes its style's share of the slot. It runs
	 * from zero (or the nearest end of the y range) to the point's y.
	 */
	private Rectangle barBounds(Rectangle plot, Entry e, int barIndex, int bars, Chartable c) {
		double x = c.getX().position();
		double slot = Math.abs(xPixel(plot, x + .5) - xPixel(plot, x - .5));
		double width;
		double left;
		if (barsGrouped) {
			double group = slot * (1 - barGroupGapProportion);
			width = group / bars;
			left = xPixel(plot, x) - group / 2 + barIndex * width;
		} else {
			width = slot * e.style.getBarWidthProportion();
			left = xPixel(plot, x) - width / 2;
		}
		double lo = e.axis.getRange().minimum();
		double hi = e.axis.getRange().maximum();
		double base = yPixel(plot, e.axis, Math.max(Math.min(0, hi), lo));
		double top = yPixel(plot, e.axis, c.getY().position());
		return new Rectangle((int) Math.round(left), (int) Math.round(Math.min(base, top)),
				Math.max(1, (int) Math.round(width)), Math.max(1, (int) Math.round(Math.abs(base - top))));
	}

	/**
	 * Pixel distance from p to what the entry draws: its bars, its line, or else its points.
	 */
	private double distance(Rectangle plot, Entry e, int barIndex, int bars, Point p) {
		double best = Double.MAX_VALUE;
		double lastX = Double.NaN, lastY = Double.NaN;
		for (int i = 0; i < e.model.getPointCount(); i++) {
			Chartable c = e.model.getPoint(i);
			if (c == null) {
				continue;
			}
			double d;
			if (barIndex >= 0) {
				Rectangle r = barBounds(plot, e, barIndex, bars, c);
				double dx = Math.max(Math.max(r.x - p.x, p.x - (r.x + r.width)), 0);
				double dy = Math.max(Math.max(r.y - p.y, p.y - (r.y + r.height)), 0);
				d = Math.hypot(dx, dy);
			} else {
				double x = xPixel(plot, c.getX().position());
				double y = yPixel(plot, e.axis, c.getY().position());
				if (e.style.isLinesVisible() && !Double.isNaN(lastX)) {
					d = Line2D.ptSegDist(lastX, lastY, x, y, p.x, p.y);
				} else {
					d = p.distance(x, y);
				}
				lastX = x;
				lastY = y;
			}
			best = Math.min(best, d);
		}
		return best;
	}

	private Rectangle plot() {
		return paintPlot != null ? paintPlot : plotArea();
	}

	/**
	 * The plot is what is left inside the border once the axes have their room.
	 */
	private Rectangle plotArea() {
		Insets in = getInsets();
		int left = in.left + PAD;
		int right = getWidth() - in.right - PAD;
		int top = in.top + PAD;
		int bottom = getHeight() - in.bottom - PAD;
		if (xAxis.isVisible()) {
			bottom -= depth(xAxis, true);
		}
		for (Axis a : yAxes) {
			if (a.isVisible()) {
				if (a.getPlacement() == AxisPlacement.TRAILING) {
					right -= depth(a, false);
				} else {
					left += depth(a, false);
				}
			}
		}
		return new Rectangle(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
	}

	/**
	 * Pixels an axis takes beside the plot: ticks, tick labels and the axis label.
	 */
	private int depth(Axis axis, boolean horizontal) {
		int d = 0;
		if (axis.isTicksVisible()) {
			d += tickLength + axis.getTickLabelOffset() + tickLabelExtent(axis, horizontal);
		}
		if (hasLabel(axis)) {
			d += axisLabelPadding + labelRendererFor(axis.getLabel()).getPreferredSize().height;
		}
		return d;
	}

	/**
	 * The room the widest tick label needs across the axis: its height (rotated as set) below a
	 * horizontal axis, its width beside a vertical one.
	 */
	private int tickLabelExtent(Axis axis, boolean horizontal) {
		FontMetrics fm = getFontMetrics(tickFontOf(axis));
		double sin = Math.abs(Math.sin(axis.getTickLabelRotation()));
		double cos = Math.abs(Math.cos(axis.getTickLabelRotation()));
		double extent = 0;
		for (Tick t : axis.getTicks()) {
			String label = t.getLabel();
			if (label == null || label.isEmpty() || !inRange(axis, t.getPosition())) {
				continue;
			}
			int w = fm.stringWidth(label);
			extent = Math.max(extent, horizontal ? w * sin + fm.getHeight() * cos : w);
		}
		return (int) Math.ceil(extent);
	}

	private Font tickFontOf(Axis axis) {
		if (axis.getTickFont() != null) {
			return axis.getTickFont();
		}
		return tickFont != null ? tickFont : getFont();
	}

	private static boolean hasLabel(Axis axis) {
		AutoPositionedLabel l = axis.getLabel();
		return axis.isLabelVisible() && l != null && l.getLabel() != null && !l.getLabel().isEmpty();
	}

	private JLabel labelRendererFor(AutoPositionedLabel label) {
		JLabel r = labelRenderers.get(label);
		if (r == null) {
			r = new JLabel(label.getLabel());
			labelRenderers.put(label, r);
		}
		r.setFont(label.getFont() != null ? label.getFont() : getFont());
		r.setForeground(label.getColor() != null ? label.getColor() : Color.darkGray);
		return r;
	}

	private static boolean inRange(Axis axis, double value) {
		double f = axis.fraction(value);
		return f >= -1e-6 && f <= 1 + 1e-6;
	}

	private double xPixel(Rectangle plot, double value) {
		return plot.x + xAxis.fraction(value) * plot.width;
	}

	private static double yPixel(Rectangle plot, Axis axis, double value) {
		return plot.y + plot.height - axis.fraction(value) * plot.height;
	}

	/** a model with the axis and style it is plotted with */
	private static final class Entry {
		final ChartModel model;
		Axis axis;
		ChartStyle style;

		Entry(ChartModel model, Axis axis, ChartStyle style) {
			this.model = model;
			this.axis = axis;
			this.style = style;
		}
	}

	/** where a point or bar was drawn */
	private static final class Hit {
		final Shape shape;
		final Chartable point;

		Hit(Shape shape, Chartable point) {
			this.shape = shape;
			this.point = point;
		}
	}
}
