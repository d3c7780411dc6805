/*
 * A dialog offering two ways to find stocks, each a left-aligned, link-coloured button. One
 * follows a ready-made screener through WatchlistWiz. The other opens a new WatchlistPage at the
 * Segment wizard step. Each button first closes the dialog with callCancel. There is no OK button,
 * and run returns false.
 */
package eye.swing.stock;

import com.jidesoft.swing.PartialLineBorder;

import eye.page.stock.EqWizard;
import eye.page.stock.NavService;
import eye.page.stock.WatchlistPage;
import eye.swing.Colors;
import eye.swing.EyeButton;
import eye.swing.EyeDialog;
import eye.swing.Styles;
import eye.swing.pick.WatchlistWiz;
import eye.swing.widget.EyePanel;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingx.VerticalLayout;

public class FindStocksDialog extends EyeDialog {

	EyePanel featured;

	Border border;

	public FindStocksDialog() {
	}

	@Override
	protected JComponent createContent() {
		setTitle("Find Stocks to Buy");
		border = new PartialLineBorder(Colors.decorative, 3, 2);
		featured = new EyePanel(new VerticalLayout());
		featured.setUI(Colors.editorUI.copy());
		EyeButton quickScreenButton = new EyeButton("1. Follow one of our market-beating screeners") {
			@Override
			public void actionPerformed(ActionEvent event) {
				callCancel();
				WatchlistWiz.follow();
			}
		};
		addButton(quickScreenButton, false);
		EyeButton buildButton = new EyeButton("2. Select Segment, Market Indicators, etc.") {
			@Override
			public void actionPerformed(ActionEvent event) {
				callCancel();
				// A fresh page is created with its wizard step preset before navigation moves
				// forward to it.
				WatchlistPage page = new WatchlistPage();
				page.wizard = EqWizard.Segment;
				NavService.get().goForward(page);
			}
			
		};
		addButton(buildButton, false);
		return featured;
	}
	
	
	@Override
	protected JButton createOkButton() {
		// Returning null means no OK button is created, so the dialog's choices are made only
		// through its two buttons.
		return null;
	}

	@Override
	protected boolean run() {
		return false;
	}

	/**
	 * Each button gets the subsection font, the hyperlink colour, button style 3 and padding of 10
	 * top and bottom and 30 on the left. The buttons are stacked in the vertical layout of the
	 * featured panel.
	 */
	private void addButton(EyeButton button, boolean hasIcon) {
		button.setHorizontalAlignment(SwingConstants.LEFT);
		button.setFont(Styles.Fonts.subSectionLabel);
		button.setForeground(Colors.hyperlink);
		button.setButtonStyle(3);
		button.setBorder(new EmptyBorder(10, 30, 10, 0));
		featured.add(button);
	}
}
