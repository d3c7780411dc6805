/*
 * Builds the chart's legend from one styled label per TimeChartModel, plus an IndicatorLegend item
 * when the view has indicators, all inside a gradient wrapper panel. Pressing a label opens a
 * balloon tip through showLegend. The tip shows the line's column description and, while the dock
 * is showing, buttons that hide lines, toggle outlier removal or recolour a line through the
 * TimeChartView. legendLabels collects labels as they are created, and updateLegend rebuilds only
 * while that list is empty. init must run before addChart, since label creation reads view and
 * chart.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.Legend;
import com.jidesoft.chart.LegendItem;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.combobox.ColorChooserPanel;
import com.jidesoft.swing.StyledLabel;

import eye.client.yaml.TimeTableModel;
import eye.page.stock.StockPickPage;
import eye.swing.Colors;
import eye.swing.EyeButton;
import eye.swing.GradientPanelUI;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.widget.EyePanel;
import eye.swing.widget.LinkButton;
import eye.swing.widget.MigPanel;
import eye.util.StringUtil;
import eye.util.swing.EyeBalloonTip;
import eye.vodel.page.Env;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import net.miginfocom.layout.CC;

import org.jdesktop.swingx.HorizontalLayout;

/**
 * An enhanced Chart Legend that support Indicator line formatting
 * 
 */
public class TimeChartLegend extends Legend {
	TimeChartView view;
	XYChart chart;
	/**
	 * Holds labels in creation order; showLegend(int, String) indexes this list by model id, so
	 * its order must match the chart's model order.
	 */
	private final List<JLabel> legendLabels = new ArrayList<JLabel>();
	public IndicatorLegend indicatorLegend;

	public JLabel chartLabel;
	public EyePanel wrapper;

	/**
	 * Also docks the wrapper at the top of the view's chart panel, which the other constructor
	 * does not do.
	 */
	public TimeChartLegend(TimeChartView view) {
		super(true, 0);

		init(view);
		addChart(view.chart);
		view.chartPanel.add(wrapper, BorderLayout.NORTH);
	}
		

	public TimeChartLegend(TimeChartView view, boolean hideScaled) {
		init(view);
		// When hideScaled is set, every column whose source reports it as not scaled is excluded
		// before addChart runs.
		if (hideScaled) {
			TimeTableModel source = view.vodel.getSource();
			for (int i: view.vodel.getColumns()) {
				String s = view.vodel.getSource().getColumnName(i);
				ChartModel m = view.chart.getModel(s);

				if (!source.isScaled(i)) {
					super.addExcludedModels(m);					
				}
			}
			addChart(view.chart);
		} else {
			addChart(view.chart);
		}
	}
	
	public void configureForScreenshot() {
		// Swaps the gradient UI for a plain EyePanel UI on a transparent background, then hides
		// the labels of hidden lines.
		wrapper.setUI(new EyePanel().getUI());
		wrapper.setBackground(Colors.transparent);
		for (TimeChartModel m: this.view.hidden) {
			m.legendLabel.setVisible(false);
		}
		updateLegend();
	}
	

	@Override
	public void setFont(Font font) {
		// legendLabels is still null if this runs from the superclass constructor before field
		// initializers. Only the labels receive the font, not the legend itself.
		if (legendLabels != null) {
			for (JLabel l : legendLabels) {
				l.setFont(font);
			}
		}
	}

	public void showLegend(EyeBalloonTip balloonTip, final ChartModel activeModel,
			JLabel label, String header) {

		EyePanel pane = balloonTip.panel;
		Color fontColor = null;
		// A model with no style falls back to a new ChartStyle, and its line colour tints the tip.
		ChartStyle activeStyle = chart.getStyle(activeModel);
		if (activeStyle == null) {
			activeStyle = new ChartStyle();
		}
		fontColor = activeStyle.getLineColor();

		balloonTip.panel.removeAll();

		String html = chart.getColumnDescription(activeModel.getName());
		String tooltip = null;
		// Long descriptions are cut. For example, a 250-character text shows its first 180
		// characters plus "...", 183 in all, and the full text goes into the label's tooltip.
		if (html.length() > 200) {
			tooltip = html;
			html = html.substring(0, 180);
			html += "...";
		}
		html = "<HTML>" + header + html	+ "</HTML>";
		JLabel hmm = new JLabel();
		if (tooltip != null) {
			hmm.setToolTipText(tooltip);
		}
		hmm.setText(html);
		pane.add(hmm);

		// On the stock pick page, lines whose names start with Best or Worst get an apply link
		// that passes 0 or 1 to applyChoices.
		if (Env.getPage() instanceof StockPickPage) {
			if (activeModel.getName().startsWith("Best")) {
				stockPickApplyButton(activeModel, pane, 0);
			} else if (activeModel.getName().startsWith("Worst")) {
				stockPickApplyButton(activeModel, pane, 1);
			}
		}

		// Line controls appear only for TimeChartModel lines while the dock is showing. The
		// outlier and colour buttons are added only when the line is not in view.hidden.
		if (activeModel instanceof TimeChartModel && view.getDock().isShowing()) {
			EyeButton hide = view.createHideLineButton(activeModel);
			final TimeChartModel m2 = (TimeChartModel) activeModel;
			EyePanel panel = new EyePanel(new HorizontalLayout());
			panel.add(hide);
			panel.add(new EyeButton("Hide All Lines") {
				public void actionPerformed(ActionEvent e) {					
					List<ChartModel> all = view.chart.getModels();
					for (ChartModel child: all) {
						if (child instanceof TimeChartModel) {
							view.hideLine(((TimeChartModel) child));
						}
					}
				}
			});
			
			if (!view.hidden.contains(m2)) {
				panel.add(new EyeButton("Remove Outliers", "<HTML>If you have more then 100 unique returns, removes 1% of them. <br>" +
						"Otherwise, removes 1 of them at a time.") {
					public void actionPerformed(ActionEvent e) {					
						view.setIgnoreOutliers(m2, true);
					}

				});
				panel.add(new EyeButton("Include all points", "<HTML>Restores all returns removed by <b>Remove Outliers</b>") {
					public void actionPerformed(ActionEvent e) {					
						view.setIgnoreOutliers(m2, false);
					}				
				});

				panel.add(new EyeButton("pick color") {
					public void actionPerformed(ActionEvent e) {						
						ColorChooserPanel ccp = new ColorChooserPanel();
						Color chosen = ccp.showColorChooserDialog(
								S.frame, "Chose line color for " + activeModel.getName(), Color.white);
						if (chosen != Color.white) {
							chart.getStyle(activeModel).setLineColor(chosen);
							view.setColor(activeModel.getName(), chosen);
							view.doUpdate();
						}
					}	
				});
			}
			pane.add(panel, new CC().dockSouth());
		}

		balloonTip.setColor(fontColor);
		// The first model's tip is shown with 60 as the horizontal argument; all others use 20.
		if (chart.getModel(0) == activeModel) {
			balloonTip.show(label, 60, 0);
		} else {
			balloonTip.show(label, 20, 0);
		}
	}

	public void showLegend(int modelId, String header) {
		ChartModel activeModel = view.chart.getModel(modelId);
		showLegend(view.chart.tip, activeModel, legendLabels.get(modelId), header);
	}

	@Override
	protected JLabel createLegendLabel(ChartModel chartModel) {
		// Every model given to this legend must be a TimeChartModel. The label is stored in
		// legendLabels and on the model, so configureForScreenshot can hide it later. Labels of
		// 100 or more characters carry the full text as a tooltip.
		final TimeChartModel model = (TimeChartModel) chartModel;
		final StyledLabel labelText = new StyledLabel();
		labelText.setForeground(view.getStyle(model.getName()).getLineColor());
		labelText.setTruncated(false);
		final String html = StringUtil.cutOff(model.label, 100);
		if (model.label.length() >= 100) {
			labelText.setToolTipText(model.label);
		}
		legendLabels.add(labelText);
		model.legendLabel = labelText;
		labelText.setFont(Styles.Fonts.lineLabel);
		labelText.setText("<HTML>" + html);
		// Hovering underlines the text, pressing opens the balloon tip for this line, and release
		// or exit restore the plain text.
		labelText.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
			}

			public void mouseEntered(MouseEvent e) {
				labelText.setText("<HTML><u>" + html + "</u></HTML>");
			}

			public void mouseExited(MouseEvent e) {
				labelText.setText("<HTML>" + html + "</HTML>");
			}

			public void mousePressed(MouseEvent e) {
				showLegend(view.chart.tip, model, labelText, "");
			}

			public void mouseReleased(MouseEvent e) {
				labelText.setText("<HTML>" + html);
			}
		});
		return labelText;
	}

	@Override
	protected JLabel createLegendLabel(String header) {
		// Labels built from a header string are customized by the IndicatorLegend.
		JLabel classicLabel = (JLabel) super.createLegendLabel(header);
		indicatorLegend.customizeLabel(classicLabel);
		return classicLabel;
	}

	@Override
	protected LegendItem createModelLegendItem(ChartModel model,
			Chart chart) {
		LegendItem item;
		item = super.createModelLegendItem(model, chart);
		return item;
	}

	@Override
	protected void updateLegend() {
		// only rebuilds while no labels have been created yet
		if (legendLabels == null || legendLabels.size() == 0) {
			super.updateLegend();
		}
	}

	private void createLegend() {
		// Clears the labels so a rebuild starts from an empty list, which also lets updateLegend
		// run again.
		this.legendLabels.clear();
		if (view.getVodel().indicators.size() > 0) {
			indicatorLegend = new IndicatorLegend(view);
			addLegendItem(indicatorLegend);
		}
		// The wrapper stretches this legend across its width and paints a gradient background.
		wrapper = new MigPanel();
		wrapper.add(this, new CC().pushX().growX());
		wrapper.setUI(new GradientPanelUI(
				Colors.mapToolbarUI.getBottomColor(),
				Colors.controlBody.brighter()));
		chartLabel = new JLabel();
		chartLabel.setHorizontalAlignment(SwingConstants.CENTER);
		chartLabel.setFont(Styles.Fonts.lineLabel);
		
		Colors.makeTransparent(this);
	}

	private void init(TimeChartView view) {
		this.view = view;
		this.chart = view.chart;

		createLegend();
		
		setColumns(0);
		setBorder(null);
	}
	
	private void stockPickApplyButton(final ChartModel activeModel, EyePanel pane,
			final int bestOrWorst) {
		// The link applies the Best (0) or Worst (1) choices and then hides the chart's tip.
		pane.add(new LinkButton("Apply choices to Model", new Runnable() {
			@Override
			public void run() {
				view.vodel.applyChoices(bestOrWorst);
				chart.tip.hide();
			}
		}));
	}



}
