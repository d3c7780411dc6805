/*
 * Holds a lightweight reference to a stored record: its id, label, name, description, type, owner
 * account and optionally the full record data. Constructors fill it from a fetched record, from an
 * account page, from a type name or from explicit fields, and put lets a reader set fields by key.
 * Identity rests on recordId alone. Two refs with the same id are equal and hash alike, while refs
 * without an id fall back to the inherited hashCode.
 */
package eye.page.stock;

import eye.transfer.EyeRecord;
import eye.transfer.EyeType;
import eye.util.ExceptionUtil;
import eye.util.NamedObject;
import eye.vodel.term.TermVodel;

public class EyeRef extends NamedObject implements Cloneable {
  public String recordDescription;
  public String recordLabel;
  public Long recordId;
  public String recordName;
  public EyeRecord recordData;
  public EyeType recordType;
  public String recordAccount;
  public boolean hasVars;

  public EyeRef(EyeRecord result, EyeType RecordType) {
    this.recordLabel = result.getLabel();
    this.recordId = result.getId();
    this.recordName = result.getName();
    this.recordType = RecordType;
  }

  public EyeRef(EyeType type) {
    // The type's name is passed as both the record type and the label argument.
    this(type.name(), type.name());
  }
  public EyeRef(EyeType type, String label) {
    this(type.name(), label);
  }

  public EyeRef(HasAccountPage o) {
    this.setRecordId(o.getRecordId());
    this.recordDescription = o.summary.description.getValue();
    this.recordLabel = o.getLabel();
    this.recordType = o.getRecordType();
  }
  public EyeRef(String recordType) {
    this(recordType, recordType);
  }
  public EyeRef(String name, Long id, String label, String description) {
    set(name, label, description);
    this.setRecordId(id);
  }
  public EyeRef(String name, String label) {
    super();
    // EyeType.valueOf throws IllegalArgumentException when the name matches no constant, so every
    // string-typed constructor needs an exact EyeType name.
    this.recordType = EyeType.valueOf(name);
  }
  public EyeRef copy() {
    try {
      // The class implements Cloneable, so the checked exception is not expected here; it is
      // wrapped as unchecked to keep copy's signature simple.
      return (EyeRef) this.clone();
    }
    catch (CloneNotSupportedException e) {
      throw ExceptionUtil.wrap(e);
    }
  }
  @Override
  public boolean equals(Object obj) {
    if (obj == this) return true;
    // A ref without an id equals only itself, so two unsaved refs never match.
    if (obj == null || recordId == null) return false;
    EyeRef other = (EyeRef) obj;
    // Example: two refs with id 42 are equal even if their labels differ.
    return recordId.equals(other.recordId);
  }
  @Override
  public String getLabel() {
    return recordLabel;
  }
  public String getPrettyDescription() {
    // With hasVars set, the description is turned into a label by TermVodel before display instead
    // of being returned raw.
    if (hasVars)
      return TermVodel.getLabel(this.recordDescription);
    else
      return recordDescription;
  }
  public Long getRecordId() {
    return recordId;
  }
  @Override
  public int hashCode() {
    if (recordId == null)
      return super.hashCode();
    // Long.intValue keeps only the low 32 bits, so very large ids may share a hash; equals still
    // tells them apart.
    return recordId.intValue();
  }
  public boolean isEmpty() {
    // A ref that has only a name or a description still counts as empty; LoadNode relies on this
    // to decide whether to rebuild its cached ref.
    return recordId == null && recordLabel == null;
  }
  public void put(String key, Object value) {
    // Keys are matched exactly. The value must be non-null, and for "id" it must be a Number, or
    // the cast or toString throws.
    if (key.equals("label"))
      this.recordLabel = value.toString();
    else if (key.equals("name")) {
      this.recordName = value.toString();
      assert !recordName.contains("<");
    }
    else if (key.equals("id")) {
      this.setRecordId(((Number) value).longValue());
    }
    else if (key.equals("description")) {
      this.recordDescription = value.toString();
    }
    else if (key.equals("data")) {
      this.recordData = (EyeRecord) value;
    }
    else {
      // Any other key fails immediately rather than being silently dropped.
      throw new IllegalStateException(key + " not supported for refs");
    }
  }
  public void setRecordId(Long recId) {
    this.recordId = recId;
  }
  @Override
  public String toHandle() {
    // Example: label "Growth" with id 7 gives "Growth[7]"; no label and no id gives "unknown".
    String ret = this.recordLabel;
    if (ret == null)
      ret = "unknown";
    if (recordId != null)
      ret += "[" + recordId + "]";
    return ret;
  }

  @Override
  public String toString() {
    // Without an id this yields "unnamed:null"; otherwise it returns the label, which may itself
    // be null.
    if (recordId == null)
      return "unnamed:" + recordId;
    return recordLabel;
  }
  @Override
  protected String getTypeSuffix() {
    return "Ref";
  }
  private void set(String name, String label) {
    this.recordName = name;
    this.recordLabel = label;
  }
  private void set(String name, String label, String description) {
    set(name, label);
    this.recordDescription = description;
  }
}
