/*
 * A time chart for one security, taken from the current StrackPage summary. createChart finds the
 * model for the ticker, loads the security's note (fetching it in the background when it is not
 * cached), and passes the note to annotateLine. annotateLine parses dated notes into a tabbed
 * widget and highlights chart points near each note date. For the ticker line, tooltips show High,
 * Low, Open, Close and Volume plus the note tab nearest the hovered date. The ticker model's
 * button panel also gets Edit Notes, and on a StockPickPage a Tear Sheet button, whose dialog or
 * worker feeds results back through annotateLine or a report.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.model.ChartModelListener;
import com.jidesoft.dialog.ButtonPanel;

import eye.client.yaml.HasAccountDataService;
import eye.client.yaml.TimeTableModel;
import eye.page.stock.DataEditorPage;
import eye.page.stock.EditorDataService;
import eye.page.stock.HasAccountPage;
import eye.page.stock.SecNoteVodel;
import eye.page.stock.SecVodel;
import eye.page.stock.StockPickPage;
import eye.page.stock.StrackPage;
import eye.page.stock.StrackSummaryVodel;
import eye.service.ServiceEnv;
import eye.swing.Colors;
import eye.swing.EyeButton;
import eye.swing.EyeWorker;
import eye.swing.ScaledDim;
import eye.swing.strack.SecNoteDialog;
import eye.swing.widget.EyePanel;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.util.DateUtil;
import eye.util.EyeMap;
import eye.util.HtmlUtil;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class StockChartView extends TimeChartView {

	public static boolean SHOW_TEARSHEET_FEATURE = true;
	CandlestickSlave candleSlave;
	private TimeChartModel tickerModel;
	/**
	 * Parsed from the note HTML; updateNotes and the tooltip walk it by index and treat it as
	 * ascending by date.
	 */
	private ArrayList<SecNoteVodel.TimedNote> notes;
	private JTabbedPane noteWidget;
	private EyeButton editNotes;

	/**
	 * Columns are found by name, so the source must have High, Low, Open, Close and Volume
	 * columns; prices get a "$" prefix.
	 */
	public static void createStockTip(final int r,
									  final EyeTableModel source, final StringBuilder b) {
		b.append("<HTML><table><High>");
		HtmlUtil.emitRow("High", b, true,
				new Object[] { "$" + getVal("High", r, source), "Low",
						"$" + getVal("Low", r, source) });
		HtmlUtil.emitRow("Open", b, false,
				new Object[] { "$" + getVal("Open", r, source), "Close",
						"$" + getVal("Close", r, source) });
		HtmlUtil.emitRow("Volume", b, true,
				new Object[] { getVal("Volume", r, source) });

	}

	private static String getVal(final String col, final int r,
			final EyeTableModel source) {
		return source.formatValueAt(r, source.findColumn(col));
	}

	@Override
	public void createSlaves() {
		super.createSlaves();
		candleSlave = new CandlestickSlave(this);
	}

	public void editNotes() {
        // Needs a StrackPage; the note date is the timestamp in column 0 of the row at curIndex.
        StrackPage page = (StrackPage) Env.getPage();
        StockChartView chartView = this;
        TimeTableModel source = chartView.vodel.getSource();
        long date = (Long) source.getValueAt(chartView.curIndex, 0);
		// Saving in the dialog passes the new HTML to annotateLine, which rebuilds the tabs and
		// highlights.
		new SecNoteDialog(((StrackSummaryVodel) page.summary).sec, new Date(date)) {
			@Override
			protected void doUpdate(final String html) {
				StockChartView.this.annotateLine(html);
			}
		}.display();
	}

	public SecVodel getSec() {
        StrackPage page = (StrackPage) Env.getPage();
        return ((StrackSummaryVodel) page.summary).sec;
    }

	/**
	 * May be null if not set
	 */
	public final String getTickerId() {
		return getSec().tickerId.getValue();
	}

	@Override
	public void setOutOfDate(final boolean b) {
		super.setOutOfDate(b);
		// Disables the chart while its data is stale, and passes the state on to the candlestick
		// slave.
		if (chart != null) {
			chart.setEnabled(!b);
		}
		if (candleSlave != null) {
			candleSlave.setOutOfDate(b);
		}
	}

	@Override
	protected void addButtons(final ButtonPanel panel,
			final TimeChartModel model) {
		// Buttons are added only for the ticker's own line; the Edit Notes button is created once
		// and then reused.
		if (tickerModel.equals(model)) { // ticker
			if (editNotes == null) {
				editNotes = new EyeButton("Edit Notes") {
					@Override
					public void actionPerformed(final ActionEvent e) {
						StockChartView.this.editNotes();
					}
				};
				editNotes.setForeground(Colors.action);
			}
			panel.add(editNotes);
			if (SHOW_TEARSHEET_FEATURE
					&& Env.getPage() instanceof StockPickPage) {
				final EyeButton tearSheetButton = new EyeButton("Tear Sheet") {
					@Override
					public void actionPerformed(final ActionEvent e) {
						// Shows "Loading..." until doCleanup restores the text.
						this.setText("Loading...");
						new EyeWorker() {
							EyeMap historicTearSheet;
							@Override
							public void doCleanup() {
								setText("Tear Sheet");
							}

							@Override
							protected void doInBackground() {
								Log.config("Tear Data:start", "tearSheet");
								// Loads the tear sheet for the ticker, the current page's chosen
								// tear sheet record and the hovered date in tooltipDate; this
								// casts the page to DataEditorPage.
								EyeTable table = EditorDataService.get().loadTearSheet
										(getTicker(), ((DataEditorPage) Env.getPage()).tearSheet.getValue()
												.getRecordId(), new Date(tooltipDate));
								// The result must be exactly one row, which becomes the map
								// rendered in done().
								assert table.getRowCount() == 1 : "Table should only have one row:" + table.toPrettyString();
								this.historicTearSheet = table.getRowAsMap(0);
								Log.config("Tear Data:end", "tearSheet");


							}

							@Override
							protected void done() {
								// show tear
								ServiceEnv.report(
										"<HTML><h2>Tear Sheet as of " + DateUtil.format(Long.valueOf(tooltipDate)) + "</h2>" +
										StockPickTearSheet.createTearSheet(this.historicTearSheet));
							}
						}.execute();
					}
				};
                tearSheetButton.setToolTipText("Tear sheet as of the given day");
				tearSheetButton.setForeground(Colors.action);
				panel.add(tearSheetButton);
			}
		}
		super.addButtons(panel, model);
	}

	/**
	 * annotate this chart line
	 *
	 */
	protected void annotateLine(final String html) {
		// Cleared first, so note HTML that is empty or has no <h4> section leaves no widget.
		noteWidget = null;
		if (StringUtil.hasContent(html) && html.indexOf("<h4>") >= 0) {
			notes = ((HasAccountPage) Env.getPage()).secNote.parseNote(html);
			if (notes.size() > 0) {
				// Reapplies the highlights whenever the ticker model changes.
				tickerModel.addChartModelListener(new ChartModelListener() {

					@Override
					public void chartModelChanged() {
						updateNotes(notes);
					}
				});
				noteWidget = new JTabbedPane();
				// One tab per note, titled with its date; clicking the note text opens the editor.
				noteWidget.setPreferredSize(new ScaledDim(300, 150));
				for (final SecNoteVodel.TimedNote n : notes) {
					final JLabel comp = new JLabel("<HTML>" + n.content);
					comp.addMouseListener(new MouseAdapter() {
						@Override
						public void mouseClicked(final MouseEvent e) {
							editNotes();
						};
					});
					final JScrollPane s = new JScrollPane(comp);
					final String dateStr = DateUtil.editFormat.format(n.date);
					noteWidget.add(dateStr, s);
				}
				updateNotes(notes);

			}
		}
	}

	@Override
	protected void createChart() {
		super.createChart();
		// Looks up the ticker's line among the chart models by ticker name.
		tickerModel = (TimeChartModel) chart.getModel(getTicker());
		assert tickerModel != null : chart.getModels() + " should include "
				+ getTicker();
		String note = getSec().getNote();
		// With no cached note, it is fetched by ticker id off the UI thread, then stored in the
		// note box and applied in done().
		if (note == null) {
			new EyeWorker() {
				String n;

				@Override
				protected void doInBackground() {
					try {
						n = HasAccountDataService.get().getNote(
								getTickerId());
					} catch (final Throwable t) {
						ServiceEnv.adminReport(t);
					}
				}

				@Override
				protected void done() {
					getSec().note.noteBox.setValue(n, false);
					annotateLine(n);
				}
			}.execute();
		} else {
			annotateLine(note);
		}
		this.refresh();
	}

	protected void ensureNoteWidget() {
	}

	@Override
	protected void extraTooltipContent(final EyePanel panel, final int r) {
		final TimeChartModel nearestModel = (TimeChartModel) chart.nearest;
		if (tickerModel != null && tickerModel.equals(nearestModel)) {
			final StringBuilder b = new StringBuilder();
			createStockTip(r, vodel.getSource(), b);
			panel.add(new JLabel(b.toString()));
			if (noteWidget != null) {
				// Selects the last note dated strictly before the hovered point, falling back to
				// the first. E.g. with notes on day 10 and day 40, hovering day 25 selects tab 0
				// and hovering day 50 selects tab 1.
				int modelIndex = tickerModel.getXColumn();
				long date = (long) chart.getTableModel().getValueAt(r, modelIndex);
				noteWidget.setSelectedIndex(0);
				for (int nt = 0; nt < notes.size(); nt++) {
					if (date > notes.get(nt).date.getTime()) {
						noteWidget.setSelectedIndex(nt);
					}
				}
				panel.add(noteWidget);
			}
		}
	}

	protected final String getTicker() {
		return getSec().tickerName.getValue();
	}

	@Override
	protected boolean isWaiting() {
		// Also waits until the ticker name is known.
		return super.isWaiting() || getTicker() == null;
	}

	/**
	 * Highlights the points that fall within three days after each note
	 */
	protected void updateNotes(final ArrayList<SecNoteVodel.TimedNote> model) {
		// Only charts with more than 10 points get highlights; the window is 3 days in
		// milliseconds (259,200,000).
		if (tickerModel.getPointCount() > 10) {
			int dateIndex = 0;
			long ticks = model.get(dateIndex).date.getTime();
			long windowTicks = 3 * 24 * 60 * 60 * 1000L;
			int modelIndex = tickerModel.getXColumn();
			for (int p = 0; p < tickerModel.getPointCount(); p++) {
				long date = (long) chart.getTableModel().getValueAt(p, modelIndex);

				// A point is highlighted when its date is on or up to 3 days after the current
				// note. The match then moves on to the next note, so each note marks only its
				// first point in the window and later points are unhighlighted. Notes must be
				// ascending, and a note with no point in its window holds back every later note.
				if (date >= ticks && date - windowTicks <= ticks) {
					tickerModel.addHighlight(p, noteHighlight);
					dateIndex++;
					if (dateIndex >= model.size()) {
						// After the last note, no date can reach Long.MAX_VALUE, so all remaining
						// points are unhighlighted.
						ticks = Long.MAX_VALUE;
					} else {
						ticks = model.get(dateIndex).date.getTime();
					}
				} else {
					tickerModel.removeHighlight(p);
				}
			}
		}
		chart.update();
	}

	StrackPage getPage() {
		return (StrackPage) Env.getPage();
	}
}
