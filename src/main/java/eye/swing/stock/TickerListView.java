/*
 * A button-style view for a TickerListVodel: the button shows the chosen tickers and opens a
 * dialog to edit the list. display renders vodel.scratchSec as a SecView preview, styles the
 * button and refreshes its text on every vodel value change. createDialogContent lays out that
 * preview, a TickerField for adding tickers and an EyeList of the current tickers; adding,
 * removing and hovering update the vodel, the list model and the preview. display must run before
 * createDialogContent, because sec is set there. completeDialog fires the vodel's change so
 * listeners see the edited list.
 */
package eye.swing.stock;

import com.jidesoft.list.StyledListCellRenderer;
import com.jidesoft.swing.PartialLineBorder;

import eye.page.stock.TickerListVodel;
import eye.service.stock.TickerService.Ticker;
import eye.swing.Colors;
import eye.swing.EyeAction;
import eye.swing.ScaledDim;
import eye.swing.Styles.Fonts;
import eye.swing.common.AbstractButtonView;
import eye.swing.common.EyeList;
import eye.swing.common.TickerField;
import eye.swing.strack.SecView;
import eye.swing.widget.DecorativeLabel;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.util.logging.Log;
import eye.util.swing.EyeTitledBorder;
import eye.util.swing.ImageUtil;
import eye.vodel.FieldVodel.LabelPos;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.event.ValueChangeEvent.ValueChangeHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JToolTip;

import net.miginfocom.layout.CC;

public class TickerListView extends AbstractButtonView<TickerListVodel> {
	/**
	 * Set in display and placed in the dialog's first cell by createDialogContent.
	 */
	SecView sec;
	EyeList list;
	public EyeAction onCleanup;

	@Override
	public JComponent createDialogContent() {
		final MigPanel panel = new MigPanel();
		list = new EyeList<eye.service.stock.TickerService.Ticker>() {
			@Override
			protected void customize(final StyledListCellRenderer r,
					final Ticker tic, final int row) {
				r.setText("<html>" + tic.getHtmlLabel());

				// Hovering over a row shows that ticker in the preview.
				if (row == list.getNavigationRolloverRow()) {
					vodel.scratchSec.setValue(tic, false);
				}

			};

			@Override
			protected void remove(final Ticker tic) {
				// The vodel and the list model are both updated, so the two stay in step.
				vodel.removeValue(tic);
				list.getModel().removeElement(tic);
			}
		};

		// The preview starts on the first ticker, or is cleared when the list is empty.
		if (vodel.getValue().size() > 0) {
			final Ticker tic = (Ticker) vodel.getValue(0);
			vodel.scratchSec.setValue(tic.getId(), false);
		} else { // clear
			vodel.scratchSec.setValue((Ticker) null, false);
		}

		panel.add(
				sec,
				new CC().cell(0, 0)
						.grow());

		final TickerField box = new TickerField(dialog) {

			@Override
			public void addTicker(final Ticker tic) {
				// A ticker already in the list is not added again, but the preview still switches
				// to it; a new ticker goes to the top of the shown list.
				if (!vodel.getValue().contains(tic)) {
					list.getModel().add(0, tic);
					vodel.addValue(tic);
				}
				vodel.scratchSec.setValue(tic, false);
			}
		};
		dialog.setInitFocusedComponent(box);

		dialog.setPreferredSize(new ScaledDim(900, 400));
		// The dialog receives onCleanup; if the action is marked removeAfterUse, this view drops
		// its reference, so only this one dialog gets it.
		dialog.onCleanup = onCleanup;
		if (onCleanup != null && onCleanup.removeAfterUse) {
			onCleanup = null;
		}

		JLabel label = new JLabel(vodel.inputLabel);
		label.setForeground(Color.black);
		panel.add(label, new CC().cell(0, 1)
				.alignY("bottom")
		);
		panel.add(box, new CC().cell(0, 2)
				.alignY("top")
				.grow());

		final EyePanel temp = new EyePanel(new BorderLayout());
		temp.setUI(Colors.editorUI.copy());
		temp.add(list);
		// The list takes column 1 and spans the three rows of column 0: preview, label and input
		// field.
		panel.add(new JScrollPane(temp), new CC().cell(1, 0)
				.minWidth("200px").alignY("top").spanY(3)
						.grow());
		list.setOpaque(false);
		// The model is filled from the vodel's current value after the layout is built.
		for (final Ticker t : (ArrayList<Ticker>) vodel.getValue()) {
			list.getModel().addElement(t);
		}
		panel.setUI(Colors.editorUI.copy());
		return panel;
	}

	@Override
	public void display() {
		this.setLayout(new BorderLayout());
		labelCutOff = 500;
		this.sec = (SecView) render(vodel.scratchSec);
		sec.setBorder(new PartialLineBorder(Colors.alertBorder));
		super.display();

		if (vodel.labelPos != LabelPos.None) {
			createLabel();
		}
		button.setButtonStyle(3);
		button.setIcon(ImageUtil.getScaledIcon("Button-Add-icon", 20, 20));

		vodel.addValueChangeHandler(new ValueChangeHandler() {

			@Override
			public void onVodelChange(final ValueChangeEvent changed) {
				updateButton();
			}
		});
	}

	@Override
	protected boolean completeDialog() {
		// Listeners are told once the dialog completes, including the handler from display that
		// calls updateButton.
		vodel.maybeFireValueChange(true);
		return true;
	}

	@Override
	protected void updateButton() {
		// An empty list shows vodel.emptyText. Otherwise each ticker's HTML label is emitted into
		// the builder from emitAccum, with "Missing Ticker" for a null entry, and the result
		// becomes the button text.
		if (vodel.getValue().size() == 0) {

			button.setText(vodel.emptyText);
		} else {
			final StringBuilder sb = emitAccum();
			for (int i = 0; i < vodel.getValue().size(); i++) {
				final Ticker tic = (Ticker) vodel.getValue(i);
				if (tic == null) {
					Log.warning("How do we get a null ticker?");
					emit("Missing Ticker");
				} else {
					emit(tic.getHtmlLabel());
				}
			}
			button.setText(sb.toString());
		}
	}

	private void createLabel() {
		final JLabel label = new DecorativeLabel(Fonts.fieldLabel) {
			@Override
			public JToolTip createToolTip() {
				return TickerListView.this.createToolTip();
			};
		};
		label.setFont(Fonts.input);
		label.setLabelFor(this);
		label.setToolTipText(vodel.getToolTip());
		// North and West add the label at that BorderLayout edge, and Section draws it as a titled
		// border. Any other position throws UnsupportedOperationException; display already skips
		// None.
		switch (vodel.labelPos) {

		case North:
			label.setText(vodel.getLabel());
			add(label, BorderLayout.NORTH);
			break;
		case West:
			label.setText(vodel.getLabel());
			add(label, BorderLayout.WEST);
			break;
		case Section:
			setBorder(new EyeTitledBorder(vodel.getLabel()));
			break;

		default:
			throw new UnsupportedOperationException();
		}
	}

}
