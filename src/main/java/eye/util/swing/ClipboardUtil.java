/*
 * Puts text on the system clipboard; clearing it copies empty text, so the clipboard then holds an
 * empty string, not nothing.
 */
package eye.util.swing;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

/** access to the system clipboard */
public class ClipboardUtil {

    public static void copyToClipboard(String text) {
        StringSelection selection = new StringSelection(text);
        // StringSelection is its own clipboard owner, so no separate owner is needed.
        getClipboard().setContents(selection, selection);
    }

    /** empties the system clipboard */
    public static void clearAll() {
        copyToClipboard("");
    }

    private static Clipboard getClipboard() {
        return Toolkit.getDefaultToolkit().getSystemClipboard();
    }
}
