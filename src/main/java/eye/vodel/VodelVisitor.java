package eye.vodel;

/**
 * Walks a vodel tree through {@link Vodel.Children#visit(VodelVisitor)}. When a class is given,
 * only vodels of that class are passed to beginVisit; endVisit is called for every vodel visited.
 */
public abstract class VodelVisitor<V extends Vodel> {

    /** only vodels of this class are begun; null begins every vodel */
    public final Class<V> clazz;

    /** what the visit returns */
    public Object result;

    /** once set, no further vodels are visited */
    public boolean stopped;

    /**
     * With no class, every vodel visited is passed to beginVisit.
     */
    public VodelVisitor() {
        this(null);
    }

    public VodelVisitor(Class<V> clazz) {
        this.clazz = clazz;
    }

    /**
     * @return true to visit the children of the vodel
     */
    public abstract boolean beginVisit(V vodel);

    /** called after the vodel and its children were visited */
    public void endVisit(V vodel) {
    }

    /** ends the visit, making the given object its result */
    public void stop(Object result) {
        // A later call replaces the result of an earlier one; the flag is never cleared here.
        this.result = result;
        stopped = true;
    }

}
