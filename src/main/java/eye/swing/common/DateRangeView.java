/*
 * Lays out a date range as one row: optional year and interval step links, the low date, a 'to'
 * link that opens DateRangePopup, the high date and matching forward links. The step links are
 * added, and the 'to' link enabled, only when the vodel is editable. Clicking either date label
 * opens the same popup through the 'to' button. Changes go into the vodel through its moveMonth
 * and moveInterval methods, through setDisplayRange, or through the popup.
 */
package eye.swing.common;

import eye.swing.AbstractView;
import eye.swing.Colors;
import eye.swing.EyeButton;
import eye.swing.FieldView;
import eye.swing.JLabelDisplay;
import eye.swing.LazyAction;
import eye.swing.Styles;
import eye.swing.widget.LinkButton;
import eye.vodel.common.DateRangeVodel;
import eye.vodel.common.DateVodel;
import eye.vodel.event.ValueChangeEvent;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class DateRangeView extends AbstractView<DateRangeVodel> implements
		ValueChangeEvent.ValueChangeHandler {

	EyeButton toButton;
	FieldView low;
	FieldView high;

	int temp = 100;

	/**
	 * Needs both date boxes built, so display calls it only after creating high; it links low
	 * forward to high, and high both ways to low.
	 */
	public void addKeyboardNav() {
		JLabelDisplay d2 = (JLabelDisplay) high.getDisplay();
		JLabelDisplay d1 = (JLabelDisplay) low.getDisplay();
		d1.next = d2;
		d2.next = d1;
		d2.previous = d1;
	}

	public FieldView createDateBox(DateVodel vodel, Color color) {
		FieldView date1;
		// The widget for the date vodel is cast to a FieldView whose display is a JLabel.
		date1 = (FieldView) ensureWidget(vodel);
		JLabel label2 = (JLabel) date1.getDisplay();
		label2.setFont(Styles.Fonts.input);
		label2.setForeground(color);
		label2.setVerticalAlignment(SwingConstants.TOP);
		label2.setVerticalTextPosition(SwingConstants.TOP);

		date1.setAlignmentX(.5f);
		assert Styles.Fonts.tiny != null;
		if (date1.getLabel() != null) {
			date1.getLabel().setFont(Styles.Fonts.tiny);
			date1.getLabel().setVerticalAlignment(SwingConstants.BOTTOM);
			date1.getLabel().setVerticalTextPosition(SwingConstants.BOTTOM);
			date1.getLabel().setForeground(
					Color.decode(Colors.mapToolbarLabel));
		}
		// Read-only dates get no click handler, so clicking them cannot open the popup.
		if (!vodel.isReadOnly()) {
			((JComponent) date1.getDisplay()).addMouseListener(new MouseAdapter() {
						public void mouseClicked(MouseEvent e) {
							new LazyAction() {
								public void run() {
									// toButton is read when the click happens, so the low box,
									// built before the button exists, can still use it.
									toButton.actionPerformed(null);
								};
							};
						}
					});
		}
		return date1;
	}

	public void display() {
		setLayout(new MigLayout(new LC().gridGap("0", "0").noVisualPadding()
				.insets("0", "0", "0", "0")));

		boolean editable = !vodel.isReadOnly();
		CC c1 = new CC();

		// The same blue is applied to all four step links.
		Color softBlue = Color.blue;
		if (editable) {
			LinkButton back = new LinkButton("<<", new Runnable() {
				public void run() {
					// Moves the range a year back by asking the vodel for -12 months; the >> link
					// uses +12.
					vodel.moveMonth(-12);
				}
			});
			back.setToolTipText("Go back one year");
			add(back, new CC());

			LinkButton back1 = new LinkButton("<", new Runnable() {
				public void run() {
					vodel.moveInterval(-1);
				}
			});
			back1.setToolTipText("Go back one interval  F3");
			back1.setForeground(softBlue);
			back.setForeground(softBlue);
			add(back1, c1);
		}

		low = createDateBox(vodel.low, Color.decode(Colors.filteredOnColor));
		add(low, c1);
		toButton = new EyeButton("to") {
			public void actionPerformed(ActionEvent e) {
				showPopup();
			}
		};
		toButton.setButtonStyle(3);
		toButton.setVerticalAlignment(SwingConstants.BOTTOM);
		toButton.setVerticalTextPosition(SwingConstants.BOTTOM);

		toButton.setFont(Styles.Fonts.addUnderline(Styles.Fonts.h3));
		toButton.setBorder(new EmptyBorder(0, 10, 0, 10));
		toButton.setForeground(Color.blue);
		// A read-only range shows 'to' as disabled black text instead of a link.
		if (!editable) {
			toButton.setForeground(Color.black);
			toButton.setEnabled(false);
		}

		add(toButton, c1);

		high = createDateBox(vodel.high, Color.decode(Colors.scoredOnColor));
		addKeyboardNav();
		add(high, c1);

		if (editable) {
			LinkButton forward1 = new LinkButton(">", new Runnable() {
				public void run() {
					vodel.moveInterval(1);
				}
			});
			forward1.setToolTipText("Go forward one interval   F4");
			add(forward1, c1);

			LinkButton forward = new LinkButton(">>", new Runnable() {
				public void run() {
					vodel.moveMonth(12);
				}
			});
			forward.setToolTipText("Go forward one year");
			add(forward, c1);
			forward1.setForeground(softBlue);
			forward.setForeground(softBlue);

		}
	}

	public void onVodelChange(ValueChangeEvent e) {
	}

	public void setDisplayRange(Date low, Date high, boolean refresh) {
		// The refresh flag is passed straight to the vodel.
		vodel.setValue(low, high, refresh);
	}

	public void showPopup() {
		// A new popup is built on each call, so it loads the vodel's current dates, and it is
		// anchored to this view's parent.
		new DateRangePopup(this).show((JComponent) getParent());
	}

}
