/*
 * Captures Swing components into images by painting them onto BufferedImage graphics, and copies
 * images to the system clipboard. capture paints a single component or stacks a header above a
 * target. captureComponent adds a white footer strip with an optional tag and can rescale the
 * result. captureExternal writes that result as a JPEG file and also puts it on the clipboard.
 */
package eye.util.swing;

import eye.swing.Colors;
import eye.swing.Styles;
import eye.util.ExceptionUtil;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

public class ScreenshotUtil {
    /**
     * Clipboard payload offering only the image flavor; it is its own ClipboardOwner and ignores
     * losing ownership.
     */
    private static class TransferableImage implements ClipboardOwner, Transferable {

        Image image;

        public TransferableImage(Image image) {
            this.image = image;
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            // A null image is refused the same way as an unsupported flavor.
            if (flavor.equals(DataFlavor.imageFlavor) && image != null) {
                return image;
            } else {
                throw new UnsupportedFlavorException(flavor);
            }
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            DataFlavor flavors[] = new DataFlavor[1];
            flavors[0] = DataFlavor.imageFlavor;
            return flavors;
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            DataFlavor flavors[] = getTransferDataFlavors();
            for (DataFlavor f : flavors) {
                if (flavor.equals(f)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void lostOwnership(Clipboard clipboard, Transferable contents) {
            /*
             * whatever, do nothing
             */
        }

    }

    public enum Options {
        small, medium, blog
    };

    /**
     * Opaque source-over composite set on the graphics before each captureImage paint.
     */
    private static AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);

    public static boolean includeEquitiesLabTag = true;

    public static BufferedImage capture(JComponent target) {

        try {
            return captureImage(target, target.getHeight());
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    public static Image capture(JComponent header, JComponent target) {
        try {
            // The canvas takes the target's width and the summed heights. The header is drawn at
            // the top and the target at the header's height, so a header wider than the target is
            // clipped.
            int height = header.getHeight() + target.getHeight();
            int twidth = target.getWidth();
            BufferedImage composite = new BufferedImage(twidth, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = (Graphics2D) composite.getGraphics();
            final BufferedImage headerImage = capture(header);
            final BufferedImage targetImage = capture(target);

            g2.drawImage(headerImage, 0, 0, null);
            g2.drawImage(targetImage, 0, header.getHeight(), null);

            return composite;
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    public static BufferedImage captureComponent(JComponent comp, Options options) {
        final Font f = Styles.Fonts.decorative;
        // The footer strip is twice the decorative font size. With a 12-point font and a 300-pixel
        // component, the image is 324 tall, the strip fills rows 300 to 323, and the tag's
        // baseline sits at 318.
        final int h = f.getSize() * 2;

        int height = comp.getHeight() + h;
        // Both dimensions must exceed 50 pixels, checked only when assertions are enabled.
        assert height > 50;
        int width = comp.getWidth();
        assert width > 50;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = (Graphics2D) image.getGraphics();
        comp.paint(g);
        int x = 0;
        int y = 0;

        g.setColor(Color.white);
        g.fillRect(0, comp.getHeight(), comp.getWidth(), h);
        g.setColor(Colors.offblack);
        if (includeEquitiesLabTag) {
            g.drawString("by stockapp.example", x, height - f.getSize() / 2 - y);
        }
        ImageIO.setUseCache(false);
        // Each option maps to a size handed to ImageUtil.getUnscaledImage along with -1; a null
        // option leaves the image at component size.
        if (options != null) {
            int scale = -1;
            switch (options) {
            case small:
                scale = 200;
                break;
            case medium:
                scale = 400;
                break;
            case blog:
                scale = 900;
                break;
            }
            if (scale > 0) {
                image = ImageUtil.getUnscaledImage(image, scale, -1);
            }
        }
        return image;
    }

    public static void captureExternal(JComponent comp, File file) {
        captureExternal(comp, file, null);
    }

    public static void captureExternal(JComponent comp, File file, Options options) {
        try {

            BufferedImage image = captureComponent(comp, options);
            // The clipboard is set before the write result is checked, so it receives the image
            // even when ImageIO finds no JPEG writer and returns false.
            boolean write = ImageIO.write(image, "jpg", file);
            writeToClipboard(image);
            if (!write) {
                throw new RuntimeException("Failed to write " + file);
            }
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    public static void writeToClipboard(Image bufferedImage) {
        final TransferableImage i = new TransferableImage(bufferedImage);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(i, i);
    }

    private static BufferedImage captureImage(JComponent panel, int imageHeight) {
        // The ARGB image starts fully transparent, so any area the component leaves unpainted
        // stays transparent.
        BufferedImage image = new BufferedImage(panel.getWidth(), imageHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = (Graphics2D) image.getGraphics();
        graphics.setComposite(composite);
        panel.paint(graphics);
        return image;
    }

}
