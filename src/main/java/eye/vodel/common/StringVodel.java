package eye.vodel.common;

import eye.vodel.FieldVodel;

/**
 * A field holding text; FieldVodel's populate already fits it.
 */
public class StringVodel extends FieldVodel<String> {

}
