/*
 * Checks three helpers directly; they run inside a MIDlet that the emulator starts once for the
 * whole class, which Image and the record store use.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** String splitting, the record cache and the bitmap font, inside the running emulator. */
public class RulesTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start(null);
	}

	@Test
	public void splitKeepsTrailingEmptyFieldAndWholeStringWithoutDelimiter() {
		// A delimiter at the end yields a final empty field, so "0#a#" gives three fields, while a
		// string without the delimiter stays whole.
		assertArrayEquals(new String[] { "0", "a", "" }, StringUtil.split("0#a#", "#"));
		assertArrayEquals(new String[] { "abc" }, StringUtil.split("abc", "#"));
	}

	@Test
	public void recordCacheOverwritesAndGivesNullForEmptyStore() {
		RecordCache cache = new RecordCache();
		cache.saveChunk(7, new byte[] { 1, 2, 3 });
		// Saving to the same index again replaces the record; an index never saved reads back as
		// null.
		cache.saveChunk(7, new byte[] { 4 });
		assertArrayEquals(new byte[] { 4 }, cache.loadChunk(7));
		assertNull(cache.loadChunk(8));
	}

	@Test
	public void bitmapFontMeasuresUnknownAsSpaceAndRecoloursOnlyOpaqueBlack() {
		// glyphs.png: three transparent pixels for ' ', opaque black for 'A', opaque grey for 'B'
		BitmapFont font = new BitmapFont("/glyphs.png", " AB", new int[] { 3, 1, 1 }, 0);
		// Z is not among the glyphs, so it is measured, and later drawn, as the space.
		assertEquals(font.measureWidth(" "), font.measureWidth("Z"));
		Image image = Image.createImage(5, 1);
		Graphics g = image.getGraphics();
		g.setColor(0x0000FF);
		g.fillRect(0, 0, 5, 1);
		// With widths 1, 3 and 1, A covers pixel 0, Z's blank covers pixels 1 to 3 and B pixel 4;
		// only A's opaque black turns red, the transparent blank leaves the blue fill, and B's
		// grey is kept.
		font.drawStringWithColor(g, "AZB", 0, 0, Graphics.TOP | Graphics.LEFT, 0xFF0000);
		int[] rgb = new int[5];
		image.getRGB(rgb, 0, 5, 0, 0, 5, 1);
		assertEquals(0xFFFF0000, rgb[0]);
		assertEquals(0xFF0000FF, rgb[1]);
		assertEquals(0xFF404040, rgb[4]);
	}
}
