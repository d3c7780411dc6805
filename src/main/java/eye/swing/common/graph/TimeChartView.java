package eye.swing.common.graph;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.LineMarker;
import com.jidesoft.chart.Orientation;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.axis.NumericAxis;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.ChartModelListener;
import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.model.Highlight;
import com.jidesoft.chart.render.PointRenderer;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.chart.util.Pair;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.range.NumericRange;
import com.jidesoft.range.TimeRange;
import com.jidesoft.swing.JideSplitPane;

import eye.client.yaml.TimeTableModel;
import eye.page.stock.PickFilterPage;
import eye.service.ServiceEnv;
import eye.service.stock.report.TableReportService;
import eye.swing.AbstractView;
import eye.swing.Colors;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.common.DateRangeView;
import eye.swing.stock.DataEditorView;
import eye.swing.treemap.TickerMapView;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeTable;
import eye.util.DateUtil;
import eye.util.HtmlUtil;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.UserException;
import eye.util.swing.EyeTitledBorder;
import eye.util.swing.ImageUtil;
import eye.vodel.common.graph.TimeChartVodel;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.HorizontalLayout;

/**
 * Key class to graphing the lines of a time table; nested are various support
 * objects and methods.
 * 
 * Multiple lines; secondary lines are shown on their own y axis.
 * 
 * Hosts various slave panes: a table, a breakdown by time, and a report.
 */

@SuppressWarnings("serial")
public class TimeChartView extends AbstractView<TimeChartVodel> implements VodelRefreshEvent.VodelRefreshHandler {

	/** 
	 * If true, this flag configures this view for presentation in a screenshot.
	 */
	public static boolean CONFIGURE_FOR_CAPTURE;
	
	/** If set by a special view this can set the color of an individual graph */
	private static HashMap<String, Color> customColors = new HashMap<String, Color>();

	/** The active chart for this view */
	public TimeChart chart;

	public TimeChartLegend legend;

	/** Some key components saved for easier access */
	public TimeBreakdownSlave breakdownSlave;
	public TableReportSlave reportSlave;

	public EyeBorderPanel chartPanel;

	private boolean needsUpdate;
	private EyeTable oldTable;
	MigPanel header;
	protected int curIndex;
	private ArrayList<ChartStyle> styles;
	private TimeTableSlave timeTable;
	Axis yAxis;
	private MarkPoint markPoint;
	private final Highlight markHighlight = new Highlight("mark");
	Highlight noteHighlight = new Highlight("note");
	public List<TimeChartModel> hidden;

	public JLabel waiting;
	public EyePanel shared;
	private DateRangeView dateRange;

	public final JComponent configureForScreenshot() {
		verifyChartAvailable();
		chart.xAxis.setTickFont(Styles.Fonts.h3);
		legend.configureForScreenshot();
		// The update runs after a 2 second delay so the new tick font and legend are laid out
		// before the redraw.
		new LazyAction(2000) {

			@Override
			public void run() {
				doUpdate();
			}

		};

		return chartPanel;
	}

	/**
	 * Create toggle button for a model.
	 * 
	 * Note that children can override this to provide other actions than just
	 * toggling visibility, which we permit.
	 */
	public EyeButton createHideLineButton(final ChartModel line) {
		EyeButton button;
		if (hidden.contains(line)) {
			button = new EyeButton("Show line") {
				@Override
				public void actionPerformed(ActionEvent e) {
					showLine(line);
				}
			};
		} else {
			button = new EyeButton("Hide line") {
				@Override
				public void actionPerformed(ActionEvent e) {
					hideLine((TimeChartModel) line);
				}
			};
		}
		button.setForeground(Colors.action);
		return button;

	}

	/**
	 * Creates the chart panel, the date range and the header. While there is
	 * no data yet a waiting label is shown instead of the chart. The slaves
	 * are created lazily afterwards.
	 */
	@Override
	public void display() {
		setLayout(new BorderLayout());
		setFocusable(true);
		createChartPanel();
		createDates();

		// Without data a label stands in for the chart: a text when the table came back empty or
		// the record is new, otherwise a loading icon.
		if (isWaiting()) {
			waiting = new JLabel();
			if (vodel.getSource() != null && vodel.getSource().getTable() != null && 
					vodel.getSource().getRowCount()==0) {
				// a table was delivered but it holds no rows
				waiting.setText("No results returned");
			} else if (Env.getPage().isNewRecord()) {
				waiting.setText("No results to show yet");
			} else {
				waiting.setIcon(ImageUtil.getIcon("loading.gif"));
			}
			waiting.setHorizontalAlignment(SwingConstants.CENTER);
			chartPanel.center(waiting);
		} else {
			createChart();
		}
		createHeader();
		

		// Slaves are built after display returns so the first layout is not held up.
		@SuppressWarnings("unused")
		LazyAction lazyCreate = new LazyAction() {
			@Override
			public void run() {
				createSlaves();
				if (legend != null)
					legend.wrapper.refresh();
				refresh();

			}
		};
	}

	public long getDate(int row, int column) {
		return (Long) chart.getTableModel().getValueAt(row, column);
	}

	public ChartStyle getStyle(String name) {
		// findColumn counts the date column at 0, so a line's style sits one slot lower; a name
		// that is not found gives -1 and throws here.
		int index = vodel.getSource().findColumn(name) - 1;
		if (styles.size() > index && index != -1)
			return styles.get(index);
		throw new IllegalStateException(name + "(" + index + ")" + "  does not exist in " + styles);
	}

	@Override
	public TimeChartVodel getVodel() {
		return vodel;
	}

	public void hideLine(TimeChartModel model) {
		hidden.add(model);
		model.style.setLinesVisible(false);
		chart.removeModel(model);
		chart.update();
		if (chart.tip.isShowing())
			chart.tip.hide();
	}

	/**
	 * A "data" refresh rebuilds the chart; an "enabled" refresh marks the view
	 * as out of date or current. If no chart exists yet, one is built.
	 */
	@Override
	public final void onRefresh(VodelRefreshEvent event) {
		assert chartPanel != null;
		if (event.propName.equals("data")) {
			doUpdate();
			// Fresh data for a hidden view asks the root to bring its dock forward instead of
			// finishing the refresh.
			if (!isShowing()) {
				((DataEditorView) S.root).maybeShowResults(getDock());
				return;
			}
		} else if (event.propName.equals("enabled")) {
			setOutOfDate(!(Boolean) event.propValue);
		}

		// Any refresh before a chart exists builds one.
		if (chart == null)
			doUpdate();
	}

	public void refreshChart() {
		@SuppressWarnings("unused")
		LazyAction refresh = new LazyAction() {
			@Override
			public void run() {
				legend.wrapper.refresh();
				refresh();
			}
		};
	}

	/** Remove the current chart from the panel and kill it */
	public void removeChart() {
		if (chart == null) {
			assert false : "The chart should never be null when being asked to remove it";
			return;
		}
		chartPanel.remove(chart);
		chart.kill();
	}

	public void setColor(String name, Color color) {
		customColors.put(name, color);
	}

	/** Hook screenshot, activation and resize handling into the dock. */
	@Override
	public void setDock(final EyeDock dock) {
		if (dock == this.dock)
			return;
		super.setDock(dock);

		dock.screenshot = new Callable<JComponent>() {
			@Override
			public JComponent call() throws Exception {
				configureForScreenshot();
				return TimeChartView.this;
			}

		};

		dock.setDefaultListener(new DockableFrameAdapter() {
			@Override
			public void dockableFrameActivated(DockableFrameEvent e) {
				handleUpdate();
			}

			@Override
			public String toString() {
				return "updater for TimeChartView";
			}

		});

		dock.addComponentListener(new ComponentListener() {

			@Override
			public void componentHidden(ComponentEvent e) {
			}

			@Override
			public void componentMoved(ComponentEvent e) {
			}

			/** This is how we trigger the appearance of the lower docks */
			@Override
			public void componentResized(ComponentEvent e) {
				// With no vodel (the view was cleared) or no rows there is no chart to split, so
				// resizing does nothing.
				if (vodel == null || vodel.getSource().getRowCount() == 0)
					return;
				checkForLowerPanel(dock);
			}

			@Override
			public void componentShown(ComponentEvent e) {
			}
		});
	}

	public void setIgnoreOutliers(TimeChartModel model, boolean discard) {
		if (discard) {
			// Each discard request increases the count by one; turning it off resets the count to
			// 0.
			model.discardOutliers += 1;
		} else {
			model.discardOutliers = 0;
		}
		model.update();
		refresh();
	}

	/** Set the y axis to be log scale */
	public void setLog(boolean b) {
		if (b == true) {
			// The secondary models hidden here are recorded so that turning log off shows only
			// these again, not lines the user hid.
			hiddenByLog = new ArrayList();
			/**
			 * All secondary axis are hidden, and all models on these axis are
			 * hidden as well
			 */
			chart.getYAxis().setAxisTransform(new LogTransform());
			// Only the primary axis at index 0 gets the log transform; the others are switched off
			// because their lines are hidden below.
			for (int i = 1; i < chart.getYAxisCount(); i++) {
				Axis axis = chart.getYAxis(i);
				axis.setAxisTransform(null);
				axis.setVisible(false);
			}
			// hideLine removes models from the chart while this loop walks getModels; the loop
			// relies on getModels handing back a list that is not changed by the removal.
			for (ChartModel chartModel : chart.getModels()) {
				if (chartModel instanceof TimeChartModel) {
					TimeChartModel model = (TimeChartModel) chartModel;
					if (isSecondary(model)) {
						hideLine(model);
						hiddenByLog.add(model);
					}
				}
			}
			} else {
			/** reverse this, resetting axis and axis transform */
				for (int i = 0; i < chart.getYAxisCount(); i++) {
					Axis axis = chart.getYAxis(i);
					axis.setAxisTransform(null);
					axis.setVisible(true);
				}

				// hiddenByLog is null until log scale has been turned on once, so turning it off
				// first restores only the axes.
				if (hiddenByLog != null) {
				for (ChartModel chartModel : hiddenByLog) {
					if (chartModel instanceof TimeChartModel) {
						TimeChartModel model = (TimeChartModel) chartModel;
						if (isSecondary(model)) {
							showLine(model);
						}
					}
				}
			}
		}
		/** update the chart later */
		@SuppressWarnings("unused")
		LazyAction rev = new LazyAction() {
			@Override
			public void run() {
				chart.update();
			}
		};

	}

	/**
	 * Mark status of this thing as not only not refreshed, but actually out of
	 * date.
	 */
	public void setOutOfDate(boolean value) {
		// Out of date shows a border on the shared panel when a chart exists, or a loading icon
		// when still waiting; otherwise the border is cleared.
		if (!isWaiting() && value == true) {
			EyeTitledBorder border = new EyeTitledBorder("out of date");
			border.setTitleFont(Styles.Fonts.micro);
			shared.setBorder(border);
		} else if (isWaiting()&& value==true) {
			if (waiting != null) {
				waiting.setText("");
				waiting.setIcon(ImageUtil.getIcon("loading.gif"));
			}
		}
		else
			shared.setBorder(null);
		if (getDock() != null)
			getDock().setOutOfDate(value);

		if (timeTable != null)
			timeTable.setOutOfDate(value);
		if (reportSlave != null)
			reportSlave.setOutOfDate(value);
		if (breakdownSlave != null)
			breakdownSlave.setOutOfDate(value);
		// A chart that is out of date is disabled until fresh data arrives.
		if (chart != null) {
			if (value == true)
				chart.setEnabled(false);
			else
				chart.setEnabled(true);

		}
	}

	public void showLine(ChartModel model) {
		hidden.remove(model);
		TimeChartModel model2 = (TimeChartModel) model;
		model2.style.setLinesVisible(true);
		addLine(model2);
		chart.update();
		if (chart.tip.isShowing())
			chart.tip.hide();
	}

	public void verifyChartAvailable() {
		// A chart smaller than 100 by 100 pixels, hidden, or without lines cannot be captured.
		if (!chart.isVisible() || !chart.isShowing() || chart.getModels().size() == 0 || chart.getChartWidth() < 100
				|| chart.getChartHeight() < 100) {
			throw new UserException("Chart is not available", false);
		}
	}

	/** add buttons to panel */
	protected void addButtons(final ButtonPanel toolbar, final TimeChartModel model) {
		toolbar.add(createHideLineButton(model));

	}

	/** add the target but also a mouselistener that creates/focuses on the dock */
	protected void addLowerComponent(final JComponent target, final EyeDock targetDock, CC cc) {
		target.setBorder(lowerBorder);
		target.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				target.setBorder(raisedBorder);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				target.setBorder(lowerBorder);
			}

			@Override
			public void mousePressed(MouseEvent e) {
				S.docker.showFrame(targetDock);
			}

		});
		lowerPane.add(target, cc);
		lowerPane.refresh();

	}

	/**
	 * Add the lower panel with the breakdown chart and the report.
	 * 
	 * The first time it is built after a short lazy delay.
	 */
	protected void addLowerPanel() {
		if (lowerPane == null) {
			// Fewer than 10 rows make the breakdown too thin, so no lower panel is built and
			// usingLowerPanel still gets set by the caller.
			if (vodel.getSource().getRowCount() < 10)
				return; // too few points to warrant this
			@SuppressWarnings("unused")
			LazyAction lohh = new LazyAction(100) {

				@Override
				public void run() {
					// Checked again inside the delayed action, because several resizes can queue
					// this before the first one builds the pane.
					if (lowerPane == null) {
						createLowerPanel();
						displayLowerPanel();
					}
				}

			};
		} else {
			displayLowerPanel();

		}
	}

	/**
	 * Check whether height is sufficient to show lower docks and, if so, do it.
	 * 
	 */
	protected void checkForLowerPanel(EyeDock dock) {
		// When lower panels are suppressed the flag is cleared so a later unsuppress starts from a
		// clean state.
		if (supressLowerPanel) {
			usingLowerPanel = false;
			return;
		}
		if (dock != null)
			if (dock.getHeight() > Sizes.scale(300) && chart != null) {
				if (!usingLowerPanel) {
					addLowerPanel();
					usingLowerPanel = true;
				}
			} else if (lowerPane != null && usingLowerPanel) {
				this.chartPanel.center(chart);
				usingLowerPanel = false;
			}
	}

	
	/**
	 * Create a TimeChart of all the data based on the vodel associated with
	 * this panel. Throw it on panel with everything else associated with this
	 * object.
	 * 
	 * This can happen repeatedly, which means the old chart and panel contents
	 * are replaced.
	 */
	protected void createChart() {
		// Rebuilding clears the panel and the lower pane so repeated calls replace the old chart
		// rather than stacking a second one.
		chartPanel.removeAll();
		resetChartFields();
		lowerPane = null;
		lowerBorder = BorderFactory.createBevelBorder(BevelBorder.LOWERED,
				Color.decode("#aaaaaa"), Color.decode("#cccccc"));
		raisedBorder = BorderFactory.createBevelBorder(BevelBorder.RAISED,
				Color.decode("#aaaaaa"), Color.decode("#cccccc"));
		usingLowerPanel = false;

		createYAxis();
		configureChart();
		addLines();
		// The table is remembered so activation can tell whether the data changed since this chart
		// was built.
		oldTable = vodel.getSource().getTable();
		legend = new TimeChartLegend(this);
		checkForLowerPanel(getDock());
		((TimeChartVodel) vodel).range.fireValueChange();

		if (legend.indicatorLegend != null)
			legend.indicatorLegend.init();
		setVisible(true);
	}

	/**
	 * The toolbar placed up near the top of chart, with the log scale toggle.
	 */
	protected void createHeader() {
		if (header != null) {
			this.remove(header);
		}
		header = TickerMapView.createDefaultToolbar(this.shared);
		add(header, BorderLayout.NORTH);

		if (useLogButton == null) {
			useLogButton = new JCheckBox("Log Scale");
			useLogButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					setLog(useLogButton.isSelected());
				}
			});
			useLogButton.setToolTipText("<HTML>Use a log scale for values <br> greater than 100%");
		}
		header.add(useLogButton, new CC().dockEast().gapAfter("20"));

	}

	/**
	 * The summary report is created from the current source and page label.
	 */
	protected String createHighlightReport() {
		return TableReportService.get().createHighlightTimeReport(vodel.getSource(), Env.getPage().getSimpleLabel());
	}

	private JCheckBox useLogButton;
	private List<TimeChartModel> hiddenByLog;

	protected MigPanel lowerPane;

	protected FxWebView summaryReport;

	private boolean usingLowerPanel;
	private Border lowerBorder;
	private Border raisedBorder;

	/** Build the lower panel from the breakdown chart and the summary report */
	protected void createLowerPanel() {
		lowerPane = new MigPanel(new LC().fillX().height("100%").noGrid().noVisualPadding().gridGap("0","0").insetsAll("0"));
		final TimeBarChart byTime = breakdownSlave.createChart(true);
		byTime.xAxis.setTickLabelRotation(0);
		byTime.setAxisLabelPadding(0);
		byTime.setTickFont(Styles.Fonts.deriveSystem(8));
		byTime.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				byTime.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				byTime.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
			}

			@Override
			public void mousePressed(MouseEvent e) {
				breakdownSlave.display();
			}

		});
		addLowerComponent(byTime, breakdownSlave.dock, new CC().height("100%").growX());

		if (summaryReport == null) {
			summaryReport = new FxWebView();
			summaryReport.setPreferredSize(null);
		}
		// In capture mode the summary report is left out of the lower panel.
		if (!CONFIGURE_FOR_CAPTURE) {
			addLowerComponent(summaryReport, reportSlave.dock, new CC().height("100%").alignX("right").width("50%"));

			summaryReport.setHtml(createHighlightReport());
		}
	}

	protected void createSlaves() {
		timeTable = new TimeTableSlave(this);
		breakdownSlave = new TimeBreakdownSlave(this, vodel.getLabel() + " by Time");
		reportSlave = new TableReportSlave(this);
		new TiltSlave(this, vodel.getLabel());
	}

	/**
	 * Create a generic tooltip that works for highlight modes. The object is
	 * placed into a shared panel added to the chart.
	 */
	protected EyePanel createTooltip(final int index, TimeChartModel model) {
		String label;
		int xColumn = model.getXColumn();
		int yColumn = model.getYColumn();
		label = model.label;
		Object value = chart.getTableModel().getValueAt(index, yColumn);
		if (label.contains("<br>"))
			label = "<HTML>" + label;
		JLabel ti = new JLabel(label);
		ti.setHorizontalTextPosition(SwingConstants.CENTER);
		ti.setFont(Styles.Fonts.input);
		tooltipDate = getDate(index, xColumn);
		JLabel dateLabel = new JLabel(DateUtil.displayFormat.format(tooltipDate));
		double daval = (Double) value;
		String text;
		// Scaled values are percent changes from the first row's date, which is why that date is
		// shown with them.
		if (model.isScaled())
			text = ObjectUtil.format(daval) + "% since "
					+ DateUtil.displayFormat.format(vodel.getSource().getValueAt(0, "date"));
		else
			text = ObjectUtil.format(daval);
		final JLabel valueLabel = new JLabel(text);

		final EyePanel parent = chart.tip.panel;
		parent.removeAll();
		EyePanel child;
		parent.setLayout(new MigLayout(MigPanel.layoutLC().minWidth("500")));
		parent.add(ti, new CC().dockNorth());
		child = parent;

		// While a mark is set the tooltip places the normal content beside a report of returns
		// from the mark.
		if (markPoint.started) {
			EyePanel mark = new EyePanel(new HorizontalLayout());
			child = new EyePanel(MigPanel.createLayout());
			mark.add(child);
			mark.add(markPoint.getReturnPanel());
			parent.add(mark, new CC().wrap().newline());
		}
		child.add(dateLabel, new CC().wrap());
		child.add(valueLabel, new CC().wrap());
		extraTooltipContent(child, index);
		return parent;
	}
	
	protected void displayLowerPanel() {
		JideSplitPane split = new JideSplitPane(JSplitPane.VERTICAL_SPLIT);
		split.setProportionalLayout(true);
		split.add(chart);
		if (lowerPane != null) {
			split.add(lowerPane);
			// The split gives the chart 75% of the height in capture mode, otherwise 66%.
			if (CONFIGURE_FOR_CAPTURE)
				split.setProportions(new double[] { 0.75 });
			else
			split.setProportions(new double[] { .66 });
		}
		chartPanel.center(split);
		@SuppressWarnings("unused")
		LazyAction lix = new LazyAction() {

			@Override
			public void run() {
				chartPanel.validate();
			}

		};
	}

	/**
	 * Hook for right clicks on the chart, forwarded from the chart itself.
	 * Overriding this is the appropriate way to handle them.
	 * 
	 * Does nothing by default.
	 */
	protected void doRightContext(MouseEvent e) {
	}

	/**
	 * After update we delete the chart and cause the creation of a new one.
	 * Without rows only a "No results returned" label is shown.
	 */
	protected void doUpdate() {

		if (vodel.getSource().getRowCount()==0) {
			waiting = new JLabel();
			waiting.setText("No results returned");
			this.chartPanel.center(waiting);
			updateUI();
			return;
		}
		
		// The waiting label and a chart are never shown together: if the label is up there is no
		// chart to remove.
		if (waiting != null) {
			chartPanel.remove(waiting);
			waiting = null;
		} else
			removeChart();

		createChart();
		this.setOutOfDate(false);
		// Log scale lives on the axes of the old chart, so it is applied again to the new one when
		// the box is still ticked.
		if (useLogButton.isSelected())
			setLog(true);
		((DataEditorView) S.root).maybeShowResults(getDock());
		refreshChart();
		if (Env.getPage() instanceof PickFilterPage) {
			S.frame.invalidate();
		}
	}

	/**
	 * Provide additional detail to the tooltip. By default is an empty op;
	 * subclasses can override it to attach extra controls.
	 * @param panel
	 * @param index
	 */
	protected void extraTooltipContent(EyePanel panel, int index) {
	}

	protected boolean isWaiting() {
		return vodel.getSource() == null || vodel.getSource().getRowCount()==0;
	}

	/** trigger an update within the page */
	protected void triggerUpdate() {
		Env.getPage().setOutOfDate(true);
		S.root.updatePage(true);
	}

	private void addLine(TimeChartModel model) {
		if (model.yAxis == null)
			chart.addModel(model,  model.style);
		else {
			chart.addModel(model, model.yAxis, model.style);
		}

	}

	/** Based on our table, add the lines */
	private void addLines() {
		TimeTableModel source = vodel.getSource();
	
		// Add lines

		boolean first = true;
		for (int j : vodel.getColumns()) {

			String colId = source.getColumnName(j);
			String label = source.getColumnLabel(j);
			TimeChartModel model = new TimeChartModel(colId, label, source);
			model.setYColumn(j);
			model.setXColumn(0);

			/**
			 * Slave objects can indicate the colors they want. If we find such
			 * custom colors we will use them to generate the line colors.
			 */
			Color color = customColors.get(colId);
			if (color == null) {
				String columnColor = source.getColumnColor(j);
				if (columnColor != null) {
					color = Colors.graphGen.getColor(columnColor);
				} else {
					color = Colors.graphGen.next(chart);
				}
			}

			ChartStyle style = new ChartStyle(color, false, true) {
				@Override
				public String toString() {
					return label + " style";
				}
			};
			model.style = style;

			// The first column listed is drawn three times as thick as the rest to mark it as the
			// main line.
			if (first) {
				style.setLineWidth(Sizes.scale(3));
				first = false;
			} else {
				style.setLineWidth(Sizes.scale(1));
			}
			Pair range = vodel.getSource().getRange(j);
			// A column with no value range still adds a null style so styles keeps one slot per
			// column for getStyle.
			if (range == null) {
				report(Env.getPage().getLabel() + " has no values for column " + label);
				styles.add(null);
				continue;
			}
			boolean secondary = !source.isPrimary(j);
			if (secondary) {
				// Secondary lines are dashed and get their own y axis coloured like the line.
				int scale = Sizes.scale(2);
				style.setLineStroke(new BasicStroke(scale, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1,
						new float[] { 2 }, 0));
				Axis yaxis = chart.addYAxis(range, color, source.getColumnName(j), model);
				model.yAxis = yaxis;
				styles.add(style);
				model.yAxis = yaxis;
			} else {
				styles.add(style);
			}
			addLine(model);
			

		}
		createHighlights();
		hidden = new ArrayList<TimeChartModel>();
	}

	/**
	 * Setup the chart depending on the table and range.
	 */
	private void configureChart() {
		chart.configureChart(yAxis, vodel.getSource(), vodel.getSource().getFirstDate(), vodel.getSource().getLastDate());
		chart.setPanelBackground(Colors.controlBody);
		chartPanel.center(chart);
		// five days in milliseconds
		chart.zoomer.setMinXRangeSize(4.32E08);
		chart.addAdjustTimer();
	}

	/**
	 * Do the relatively simple creation of a panel to host the chart.
	 */
	private void createChartPanel() {
		chartPanel = new EyeBorderPanel();
		chartPanel.setUI(Colors.sexyControlUI.copy());
		add(chartPanel);
	}

	/**
	 * The underlying vodel manages its own time range widget.
	 */
	private void createDates() {
		dateRange = (DateRangeView) ensureWidget(((TimeChartVodel) vodel).range);
		shared = new EyePanel(dateRange);
		((TimeChartVodel) vodel).range.addValueChangeHandler(new ValueChangeEvent.ValueChangeHandler() {

			@Override
			public void onVodelChange(ValueChangeEvent event) {
				// Only user changes to the range are acted on; the chart is moved within loaded
				// data, otherwise the page is asked to fetch again.
				if (event.userInput) {
					TimeTableModel source = vodel.getSource();
					if (source.adjustedSource != null && source.getDataRowCount() > 0) {
						boolean leaveData = !((TimeChartVodel) vodel).range.updateDataRange(((TimeChartVodel) vodel).allowDataFetch);
			
						if (leaveData) {
							Pair range = (Pair) ((TimeChartVodel) vodel).range.getValue();
							chart.setRange((Date) range.getFirst(), (Date) range.getSecond(), true);
						}
						else
							triggerUpdate();
						}
					}
				}
		});
	}

	private void createHighlights() {
		this.markPoint = new MarkPoint();
		this.chart.setPointRenderer(new HighlightRenderer());
		for (ChartModel model : chart.getModels())
			chart.getStyle(model).setPointsVisible(true);
	}

	/**
	 * Create the yaxis for the chart, using the full range for the y-axis as is
	 * indicated in the vodel.
	 */
	private void createYAxis() {
		yAxis = new NumericAxis();
		((NumericAxis) yAxis).setNumberFormat("#.#'%'");
		// The y range is fixed from the vodel rather than fitted to the lines.
		yAxis.setRange(new NumericRange(vodel.getMinY(), vodel.getMaxY()), false);
	}

	/**
	 * Called when the dock is activated: takes the shared header back and
	 * rebuilds the chart if an update is pending and the table has changed.
	 */
	private void handleUpdate() {
		// we need to ensure these update when view is revisited
		stealShared();
		// Only when an update is pending and the source table was replaced is the chart rebuilt on
		// activation.
		if (needsUpdate)
			if (oldTable != vodel.getSource().getTable())
				doUpdate();
	}

	private boolean isSecondary(TimeChartModel model) {
		return model.yAxis != null;
	}

	private void resetChartFields() {
		vodel.updateRange();
		lowerPane = null;
		this.chart = new TimeChartForVodel();
		styles = new ArrayList();
		// A black horizontal line marks zero on the y axis.
		this.chart.addDrawable(new LineMarker(this.chart, Orientation.horizontal, 0d, Color.black));

	}

	/**
	 * Recreate the header and put the legend back above the chart, but only
	 * once all the pieces exist.
	 */
	private void stealShared() {
		// The header and legend are moved back only after all of them exist; before that
		// activation is ignored.
		if (header == null || chartPanel == null || legend == null || legend.wrapper == null)
			return;
		createHeader();
		chartPanel.north(legend.wrapper);
		refresh();
	}

	/**
	 * Highlights can have special meanings that have to be executed in draw.
	 * 
	 */
	public final class HighlightRenderer implements PointRenderer {
	
		private final Image markerImage;
		private final int infoScale = 16;
		private final Image infoImage;
		
		public HighlightRenderer() {
			infoImage = ImageUtil.getScaledIcon("note-pin", infoScale, infoScale).getImage();
			markerImage = ImageUtil.getScaledIcon("target", infoScale, infoScale).getImage();
		}

		@Override
		public Shape renderPoint(Graphics g, Chart chart, ChartModel model, Chartable chartable, boolean selected,
				boolean value, boolean mouseOver, int x, int y) {

			ChartPoint point = (ChartPoint) chartable;
			Graphics2D g2d = (Graphics2D) g;
			if (point != null && point.getHighlight() != null) {

				Highlight highlight = point.getHighlight();
				if (noteHighlight.equals(highlight)) {
					// The note icon sits with its top 8 pixels above the point, while the mark
					// icon is centred on it.
					g2d.drawImage(infoImage, x - infoScale / 2, y - 8, infoScale, infoScale, null);
				}

				else if (markHighlight.equals(highlight)) {
					g2d.drawImage(markerImage, x - infoScale / 2, y - infoScale / 2, infoScale, infoScale, null);
				}
			}

			// No shape is returned, so highlight icons are not registered as hit areas.
			return null;
		}
	}

	private class MarkPoint extends EyeButton {

		private TimeChartModel startModel;
		private int startIndex;
		private boolean started;

		public MarkPoint() {
			super("Set Mark");
			setForeground(Colors.action);
			// Any change to the chart model clears the mark, since the marked index may no longer
			// point at the same point.
			chart.getModel().addChartModelListener(new ChartModelListener() {

				@Override
				public void chartModelChanged() {
					release();
				}
			});
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (!started)
				start();
			else {
				release();
				chart.update();
			}
		}

		public EyePanel getReturnPanel() {
			TimeTableModel source = vodel.getSource();
			Date sDate = new Date((Long) source.getValueAt(startIndex, 0));
			Date fDate = new Date((Long) source.getValueAt(curIndex, 0));

			/** handle going in either direction */
			int first = startIndex;
			int second = curIndex;
			if (fDate.before(sDate)) {
				Date temp = fDate;
				fDate = sDate;
				sDate = temp;
				first = curIndex;
				second = startIndex;
			}
			final JLabel report = new JLabel(reportReturn(first, second, sDate, fDate));
			EyePanel side = new EyePanel(report);
			side.setBorder(new EyeTitledBorder(DateUtil.format(sDate, fDate)));
			EyePanel result = new EyePanel(side);
			return result;
		}

		/** Stop marking points; remove point, etc */
		public void release() {
			if (started) {
				chart.setCursor(null);
				startModel.removeHighlight(startIndex);
				startIndex = -1;
				setText("Set Mark");
				started = false;
				chart.tip.hide();
				startModel = null;
			}
		}

		public void setModel(TimeChartModel model, int index) {
			// Once started, hovering a new point only changes the label; the start point and model
			// stay fixed until release.
			if (started) {
				setText("Clear Mark");
			}
			else {
				startIndex = index;
				startModel = model;
			}
		}

		/**
		 * Create a report that lists the change and annualized change of each
		 * scaled line between the two indexes.
		 * 
		 * @param first
		 * @param second
		 * @param sDate
		 * @param fDate
		 */
		private String reportReturn(int first, int second, Date sDate, Date fDate) {
			TimeTableModel source = vodel.getSource();
			StringBuilder builder = new StringBuilder("<HTML> <body width=" + Sizes.scale(200) + ">");
			HtmlUtil.emitTableHeader(builder, "Change", "Annualized");
			boolean odd = true;
			for (ChartModel model : chart.getModels()) {
				if (model instanceof TimeChartModel) {
					TimeChartModel timeModel = (TimeChartModel) model;

					if (((TimeChartModel) model).isScaled()) {
						int columnIndex = timeModel.getYColumn();
						Object sObject = source.getValueAt(first, columnIndex);
						Object fObject = source.getValueAt(second, columnIndex);
						if (sObject instanceof Number && fObject instanceof Number) {
							Double sValue, fValue;
							if (source.isScaled(columnIndex)) {
								// Columns that are already scaled hold a percent change from the
								// start, so 100 is added back to get a level; for example -20 and
								// 10 become 80 and 110, a change from 80 to 110.
								sValue = ((Number) sObject).doubleValue() + 100;
								fValue = ((Number) fObject).doubleValue() + 100;
							} else {
								sValue = ((Number) sObject).doubleValue();
								fValue = ((Number) fObject).doubleValue();
							}
							double change = NumberUtil.getChange(sValue, fValue);
							double annual = NumberUtil.getAnnualChange(change, sDate, fDate);
							String type = "%";
							// Rows alternate between two grey shades for readability.
							String color = odd ? "#dedede" : "#f4f4f4";
							odd = !odd;
							HtmlUtil.emitRow(timeModel.label, type, color, builder, change, annual);
						}

					}
				}
			}
			return builder.toString();
		}

		/**
		 * Start point to measure returns from: highlight the selected point
		 * and switch the button to reporting from it.
		 */
		private void start() {
			if (chart.tip.isShowing())
				chart.tip.hide();
			chart.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
			TimeTableModel source = vodel.getSource();
			// The start index and model come from the last tooltip shown, so the mark is set on
			// that point.
			startModel.addHighlight(startIndex, markHighlight);
			chart.update();
			Date sDate = new Date((Long) source.getValueAt(startIndex, 0));
			setText("Report from " + DateUtil.serverFormat.format(sDate));
			this.setToolTipText("<HTML>Report returns from mark. <br><i>drag or zoom to clear mark");
			started = true;

		}

	}

	/**
	 * Return type of report we return. Uses a series of constants that
	 * indicate whether we want returns, 1 year rolling returns, etc.
	 */
	private enum ReturnSeries {
		RETURNs, ROLLING_1_YEAR, ROLLING_3_YEAR
	}

	ReturnSeries series = ReturnSeries.ROLLING_1_YEAR;

	/** 
	 * The TimeChart used by this view: builds the tooltip popup and keeps the
	 * visible range in step with the vodel.
	 */
	private final class TimeChartForVodel extends TimeChart {
		public TimeChartForVodel() {
			setShadowVisible(false);
			setAnimateOnShow(false);
			setRecordingShapes(false);
		}

		@Override
		public void createPopupContent() {
			int selectIndex = selection.getIndex();
			TimeChartModel nearest = (TimeChartModel) TimeChartView.this.chart.nearest;
			TimeChartView.this.curIndex = selectIndex;
			markPoint.setModel(nearest, selectIndex);
			EyePanel parent = createTooltip(selectIndex, nearest);
			ButtonPanel toolbar = new ButtonPanel();
			
			toolbar.setBackground(null);
			parent.add(toolbar, new CC().dockSouth());
			toolbar.add(markPoint);
			addButtons(toolbar, nearest);
		}
		@Override
		public void doSetRange(Date start, Date end, boolean queryUser) {

			/**
			 * Without queryUser the range is clamped to the data range and
			 * pushed to the vodel; otherwise the source itself is narrowed.
			 */
			if (!queryUser) {
				Date actualStart = vodel.range.dataLow.getValue();
				Date actualEnd = vodel.range.dataHigh.getValue();
				if (start.before(actualStart))
					start = actualStart;
				if (end.after(actualEnd))
					end = actualEnd;
				if (!vodel.range.setValue(start, end, true))
					updateChartFromRange(start, end);
			} else {
				// The source is narrowed in place and the vodel range is recomputed before
				// checking rows, so an empty window hides the chart instead of drawing nothing.
				TimeTableModel source = vodel.getSource();
				source.setRange(start, end, true);
				vodel.updateRange();
				if (source.getRowCount() == 0) {
					ServiceEnv.report("There are no points in this time range");
					TimeChartView.this.chart.setVisible(false);
					return;
				}
				vodel.getSource().fireTableDataChanged();
				updateChartFromRange(start, end);
				TimeChartView.this.chart.setVisible(true);
			}

		}

		@Override
		protected void addPan() {
			super.addPan();
			// Panning is held to the data's date range and to the x direction only.
			panner.setXLimits(new TimeRange(vodel.range.dataLow.getValue(), vodel.range.dataHigh.getValue()));
			panner.setVerticalPan(false);
		}

		@Override
		protected void doRightContext(MouseEvent e) {
			TimeChartView.this.doRightContext(e);
		}

		protected void showSelection() {
			Color c = getStyle(nearest).getLineColor();
			tip.setColor(c);
			super.showSelection();
		}

		private void updateChartFromRange(final Date start, final Date end) {
			xAxis.setRange(start.getTime(), end.getTime());
			TimeChartView.this.yAxis.setRange(new NumericRange(vodel.getMinY(), vodel.getMaxY()), false);
			for (MyAxis axis : TimeChartView.this.chart.auxAxises) {
				if (axis.size() > 1)
					axis.adjustRange(vodel.getSource());
			}
			TimeChartView.this.chart.update();
			// afterUpdate runs at most once: the field is cleared before the deferred run, so a
			// second update never repeats it.
			if (TimeChartView.this.afterUpdate != null) {
				final Runnable runMe = TimeChartView.this.afterUpdate;
				TimeChartView.this.afterUpdate = null;
				
				@SuppressWarnings("unused")
				LazyAction doIt = new LazyAction() {

					@Override
					public void run() {
						runMe.run();
					}
				};
			}
		}


	}
	
	public Runnable afterUpdate;
	protected long tooltipDate;
	public boolean supressLowerPanel;
	public boolean supressIndicators;
}
