package eye.page.stock;

import eye.util.DateUtil;
import eye.util.logging.Log;
import eye.vodel.Vodel;
import eye.vodel.common.TextAreaVodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

/**
 * The user's note on a security. The note is HTML; each dated entry starts with a heading
 * &lt;h4&gt; holding its date, followed by the entry's text. Notes are saved apart from the page
 * (PositionControl/saveNote), so the note box is not part of the record.
 */
public class SecNoteVodel extends Vodel {

	/** one dated entry of a note */
	public static class TimedNote {
		public final Date date;
		public final String content;

		public TimedNote(Date date, String content) {
			this.date = date;
			this.content = content;
		}
	}

	public final TextAreaVodel noteBox;

	/** the security the note is about */
	public SecVodel sec;

	public SecNoteVodel() {
		noteBox = add(new TextAreaVodel());
		noteBox.setLocal(true);
		noteBox.saved = false;
		noteBox.setLabel("Notes");
	}

	/**
	 * The dated entries of the note, oldest first. Headings that are not dates are skipped with
	 * their text.
	 */
	public ArrayList<TimedNote> parseNote(String html) {
		ArrayList<TimedNote> notes = new ArrayList<TimedNote>();
		Document doc = Jsoup.parseBodyFragment(html);
		for (Element heading : doc.getElementsByTag("h4")) {
			Date date;
			try {
				date = DateUtil.parseUserDate(heading.text());
			} catch (RuntimeException e) {
				Log.config("Note heading is not a date: " + heading.text(), "note");
				continue;
			}
			StringBuilder content = new StringBuilder();
			// An entry's text runs to the next h4 sibling or the end; an h4 nested in another
			// element does not end it. Text before the first heading belongs to no entry.
			for (Node next = heading.nextSibling(); next != null && !next.nodeName().equals("h4"); next = next
					.nextSibling()) {
				content.append(next.outerHtml());
			}
			notes.add(new TimedNote(date, content.toString()));
		}
		// Entries may be written in any order. Collections.sort is stable, so entries with the
		// same date keep their order in the note.
		Collections.sort(notes, new Comparator<TimedNote>() {
			@Override
			public int compare(TimedNote o1, TimedNote o2) {
				return o1.date.compareTo(o2.date);
			}
		});
		return notes;
	}

}
