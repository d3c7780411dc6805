package eye.page.stock;

import eye.transfer.EyeData;
import eye.transfer.EyeType;
import eye.util.event.HandlerRegistration;
import eye.vodel.FieldVodel;
import eye.vodel.event.ValueChangeEvent;

/** edit one ref with a preview */
public class RefVodel extends FieldVodel<EyeRef> {

   public EyeType recordType;
   public String suffix; // suffix needed to form a complete description

   /** 'starts with' filter for chooser */
   public String filter;
   public boolean supressClear;

   /**
    * Starts local and holds an empty ref of the given record type, so getters that dereference
    * getValue() have an object to read until a real ref is set.
    */
   public RefVodel(String name, EyeType recordType) {
      this.recordType = recordType;
      setLocal(true); // data entry gets done in scaffold
      setName(name);
      assert getName() != null;
      assert name != null;
      setValue(new EyeRef(recordType), false);
   }

   /**
    * Chooser variant: the record type is always macro, and the filter doubles as the label and the
    * "Add ..." placeholder text.
    */
   public RefVodel(String name, String filter) {
      this(name, EyeType.macro);
      this.filter = filter;
      setLabel(filter);
      setDefaultContent("Add " + filter);
   }

   /*** needed to make this visible to public */
   @Override public HandlerRegistration addValueChangeHandler(
         ValueChangeEvent.ValueChangeHandler handler) {
      return super.addHandler(handler,
            ValueChangeEvent.ValueChangeHandler.class);
   }

   /**
    * Leaving local mode here means the value takes part in normal saving from this point on; it
    * always reports true.
    */
   @Override public boolean beginNormalize() {
      setLocal(false);
      super.beginNormalize();
      return true;
   }

   /**
    * Clearing puts back an empty ref of the record type rather than null, so isEmpty() is true but
    * getRecordData() and similar calls do not fail.
    */
   public void clear(boolean fireEvent) {
      setValue(new EyeRef(recordType), fireEvent);
   }

   public void copyFrom(HasAccountPage page) {
      setValue(new EyeRef(page), false);
   }

   /**
    * The other vodel's ref is set directly, not duplicated, and no change event fires.
    */
   public void copyFrom(RefVodel vodel) {
      setValue(vodel.getValue(), false);
   }

   public void fireChangeEvent() {
      fireEvent(new ValueChangeEvent(false));
   }

   public EyeData getRecordData() {
      return getValue().recordData;
   }

   public String getRecordDescription() {
      return getValue().recordDescription;
   }

   public Long getRecordId() {
      return getValue().getRecordId();
   }

   /**
    * Returns null only when there is no value; a ref with no label gets a "<class name> instance"
    * placeholder. Text up to the last colon is dropped, so "Group: Momentum" becomes "Momentum",
    * and the suffix is added once, as in "Momentum Tear Sheet".
    */
   public String getRecordLabel() {
      if (getValue() == null) {
         return null;
      }
      String label = getValue().recordLabel;
      if (label == null) {
         return getClass().getName() + " instance";
      }
      if (label.contains(":")) {
         // strip off the prefix
         label = label.substring(label.lastIndexOf(":") + 1).trim();
      }
      if (suffix != null) {
         if (!label.endsWith(suffix)) {
            // this completes the thought with documentType
            label += " " + suffix;
         }
      }
      return label;
   }

   public String getRecordName() {
      return getValue().recordName;
   }

   public boolean isEmpty() {
      return getValue() == null || getValue().isEmpty();
   }

   @Override public void populate(String line) {
      throw new IllegalStateException("Not supported");
   }

   /** sets the value from a load tree node, or clears it for no node */
   public final void populate(LoadTreeVodel.LoadNode node, boolean fireEvent) {
      // A null node sets a null value, not an empty ref, so the getters that dereference
      // getValue() would throw until a new value is set; isEmpty() and getRecordLabel() still
      // handle it.
      if (node == null) {
         super.setValue(null, fireEvent);
      } else {
         // watch out for storing frozen values and manual refs
         EyeRef ref = node.createRef();
         setValue(ref, fireEvent);
      }
   }

}
