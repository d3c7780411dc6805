package eye.vodel.common;

/**
 * A whole number, edited in a text box.
 */
public class IntBoxVodel extends IntVodel {

}
