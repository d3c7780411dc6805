package eye.util.swing;

import eye.util.ExceptionUtil;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Loads icons by name or path. A bare name such as "home" or "info.png" lives under lib/images/,
 * and a name without an extension is a png. Paths are looked up on the class path first and then
 * on disk; names with a protocol, such as http urls, are read from there. Icons are cached until
 * clear; "scaled" sizes are multiplied by the display scale that Sizes sets.
 */
public class ImageUtil {

    private static final String IMAGE_DIR = "lib/images/";

    /** the display scale; 0 until Sizes sets it, which counts as 1 */
    public static float scale = 0f;

    /**
     * Guarded by the class lock through fromCache, toCache and clear. The lookup and the store are
     * separate locked steps, so two threads may both load a missing image, and the last one stored
     * is kept.
     */
    private static final Map<String, ImageIcon> cache = new HashMap<String, ImageIcon>();

    public static synchronized void clear() {
        cache.clear();
    }

    /** the icon at its own size, times the display scale */
    public static ImageIcon getIcon(String name) {
        float s = getScale();
        String key = name + "@" + s;
        ImageIcon icon = fromCache(key);
        if (icon == null) {
            icon = load(name);
            // At scale 1 the loaded icon is used at its own size and no copy is drawn.
            if (s != 1f) {
                // Example: a 16x16 icon at scale 1.5 becomes 24x24.
                icon = resize(icon, Math.round(icon.getIconWidth() * s),
                        Math.round(icon.getIconHeight() * s));
            }
            toCache(key, icon);
        }
        return icon;
    }

    /** the icon resized to the given width in pixels, keeping its proportions */
    public static ImageIcon getIcon(String name, int width) {
        // Height -1 makes fit derive it from the proportions; the width is not multiplied by the
        // display scale.
        return getUnscaledIcon(name, width, -1, true);
    }

    /** the icon resized to width by height, both multiplied by the display scale */
    public static ImageIcon getScaledIcon(String name, int width, int height) {
        float s = getScale();
        return getUnscaledIcon(name, Math.round(width * s), Math.round(height * s), true);
    }

    /**
     * The icon resized, keeping its proportions, to fit in width by height pixels; a size of zero
     * or less leaves that side to follow the other. Images that change at their source, such as
     * charts from the server, are read again each time when cache is false.
     */
    public static ImageIcon getUnscaledIcon(String name, int width, int height, boolean cache) {
        // The key uses the requested sizes, so (name, 32, -1) and (name, 32, 0) are cached
        // separately.
        String key = name + "@" + width + "x" + height;
        ImageIcon icon = cache ? fromCache(key) : null;
        if (icon == null) {
            ImageIcon original = load(name);
            int w = width, h = height;
            // When both sides are given, the smaller ratio makes the whole image fit. Example:
            // 100x50 into 40x40 gives ratio 0.4 and 40x20.
            if (w > 0 && h > 0) {
                double ratio = Math.min((double) w / original.getIconWidth(),
                        (double) h / original.getIconHeight());
                // At least 1 pixel, since a very thin image could round to 0.
                w = (int) Math.max(1, Math.round(original.getIconWidth() * ratio));
                h = (int) Math.max(1, Math.round(original.getIconHeight() * ratio));
            }
            icon = resize(original, w, h);
            // Icons read without the cache are not stored either, so a later cached call loads its
            // own copy.
            if (cache) {
                toCache(key, icon);
            }
        }
        return icon;
    }

    /**
     * A copy of the image drawn at width by height; a size of zero or less follows the other side
     * to keep the proportions, e.g. (image, 200, -1).
     */
    public static BufferedImage getUnscaledImage(BufferedImage image, int width, int height) {
        int[] size = fit(image.getWidth(), image.getHeight(), width, height);
        // an opaque image stays opaque, so it can still be written as a jpeg
        BufferedImage result = new BufferedImage(size[0], size[1],
                image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = result.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // A BufferedImage is fully loaded, so no image observer is needed.
            g.drawImage(image, 0, 0, size[0], size[1], null);
        } finally {
            // Releases the graphics resources even when drawing throws.
            g.dispose();
        }
        return result;
    }

    /** the width and height to draw at, filling a missing side from the proportions */
    private static int[] fit(int imageWidth, int imageHeight, int width, int height) {
        // With neither side given, the image keeps its own size.
        if (width <= 0 && height <= 0) {
            return new int[] { imageWidth, imageHeight };
        }
        if (width <= 0) {
            // Example: 200x100 to height 50 gives width 100.
            width = (int) Math.round((double) imageWidth * height / imageHeight);
        } else if (height <= 0) {
            height = (int) Math.round((double) imageHeight * width / imageWidth);
        }
        // Never 0, since BufferedImage rejects a zero width or height.
        return new int[] { Math.max(1, width), Math.max(1, height) };
    }

    private static synchronized ImageIcon fromCache(String key) {
        return cache.get(key);
    }

    private static float getScale() {
        // A scale of 0 or less counts as 1.
        return scale > 0 ? scale : 1f;
    }

    /**
     * Reads the image. Gifs go through the toolkit, so animated ones keep moving; other formats,
     * bmp among them, are decoded by ImageIO.
     */
    private static ImageIcon load(String name) {
        URL url = locate(name);
        try {
            // getPath excludes any query, so "chart.gif?x=1" still counts as a gif.
            if (url.getPath().toLowerCase().endsWith(".gif")) {
                ImageIcon icon = new ImageIcon(url);
                // ImageIcon does not throw on an unreadable source; a width of 0 or less is how
                // the failure shows.
                if (icon.getIconWidth() <= 0) {
                    throw new IllegalArgumentException("Cannot read image " + url);
                }
                return icon;
            }
            BufferedImage image = ImageIO.read(url);
            // ImageIO.read returns null, not an exception, when no reader knows the format.
            if (image == null) {
                throw new IllegalArgumentException("Cannot read image " + url);
            }
            return new ImageIcon(image);
        } catch (IOException e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    /** where the image for the name is, or an IllegalArgumentException when it is nowhere */
    private static URL locate(String name) {
        try {
            // Full urls are used as given, with no image directory or extension added.
            if (name.contains("://")) {
                return new URL(name);
            }
            String path = name;
            if (path.indexOf('/') < 0) {
                path = IMAGE_DIR + path;
            }
            // Only the last path segment is checked, so a dot in a directory name is not taken for
            // an extension: "a.b/icon" becomes "a.b/icon.png".
            if (path.substring(path.lastIndexOf('/') + 1).indexOf('.') < 0) {
                path = path + ".png";
            }
            // The class path is searched first, so a bundled image wins over a file with the same
            // path on disk.
            URL url = ImageUtil.class.getClassLoader().getResource(path);
            if (url != null) {
                return url;
            }
            // A relative path here is resolved against the working directory.
            File file = new File(path);
            if (file.isFile()) {
                return file.toURI().toURL();
            }
        } catch (MalformedURLException e) {
            throw ExceptionUtil.wrap(e);
        }
        // Reached when neither the class path nor the disk has the image.
        throw new IllegalArgumentException("Cannot find image " + name);
    }

    private static ImageIcon resize(ImageIcon icon, int width, int height) {
        int[] size = fit(icon.getIconWidth(), icon.getIconHeight(), width, height);
        // At the same size the icon itself is returned, not a copy.
        if (size[0] == icon.getIconWidth() && size[1] == icon.getIconHeight()) {
            return icon;
        }
        Image image = icon.getImage();
        if (image instanceof BufferedImage) {
            return new ImageIcon(getUnscaledImage((BufferedImage) image, size[0], size[1]));
        }
        // toolkit images, such as animated gifs, keep animating when scaled this way
        return new ImageIcon(image.getScaledInstance(size[0], size[1], Image.SCALE_SMOOTH));
    }

    private static synchronized void toCache(String key, ImageIcon icon) {
        cache.put(key, icon);
    }
}
