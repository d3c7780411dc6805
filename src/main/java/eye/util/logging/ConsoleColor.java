package eye.util.logging;

/** ANSI escape codes that color console text, until RESET. */
public final class ConsoleColor {

    /**
     * Append RESET after colored text, or the color carries on into later output.
     */
    public static final String RESET = "\u001B[0m";
    public static final String RED = "\u001B[31m";
    public static final String WHITE = "\u001B[37m";

    private ConsoleColor() {
    }
}
