/*
 * Base class for form fields that hold a value: it formats labels, falls back to default text when
 * the value is null, checks that required fields are filled, and copies its value to slave fields.
 * Two display switches are static, so one setting covers every field. Text input enters through
 * populate, and value changes reach slaves through the change handler that addSlave registers.
 */
package eye.vodel;

import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.page.Env;

public abstract class FieldVodel<V> extends HasValueVodel<V> {
    public LabelPos labelPos = LabelPos.None;   

    /**
     * Static, so changing it through the setter affects every field instance at once.
     */
    private static boolean dropReadOnlyInputLabels = true; 

    public static boolean isDropReadOnlyInputLabels() {
        return dropReadOnlyInputLabels;
    }

    public static boolean isHideEmptyFields() {
        return hideEmptyFields;
    }

    public static void setDropReadOnlyInputLabels(boolean dropReadOnlyInputLabels) {
        FieldVodel.dropReadOnlyInputLabels = dropReadOnlyInputLabels;
    }

    public static void setHideEmptyFields(boolean hideEmptyFields) {
        FieldVodel.hideEmptyFields = hideEmptyFields;
        Log.config("Hide empty fields :" + hideEmptyFields, "render");
    }

    private static boolean hideEmptyFields = true;

    public enum LabelPos {
        None, North, West, Section
    }

    /**
     * Each name is looked up through Env.require and cast to FieldVodel, so a name bound to some
     * other kind of object throws ClassCastException.
     */
    public static void setRequiredFields(String... names) {
        for (String name : names) {
            ((FieldVodel) Env.require(name)).setRequired(true);
        }
    }

    private String instructions;
    private boolean required;

    private String userHandle;

    /**
     * formatValue returns this when the value is null; starting as "" makes a null field render as
     * empty text.
     */
    private String defaultContent = "";

    public FieldVodel() {
    }

    public void addSlave(final FieldVodel<V> slave) {
        // keep the slave in step with this field's value
        addValueChangeHandler(new ValueChangeEvent.ValueChangeHandler() {
            @Override
            public void onVodelChange(ValueChangeEvent event) {
                slave.setValue(getValue(), false);
            }
        });
        // Without this initial copy, a slave added after a value was set would stay stale until
        // the next change.
        if (getValue() != null) {
            slave.setValue(getValue(), false);
        }
    }

    /**
     * Final and empty, so subclasses cannot react to changes here; reactions go through registered
     * handlers such as the one in addSlave.
     */
    @Override
    protected final void onValueChange() {
    }

    public void convertToLabel(String label) {
        if (label != null) {
            // Capitalises the first letter of each space-separated word, so "first name" becomes
            // "First Name"; trim removes the space appended after the last word.
            String[] parts = label.split(" ");
            StringBuffer buffer = new StringBuffer();
            for (String part : parts) {
                buffer.append(StringUtil.upperCaseFirstLetter(part));
                buffer.append(" ");
            }

            label = buffer.toString().trim();
        }
        super.setLabel(label);
    }

    public String formatValue() {
        if (value == null) {
            return defaultContent;
        }
        return value.toString();
    }

    public String formatValueForEdit() {
        // Gives "" rather than defaultContent for null, so an edit box starts empty while
        // read-only display shows the fallback.
        if (getValue() == null) {
            return "";
        } else {
            return formatValue();
        }
    }

    public String getDefaultContent() {
        return defaultContent;
    }

    public String getInstructions() {
        return instructions;
    }

    /**
     * Returns a handle this uses in interactions with the user. May be same as
     * label. Can be name.
     */
    public String getUserHandle() {
        // Checks the explicit handle first, then the label, then the name.
        if (userHandle != null) {
            return userHandle;
        }
        if (getLabel() != null) {
            return getLabel();
        }
        return getName();
    }


    public boolean isRequired() {
        return required;
    }

    @Override
    public void populate(String text) {
        // The cast is unchecked, so the raw string is stored as V with no parsing.
        setValue((V) text, false);

    }

    public void setDefaultContent(String defaultContent) {
        this.defaultContent = defaultContent;
    }


    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setUserHandle(String userHandle) {
        this.userHandle = userHandle;
    }

    @Override
    protected String validate(V newValue) {
        // Returning null means the value is accepted; a non-null string is the error message.
        if (newValue == null) {
            if (isRequired()) {
                return getLabel() + " must have a value";
            }
        }
        return null;
    }

    @Override
    public void toPrettyString(String indent, StringBuilder builder) {
        super.toPrettyString(indent, builder);
        // Appends the current value after the superclass text, for example ":42".
        builder.append(":" + getValue());

    }


}
