// Stand-in for com.jidesoft.combobox, written from the project's call sites only.
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * A month calendar: buttons step the displayed month back and forth by a month or a year, and a
 * click on a day selects it. Days outside the date model's range cannot be chosen. Optional
 * buttons below select today or no date.
 */
public class DateChooserPanel extends JPanel {
	private final DateModel dateModel = new DateModel();
	private final Calendar displayed = Calendar.getInstance();
	private Date selectedDate;
	private boolean shortWeekLabels;
	private final JLabel monthLabel = new JLabel("", SwingConstants.CENTER);
	private final JPanel days = new JPanel(new GridLayout(0, 7));
	/**
	 * The button texts are fixed English words in this stub; JIDE's DateChooserPanel takes them
	 * from its localized resources.
	 */
	private final JButton todayButton = new JButton("Today");
	private final JButton noneButton = new JButton("None");

	public DateChooserPanel() {
		super(new BorderLayout());
		JPanel navigation = new JPanel(new BorderLayout());
		navigation.setOpaque(false);
		JPanel back = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		back.setOpaque(false);
		back.add(stepButton("\u00ab", Calendar.YEAR, -1, "Previous year"));
		back.add(stepButton("\u2039", Calendar.MONTH, -1, "Previous month"));
		JPanel forward = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		forward.setOpaque(false);
		forward.add(stepButton("\u203a", Calendar.MONTH, 1, "Next month"));
		forward.add(stepButton("\u00bb", Calendar.YEAR, 1, "Next year"));
		monthLabel.setFont(monthLabel.getFont().deriveFont(Font.BOLD));
		navigation.add(back, BorderLayout.WEST);
		navigation.add(monthLabel, BorderLayout.CENTER);
		navigation.add(forward, BorderLayout.EAST);

		days.setOpaque(false);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 2));
		buttons.setOpaque(false);
		todayButton.addActionListener(e -> setSelectedDate(new Date()));
		noneButton.addActionListener(e -> setSelectedDate(null));
		buttons.add(todayButton);
		buttons.add(noneButton);

		add(navigation, BorderLayout.NORTH);
		add(days, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		dateModel.addListener(this::fillDays);
		fillDays();
	}

	public DateModel getDateModel() {
		return dateModel;
	}

	public Date getSelectedDate() {
		return selectedDate;
	}

	/** Selects the date and shows its month; null selects nothing. */
	public void setSelectedDate(Date date) {
		selectedDate = date;
		if (date != null) {
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			if (c.get(Calendar.YEAR) != displayed.get(Calendar.YEAR)
					|| c.get(Calendar.MONTH) != displayed.get(Calendar.MONTH)) {
				displayed.setTime(date);
				updateCalendar();
				return;
			}
			displayed.setTime(date);
		}
		fillDays();
	}

	/** The month shown, at the selected day of the month where that month has it. */
	public Calendar getDisplayedCalendar() {
		return (Calendar) displayed.clone();
	}

	/** Lays out the days of the displayed month again. */
	public void updateCalendar() {
		fillDays();
	}

	/** With true the weekday headings are one letter, otherwise abbreviated names. */
	public void setShowShortWeekLabels(boolean shortWeekLabels) {
		this.shortWeekLabels = shortWeekLabels;
		fillDays();
	}

	public void setShowTodayButton(boolean show) {
		todayButton.setVisible(show);
	}

	public void setShowNoneButton(boolean show) {
		noneButton.setVisible(show);
	}

	private JButton stepButton(String text, final int field, final int amount, String tip) {
		JButton b = new JButton(text);
		b.setToolTipText(tip);
		b.setMargin(new Insets(0, 4, 0, 4));
		b.setBorderPainted(false);
		b.setContentAreaFilled(false);
		b.setFocusable(false);
		b.addActionListener(e -> {
			displayed.add(field, amount);
			updateCalendar();
		});
		return b;
	}

	private void fillDays() {
		monthLabel.setText(new SimpleDateFormat("MMMM yyyy").format(displayed.getTime()));
		days.removeAll();
		String[] names = new DateFormatSymbols().getShortWeekdays();
		int first = displayed.getFirstDayOfWeek();
		for (int i = 0; i < 7; i++) {
			String name = names[(first - 1 + i) % 7 + 1];
			JLabel heading = new JLabel(shortWeekLabels ? name.substring(0, 1) : name, SwingConstants.CENTER);
			heading.setForeground(Color.gray);
			days.add(heading);
		}
		Calendar day = (Calendar) displayed.clone();
		day.set(Calendar.DAY_OF_MONTH, 1);
		int blanks = (day.get(Calendar.DAY_OF_WEEK) - first + 7) % 7;
		for (int i = 0; i < blanks; i++) {
			days.add(new JLabel());
		}
		Calendar selected = null;
		if (selectedDate != null) {
			selected = Calendar.getInstance();
			selected.setTime(selectedDate);
		}
		int length = day.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int d = 1; d <= length; d++) {
			day.set(Calendar.DAY_OF_MONTH, d);
			final Date date = day.getTime();
			JButton b = new JButton(String.valueOf(d));
			b.setMargin(new Insets(1, 1, 1, 1));
			b.setFocusable(false);
			b.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			boolean isSelected = selected != null && selected.get(Calendar.YEAR) == day.get(Calendar.YEAR)
					&& selected.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
			b.setContentAreaFilled(isSelected);
			if (isSelected) {
				b.setBackground(UIManager.getColor("List.selectionBackground"));
				b.setForeground(UIManager.getColor("List.selectionForeground"));
			}
			b.setEnabled(dateModel.isValid(day));
			b.addActionListener(e -> setSelectedDate(date));
			days.add(b);
		}
		days.revalidate();
		days.repaint();
	}
}
