// Stand-in for com.jidesoft.grid, written from the project's call sites only.
package com.jidesoft.grid;

import com.jidesoft.filter.AbstractFilter;
import com.jidesoft.filter.Filter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field that filters by what is typed. After the searching delay, on the event thread, it
 * hands the text to its filter (made once by createFilter, when first needed) and fires a
 * "searchingText" property change so the display built on the filter refreshes. A toggle beside
 * the field switches the text between plain (case-insensitive substring) and regular expression.
 */
public class QuickFilterField extends JPanel {
	private final JTextField textField;
	private final JToggleButton regexButton;
	private final Timer timer;
	private String hintText;
	private boolean settingText;
	private Filter filter;

	public QuickFilterField() {
		super(new BorderLayout());
		textField = new JTextField() {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				if (hintText != null && getText().isEmpty()) {
					Graphics2D g2 = (Graphics2D) g.create();
					g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
					g2.setColor(Color.gray);
					g2.setFont(getFont());
					Insets in = getInsets();
					int baseline = (getHeight() - g2.getFontMetrics().getHeight()) / 2 + g2.getFontMetrics().getAscent();
					g2.drawString(hintText, in.left + 2, baseline);
					g2.dispose();
				}
			}
		};
		regexButton = new JToggleButton(".*");
		regexButton.setToolTipText("Match as a regular expression");
		regexButton.setFocusable(false);
		regexButton.setMargin(new Insets(0, 3, 0, 3));
		regexButton.addActionListener(e -> applySearch());
		timer = new Timer(200, e -> applySearch());
		timer.setRepeats(false);
		textField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				textChanged();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				textChanged();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				textChanged();
			}
		});
		add(textField, BorderLayout.CENTER);
		add(regexButton, BorderLayout.EAST);
	}

	public JTextField getTextField() {
		return textField;
	}

	public String getText() {
		return textField.getText();
	}

	/** The text being filtered by; "" when the field is empty. */
	public String getSearchingText() {
		return textField.getText();
	}

	/** Puts the text in the field and filters by it at once. */
	public void setSearchingText(String text) {
		settingText = true;
		try {
			textField.setText(text);
		} finally {
			settingText = false;
		}
		applySearch();
	}

	/** Milliseconds to wait after typing before filtering; 0 filters at every key. */
	public void setSearchingDelay(int delay) {
		timer.setInitialDelay(delay);
	}

	public boolean isRegexEnabled() {
		return regexButton.isSelected();
	}

	/** Grey text shown while the field is empty. */
	public void setHintText(String hintText) {
		this.hintText = hintText;
		textField.repaint();
	}

	public void setColumns(int columns) {
		textField.setColumns(columns);
	}

	protected Filter createFilter() {
		return new FieldFilter();
	}

	/** The filter the field feeds, made by createFilter on first use. */
	protected Filter getFilter() {
		if (filter == null) {
			filter = createFilter();
		}
		return filter;
	}

	private void textChanged() {
		if (settingText) {
			return;
		}
		if (timer.getInitialDelay() <= 0) {
			applySearch();
		} else {
			timer.restart();
		}
	}

	private void applySearch() {
		timer.stop();
		String text = getSearchingText();
		Filter f = getFilter();
		if (f instanceof FieldFilter) {
			((FieldFilter) f).setSearchingText(text);
		}
		firePropertyChange("searchingText", null, text);
	}

	/**
	 * Hides the values whose text does not contain the searching text (ignoring case), or, with
	 * regular expressions on, does not match it. Nothing is hidden while the text is empty.
	 */
	public class FieldFilter extends AbstractFilter<Object> {
		private String searchingText = "";

		public void setSearchingText(String searchingText) {
			this.searchingText = searchingText == null ? "" : searchingText;
		}

		@Override
		public boolean isValueFiltered(Object value) {
			if (searchingText.isEmpty()) {
				return false;
			}
			String s = String.valueOf(value);
			if (isRegexEnabled()) {
				try {
					return !Pattern.compile(searchingText, Pattern.CASE_INSENSITIVE).matcher(s).find();
				} catch (PatternSyntaxException e) {
					// an unfinished expression is matched as plain text
				}
			}
			return !s.toLowerCase(Locale.ROOT).contains(searchingText.toLowerCase(Locale.ROOT));
		}
	}
}
