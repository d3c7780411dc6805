package eye.vodel;

/**
 * Switches for how the vodel tree is printed by {@link Vodel#toPrettyString(String, StringBuilder)}.
 */
public class VodelConfig {

    /** when true, local (unregistered) vodels are printed as well */
    public static boolean SHOW_LOCALS = true;

    /** when true, read-only vodels are marked "(readonly)" */
    public static boolean SHOW_READ_ONLY = true;

}
