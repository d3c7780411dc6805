package eye.vodel;

import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

/**
 * A vodel whose content is part of the page's record: it is loaded from the record and, when
 * saved, written back into it.
 */
public abstract class DataVodel extends Vodel {

    /** whether this vodel is written into the page's record */
    public boolean saved = true;

    /** set when the content was changed since it was last loaded or saved */
    private boolean dirty;

    public boolean isDirty() {
        return dirty;
    }

    public boolean isSaved() {
        return saved;
    }

    /** fills the content from its text form; vodels that cannot be filled from text throw */
    public void populate(String text) {
        // Default for vodels with no text form; subclasses that have one override this.
        throw new IllegalStateException(getClass().getSimpleName() + " cannot be filled from text");
    }

    /**
     * A vodel that is saved with the record, and is not local, makes its page dirty as well.
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        // Only a change to dirty reaches the page: clearing dirty never clears the page, and
        // unsaved or local vodels leave it alone.
        if (dirty && isSaved() && !isLocal()) {
            PageVodel page = Env.getPage();
            // Without a current page only the vodel's own flag is set.
            if (page != null) {
                page.setDirty(true);
            }
        }
    }

    /**
     * @return An error string or null if there are no errors.
     */
    public String validate() {
        return null;
    }

}
