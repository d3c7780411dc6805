package eye.vodel.common.screen;

import eye.vodel.Vodel;

/**
 * The heading of a page, showing its label.
 */
public class HeaderVodel extends Vodel {

}
