package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the phone's MMAPI Manager, which MicroEmulator's own Manager (no protocols, no
 * video) cannot play; compiled ahead of the emulator's on the class path so it shadows it. The
 * protocols it lists come from the system property media.protocols (comma-separated, default
 * "http"). It opens no connection: a locator plays as a live stream, a stream's data for the time
 * its length takes at a nominal bit rate.
 */
public final class Manager {

	/** Nominal bit rate of the video, in bits per second. */
	static final int BIT_RATE = 64000;

	public static String[] getSupportedProtocols(String contentType) {
		String list = System.getProperty("media.protocols", "http");
		return list.length() == 0 ? new String[0] : list.split(",");
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		String protocol = locator.substring(0, Math.max(locator.indexOf(':'), 0));
		String[] protocols = getSupportedProtocols(null);
		for (int i = 0; i < protocols.length; i++) {
			if (protocols[i].equalsIgnoreCase(protocol)) {
				return new VideoPlayer(locator, Player.TIME_UNKNOWN);
			}
		}
		throw new MediaException("protocol not supported: " + locator);
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = stream.read(buffer)) != -1;) {
			data.write(buffer, 0, n);
		}
		return new VideoPlayer(type + ", " + data.size() + " bytes", data.size() * 8000L / BIT_RATE);
	}
}
