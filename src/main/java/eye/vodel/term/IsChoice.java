package eye.vodel.term;

/**
 * Marks operators that stand for a choice among values, which a run tries in turn; a page that
 * uses one has choices to offer.
 */
public interface IsChoice {
}
