import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <PRE>
 * This class uses an <b>Image</b> to paint strings.
 * </PRE>
 */
public final class BitmapFont {

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * The character set that the bitmap font supports. This must 
     * align with the actual graphic.
     */
    String charset;
    /**
     * The width of each character measured at
     * the left-most x coordinate. This value
     * is used to clip individual characters
     * when drawing strings.
     */
    private int[] charWidths;
    /**
     * The x coordinate of each character.
     * Again this is used to clip characters
     * when painting.
     */
    private int[] charOffsets;
    /**
     * The spacing between each character
     * of the font.
     */
    int charSpacing;
    /**
     * The height of the characters.
     */
    int imageHeight;
    /**
     * The extra space added to the character
     * height to form the line height.
     */
    int lineGap = 2;
    /**
     * A mapping of colours to images.
     */
    Hashtable imageCache;

    /**
     * Constructs a new BitmapFont.
     *
     * @param imagePath - the relative path to
     * the Image used for rendering characters.
     * @param charset the set of characters that
     * this font will handle. This set corresponds
     * to the set in the font image. If the rendering
     * string contains characters not in this
     * charset, they will be rendered as a space
     * character.
     * @param charWidths the width of each character.
     * Each character is measured from the left-most x
     * coordinate.
     * @param spacing the spacing between each character.
     */
    public BitmapFont(String imagePath, String charset,
            int[] charWidths, int spacing) {
        // Metrics are set before the image loads; if loading fails, charset stays null and no
        // image is cached.
        initCharMetrics(charWidths);
        try {
            Image img = Image.createImage(imagePath);
            imageHeight = img.getHeight();
            storeImage(img);

            this.charset = charset;
            this.charSpacing = spacing;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private final void storeImage(Image img) {
        // The loaded image is the black variant and the source for every other colour.
        putImage(img, 0x000000);
    }

    private final void putImage(Image img, int rgb) {
        if (imageCache == null) {
            imageCache = new Hashtable();
        }

        imageCache.put(new Integer(rgb), img);
    }

    /**
     * Recolours only fully opaque black pixels, e.g. rgb 0xff0000 turns 0xff000000 into
     * 0xffff0000; each colour is built once and then served from the cache.
     */
    private final Image getColorVariant(int rgb) {
        Image img = (Image) imageCache.get(new Integer(rgb));

        // Black is never rebuilt, which also ends the recursion below.
        if (img == null && rgb != 0x000000) {
            Image base = getColorVariant(0x000000);

            int imgWidth = base.getWidth();
            int imgHeight = base.getHeight();
            int[] img_rgb = new int[imgWidth * imgHeight];
            base.getRGB(img_rgb, 0, imgWidth, 0, 0, imgWidth, imgHeight);

            for (int i = 0; i < img_rgb.length; i++) {
                if (img_rgb[i] == 0xff000000) {
                    img_rgb[i] = (0xff000000 | rgb);
                }
            }

            img = Image.createRGBImage(img_rgb, imgWidth, imgHeight, true);
            putImage(img, rgb);
        }

        return img;
    }

    /**
     * The widths array is kept as passed; offsets are running sums, e.g. widths 4, 5, 6 give
     * offsets 0, 4, 9.
     */
    private final void initCharMetrics(int[] charWidths) {
        this.charWidths = charWidths;
        charOffsets = new int[this.charWidths.length];

        for (int i = 0; i < charOffsets.length; i++) {
            if (i == 0) {
                charOffsets[i] = 0;
            } else {
                charOffsets[i] = charOffsets[i - 1] + this.charWidths[i - 1];
            }
        }
    }

    /**
     * This method returns how this <b>BitmapFont</b> would
     * render the <b>String s</b>.
     *
     * @param s the string to use render.
     * @return the width of the string in pixels.
     */
    public final int measureWidth(String s) {
        int width = 0;

        char[] chars = s.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            int index;
            // Characters outside the charset are measured as a space.
            if ((index = charset.indexOf(chars[i])) == -1) {
                index = charset.indexOf(' ');
            }
            // Guards against a charset longer than the widths array.
            if (index >= 0 && index < charWidths.length) {
                width += charWidths[index];
            }
        }

        // Spacing is added after every character, including the last: widths 10 and 8 with spacing
        // 2 give 22; an empty string gives 0.
        width += chars.length * charSpacing;

        return width;
    }

    /**
     * A helper method that returns the height of a line
     * of text.
     *
     * @return the height of a line of text.
     */
    public final int getLineHeight() {
        return imageHeight + lineGap;
    }

    /**
     * Draws a string with the current Graphic's colour
     *
     * @param g the Graphics object to use.
     * @param s the String to render.
     * @param x the x coordinate.
     * @param y the y coordinate.
     * @param anchor the anchor flags
     */
    public final void drawString(Graphics g,
            String s, int x, int y,
            int anchor) {
        // Always uses the variant cached under 0x000000; the Graphics colour is not used.
        drawStringWithColor(g, s, x, y, anchor, 0x000000);
    }

    /**
     * Draws a string with a specific colour
     *
     * @param g the Graphics object to use.
     * @param s the String to render.
     * @param x the x coordinate.
     * @param y the y coordinate.
     * @param anchor the anchor flags
     * @param rgb the colour to use when rendering the string
     */
    public final void drawStringWithColor(Graphics g,
            String s, int x, int y,
            int anchor, int rgb) {
        Image imgBase = getColorVariant(rgb);
        char[] chars = s.toCharArray();

        int ix = x;
        int iy = y;

        int width = measureWidth(s);

        ////////////////////////////////////////
        //This code does the anchoring.
        if ((anchor & Graphics.LEFT) != Graphics.LEFT) {
            if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
                ix -= width;
            } else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
                ix -= (width / 2);
            }
        }

        // Only BOTTOM moves the text, up by one line height; every other vertical anchor draws
        // from y as the top.
        if ((anchor & Graphics.TOP) != Graphics.TOP) {
            if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
                iy -= getLineHeight();
            }
        }

        ////////////////////////////////////////
        //This code draws the string
        int dx = 0,
                dy = 0;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        for (int i = 0; i < chars.length; i++) {
            int index;
            if ((index = charset.indexOf(chars[i])) == -1) {
                index = charset.indexOf(' ');
            }

            // Narrows the clip to one glyph cell, then draws the whole strip shifted left by that
            // glyph's offset so only the glyph shows.
            g.clipRect(ix + dx, iy + dy, charWidths[index], imageHeight);
            g.drawImage(imgBase, ix + dx - charOffsets[index], iy, Graphics.LEFT | Graphics.TOP);
            dx += (charWidths[index] + charSpacing);
            // clipRect only ever shrinks the clip, so the saved clip is restored after each glyph.
            g.setClip(cx, cy, cw, ch);
        }
    }
}
