package eye.swing.strack;

import eye.client.yaml.HasAccountDataService;
import eye.page.stock.SecVodel;
import eye.service.stock.TickerService;
import eye.swing.EyeDialog;
import eye.swing.EyeWorker;
import eye.swing.ScaledDim;
import eye.swing.Styles;
import eye.util.DateUtil;
import eye.util.StringUtil;
import eye.util.swing.ImageUtil;

import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

/**
 * Edits the user's note on a security. Given a date, the note gets a new entry for that date, a
 * heading holding the date, which charts show on that day. The note is saved apart from the page.
 */
public class SecNoteDialog extends EyeDialog {

	private final SecVodel sec;
	private final Date date;
	private JEditorPane editor;

	public SecNoteDialog(SecVodel sec) {
		this(sec, null);
	}

	public SecNoteDialog(SecVodel sec, Date date) {
		this.sec = sec;
		this.date = date;
		TickerService.Ticker ticker = sec.getValue();
		// Without a ticker the title names no symbol; run refuses to save until one is selected.
		setTitle("Notes on " + (ticker == null ? "this security" : ticker.getSymbol()));
		setIconImage(ImageUtil.getScaledIcon("note-pin", 20, 20).getImage());
	}

	@Override
	protected JComponent createContent() {
		// Starts empty; the text is set below once the heading and note are joined.
		editor = new JEditorPane("text/html", "");
		editor.setFont(Styles.Fonts.input);
		String note = sec.getNote();
		StringBuilder html = new StringBuilder("<HTML><body>");
		if (date != null) {
			// A date puts an h4 heading and an empty paragraph above the note saved so far.
			html.append("<h4>").append(DateUtil.format(date)).append("</h4><p></p>");
		}
		if (StringUtil.hasContent(note)) {
			html.append(note);
		}
		editor.setText(html.toString());
		// The caret goes to the start, where a new dated entry is.
		editor.setCaretPosition(0);
		JScrollPane scroller = new JScrollPane(editor);
		scroller.setPreferredSize(new ScaledDim(500, 300));
		setInitFocusedComponent(editor);
		return scroller;
	}

	/** called with the note, as html, once it is saved; views showing the note redraw it */
	protected void doUpdate(String html) {
	}

	@Override
	protected boolean run() {
		final TickerService.Ticker ticker = sec.getValue();
		if (ticker == null) {
			report("Select a security first");
			return false;
		}
		// Only the body is kept, as the editor's text wraps it in a whole html document.
		final String html = bodyOf(editor.getText());
		sec.note.noteBox.setValue(html, true);
		// The service and ticker are taken on the calling thread and handed to the worker as
		// finals.
		final HasAccountDataService data = HasAccountDataService.get();
		new EyeWorker() {
			@Override
			protected void doInBackground() {
				data.saveNote(ticker, html);
			}

			@Override
			protected void done() {
				doUpdate(html);
			}
		}.execute();
		return true;
	}

	/** the content of the document's body, which is what a note holds */
	private static String bodyOf(String document) {
		// The whitespace around the body's content is trimmed.
		return StringUtil.substring(document, "<body>", "</body>").trim();
	}

}
