/*
 * Starts the MIDlet with the default protocol list, in which the stub Manager offers only http,
 * and checks the start screen. Its images and font are loaded and the backlight is raised. Keys or
 * taps either move the 2G/3G choice, confirm it or end the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.nokia.mid.ui.DeviceControl;

public class StartScreenTest {

	@Test
	public void startShowsButtonsAndRaisesBacklight() throws Exception {
		StreamVideoMidlet midlet = Emulator.start(null);
		assertFalse(midlet.rtspSupported);
		assertNotNull(midlet.screen.background);
		assertNotNull(midlet.screen.gen3gUnselected);
		assertNotNull(midlet.screen.font);
		// The backlight stub keeps its level in a private static field with no getter, so it is
		// read by reflection.
		Field level = DeviceControl.class.getDeclaredField("level");
		level.setAccessible(true);
		assertEquals(90, level.getInt(null));
		// The q key ends the MIDlet from the start screen.
		Emulator.key('q');
		Emulator.waitFor("end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	@Test
	public void leftAndRightMoveTheChoice() throws Exception {
		final StreamVideoMidlet midlet = Emulator.start(null);
		assertTrue(midlet.screen.is2gSelected);
		Emulator.key(-4);
		Emulator.waitFor("3G", () -> !midlet.screen.is2gSelected);
		Emulator.key(-3);
		Emulator.waitFor("2G", () -> midlet.screen.is2gSelected);
		// A tap near the bottom-right corner ends the MIDlet from the start screen.
		Emulator.tap(230, 310);
		Emulator.waitFor("end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	@Test
	public void tapOnButtonPicksAndConfirms() throws Exception {
		final StreamVideoMidlet midlet = Emulator.start(null);
		// One tap at this point both selects 3G and confirms, so the chunk screen appears with 2G
		// no longer selected.
		Emulator.tap(145, 290);
		Emulator.waitFor("chunk screen", () -> Emulator.display().getCurrent() instanceof MainMenuCanvas);
		assertFalse(midlet.screen.is2gSelected);
		Emulator.key(-7);
		Emulator.waitFor("end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
