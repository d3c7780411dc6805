package eye.swing.common.graph;

import eye.client.yaml.TimeTableModel;
import eye.swing.common.DataSlave;
import eye.swing.widget.EyePanel;
import eye.vodel.event.VodelRefreshEvent;

/**
 * A data slave of a time chart: it works on the chart's own time table and docks below it. It
 * is rebuilt when the chart's data changes.
 */
public abstract class TimeChartSlave extends DataSlave {

	/** the chart this slave belongs to */
	public final TimeChartView view;

	/** the chart's time table */
	protected final TimeTableModel model;

	/** holds the chart's shared date range while this slave shows it in its own header */
	protected EyePanel sharedWrapper;

	protected TimeChartSlave(TimeChartView view, String label, String icon) {
		// The slave and the chart work on one shared table.
		super(view.vodel.getSource(), label, icon);
		this.view = view;
		this.model = view.vodel.getSource();
		// Marks the slave stale whenever the chart gets new data; a slave that is showing rebuilds
		// at once, a hidden one when its dock is next activated.
		view.vodel.addVodelRefreshHandler(new VodelRefreshEvent.VodelRefreshHandler() {
			@Override
			public void onRefresh(VodelRefreshEvent event) {
				// Only data refreshes mark the slave stale; other refreshes leave it alone.
				if (VodelRefreshEvent.DATA.equals(event.propName)) {
					needsUpdate = true;
					if (dock.isShowing()) {
						startUpdate();
					}
				}
			}
		});
	}

	@Override
	protected void init() {
	}

	/**
	 * Takes the chart's shared date range back into this slave's header when the slave's dock is
	 * shown again, since the chart takes it whenever its own dock is shown.
	 */
	@Override
	protected void onSwitch() {
		// A Swing component has one parent, so adding it here takes it out of the chart's header.
		if (sharedWrapper != null && view.shared != null && view.shared.getParent() != sharedWrapper) {
			sharedWrapper.add(view.shared);
			sharedWrapper.refresh();
		}
	}
}
