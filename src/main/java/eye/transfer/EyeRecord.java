package eye.transfer;

import eye.service.ConnectionService;
import eye.util.FileUtil;
import eye.util.Modelable;
import eye.util.Namable;
import eye.util.charactoristic.Lambda;
import eye.util.logging.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Hold a piece of data that is served to clients or returned from servers. Can
 * hold a single item
 */
public class EyeRecord extends EyeData {

	public transient String source;
	public transient boolean updateModel;

	public EyeRecord() {
	}

	/**
	 * Each item is keyed by its name, so items that share a name overwrite each other.
	 */
	public EyeRecord(EyeData... items) {
		for (EyeData data : items) {
			add(data);
		}
	}

	public EyeRecord(Modelable model) {
		setModel(model);
	}

	public EyeRecord(String key) {
		setName(key);
	}

	public static EyeRecord load(File file) {
		String data = FileUtil.load(file);
		return load(data);
	}

	public static EyeRecord load(String document) {
		return (EyeRecord) ConnectionService.loadYaml(document);
	}

	public static EyeRecord load(String name, String value) {
		EyeRecord out = new EyeRecord();
		EyeRecord fromYaml = load(value);
		out.set(name, fromYaml);
		return out;
	}

	public static EyeRecord wrap(String output) {
		EyeRecord record = new EyeRecord();
		record.set("result", output);
		return record;
	}

	/**
	 * Errors are rethrown directly rather than wrapped. Checked exceptions are wrapped in a
	 * RuntimeException that is returned for the caller to throw.
	 */
	public static RuntimeException wrap(Throwable t) {
		RuntimeException exception;
		if (t instanceof RuntimeException) {
			exception = (RuntimeException) t;
		} else if (t instanceof Error) {
			throw (Error) t;
		} else {
			exception = new RuntimeException(t);
		}
		return exception;
	}

	/**
	 * Adds your object by grabbing it's name as the key and using it as the
	 * value
	 */
	public void add(Namable item) {
		if (item != null) {
			assert item.getName() != null;
			set(item.getName(), item);
		}
	}

	/**
	 * Shallow copy. On a key clash, the values from other win.
	 */
	public void addAll(EyeRecord other) {
		contents.putAll(other.contents);
	}

	public final void bind(Modelable model, String name) {
		bind(model, name, name);
	}

	/**
	 * With updateModel set, the record's value is written into the model and the key must exist.
	 * Otherwise the model's value is copied into the record when it is not null. A failed set
	 * saves the record as YAML before throwing.
	 */
	public void bind(Modelable model, String fieldName, String key) {
		if (updateModel) {
			Object result = require(key);
			try {
				model.set(fieldName, result);
			} catch (Throwable t) {
				String filename = Log
						.save("watchlist-bind-fail", toYaml(), "data");
				throw new IllegalStateException(model + " could not set " + key
						+ " as field " + fieldName + ". Record saved under " + filename);
			}
		} else {
			// If we are building up a record from other locations, only add
			// what's available
			Object fromModel = model.get(fieldName);
			if (fromModel != null) {
				set(key, fromModel);
			}
		}
	}

	/**
	 * Delegates to the three-argument bindYaml, using the same name for field and key.
	 */
	public final void bindYaml(Modelable model, String name) {
		bindYaml(model, name, name);
	}

	public void bindYaml(Modelable model, String fieldName, String key) {
		if (updateModel) {
			EyeData data = require(key);
			String dump = data.toYaml();
			model.set(fieldName, dump);
		} else {
			String out = (String) model.get(fieldName);
			EyeData load = ConnectionService.getYaml().loadData(out);
			set(key, load);
		}
	}

	/**
	 * Removes the id and any reference ids
	 */
	public void clearIds() {
		setId(null);
		// Keys are collected first and removed afterwards, so the key set is not modified while it
		// is being iterated.
		ArrayList<String> ids = new ArrayList();
		for (String key : getKeys()) {
			if (key.endsWith(".id")) {
				ids.add(key);
			}
		}
		for (String key : ids) {
			remove(key);
		}
	}

	/**
	 * Returns a copy of this record
	 */
	public EyeRecord copy() {
		try {
			return (EyeRecord) clone();
		} catch (CloneNotSupportedException e) {
			throw wrap(e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof EyeRecord)) {
			return false;
		} else {
			return ((EyeRecord) obj).contents.equals(contents);
		}
	}

	public <T> List<T> findAll(final String key, final Class<T> clazz) {
		final ArrayList<T> accum = new ArrayList();
		apply(new Lambda<EyeData>() {

			@Override
			public boolean apply(EyeData context) {
				Object o = context.get(key);
				if (o != null) {
					// NB clazz may be interface here, so don't require class
					assert clazz.isAssignableFrom(o.getClass());
					accum.add((T) o);
				}
				return true;
			}

		});
		return accum;
	}

	public String getDescription() {
		return getString(DESCRIPTION);
	}

	public final Long getId() {
		// Throws ClassCastException if the id was stored as anything but a Long, for example an
		// Integer from set.
		return (Long) get(ID);
	}

	@Override
	public int hashCode() {
		return contents.hashCode();
	}

	public boolean isClientTarget() {
		return !updateModel;
	}

	/**
	 * Whether the field is plain data rather than the type, name, id or a
	 * reference
	 */
	public boolean isData(String field) {

		// Interning lets == compare against the interned constant keys.
		field = field.intern();
		if (field == DATA_TYPE || field == NAME || field == ID) {
			return false;
		} else if (field.contains(".")) {
			return false;
		}
		return true;
	}

	public boolean isRef(String field) {
		field = field.intern();

		return field.contains(".");
	}

	public Iterator<Map.Entry<String, Object>> iterator() {
		return contents.entrySet().iterator();
	}

	public final void maybeBind(Modelable model, String key) {
		maybeBind(model, key, key);
	}

	public void maybeBind(Modelable model, String fieldName, String queryName) {
		if (updateModel) {
			// If we are updating, it's ok to have a field not return anything
			Object fromModel = get(queryName);
			if (fromModel != null) {
				model.set(fieldName, fromModel);
			}
		} else {
			Object fromModel = model.get(fieldName);
			if (fromModel != null) {
				set(queryName, fromModel);
			}
		}
	}

	public <X> X remove(String key) {
		return (X) contents.remove(key);
	}

	public void rename(String nameOnModel, String nameOnWatchlist) {
		set(nameOnWatchlist, require(nameOnModel));
	}

	/**
	 * Copies the value between the two names, in a direction that depends on
	 * whether the model is being updated
	 */
	public void renameForBind(String clientName, String serverName) {
		if (!updateModel) {
			rename(clientName, serverName);
		} else {
			rename(serverName, clientName);
		}
	}

	public boolean requireBoolean(String key) {
		return (Boolean) require(key);
	}

	public void setId(Number id) {
		// An id of 0 or null means no id, so the key is removed. Values that are neither Long nor
		// Integer throw ClassCastException, and a Long whose low 32 bits are zero is also treated
		// as no id.
		if (id == null || id.intValue() == 0) {
			remove(ID);
		} else {
			if (id instanceof Long) {
				set(ID, id);
			} else {
				int idInt = (Integer) id;
				set(ID, new Long(idInt));
			}
		}
	}

	public void setModel(Modelable model) {
		// A model id of 0 leaves any existing id untouched instead of clearing it.
		if (model.getId() != 0) {
			this.setId(model.getId());
		}
		if (model.getName() != null) {
			this.setName(model.getName());
		}
		if (model.getLabel() != null) {
			this.setLabel(model.getLabel());
		}
	}

	public void setRecord(EyeRecord req) {
		Long idVal = req.getId();
		if (idVal != null && idVal.intValue() != 0) {
			setId(idVal);
		}
	}

	public <W> W singleResult() {
		// Exactly one entry is required. Zero or several entries throw, and the message lists the
		// contents.
		if (contents.size() != 1) {
			throw new IllegalStateException(
					"This record should have a single field. Instead we have:" + contents);
		}
		Object o = contents.values().iterator().next();
		return (W) o;
	}

	public void toJson() {
	}

	public String toString() {
		return toPrettyString();
	}

	public String toYaml() {
		return ConnectionService.dumpYaml(this);
	}

}
