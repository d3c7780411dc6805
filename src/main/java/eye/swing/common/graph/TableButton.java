/*
 * Offers Float columns of a table model as the choices of an option button, stores the picked
 * column name in a text-box vodel and colours the button with that column's colour. A pick from
 * the dialog comes back through run, which writes the vodel and then passes the column index to
 * the subclass's select.
 */
package eye.swing.common.graph;

import eye.swing.Colors;
import eye.swing.common.OptionButton;
import eye.transfer.EyeTableModel;
import eye.transfer.EyeType;
import eye.vodel.common.TextBoxVodel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

/**
 * Similar to OptionButton but the choices are the Float columns in a
 * TableModel. You can restrict choices to only scaled columns.
 */
@SuppressWarnings("serial")
public abstract class TableButton extends OptionButton {
	
	private final EyeTableModel table;	

	/**
	 * With floatOnly true every Float column is offered; with false only scaled Float columns are.
	 * table and vodel are assigned before updateLabel, which reads both.
	 */
	TableButton(EyeTableModel table, TextBoxVodel vodel, boolean floatOnly) {
		this.table = table;
		this.vodel = vodel;
		updateLabel();
		options = new ArrayList<String>();
		for (int c = 0; c < table.getColumnCount(); c++) {
			if (table.getColumnType(c) == EyeType.Float && (floatOnly || table.isScaled(c))) {
				options.add(table.getColumnName(c));
			}
		}		
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		new PickDialog().display();
	}
	
	@Override
	public boolean run(String name) {	
		int c = table.findColumn(name);
		vodel.setValue(name, true);
		select(c);    
		return true;
	}

	@Override
	protected String getOptionLabel(String value) {
		return table.getColumnLabel(table.findColumn(value));
	}
	
	protected abstract void select(int column);
	
	@Override
	protected void updateLabel() {
		setText(getOptionLabel(vodel.getValue()));
		int col = table.findColumn(vodel.getValue());
		String hex = table.getColumnColor(col);
		if (hex == null) {
			setForeground(Colors.action.darker());
		} else {
			setForeground(Color.decode(hex).darker());
		}
	}
}
