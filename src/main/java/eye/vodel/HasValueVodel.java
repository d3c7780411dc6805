package eye.vodel;

import eye.util.ObjectUtil;
import eye.util.event.HandlerRegistration;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

/**
 * A data vodel holding a single value. Every change of the value fires a
 * {@link ValueChangeEvent}; a change made by the user also marks the vodel dirty and the page out
 * of date.
 */
public abstract class HasValueVodel<V> extends DataVodel implements ValueChangeEvent.HasValueChangeHandlers {

    protected V value;

    /** when true, a user change does not mark the page out of date */
    private boolean ignoreForOutOfDate;

    public HandlerRegistration addValueChangeHandler(ValueChangeEvent.ValueChangeHandler handler) {
        return addHandler(handler, ValueChangeEvent.ValueChangeHandler.class);
    }

    public V getValue() {
        return value;
    }

    public void setIgnoreForOutOfDate(boolean ignoreForOutOfDate) {
        this.ignoreForOutOfDate = ignoreForOutOfDate;
    }

    /** sets the value without any event or dirty marking */
    public void setRawValue(V value) {
        // For loading: handlers are not told, and the dirty and out-of-date flags stay as they
        // are.
        this.value = value;
    }

    /**
     * Setting an equal value does nothing.
     * 
     * @param fire true if the user made this change
     */
    public void setValue(V value, boolean fire) {
        // An equal value fires nothing and leaves the vodel clean.
        if (ObjectUtil.equals(this.value, value)) {
            return;
        }
        V oldValue = this.value;
        this.value = value;
        // Runs before the handlers, so they see any state it derives from the new value.
        onValueChange();
        fireValueChange(oldValue, fire);
    }

    @Override
    public String validate() {
        return validate(getValue());
    }

    /**
     * Marks a user change and tells the value change handlers.
     */
    protected void fireValueChange(Object oldValue, boolean userInput) {
        if (userInput) {
            // Only user input marks the vodel dirty and the page out of date; other changes still
            // notify the handlers.
            setDirty(true);
            PageVodel page = Env.getPage();
            if (!ignoreForOutOfDate && page != null) {
                page.setOutOfDate(true);
            }
        }
        ValueChangeEvent event = new ValueChangeEvent(userInput);
        // Handlers read the previous value from the event; for a list it is the list as last
        // reported.
        event.oldValue = oldValue;
        event.fireOn(this);
    }

    /** invoked after the value has changed, before the handlers are told */
    protected void onValueChange() {
    }

    /**
     * @return An error string for the given value, or null if it is acceptable.
     */
    protected String validate(V newValue) {
        return null;
    }

}
