/*
 * Formats and tests keystroke modifiers, treating the platform menu shortcut key as control and
 * delegating parsing to AcceleratorParser.
 */
package eye.util.swing;

import eye.util.FileUtil;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * utilities for reasoning about keystrokes
 * 
 */
public class KeyStrokeUtil {
    /**
     * Only the control and Shift modifiers are shown, e.g. a non-Mac Ctrl+Shift+S stroke formats
     * as Ctrl+Shift+S. On a Mac the control part is an HTML character reference instead.
     */
    public static String format(KeyStroke key) {
        StringBuilder sb = new StringBuilder();
        if (isControlDown(key)) {
            if (FileUtil.isMac()) {
                sb.append("&#8984 ");
            } else {
                sb.append("Ctrl+");
            }
        }
        if (isShiftDown(key)) {
            sb.append("Shift+");
        }
        sb.append(KeyEvent.getKeyText(key.getKeyCode()));
        return sb.toString();
    }

    public static boolean hasModifier(KeyEvent e) {
        return e.getModifiers() > 0;
    }

    /**
     * The toolkit's menu shortcut mask is Command on a Mac and Ctrl elsewhere.
     */
    public static boolean isControlDown(KeyEvent e) {
        return (e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) > 0;
    }

    public static boolean isControlDown(KeyStroke key) {
        return (key.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) > 0;
    }

    public static KeyStroke parse(String s) {
        return AcceleratorParser.parse(s);
    }

    private static boolean isShiftDown(KeyStroke key) {
        return (key.getModifiers() & KeyEvent.SHIFT_MASK) > 0;
    }

}
