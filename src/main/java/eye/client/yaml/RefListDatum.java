/*
 * Converts between a vodel's list of refs and a record's list: load turns each raw item into an
 * EyeRef with RefDatum.toRef, save turns each ref back with RefDatum.toData, and items that either
 * conversion returns null for are dropped.
 */
package eye.client.yaml;

import eye.page.stock.EyeRef;
import eye.page.stock.RefListVodel;
import eye.transfer.EyeData;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of references, each written and read like a single ref in RefDatum.
 */
public class RefListDatum extends WidgetDatum<RefListVodel, List> {

	@Override
	public void load(RefListVodel vodel, List data) {
		ArrayList<EyeRef> refs = new ArrayList<EyeRef>();
		// A null list loads as an empty list.
		if (data != null) {
			for (Object item : data) {
				EyeRef ref = RefDatum.toRef(item, vodel.refType);
				if (ref != null) {
					refs.add(ref);
				}
			}
		}
		vodel.setValue(refs, false);
	}

	@Override
	protected void save(RefListVodel vodel, EyeData record) {
		List<EyeData> out = new ArrayList<EyeData>();
		if (vodel.getValue() != null) {
			for (EyeRef ref : vodel.getValue()) {
				EyeData data = RefDatum.toData(ref);
				if (data != null) {
					out.add(data);
				}
			}
		}
		// An empty list is still written under the name.
		record.set(vodel.getName(), out);
	}

}
