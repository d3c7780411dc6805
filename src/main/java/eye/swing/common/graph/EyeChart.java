/*
 * Base for charts that formats axis labels, paints backgrounds that follow the component's height,
 * and turns mouse input into panning, wheel zooming, click popups and right-click context actions.
 * The constructor installs click handling only. Subclasses call configureChart first, then addPan
 * and addZoom, because both read the axes that configureChart sets. updateZoom runs on mouse
 * events and picks the directions panner and zoomer act in, from where the pointer sits against
 * the plot's start coordinates. paint rebuilds the gradients only when the height cached in
 * currentHeight changes, and setEnabled clears that cache.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.event.MouseDragPanner;
import com.jidesoft.chart.event.MouseWheelZoomer;
import com.jidesoft.chart.event.ZoomLocation;

import eye.service.ServiceEnv;
import eye.swing.Colors;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.util.swing.EyeBalloonTip;
import eye.vodel.page.Env;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

public abstract class EyeChart extends Chart {

	/**
	 * Passed to setLazyRenderingThreshold by every later configureChart call; a negative value
	 * skips that call.
	 */
	public static int lazyThreshold = Integer.MAX_VALUE;

	public EyeBalloonTip tip;;
	public GradientPaint gradient = new GradientPaint(new Point(0, 0),
			Colors.controlBody, new Point(0, 300),
			Colors.controlBody.brighter());

	private GradientPaint gradientBody = new GradientPaint(new Point(0, 0),
			Color.decode("#efefef"), new Point(0, 300), Color.white);

	public MouseDragPanner panner;
	public MouseWheelZoomer zoomer;

	public boolean onlyHorizontalZoom;

	/**
	 * Height the current gradients were built for; 0 forces paint to rebuild them.
	 */
	int currentHeight;

	private boolean myEnabled = true;

	public EyeChart() {

		addMouse();
	}

	public void configureChart(Axis x, Axis y) {
		formatLabel(x);
		formatLabel(y);

		setXAxis(x);
		setYAxis(y);

		// The tip is created once and reused when the chart is configured again.
		if (tip == null) {
			tip = new EyeBalloonTip();
			tip.setBackground(Colors.resultsPopup);
			tip.panel.setBackground(Colors.resultsPopup);
		}

		setTickLength(10);
		setAnimateOnShow(false);
		setShadowVisible(false);
		setGridColor(Color.LIGHT_GRAY);

		if (lazyThreshold >= 0) {
			setLazyRenderingThreshold(lazyThreshold);
		}
		// With a null cursor, Swing shows the parent's cursor over the chart.
		setCursor(null);

	}

	public String format(String s) {
		// Strips every "plot_" and turns underscores into spaces, e.g. "plot_max_drawdown" becomes
		// "max drawdown".
		return s.replace("plot_", "").replace("_", " ");
	}

	public void formatLabel(Axis a) {
		// Axes with no label text are left untouched, including their tick font.
		if (a.getLabel() == null || a.getLabel().getLabel() == null) {
			return;
		}
		a.setTickFont(Styles.Fonts.systemFont);
		a.setLabel(format(a.getLabel().getLabel()));
	}

	/**
	 * Needs zoomer set and both axes configured; wheel zooming is then bounded by the axis ranges
	 * at the time of this call.
	 */
	public void limitZoom() {
		zoomer.setYLimits(getYAxis().getRange());
		zoomer.setXLimits(getXAxis().getRange());

		zoomer.setMaxYRangeSize(getYAxis().getRange().size());
		zoomer.setMaxXRangeSize(getXAxis().getRange().size());
	}

	@Override
	public void paint(Graphics g) {

		try {
			int h = getHeight();
			// Rebuilds only on a height change, e.g. 300 to 450 makes both gradients end at y=450;
			// a null gradient disables the rebuild.
			if (gradient != null && currentHeight != h) {
				gradient = new GradientPaint(new Point(0, 0),
						Colors.controlBody, new Point(0, h),
						Colors.controlBody.brighter());

				if (myEnabled)
					gradientBody = new GradientPaint(new Point(0, 0),
							Color.white, new Point(0, h),
							Color.decode("#efefef"));
				else
					gradientBody = new GradientPaint(new Point(0, 0),
							Color.decode("#eeeeee"), new Point(0, h),
							Color.decode("#eeeeee"));

				currentHeight = h;

				setPanelBackground(gradient);
				setChartBackground(gradientBody);
			}

			super.paint(g);
		} catch (Throwable t) {
			// Any failure while painting is reported to admin and shown to the user instead of
			// escaping the paint call.
			ServiceEnv.adminReport(t);
			Env
					.getRenderingService()
					.report(
							"Sorry, something went wrong when painting your chart, see logs for details");
		}
	}

	@Override
	public void setEnabled(boolean value) {
		// done in paint
		this.myEnabled = value;
		// Resetting the cached height makes the next paint rebuild gradientBody for the new
		// enabled state.
		currentHeight = 0;
		repaint();
	}

	public void updateZoom(MouseEvent e) {
		if (panner == null && zoomer == null) {
			return;
		}
		// yout is true below getYStart and xout true left of getXStart; inside the plot both are
		// false.
		boolean yout = e.getY() > getYStart();
		boolean xout = e.getX() < getXStart();

		// With onlyHorizontalZoom, any point not left of the x start counts as yout, so vertical
		// pan is off and zoom is horizontal only.
		if (!xout && onlyHorizontalZoom) {
			yout = true;
		}

		checkForRightContext(e);
		if (panner != null) {
			panner.setHorizontalPan(!xout);
			panner.setVerticalPan(!yout);
		}

		if (zoomer != null) {
			// Left of the x start zooms only vertically, below the y start only horizontally, and
			// inside the plot both ways.
			if (xout) {
				zoomer.setVerticalZoom(true);
				zoomer.setHorizontalZoom(false);
			} else if (yout) {
				zoomer.setVerticalZoom(false);
				zoomer.setHorizontalZoom(true);

			} else {
				zoomer.setVerticalZoom(true);
				zoomer.setHorizontalZoom(true);
			}
		}
	}

	protected void addPan() {
		// Pan limits come from the axes' output ranges, so the axes must already be set.
		panner = new MouseDragPanner(EyeChart.this, true, true);
		panner.setContinuous(true);
		panner.setXLimits(getXAxis().getOutputRange());
		panner.setYLimits(getYAxis().getOutputRange());

		hookupPan();
	}

	/**
	 * Subclasses change the zoomer through createZoomer; limits and hookup always follow here.
	 */
	protected final void addZoom() {
		zoomer = createZoomer();
		limitZoom();

		zoomer.setZoomLocation(ZoomLocation.MOUSE_CURSOR);
		hookupZoom();
	}

	protected abstract void createPopupContent();

	protected MouseWheelZoomer createZoomer() {
		return new MouseWheelZoomer(EyeChart.this, true, true);
	}

	protected abstract void doRightContext(MouseEvent e);

	protected void hookupPan() {
		addMouseListener(panner);
		addMouseMotionListener(panner);
	}

	protected void hookupZoom() {

		addMouseWheelListener(new MouseWheelListener() {

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				closeTip();
				updateZoom(e);
			}
		});
		addMouseListener(new MouseAdapter() {

			@Override
			public void mouseEntered(MouseEvent e) {
				updateZoom(e);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				updateZoom(e);
			}

			@Override
			public void mousePressed(MouseEvent e) {
				updateZoom(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				checkForRightContext(e);
			}
		});
		addMouseWheelListener(zoomer);
	}

	/**
	 * Shows the tip only when the chart has a current point; always returns true.
	 */
	protected boolean showPopup(Point p) {
		if (getCurrentChartPoint() != null) {
			createPopupContent();
			tip.show(this, p.x, p.y);
		}
		return true;
	}

	private void addMouse() {

		addMouseListener(new MouseAdapter() {

			// Cleared on press and set after each release, so a release with no press seen in
			// between also counts as a click.
			boolean missingPress;

			@Override
			public void mouseClicked(MouseEvent e) {
				onClick(e);
			}

			@Override
			public void mousePressed(MouseEvent e) {
				missingPress = false;
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				checkForRightContext(e);
				if (missingPress) {
					onClick(e);
				}
				missingPress = true;
			}

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				closeTip();
			}

			public void onClick(MouseEvent e) {
				// Popup-trigger clicks go only through checkForRightContext; other clicks show the
				// tip, then request focus on the event thread.
				if (!e.isPopupTrigger()) {
					showPopup(e.getPoint());
					SwingRenderingService.runOnEventThread(new Runnable() {
						public void run() {
							requestFocus();
						}
					}, false);
				}
			}
		});
	}

	private void checkForRightContext(MouseEvent e) {
		if (e.isPopupTrigger()) {
			doRightContext(e);
		}
	}

	private void closeTip() {
		if (tip != null && tip.isVisible()) {
			tip.setVisible(false);
		}
	}
}
