/*
 * Extends the control tree so that hovering a load node shows, beside its tooltip, a rotating set
 * of backtest chart images fetched from the connection service's address. The rotator is created
 * in createToolTips and placed in fillTooltipPanel. displayToolTip tracks the current node, which
 * updateRotator reads to build its URLs. The tree is fully expanded by default and after each data
 * refresh, and a numeric search jumps straight to a matching load node.
 */
package eye.swing.common.screen.controltree;

import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.swing.Colors;
import eye.swing.common.ImageRotator;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeType;
import eye.transfer.HttpConnectionService;
import eye.vodel.common.screen.controltree.ControlNode;

import java.util.ArrayList;
import java.util.List;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import org.jsoup.helper.StringUtil;

public class LoadTreeView<V extends LoadTreeVodel> extends ControlTreeView<V> {

	protected LoadRotator rotator;

	/**
	 * Node whose charts are shown; null when the tooltip node is not a load node.
	 */
	private LoadTreeVodel.LoadNode current;

    public MigPanel toolPanel;
    public EyeBorderPanel toolPanelPlaceholder;

	private class LoadRotator extends ImageRotator {
		public LoadRotator() {
			setUI(Colors.sexyControlUI.copy());
		}

		public void updateRotator() {
			// For id 42 the URLs are the address plus backtest/42/chart-3m.jpg and so on, seven in
			// all.
			String base = HttpConnectionService.get().getAddress() +"backtest/" + current.id + "/";
			List<String> images = new ArrayList<>();
			images.add(base + "chart-3m.jpg");
			images.add(base + "chart-1y.jpg");
			images.add(base + "bar-1y.jpg");
			images.add(base + "chart-5y.jpg");
			images.add(base + "bar-5y.jpg");
			images.add(base + "chart-15y.jpg");
			images.add(base + "bar-15y.jpg");

			String m = "";
			// Titles must stay in the same order as the image list, one per image, as the assert
			// below checks.
			List<String> titles = new ArrayList<>();
			titles.add(m + "Three Months");
			titles.add(m + "One Year");
			titles.add(m + "One Year Bar");
			titles.add(m + "Five Years");
			titles.add(m + "Five Years Bar");
			titles.add(m + "Fifteen Years");
			titles.add(m + "Fifteen Years Bar");
			this.titles = titles;
			rotator.setUrls(images);
			assert titles.size() == images.size() : titles.size() + " should equal" + images.size();
			rotator.rotate();
		}

		@Override
		protected MigPanel createTitleBar() {
			return new MigPanel(new LC().noVisualPadding().gridGap("0",  "0").insets("0").fillX().alignY("bottom"));
		}

		@Override
		protected boolean isLive() {
			LoadTreeVodel v = getVodel();
			// With no vodel the rotator reports not live.
			if (v==null) return false;
			return v.isLive();
		}
	}

	@Override
	public void expandForDefault() {
		expandAll();
	}

	@Override
	public void refreshData() {
		super.refreshData();
		expandAll();
	}

	@Override
	protected void createToolTips() {
		super.createToolTips();
		rotator = new LoadRotator();
		rotator.init(550, 400);
	}

	@Override
	protected void displayToolTip(ControlNode node) {
		// Hovering the same node again leaves the running rotation untouched.
		if (node == current) return;
		// Rotation is stopped and the rotator hidden before the new tooltip is drawn; only a load
		// node restarts it with its own charts.
		rotator.stopRotate();
		rotator.setVisible(false);
		super.displayToolTip(node);
		if (node instanceof LoadTreeVodel.LoadNode) {
			current = (LoadTreeVodel.LoadNode) node;
			rotator.updateRotator();
		} else {
			current = null;
		}
	}

	@Override
	protected boolean doSearchCommand(String value) {
		value = value.trim();
		// Only numeric terms longer than two characters count as ids: "1234" is looked up as a
		// pick filter first, then as a macro, and the first match is teleported to; "12" returns
		// false.
		if (value.length()>2 && StringUtil.isNumeric(value)) {
			for (EyeType t : new EyeType[]{EyeType.pickFilter, EyeType.macro}) {
				Long id = Long.parseLong(value);
				LoadTreeVodel.LoadNode match = NavService.get().getLoadNode(id, t);
				if (match!=null) {
					NavService.get().teleportTo(match);
					return true;
				}  
			}
		}
		return false;
	}
	
	/** set placeholder
	 * 
	 */
	@Override
	protected void fillTooltipPanel() {
        toolPanelPlaceholder = new EyeBorderPanel();
	    toolPanel = new MigPanel();
	    toolPanel.add(toolPanelPlaceholder, new CC().dockNorth().minHeight("60px"));
	    toolPanel.add(toolTipBox, new CC().grow().cell(1,0).spanY().gap("12px",  "3px", "5px"));
	    toolPanel.add(rotator, new CC().dockSouth().gap("12px",  "3px", "3px", "3px"));
	    add(toolPanel, new CC().grow().width("100px:600px:900px").cell(0,0));
	}

}
