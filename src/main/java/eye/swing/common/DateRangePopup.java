/*
 * Balloon popup for editing a DateRangeVodel with two calendar pickers and a row of quick-range
 * links. The constructor fixes today first, because both pickers cap their maximum date at it,
 * then loads the vodel's dates into the pickers. Browsing to another month in a visible picker
 * only marks the popup as changed, and the range is written when the popup closes. Picking a day
 * in a visible picker, or clicking a quick-range link, writes it at once. Every write goes through
 * setValues, which updates the vodel, hides the popup and clears the current editor.
 */
package eye.swing.common;

import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.combobox.DateModel;
import com.jidesoft.popup.JidePopup;

import eye.EyeConstants;
import eye.service.ServiceEnv;
import eye.swing.Colors;
import eye.swing.EyeButton;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.util.DateUtil;
import eye.util.swing.EyeBalloonTip;
import eye.vodel.common.DateBoxVodel;
import eye.vodel.common.DateRangeVodel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import net.miginfocom.layout.CC;

public class DateRangePopup extends EyeBalloonTip {

    DateRangeView view;
    DateRangeVodel vodel;
    DateChooserPanel start;
    DateChooserPanel end;
    private RangeButton todayButton;
    private Date minShown;

    public Date today;
    public boolean settingUp;
    public boolean hasChanged;
    boolean changed;// set when the displayed calendar changes; applied when
                    // the popup closes

    public DateRangePopup(DateRangeView view) {
        super(new MigPanel());
        this.view = view;
        vodel = view.getVodel();
        calcToday();
        addInterval();
        createPickers();

        begin();
        setColor(Color.black);
        setFocusable(false);
    }

    public void addInterval() {
        EyePanel bar = new EyePanel();
        bar.setBackground(Colors.transparent);
        // The All and Today links are handled by label text in actionPerformed; only the other
        // links use their unit and amount.
        bar.add(new RangeButton("All", Calendar.YEAR, 10));
        bar.add(new RangeButton("10 years", Calendar.YEAR, 10));
        bar.add(new RangeButton("5 years", Calendar.YEAR, 5));
        bar.add(new RangeButton("1 year", Calendar.YEAR, 1));
        bar.add(new RangeButton("6 months", Calendar.MONTH, 6));
        bar.add(new RangeButton("3 months", Calendar.MONTH, 3));
        bar.add(new RangeButton("1 month", Calendar.MONTH, 1));
        // Today appears only when the vodel allows a single-day range.
        if (vodel.supportsSingleDay) {
            todayButton = new RangeButton("Today", Calendar.DATE, 1);
            bar.add(todayButton);
        }

        add(bar, new CC().growX().newline().dockSouth());
    }

    public void createPickers() {
        start = config(vodel.low);
        end = config(vodel.high);
        EyePanel left = new EyePanel(start, vodel.low.getLabel());
        EyePanel right = new EyePanel(end, vodel.high.getLabel());
        panel.add(left, new CC().gapRight("10px").width("300px:300px:300px"));
        panel.add(new JLabel("to"), new CC().gapRight("10px").alignY("center"));
        panel.add(right, new CC().width("300px:300px:300px"));
    }

    public void requestFocus() {
        start.requestFocus();
    }

    /**
     * Runs while the popup is not yet showing, so the pickers' overridden setSelectedDate does not
     * write back to the vodel here.
     */
    protected void begin() {
        settingUp = true;
        start.setSelectedDate(vodel.low.getValue());
        end.setSelectedDate(vodel.high.getValue());
        settingUp = false;
    }

    protected void customizePopup(final JidePopup popup) {
        super.customizePopup(popup);
        popup.addPopupMenuListener(new PopupMenuListener() {

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // Applies month browsing that was not followed by a day pick; when setValues
                // caused the hide it has already cleared changed, so that path does not write
                // twice.
                if (changed) {
                    changed = false;
                    setValueFromPickers();
                }
            }

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }
        });
    }

    protected void setValueFromPickers() {
        try {
            // Each end uses the displayed month when the user browsed away from the selected date.
            setValues(getSelectedDate(start), getSelectedDate(end));

        } catch (Exception e) {
            // user will see old display
            ServiceEnv.report(e);
        }
    }

    protected void setValues(Date low, Date high) {
        // Cleared before hide, because hiding fires the close listener, which would otherwise
        // write the pickers again.
        changed = false;
        vodel.setValue(low, high);
        hide();
        S.setEditor(null);

    }

    private void add(JComponent comp, CC cc) {
        panel.add(comp, cc);
    }

    private void calcToday() {
        // The latest data date, when known, becomes today, so the pickers cannot go past the data.
        if (vodel.dataHigh != null) {
            today = (Date) vodel.dataHigh.getValue();
        } else
            today = DateUtil.getPureDate();
    }

    private DateChooserPanel config(DateBoxVodel vodel) {
        DateChooserPanel dataPanel = new DateChooserPanel() {
            {
                setShowShortWeekLabels(true);
            }

            // only run if showing
            public void setSelectedDate(Date date) {
                super.setSelectedDate(date);
                // Picking a day in a visible picker commits both ends immediately.
                if (isShowing()) {
                    setValueFromPickers();
                }
            }

            public void updateCalendar() {
                super.updateCalendar();
                if (isShowing()) {
                    // Browsing to another month only flags the change; it is applied when the
                    // popup closes.
                    changed = true;
                }
            }
        };
        dataPanel.setSelectedDate((Date) vodel.getValue());
        dataPanel.setBackground(Color.white);
        dataPanel.setShowTodayButton(false);
        dataPanel.setShowNoneButton(false);
        // Both pickers run from firstDate to today, and the range links clamp their start to
        // minShown.
        minShown = EyeConstants.firstDate;
        DateModel dateModel = dataPanel.getDateModel();
        dateModel.setMinDate(DateUtil.toCal(minShown));
        dateModel.setMaxDate(DateUtil.toCal(today));
        return dataPanel;
    }

    // Uses the displayed month when it differs from the selected date's month
    private Date getSelectedDate(DateChooserPanel start2) {
        Date high = start2.getSelectedDate();
        Date altHigh = start2.getDisplayedCalendar().getTime();
        // For example, with 15 March selected and the calendar browsed to June of that year, the
        // displayed calendar's time replaces the selection.
        if (high.getMonth() != altHigh.getMonth()
                || high.getYear() != altHigh.getYear())
            high = altHigh;
        return high;
    }

    private class RangeButton extends EyeButton {
        int unit;
        int amount;

        public RangeButton(String label, int unit, int multiplier) {
            setButtonStyle(0);
            setFont(Styles.Fonts.hyperlink);
            setText(label);
            this.unit = unit;
            // Stored negative so Calendar.add steps back from the end date.
            amount = -1 * multiplier;
        }

        public void actionPerformed(ActionEvent e) {
            Date low;
            Date high;

            changed = true;
            Calendar cal = Calendar.getInstance();
            cal.setTime(today);
            if (this.getText().equals("Today")) {
                high = today;
                low = today;
            } else if (this.getText().equals("All")) {
                high = today;
                low = EyeConstants.firstDate;
            } else {

                // Relative links keep the current end and subtract the interval. An end of 31
                // August with 6 months gives the last day of February, since Calendar.add clamps
                // the day, and a start before minShown is moved up to it.
                high = getSelectedDate(end);
                cal.setTime(high);
                cal.add(unit, amount);

                if (cal.getTime().before(minShown)) {
                    cal.setTime(minShown);
                }
                low = cal.getTime();
            }

            setValues(low, high);

        }
    }

}
