/*
 * Shows the selected security: an editable ticker field unless read-only, the company name,
 * buttons that open the ticker on outside finance sites, and a Notes button. display builds these
 * once, and then change handlers keep the company text and the Notes button in step with the
 * vodel. A note already in the vodel is used as is; otherwise it is fetched in the background by
 * ticker id. Links open in the system browser on Mac or Windows and in an in-app help browser
 * elsewhere.
 */
package eye.swing.strack;

import com.jidesoft.swing.EyeMultilineLabel;

import eye.client.yaml.HasAccountDataService;
import eye.page.stock.SecVodel;
import eye.service.stock.TickerService;
import eye.swing.AbstractView;
import eye.swing.Colors;
import eye.swing.EyeButton;
import eye.swing.EyeWorker;
import eye.swing.FieldView;
import eye.swing.HelpBrowser;
import eye.swing.JLabelDisplay;
import eye.swing.Styles;
import eye.swing.widget.EyePanel;
import eye.swing.widget.LinkButton;
import eye.swing.widget.MigPanel;
import eye.util.FileUtil;
import eye.util.StringUtil;
import eye.util.swing.BrowserUtil;
import eye.util.swing.EyeBalloonTip;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.VerticalLayout;

/**
 * Shows the selected Stock/ETF with its company, links to external sites
 * and its notes.
 * 
 */

public class SecView extends AbstractView<SecVodel> {
	/**
	 * Static, so it is shared by every SecView: starting a fetch in one view cancels a fetch still
	 * running in another.
	 */
	static EyeWorker notesWorker;

	public static JLabel createReadOnlyTicker(String name) {
		JLabel ticker = new JLabel(name);
		ticker.setHorizontalAlignment(SwingConstants.CENTER);
		ticker.setFont(Styles.Fonts.sectionInput);
		ticker.setForeground(Colors.decorative);
		ticker.setOpaque(false);
		ticker.setBackground(null);
		return ticker;
	}
	public LinkButton show;

	public JLabel company;

	public FieldView ticker;

	public EyePanel buttonBar;

	private EyeButton notes;

	public void configureCompanyText() {
		// Three cases. With no company, a placeholder is shown. When read-only, the ticker is
		// added in parentheses, so company X with ticker Y shows X(Y). When editable, only the
		// name is shown, since display adds the ticker field separately in that case.
		if (StringUtil.isEmpty(vodel.company.getValue())) {
			company.setText("No Stock Selected");
		}
		else
		if (vodel.isReadOnly()) {			
			company.setText(vodel.company.getValue() + "(" + vodel.tickerName.getValue() + ")");
		}
		else {
			company.setText(vodel.company.getValue());
		}
		
		// The tooltip wraps the description in a 300 px HTML div so long text breaks into lines.
		company.setToolTipText("<HTML> <div width='300px'>" + vodel.description.getValue());
	}

	@Override
	public void display() {
		setLayout(new MigLayout(MigPanel.layoutLC().fillX()));
		setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
		setOpaque(false);
		// Looked up once for the button bar; the link buttons look up the name again on each
		// click, so they follow later selection changes.
		String stock = getTickerName();
		createCompany();

		if (!vodel.isReadOnly()) {
			ticker = (FieldView) renderChild(vodel.tickerName);
			JLabelDisplay d = (JLabelDisplay) ticker.getDisplay();
			d.setFont(Styles.Fonts.sectionLabel);
			add(ticker, new CC().wrap().alignX("center").wrap());
			ticker.getDisplay().setForeground(Colors.action);
		}

		buttonBar = createButtonBar(stock);

		add(company, new CC().alignX("center").wrap());
		add(buttonBar, new CC().alignX("center").wrap());

		addChangeHandlers();

		// Notes load here only if a security is already selected; later selections reach
		// updateNotes through the value change handler.
		if (vodel.getValue() != null) {
			updateNotes();
		}
	}

	public final TickerService.Ticker getRow() {
		// Resolves the vodel's ticker id through the ticker service; when no row matches,
		// getTickerName returns null.
		return TickerService.get().getTickerById(getTickerId());
	}

	public String getTickerId() {
		return vodel.tickerId.getValue();
	}

	public final String getTickerName() {
		TickerService.Ticker row = getRow();

		return row == null ? null : row.getSymbol();
	}

	/**
	 * Six links share the first row with 20 px gaps, and Notes starts a new row aligned left
	 * across all columns.
	 */
	public EyePanel layoutButtons(LinkButton google, LinkButton fool, LinkButton alpha,
			LinkButton yahoo, LinkButton sec, LinkButton stockCharts, EyeButton notes) {
		EyePanel buttonBar;
		buttonBar = new MigPanel(MigPanel.layoutLC().gridGap("20px", "0"));
		buttonBar.setBackground(null);
		buttonBar.setOpaque(false);
		buttonBar.setBorder(null);
		buttonBar.add(google);
		buttonBar.add(fool);
		buttonBar.add(alpha);
		buttonBar.add(yahoo);
		buttonBar.add(sec);
		buttonBar.add(stockCharts);
		buttonBar.add(notes, new CC().newline().spanX().alignX("left"));
		return buttonBar;
	}

	@Override
	public void setForeground(Color fg) {
		// ignored, the colors are fixed by the children
	}

	
	protected void addChangeHandlers() {
		
		vodel.addValueChangeHandler( e -> {
			configureCompanyText();
			updateNotes();
		});
		
		// Keeps the Notes button label and tooltip in step with the note box: an empty note offers
		// Add Note, and any other note shows in the tooltip.
		vodel.note.noteBox.addValueChangeHandler( e -> {
			String note = vodel.note.noteBox.getValue();
			if (StringUtil.isEmpty(note)) {
				notes.setText("Add Note");
				notes.setToolTipText(null);
			}
			else {
				notes.setText("Edit Notes");
				
				notes.setToolTipText("<HTML><body width=400px>" + note);
			}
		});

	}
	
	protected EyePanel createButtonBar(String stock) {

		LinkButton google = new LinkButton("Google");
		google.setRunnable(new Runnable() {

			@Override
			public void run() {
				open("http://www.google.com/finance?q=" + getTickerName());
			}
		});
		LinkButton fool = new LinkButton("Fool");
		fool.setRunnable(new Runnable() {
			@Override
			public void run() {
				open("http://caps.fool.com/ticker/" + getTickerName() + ".aspx");
			}
		});
		LinkButton alpha = new LinkButton("Alpha");
		alpha.setRunnable(new Runnable() {
			@Override
			public void run() {
				open("http://seekingalpha.com/symbol/" + getTickerName());
			}
		});
		LinkButton yahoo = new LinkButton("Yahoo");
		yahoo.setRunnable(new Runnable() {
			@Override
			public void run() {
				open("http://finance.yahoo.com/q?s=" + getTickerName());
			}
		});
		LinkButton sec = new LinkButton("SEC");
		sec.setRunnable(new Runnable() {

			@Override
			public void run() {
				open("http://www.sec.gov/cgi-bin/browse-edgar?company=&match=&CIK=" + getTickerName()
						+ "&filenum=&State=&Country=&SIC=&owner=exclude&Find=Find+Companies&action=getcompany");
			}
		});

		LinkButton stockCharts = new LinkButton("StockCharts");
		stockCharts.setRunnable(new Runnable() {

			@Override
			public void run() {
				open("http://stockcharts.com/h-sc/ui?s=" + getTickerName());
			}
		});

		notes = new EyeButton("Notes") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Pushes the current ticker row into the vodel before the note dialog opens, so
				// the dialog works on the shown security.
				vodel.setValue(getRow(), false);
				new SecNoteDialog(vodel).display();
			}
		};
		notes.setBorder(new EmptyBorder(2, 3, 2, 3));
		notes.setButtonStyle(3);
		// Starts disabled; updateNotes enables it once a note is known or a fetch ends, and it
		// stays disabled while no ticker id is set.
		notes.setEnabled(false);
		notes.setFont(Styles.Fonts.hyperlink);

		return layoutButtons(google, fool, alpha, yahoo, sec, stockCharts, notes);
	}

	protected void createCompany() {
		company = new JLabel(vodel.company.getValue());
		company.setHorizontalAlignment(SwingConstants.CENTER);
		company.setForeground(Color.black);
		if (vodel.isReadOnly()) {
			company.setFont(Styles.Fonts.h3);
		}
		configureCompanyText();
	}

	protected EyeBalloonTip createCompanyPopup() {
		EyePanel panel = new EyePanel(new VerticalLayout());
		EyeBalloonTip popup = new EyeBalloonTip(panel);
		EyeMultilineLabel l = new EyeMultilineLabel(vodel.getFullDescription());
		l.setBackground(Color.white);
		l.setColumns(20);
		panel.add(l);
		popup.setColor(Colors.alertBorder);
		return popup;
	}

	/**
	 * Mac and Windows use the system browser; every other platform gets an in-app browser popup.
	 */
	private void open(String url) {
		if (FileUtil.isMac() || FileUtil.isWindows()) {
			BrowserUtil.launch(url);
		}
		else {
			HelpBrowser browser = new HelpBrowser(url);
			browser.setUrl(url);
			browser.showPopup();
		}
	}

	private void updateNotes() {
		// A note already in the vodel enables editing at once; otherwise a fetch starts, but only
		// when a ticker id is set.
		if (StringUtil.hasContent(vodel.getNote())) {
			notes.setEnabled(true);
			notes.setText("Edit Notes");
		}
		else {
			notes.setText("Notes");
			if (vodel.tickerId.getValue() != null) {
				if (notesWorker != null) {
					notesWorker.cancel();
				}
				// The button stays disabled while the fetch runs, and done turns it back on.
				notes.setEnabled(false);
				notesWorker = new EyeWorker() {
					String note;

					@Override
					protected void doInBackground() {
						// The result is kept in a field so that done can apply it after the
						// background step.
						note = HasAccountDataService.get().getNote(getTickerId());
					}

					@Override
					protected void done() {
						notes.setEnabled(true);
						// A missing or empty note is stored as an empty string, so this fetch
						// never puts null in the note box.
						if (StringUtil.hasContent(note)) {
							vodel.note.noteBox.setValue(note, false);
						}
						else {
							vodel.note.noteBox.setValue("", false);
						}
					}
				};
				notesWorker.execute();
			}
		}
	}
}
