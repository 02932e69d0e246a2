import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet the way the emulator does, on a 240x320 screen, and sends it input. */
final class Emulator {

	/**
	 * Starts the MIDlet with the given extra JAD attributes, or the README's JAD when null, and
	 * waits for its start screen.
	 */
	static StreamVideoMidlet start(String attributes) throws Exception {
		String jad = "StreamVideoMidlet.jad";
		if (attributes != null) {
			File file = File.createTempFile("test", ".jad");
			file.deleteOnExit();
			FileWriter out = new FileWriter(file);
			out.write("MIDlet-1: StreamVideo, /icon.png, StreamVideoMidlet\n" + attributes);
			out.close();
			jad = file.getPath();
		}
		Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system",
				"StreamVideoMidlet", "--propertiesjad", jad });
		final StreamVideoMidlet midlet = (StreamVideoMidlet) MIDletBridge.getCurrentMIDlet();
		waitFor("start screen", () -> display().getCurrent() == midlet.screen);
		return midlet;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void key(int keyCode) {
		DisplayAccess display = display();
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
	}

	static void tap(int x, int y) {
		DisplayAccess display = display();
		display.pointerPressed(x, y);
		display.pointerReleased(x, y);
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
