package eye.vodel.common;

import com.jidesoft.grid.StyleModel;

import eye.transfer.EyeTableModel;
import eye.util.LinkedEyeMap;
import eye.vodel.common.screen.ButtonVodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class TableVodel extends HasValueTableVodel<LinkedEyeMap<Object>> {

	public boolean useVerticalHeader = true;

	public boolean useCaching = true;

	public StyleModel style;

	public List<ButtonVodel> rowButtons;

	/**
	 * this is called when a row is selected.
	 */
	public Runnable rowSelectedAction;

	public TextBoxVodel xAxisForBarChart;
	public TextBoxVodel yAxisForBarChart;

	public boolean usePopup = true;

	/** 
	 * Create a vodel based on the EyeTable type</br>
	 * <code>
	 * TableVodel vodel = new TableVodel(name);</br>
	 * vodel.setSource(EyeTable tab)
	 * </code>
	 * this does not set the styleModel - that is only set if the table itself needs it. 
	 * @param name the vodel name
	 */
	public TableVodel(String name) {
		setName(name);
		// Starts with an empty model so row counts and lookups work before a real source is set.
		setSource(new EyeTableModel());
		rowButtons = new ArrayList<ButtonVodel>();
		// Tables are read-only unless a caller changes it afterward.
		setReadOnly(true);
	}

	public TableVodel(String name, EyeTableModel model) {
		this(name);
		setSource(model);
	}

	/**
	 * Add all the row buttons as children. This makes sure that the record back
	 * goes through and the vodels in the button are initialized properly.
	 */
	@Override
	public boolean beginNormalize() {
		super.beginNormalize();
		// The buttons are added during normalization, not at construction, so buttons added to
		// rowButtons after construction are still included.
		for (ButtonVodel vodel : rowButtons) {
			add(vodel);
		}
		return true;
	}

	/**
	 * @return the default selected row, or -1 if we do not have one.
	 */
	public int getDefaultSelectedRow() {
		// Subclasses override this; -1 means no row is preselected.
		return -1;
	}


	public int getRowCount() {
		if (getSource() == null) {
			return 0;
		}
		return getSource().getRowCount();
	}

	public Object getValue(String key) {
		// The value is expected to be a LinkedHashMap keyed by column name; null gives null for
		// every key.
		LinkedHashMap<?, ?> value = (LinkedHashMap<?, ?>)getValue();
		return value == null ? null : value.get(key);
	}

	/**
	 * Returns the "label" entry of the current value.
	 */
	public String getValueAsHtml() {
		return (String) getValue("label");
	}

}
