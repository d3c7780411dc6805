/*
 * Order table whose id, owner, type and order-id columns start hidden.
 */
package eye.swing.pick;

import eye.swing.common.table.TableView;
import eye.vodel.common.TableVodel;

public class OrderTableView extends TableView<TableVodel> {

	@Override
	protected String getDefaultHiddenColumns() {
		return "id owner type order-id";
	}
}
