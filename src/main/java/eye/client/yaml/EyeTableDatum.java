package eye.client.yaml;

import eye.transfer.EyeData;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.vodel.common.HasValueTableVodel;

/**
 * Table vodels (result maps and tables): the loaded table becomes the data of the vodel's model.
 * Read-only tables are results from the server and are not sent back.
 */
public class EyeTableDatum extends WidgetDatum<HasValueTableVodel, EyeTable> {

	@Override
	public void load(HasValueTableVodel vodel, EyeTable table) {
		EyeTableModel source = vodel.getSource();
		// The first load gives the vodel a model; later loads refill the same one.
		if (source == null) {
			vodel.setSource(new EyeTableModel(table));
		} else {
			source.setTableData(table);
		}
	}

	@Override
	protected void save(HasValueTableVodel vodel, EyeData record) {
		EyeTableModel source = vodel.getSource();
		if (vodel.isReadOnly()) {
			return;
		}
		// With no model or no table, nothing is written.
		if (source != null && source.getTable() != null) {
			EyeTable table = source.getTable();
			// tables are written by name, so the table takes the vodel's name
			table.setName(vodel.getName());
			record.set(vodel.getName(), table);
		}
	}

}
