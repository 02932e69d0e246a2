/*
 * Drives the MIDlet in the emulator with the stub Manager's media.protocols set to http,rtsp, so
 * confirming on the start screen leads to a VideoCanvas playing a live stream. Each test then
 * checks one thing: which stream is chosen, volume, exit, the fallback to chunks, or recovery
 * after a device event. startWithRtsp must run before confirm, and confirm returns only once the
 * canvas reports playing, so every test begins with a running player. media.controls is cleared
 * after each test so the next one gets both controls again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** A phone that lists rtsp: confirm opens VideoCanvas. */
public class RtspTest {

	/**
	 * Optionally moves the choice to 3G with the key the start screen treats as right, then
	 * confirms; each step waits on the state it causes, so a missing transition fails after
	 * waitFor's ten seconds instead of hanging.
	 */
	static VideoCanvas confirm(final StreamVideoMidlet midlet, boolean choose3g) throws Exception {
		if (choose3g) {
			Emulator.key(-4);
			Emulator.waitFor("3G", () -> !midlet.screen.is2gSelected);
		}
		Emulator.key(-5);
		Emulator.waitFor("player screen", () -> Emulator.display().getCurrent() instanceof VideoCanvas);
		final VideoCanvas canvas = (VideoCanvas) Emulator.display().getCurrent();
		Emulator.waitFor("playing", () -> canvas.playing);
		return canvas;
	}

	static StreamVideoMidlet startWithRtsp() throws Exception {
		// The stub Manager reads its protocol list from this property at every call, so rtsp must
		// be set before start for the MIDlet to see it.
		System.setProperty("media.protocols", "http,rtsp");
		StreamVideoMidlet midlet = Emulator.start(null);
		assertTrue(midlet.rtspSupported);
		return midlet;
	}

	@After
	public void offerAllControls() {
		System.clearProperty("media.controls");
	}

	@Test
	public void twoGAndThreeGPickTheirStreams() throws Exception {
		StreamVideoMidlet midlet = startWithRtsp();
		VideoCanvas canvas = confirm(midlet, false);
		// The stub player's toString is the locator it was created from, so this compares the
		// opened URL: 2G opens the low-bitrate one, 3G below the other.
		assertEquals(canvas.lowBitrateUrl, canvas.player.toString());
		assertEquals(Player.STARTED, canvas.player.getState());
		Emulator.key(-7);
		// A second MIDlet is started only after this wait confirms the first one has left.
		Emulator.waitFor("end", () -> MIDletBridge.getCurrentMIDlet() != midlet);

		StreamVideoMidlet midlet3g = startWithRtsp();
		canvas = confirm(midlet3g, true);
		assertEquals(canvas.streamUrl, canvas.player.toString());
	}

	@Test
	public void volumeKeysStepAndExitClosesPlayer() throws Exception {
		final StreamVideoMidlet midlet = startWithRtsp();
		final VideoCanvas canvas = confirm(midlet, false);
		Emulator.key(-2);
		// The stub player starts at level 100, so one step down to 90 shows a step of 10.
		Emulator.waitFor("volume down", () -> canvas.volumeControl.getLevel() == 90);
		Emulator.key(-1);
		Emulator.waitFor("volume up", () -> canvas.volumeControl.getLevel() == 100);
		Player player = canvas.player;
		// A tap at the bottom-right corner of the 240x320 screen ends the MIDlet, and the player
		// taken beforehand must be closed by then.
		Emulator.tap(230, 310);
		Emulator.waitFor("end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertEquals(Player.CLOSED, player.getState());
	}

	@Test
	public void streamWithoutVideoControlPlaysOn() throws Exception {
		System.setProperty("media.controls", "VolumeControl");
		VideoCanvas canvas = confirm(startWithRtsp(), false);
		assertEquals(Player.STARTED, canvas.player.getState());
		assertTrue(Emulator.display().getCurrent() == canvas);
	}

	@Test
	public void failedPlayerFallsBackToChunkScreen() throws Exception {
		final StreamVideoMidlet midlet = startWithRtsp();
		// Set after start, so the MIDlet still offers rtsp, but the stub Manager now throws
		// MediaException for the rtsp locator and the chunk-fetching path must take over.
		System.setProperty("media.protocols", "http");
		Emulator.key(-5);
		Emulator.waitFor("chunk screen", () -> Emulator.display().getCurrent() == midlet.canvas);
		assertTrue(midlet.fetcher.isAlive());
		Emulator.key(-7);
	}

	@Test
	public void deviceAvailableRestartsOnFreshPlayer() throws Exception {
		final VideoCanvas canvas = confirm(startWithRtsp(), false);
		Player old = canvas.player;
		// The event goes straight to the listener; the canvas is expected to close the old player
		// and start a new one.
		canvas.playerUpdate(old, PlayerListener.DEVICE_AVAILABLE, null);
		Emulator.waitFor("fresh player", () -> canvas.player != null && canvas.player != old
				&& canvas.player.getState() == Player.STARTED);
		assertNotSame(old, canvas.player);
		assertEquals(Player.CLOSED, old.getState());
	}
}
