package eye.swing.stock;

import eye.page.stock.AccountPage;
import eye.page.stock.NavService;
import eye.service.integration.BrokerageService;
import eye.swing.EyeButton;
import eye.util.swing.ImageUtil;

import java.awt.event.ActionEvent;

/**
 * Shows the account's brokerage and whether it is connected. Clicking connects it, shows its
 * menu (account details, switch portfolio, ...) once connected, or, when the account has no
 * brokerage, opens the account settings where one is chosen.
 */
public class BrokerageButton extends EyeButton {

	public BrokerageButton() {
		super("Brokerage");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		BrokerageService service = BrokerageService.get();
		// A null service means the account has no brokerage.
		if (service == null) {
			NavService.get().goForward(new AccountPage());
		} else if (service.isConnected()) {
			// The menu opens just below the button.
			service.createMenu().getPopupMenu().show(this, 0, getHeight());
		} else {
			service.connect();
		}
	}

	/** follows the brokerage's state; called again whenever the connection changes */
	public void configure() {
		BrokerageService service = BrokerageService.get();
		// With no brokerage, no icon is set.
		if (service == null) {
			setText("Choose a brokerage");
			setToolTipText("Pick the brokerage you trade with in your Account Settings");
			return;
		}
		// The brokerage icon is scaled to 30 by 30.
		setIcon(ImageUtil.getScaledIcon(service.getIcon(), 30, 30));
		if (service.isConnected()) {
			setText(service.getShortName() + ": " + service.getPortName());
			setToolTipText("<HTML>" + service.getSubtitle() + "<br><i>Click for your account details");
		} else {
			setText("Connect to " + service.getShortName());
			setToolTipText("<HTML>" + service.getSubtitle() + "<br><i>Click to connect");
		}
	}

}
