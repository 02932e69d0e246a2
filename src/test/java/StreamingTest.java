import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

import streamserver.StreamServer;

public class StreamingTest {

	HttpServer server;

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Serves chunks of these sizes, one for each slot of the cache, and confirms on the start screen. */
	StreamVideoMidlet startStreaming(File[] chunks, int... sizes) throws Exception {
		File folder = Files.createTempDirectory("chunks").toFile();
		Random random = new Random(1);
		for (int i = 0; i < sizes.length; i++) {
			byte[] data = new byte[sizes[i]];
			random.nextBytes(data);
			chunks[i] = new File(folder, "chunk" + i);
			Files.write(chunks[i].toPath(), data);
		}
		server = StreamServer.start(folder, 0);
		final StreamVideoMidlet midlet = Emulator.start("Stream-URL: http://127.0.0.1:"
				+ server.getAddress().getPort() + "/stream/live_tv.php?chunk=\n");
		Emulator.key(-5);
		Emulator.waitFor("player screen", () -> Emulator.display().getCurrent() == midlet.canvas);
		return midlet;
	}

	@Test
	public void chunksAreCachedInTokenOrderAndPlayedOneAfterAnother() throws Exception {
		File[] chunks = new File[5];
		final StreamVideoMidlet midlet = startStreaming(chunks, 12000, 10240, 3000, 3000, 3000);
		Emulator.waitFor("first chunk playing", () -> midlet.canvas.player != null);
		assertTrue(midlet.fetcher.playFlag);
		assertEquals("video/3gpp, 12000 bytes", midlet.canvas.player.toString());
		Emulator.waitFor("second chunk playing", () -> midlet.canvas.channelIndex == 2);
		assertEquals("video/3gpp, 10240 bytes", midlet.canvas.player.toString());
		RecordCache cache = new RecordCache();
		for (int i = 0; i < chunks.length; i++) {
			assertArrayEquals("tv_" + i, Files.readAllBytes(chunks[i].toPath()), cache.loadChunk(i));
		}
		Emulator.key(-7);
	}

	@Test
	public void volumeKeysAndStripAndExit() throws Exception {
		final StreamVideoMidlet midlet = startStreaming(new File[5], 80000, 80000, 80000, 80000, 80000);
		Emulator.waitFor("playing", () -> midlet.canvas.volumeControl != null);
		Emulator.key(-2);
		Emulator.waitFor("volume down", () -> midlet.canvas.volumeControl.getLevel() == 90);
		Emulator.key(-1);
		Emulator.waitFor("volume up", () -> midlet.canvas.volumeControl.getLevel() == 100);
		Emulator.key(-1);
		Emulator.tap(240 - 65, 320 - 60);
		Emulator.waitFor("volume strip", () -> midlet.canvas.volumeControl.getLevel() == 65);
		Player player = midlet.canvas.player;
		Emulator.tap(230, 310);
		Emulator.waitFor("end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		midlet.fetcher.join(5000);
		assertFalse(midlet.fetcher.isAlive());
		assertEquals(Player.CLOSED, player.getState());
	}

	@Test
	public void brokenHeaderShowsAlertAndEndsDownload() throws Exception {
		server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("header", "0#only");
			exchange.sendResponseHeaders(200, 1);
			exchange.getResponseBody().write(1);
			exchange.close();
		});
		server.start();
		final StreamVideoMidlet midlet = Emulator.start("Stream-URL: http://127.0.0.1:"
				+ server.getAddress().getPort() + "/?chunk=\n");
		Emulator.key(-5);
		Emulator.waitFor("alert", () -> Emulator.display().getCurrent() instanceof Alert);
		assertEquals("error", ((Alert) Emulator.display().getCurrent()).getTitle());
		midlet.fetcher.join(5000);
		assertFalse(midlet.fetcher.isAlive());
	}
}
