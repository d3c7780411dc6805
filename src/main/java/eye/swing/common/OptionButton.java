/*
 * Base for buttons whose dialog picks one of the options strings from a combo box; subclasses
 * supply run, getOptionLabel and updateLabel, and set options and vodel. PickDialog renders
 * entries that start with SEPERATOR as titled separators and other entries as HTML labels built by
 * getOptionLabel. Each selection change calls onSelected. The dialog's run rejects separators,
 * asks S.setEditor(null) to succeed, then calls OptionButton.run and refreshes the label on
 * success. In combo-only mode the OK button is hidden, the popup opens on the first focus gain,
 * and closing the popup without cancelling runs the dialog.
 */
package eye.swing.common;

import com.jidesoft.swing.TitledSeparator;

import eye.swing.Colors;
import eye.swing.EyeButton;
import eye.swing.EyeDialog;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.widget.EyePanel;
import eye.util.logging.Log;
import eye.vodel.common.TextBoxVodel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.jdesktop.swingx.VerticalLayout;

/** button whose options are picked from a combo box dialog */
public abstract class OptionButton extends EyeButton {

	public class PickDialog extends EyeDialog {
		private JComboBox box;

		@Override
		protected JComponent createContent() {
			setTitle(vodel.getLabel());
			cur = new EyePanel(new VerticalLayout());
			cur.setUI(Colors.sexyControlUI);
			box = new JComboBox(options.toArray());
			box.setEditable(false);
			box.setFont(Styles.Fonts.input);
			final EmptyBorder padding = new EmptyBorder(6, 6, 6, 6);
			box.setRenderer(new DefaultListCellRenderer() {
				/** default implementation This is the only method defined by ListCellRenderer. We just reconfigure the Jlabel each time we're called. */
				@Override
				public Component getListCellRendererComponent(JList list, Object value, // value to display
						int index, // cell index
						boolean iss, // is the cell selected
						boolean chf) // the list and the cell have the focus
				{
					if (value instanceof String) {
						String s = (String) value;
						// A separator entry shows the remaining text as its title; for example,
						// SEPERATOR followed by "Advanced" draws a separator titled "Advanced".
						if (s.startsWith(SEPERATOR)) {
							String s2 = s.replace(SEPERATOR, "");
							TitledSeparator separator = new TitledSeparator(s2, 2, 0);
							separator.setOpaque(true);
							return separator;
						}
					}
					JLabel c = (JLabel) super.getListCellRendererComponent(list, value, index, iss, chf);
					c.setBorder(padding);
					// A failing label is shown in the cell and logged, so one bad option does not
					// break rendering of the list.
					try {
						c.setText("<HTML>" + getOptionLabel((String) value));
					} catch (Throwable e) {
						c.setText("ERROR:" + e.getMessage());
						Log.warning(e);
					}
					return c;
				}
			});
			cur.add(box);
			String init = vodel.getValue();
			if (init != null) {
				// A value missing from options gives -1, which leaves the combo box with no
				// selection.
				int i = options.indexOf(init);
				box.setSelectedIndex(i);
			}
			box.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					int i = box.getSelectedIndex();
					String action = options.get(i);
					onSelected(action);
				}
			});
			if (OptionButton.this.isOnlyCombo()) {
				box.addPopupMenuListener(new PopupMenuListener() {
					// The flag is reset each time the popup opens and set on cancel, so only a
					// popup closed by choosing runs the dialog.
					boolean canceled = false;

					@Override
					public void popupMenuCanceled(PopupMenuEvent e) {
						canceled = true;
					}

					@Override
					public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
						if (!canceled) {
							PickDialog.this.callRun();
						}
					}

					@Override
					public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
						canceled = false;
					}
				});
				FocusListener l = new FocusListener() {

					@Override
					public void focusGained(FocusEvent e) {
						// The listener removes itself, so only the first focus gain opens the
						// popup, through a LazyAction built with 300.
						box.removeFocusListener(this);
						new LazyAction(300) {
							@Override
							public void run() {
								box.showPopup();
							}
						};
						box.removeFocusListener(this);
					}

					@Override
					public void focusLost(FocusEvent e) {
					}

				};
				box.addFocusListener(l);
				okButton.setVisible(false);// closing the popup runs the selection

			}
			return cur;
		}

		@Override
		protected boolean run() {
			String value2 = (String) box.getSelectedItem();
			// No selection or a separator entry fails the run, and the dialog's run is not carried
			// further.
			if (value2 == null || value2.startsWith(SEPERATOR)) {
				return false;
			}
			// If S.setEditor(null) refuses, the option is not applied.
			if (!S.setEditor(null)) {
				return false;
			} else {
				if (OptionButton.this.run((String) box.getSelectedItem())) {
					updateLabel();
					return true;
				}
				return false;
			}
		}
	}

	public abstract boolean run(String option);

	/**
	 * Marks an option as a separator heading rather than a choosable value.
	 */
	protected static String SEPERATOR = "----------------";
	protected List<String> options;
	public TextBoxVodel vodel;

	protected abstract String getOptionLabel(String option);

	protected boolean isOnlyCombo() {
		return false;
	}

	protected void onSelected(String option) {
	};
	
	/** called on success */
	protected abstract void updateLabel();

}
