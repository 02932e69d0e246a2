/*
 * Runs the chunked HTTP path end to end: a local HttpServer answers the MIDlet's chunk requests,
 * and the tests watch what it caches, plays and shows. The server is either StreamServer over a
 * temp folder or a handler from serve. It must exist before confirm starts the MIDlet, because the
 * stream address carries its port, and the @After hook stops it. The stub Manager turns each chunk
 * into a player lasting bytes times 8000 / 64000 ms, so 12000 bytes play 1500 ms and 24000 bytes
 * 3000 ms.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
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

	/**
	 * Set by serve or startStreaming; stopServer stops it after each test.
	 */
	HttpServer server;

	@After
	public void stopServer() {
		server.stop(0);
		System.clearProperty("media.controls");
	}

	/** Starts the MIDlet with the stream address on this test's server and confirms on the start screen. */
	StreamVideoMidlet confirm(String path) throws Exception {
		// The extra JAD attribute points the MIDlet at this server's loopback port, which is known
		// only once the server has been created on port 0.
		StreamVideoMidlet midlet = Emulator.start("Stream-URL: http://127.0.0.1:"
				+ server.getAddress().getPort() + path + "\n");
		Emulator.key(-5);
		return midlet;
	}

	/**
	 * Answers every request with this header and body once the player screen shows, as over a
	 * network; the body comes in two pieces, the first of the given length, 200 ms apart.
	 */
	void serve(String header, byte[] body, int firstPiece) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler answers only once the chunk screen shows, so no data comes before the MIDlet
		// is ready; two writes with a pause make the MIDlet receive the body in parts.
		server.createContext("/", exchange -> {
			try {
				Emulator.waitFor("player screen", () -> Emulator.display().getCurrent() instanceof MainMenuCanvas);
				exchange.getResponseHeaders().set("header", header);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body, 0, firstPiece);
				exchange.getResponseBody().flush();
				Thread.sleep(200);
				exchange.getResponseBody().write(body, firstPiece, body.length - firstPiece);
			} catch (Exception e) {
				// waitFor and sleep throw exceptions that the handler may not throw, so they are
				// wrapped in the IOException it allows.
				throw new IOException(e);
			}
			exchange.close();
		});
		server.start();
	}

	/** Serves chunks of these sizes, one for each slot of the cache, and confirms on the start screen. */
	StreamVideoMidlet startStreaming(File[] chunks, int... sizes) throws Exception {
		File folder = Files.createTempDirectory("chunks").toFile();
		// A fixed seed gives the same bytes each run; files chunk0 to chunk4 sort in index order,
		// so StreamServer serves them as tokens 0 to 4.
		Random random = new Random(1);
		for (int i = 0; i < sizes.length; i++) {
			byte[] data = new byte[sizes[i]];
			random.nextBytes(data);
			chunks[i] = new File(folder, "chunk" + i);
			Files.write(chunks[i].toPath(), data);
		}
		server = StreamServer.start(folder, 0);
		// An empty chunk token makes StreamServer send the first file; the path itself does not
		// matter to it.
		final StreamVideoMidlet midlet = confirm("/stream/live_tv.php?chunk=");
		Emulator.waitFor("player screen", () -> Emulator.display().getCurrent() == midlet.canvas);
		return midlet;
	}

	@Test
	public void chunksAreCachedInTokenOrderAndPlayedOneAfterAnother() throws Exception {
		File[] chunks = new File[5];
		final StreamVideoMidlet midlet = startStreaming(chunks, 12000, 10240, 3000, 3000, 3000);
		// 12000 bytes play for 1500 ms before END_OF_MEDIA, and the test expects the second chunk
		// of 10240 bytes to follow.
		Emulator.waitFor("first chunk playing", () -> midlet.canvas.player != null);
		assertTrue(midlet.fetcher.playFlag);
		assertEquals("video/3gpp, 12000 bytes", midlet.canvas.player.toString());
		Emulator.waitFor("second chunk playing", () -> midlet.canvas.playIndex == 2);
		assertEquals("video/3gpp, 10240 bytes", midlet.canvas.player.toString());
		// A fresh cache reads the same record store, so each of the five chunks must match the
		// file served under its token.
		RecordCache cache = new RecordCache();
		for (int i = 0; i < chunks.length; i++) {
			assertArrayEquals("tv_" + i, Files.readAllBytes(chunks[i].toPath()), cache.loadChunk(i));
		}
		Emulator.key(-7);
	}

	@Test
	public void chunkArrivingInPiecesIsCachedWhole() throws Exception {
		byte[] body = new byte[12000];
		new Random(2).nextBytes(body);
		// Header "0#c0#c1" gives index 0, name c0 and next token c1; the body arrives as 1000
		// bytes, then the remaining 11000.
		serve("0#c0#c1", body, 1000);
		final StreamVideoMidlet midlet = confirm("/?chunk=");
		Emulator.waitFor("chunk cached", () -> midlet.fetcher != null && midlet.fetcher.chunkIndex > 0);
		assertArrayEquals(body, new RecordCache().loadChunk(0));
		Emulator.key(-7);
	}

	@Test
	public void chunkPlaysOnPlayerWithoutVolumeOrVideoControl() throws Exception {
		// An empty list makes the stub's getControl return null for both controls, so the canvas
		// must play without volume or video control.
		System.setProperty("media.controls", "");
		final StreamVideoMidlet midlet = startStreaming(new File[5], 24000, 3000, 3000, 3000, 3000);
		Emulator.waitFor("playing", () -> midlet.canvas.player != null
				&& midlet.canvas.player.getState() == Player.STARTED);
		Player player = midlet.canvas.player;
		// 24000 bytes last 3000 ms, so half a second later the player should still be started, not
		// stopped because the controls are missing.
		Thread.sleep(500);
		assertEquals(Player.STARTED, player.getState());
		Emulator.key(-7);
	}

	/** Chunks of 3 s: the volume set on one player carries over to the next chunk's player. */
	@Test
	public void volumeKeysAndStripAndExit() throws Exception {
		final StreamVideoMidlet midlet = startStreaming(new File[5], 24000, 24000, 24000, 24000, 24000);
		Emulator.waitFor("playing", () -> midlet.canvas.volumeControl != null);
		Emulator.key(-2);
		Emulator.waitFor("volume down", () -> midlet.canvas.volumeControl.getLevel() == 90);
		Emulator.key(-1);
		Emulator.waitFor("volume up", () -> midlet.canvas.volumeControl.getLevel() == 100);
		Emulator.key(-1);
		// The strip starts 130 px left of the right edge, 60 px above the bottom; dragging to x
		// 160, 50 px into it, sets level 50, and the tap below at 65 px sets 65.
		Emulator.display().pointerDragged(240 - 130 + 50, 320 - 60);
		Emulator.waitFor("volume drag", () -> midlet.canvas.volumeControl.getLevel() == 50);
		// Each chunk gets a new player, so a level read after the switch shows the setting was
		// carried over.
		Emulator.waitFor("second chunk playing", () -> midlet.canvas.playIndex == 2);
		assertEquals(50, midlet.canvas.volumeControl.getLevel());
		Emulator.tap(240 - 130 + 65, 320 - 60);
		Emulator.waitFor("volume strip", () -> midlet.canvas.volumeControl.getLevel() == 65);
		Emulator.waitFor("third chunk playing", () -> midlet.canvas.playIndex == 3);
		assertEquals(65, midlet.canvas.volumeControl.getLevel());
		Player player = midlet.canvas.player;
		Emulator.tap(230, 310);
		Emulator.waitFor("end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		// Ending the MIDlet must also end the download thread within five seconds and close the
		// last player.
		midlet.fetcher.join(5000);
		assertFalse(midlet.fetcher.isAlive());
		assertEquals(Player.CLOSED, player.getState());
	}

	@Test
	public void brokenHeaderShowsAlertAndEndsDownload() throws Exception {
		// A header with two fields instead of index#name#next must raise an alert titled error and
		// end the fetcher thread.
		serve("0#only", new byte[1], 1);
		final StreamVideoMidlet midlet = confirm("/?chunk=");
		Emulator.waitFor("alert", () -> Emulator.display().getCurrent() instanceof Alert);
		assertEquals("error", ((Alert) Emulator.display().getCurrent()).getTitle());
		midlet.fetcher.join(5000);
		assertFalse(midlet.fetcher.isAlive());
	}
}
