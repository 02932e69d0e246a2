/*
 * A background thread that downloads media chunks over HTTP in a loop and stores them in five ring
 * slots through RecordCache. The constructor starts the thread. Each pass asks for the next chunk
 * with a token taken from the previous response's "header" field. chunkPending, playFlag and the
 * progress counters are shared with MainMenuCanvas: the canvas reads them to start playback and
 * show buffering, and clears a slot's flag after loading it, which lets that slot be fetched
 * again.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class InfoCanvas extends Thread {
	StreamVideoMidlet midlet;
	RecordCache cache;
 	/**
 	 * One flag per slot. run sets it after saving a chunk and MainMenuCanvas clears it after
 	 * loading the slot. While it is set, the slot is not fetched again.
 	 */
 	boolean[] chunkPending = new boolean[5];
 	 
	String[] parts = new String[5];
	boolean running = true;
	int chunkIndex = 0;

	/**
	 * The token from the last response is appended after "chunk="; the first request appends the
	 * empty initial token.
	 */
	String baseUrl = "http://203.0.113.10/stream/live_tv.php?UniquId=YOUR_UNIQUE_ID&pid=YOUR_PID&min=000000000000000&ctyp=8&catname=channel&menuid=3&extid=3&chunk=";
	String chunkToken = "";
	boolean playFlag = false;
	String headerValue;
	int contentLength;
	int bytesReceived;

	InfoCanvas(StreamVideoMidlet midlet) {
		this.midlet = midlet;
		cache = new RecordCache();
		// The JAD attribute Stream-URL, when set, replaces the stream address.
		String streamUrl = midlet.getAppProperty("Stream-URL");
		if (streamUrl != null)
			baseUrl = streamUrl;
		try {
			start();
		} catch (Exception ex) {
		}
	}

	public final void run() {
		try {
			System.out.println("In run");
			while (running) {
				// When the current slot is still waiting to be played, nothing is fetched; the
				// loop sleeps 50 ms and checks again, which throttles downloading to playback.
				if (!chunkPending[chunkIndex]) {

					String url = baseUrl + chunkToken;
					byte[] data = download(url);
					if (headerValue != null) {
						// the third '#'-separated field is the next chunk token
						parts = StringUtil.split(headerValue, "#");
						// The header needs at least three '#'-separated fields. With fewer, the
						// index error leaves the loop through the Throwable handler, which stops
						// fetching and shows an alert.
						chunkToken = parts[2];
					}
					if (data != null) {
						System.out.println("counter : " + chunkIndex + " "
								+ data.length);
						
						cache.saveChunk(chunkIndex, data);

						chunkPending[chunkIndex] = true;
						chunkIndex++;
						if (chunkIndex == 5) {
							chunkIndex = 0;
						}
						// On the first pass this is set after slots 0, 1 and 2 are saved. Nothing
						// in this class ever clears it.
						if (chunkIndex == 3)
							playFlag = true;

					}
				}
				synchronized (this) {
					this.wait(50);
				}

			}

		} catch (Throwable t) {
			t.printStackTrace();
			midlet.showAlert("error", "Err: " + t);
		}
	}

	public final byte[] download(String url) {
		// This line is outside the try, so midlet.canvas must already be set when download runs.
		midlet.canvas.bufferPercent = 0;
		contentLength = 0;
		bytesReceived = 0;

		HttpConnection connection = null;
		InputStream inputstream = null;
		byte[] data = null;

		System.out.println("URL : " + url);
		try {

			connection = (HttpConnection) Connector.open(url);
			inputstream = connection.openInputStream();
			headerValue = connection.getHeaderField("header");
			System.out.println("header : " + headerValue);

			// For any other status, data stays null and null is returned.
			if (connection.getResponseCode() == 200) {

				int size = 5 * 1024;
				contentLength = (int) connection.getLength();
				System.out.println("Length: " + contentLength);
				int num;
				data = new byte[size];

				int cur = 0;
				// Read until data cannot be read any more
				while (true) {
					// Keeps room for a full 5 KB read at offset cur. For example, with cur at 5120
					// in a 5120-byte buffer, the buffer grows to 10240.
					if (data.length < cur + size) {
						int newSize = cur + size;
						byte[] temp = new byte[newSize];
						System.arraycopy(data, 0, temp, 0, data.length);
						// And continue with the temp
						data = temp;
					}

					// Read into buffer
					num = inputstream.read(data, cur, size);
					if (num > 0)
						cur += num;
					bytesReceived = cur;
					// Data has run out? A short read only means the rest has not arrived yet.
					if (num == -1) {
						break;
					}

				}
				// Only the body received is returned, not the rest of the grown buffer.
				byte[] body = new byte[cur];
				System.arraycopy(data, 0, body, 0, cur);
				data = body;

			}
			return data;

		} catch (Exception ex) {
			System.out.println("Exception e:" + ex);
			return null;
		} finally {
			try {
				if (inputstream != null)
					inputstream.close();
				if (connection != null)
					connection.close();
			} catch (Exception io) {
			}
			System.gc();
		}
	}
}
