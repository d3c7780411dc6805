package eye.util.swing;

import eye.util.FileUtil;

import javax.swing.KeyStroke;

/**
 * Reads human readable key strokes such as "control shift S", "alt LEFT", "shift 3" or "F5".
 * Modifier words may be in any case and the key name in either case; "control" means the
 * platform's menu shortcut key, so Command on a Mac.
 */
public class AcceleratorParser {

    public static KeyStroke parse(String s) {
        StringBuilder normal = new StringBuilder();
        String key = null;
        // Empty input yields one empty token, which becomes the key; getKeyStroke then returns
        // null and the "Cannot read" error is thrown.
        for (String token : s.trim().split("\\s+")) {
            String lower = token.toLowerCase();
            if (lower.equals("control") || lower.equals("ctrl")) {
                // getKeyStroke only reads the lowercase modifier names and "altGraph", so each
                // modifier word is normalized to that form.
                normal.append(FileUtil.isMac() ? "meta " : "ctrl ");
            } else if (lower.equals("shift") || lower.equals("alt") || lower.equals("meta")
                    || lower.equals("altgraph")) {
                normal.append(lower.equals("altgraph") ? "altGraph" : lower).append(' ');
            } else if (key == null) {
                // Key names are the VK_ constant names in uppercase, e.g. "s" becomes "S" and
                // "left" becomes "LEFT".
                key = token.toUpperCase();
            } else {
                throw new IllegalArgumentException("More than one key in accelerator '" + s + "'");
            }
        }
        if (key == null) {
            throw new IllegalArgumentException("No key in accelerator '" + s + "'");
        }
        // getKeyStroke returns null, not an exception, for text it cannot read, such as an unknown
        // key name.
        KeyStroke stroke = KeyStroke.getKeyStroke(normal + key);
        if (stroke == null) {
            throw new IllegalArgumentException("Cannot read accelerator '" + s + "'");
        }
        return stroke;
    }
}
