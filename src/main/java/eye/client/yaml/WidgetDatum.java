package eye.client.yaml;

import eye.transfer.EyeData;
import eye.vodel.Vodel;

/**
 * Moves one kind of vodel to and from its part of a record. HasAccountDataService keeps one datum
 * per vodel type, found by the vodel type given as the first type argument, so a subclass must name
 * its vodel type concretely.
 * 
 * @param <V> the vodel type this datum reads and writes
 * @param <D> the form the value takes in a loaded record
 */
public abstract class WidgetDatum<V extends Vodel, D> {

	/** puts the value loaded from a record into the vodel, without firing change events */
	public abstract void load(V vodel, D data);

	/** writes the vodel into the record, normally under the vodel's name */
	protected abstract void save(V vodel, EyeData record);

}
