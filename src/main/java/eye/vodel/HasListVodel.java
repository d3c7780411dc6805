package eye.vodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A vodel whose value is a list. The list may be edited in place with addValue and removeValue,
 * which fire nothing; maybeFireValueChange then reports the edits at once, and revertValues drops
 * them.
 */
public abstract class HasListVodel<T> extends HasValueVodel<List<T>> {

    /** the list as it was when last set or reported */
    private List<T> lastFired = new ArrayList<T>();

    public HasListVodel() {
        // Starts with an empty list, so addValue and removeValue work before any setValue.
        value = new ArrayList<T>();
    }

    /**
     * adds the element unless the list already holds it
     * 
     * @return true if it was added
     */
    public boolean addValue(T element) {
        // Matched by equals, so this method never adds a duplicate; setValue may still set a list
        // holding duplicates.
        if (value.contains(element)) {
            return false;
        }
        value.add(element);
        return true;
    }

    public T getValue(int index) {
        return value.get(index);
    }

    /**
     * Fires a value change if the list was edited since it was last set or reported.
     */
    public void maybeFireValueChange(boolean userInput) {
        // Compares contents, so edits that cancel each other out fire nothing.
        if (value.equals(lastFired)) {
            return;
        }
        List<T> old = lastFired;
        // A copy, so later in-place edits are not compared against themselves.
        lastFired = new ArrayList<T>(value);
        fireValueChange(old, userInput);
    }

    /**
     * converts one stored element into a list element; by default it is already one
     */
    @SuppressWarnings("unchecked")
    public T populateValue(Object data) {
        return (T) data;
    }

    public boolean removeValue(T element) {
        // Removes the first equal element; nothing fires.
        return value.remove(element);
    }

    /** drops the edits made since the list was last set or reported */
    public void revertValues() {
        // Edited in place, so anyone holding the list sees the revert; no event fires.
        value.clear();
        value.addAll(lastFired);
    }

    /** takes the list as it is now as reported, without firing */
    public void updateLastFired() {
        lastFired = new ArrayList<T>(value);
    }

    @Override
    public void setValue(List<T> value, boolean fire) {
        super.setValue(value, fire);
        // Taken even when super returned early for an equal list, so revertValues goes back to the
        // list just set.
        lastFired = value == null ? new ArrayList<T>() : new ArrayList<T>(value);
    }

}
