package eye.client.yaml;

import eye.page.stock.EyeRef;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.page.stock.RefVodel;
import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;

import java.util.Map;

/**
 * A reference to another record. It is written as a mapping of the ref's id, name, label,
 * description and, for a ref that only lives in memory, its data. When loaded, such a mapping is
 * read back through EyeRef.put; a bare number is taken as the id of a record in the navigation.
 */
public class RefDatum extends WidgetDatum<RefVodel, Object> {

	/**
	 * Builds the ref a record holds. Null gives null.
	 */
	public static EyeRef toRef(Object data, EyeType type) {
		if (data == null) {
			return null;
		}
		// The loader may give an id as Integer or Long, so any Number is read as a long.
		if (data instanceof Number) {
			long id = ((Number) data).longValue();
			LoadTreeVodel.LoadNode node = NavService.get().getLoadNode(id);
			if (node != null) {
				// A node that is known gives the navigation's full ref.
				return node.createRef();
			}
			// not in the navigation (yet), so only the id is known
			EyeRef ref = new EyeRef(type);
			ref.setRecordId(id);
			return ref;
		}
		EyeRef ref = new EyeRef(type);
		// Anything else is taken as a mapping; a value of another type fails the cast.
		for (Map.Entry<String, Object> entry : ((EyeData) data).getEntries()) {
			Object value = entry.getValue();
			// Null entries are skipped, which leaves those parts of the ref unset.
			if (value == null) {
				continue;
			}
			// nested mappings load as plain data, while a ref keeps its data as a record
			if (value instanceof EyeData && !(value instanceof EyeRecord)) {
				EyeRecord record = new EyeRecord();
				record.contents.putAll(((EyeData) value).contents);
				value = record;
			}
			ref.put(entry.getKey(), value);
		}
		return ref;
	}

	/**
	 * The mapping a ref is saved as; only the parts that are set are written. An empty ref without
	 * data gives null.
	 */
	public static EyeData toData(EyeRef ref) {
		// An empty ref that has data is still written, so the data is kept.
		if (ref == null || (ref.isEmpty() && ref.recordData == null)) {
			return null;
		}
		EyeData data = new EyeData();
		// Unset parts are left out of the mapping rather than written as null.
		data.includeNull = false;
		if (ref.getRecordId() != null) {
			data.set(EyeData.ID, ref.getRecordId());
		}
		if (ref.recordName != null) {
			data.set(EyeData.NAME, ref.recordName);
		}
		if (ref.recordLabel != null) {
			data.set(EyeData.LABEL, ref.recordLabel);
		}
		if (ref.recordDescription != null) {
			data.set(EyeData.DESCRIPTION, ref.recordDescription);
		}
		if (ref.recordData != null) {
			data.set("data", ref.recordData);
		}
		return data;
	}

	@Override
	public void load(RefVodel vodel, Object data) {
		EyeRef ref = toRef(data, vodel.recordType);
		if (ref == null) {
			// Null data clears the vodel.
			vodel.clear(false);
		} else {
			vodel.setValue(ref, false);
		}
	}

	@Override
	protected void save(RefVodel vodel, EyeData record) {
		// An empty ref without data saves as null.
		record.set(vodel.getName(), toData(vodel.getValue()));
	}

}
