package javax.microedition.media;

import java.util.Vector;

import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Stand-in for the phone's video player, made by the Manager stand-in: it goes through the MMAPI
 * states and, when its media has a length, ends it after that many milliseconds of playing by
 * posting END_OF_MEDIA from its own thread. It is its own volume and video control; nothing is
 * decoded or drawn.
 */
final class VideoPlayer implements Player, VolumeControl, VideoControl {

	private final String source;
	/** Length in milliseconds, or TIME_UNKNOWN for a live stream. */
	private final long length;
	private final Vector listeners = new Vector();
	private int state = UNREALIZED;
	private int level = 100;
	private boolean muted;
	/** Milliseconds played before the current start, and when that start was. */
	private long played;
	private long startedAt;
	/** Bumped at every start and stop, so an old playing thread knows it is stale. */
	private int run;

	VideoPlayer(String source, long length) {
		this.source = source;
		this.length = length;
	}

	private void checkOpen() {
		if (state == CLOSED) {
			throw new IllegalStateException("player is closed");
		}
	}

	public synchronized void realize() {
		checkOpen();
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public synchronized void prefetch() {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public synchronized void start() {
		prefetch();
		if (state == STARTED) {
			return;
		}
		state = STARTED;
		startedAt = System.currentTimeMillis();
		System.out.println("Playing " + source);
		if (length != TIME_UNKNOWN) {
			final int thisRun = ++run;
			final long wait = Math.max(length - played, 0);
			new Thread() {
				public void run() {
					endAfter(thisRun, wait);
				}
			}.start();
		}
	}

	void endAfter(int thisRun, long wait) {
		synchronized (this) {
			try {
				long end = System.currentTimeMillis() + wait;
				while (run == thisRun && System.currentTimeMillis() < end) {
					wait(Math.max(end - System.currentTimeMillis(), 1));
				}
			} catch (InterruptedException e) {
				return;
			}
			if (run != thisRun) {
				return;
			}
			state = PREFETCHED;
			played = length;
		}
		System.out.println("End of media " + source);
		post(PlayerListener.END_OF_MEDIA, new Long(length * 1000));
	}

	public synchronized void stop() {
		checkOpen();
		if (state == STARTED) {
			played += System.currentTimeMillis() - startedAt;
			state = PREFETCHED;
			run++;
			notifyAll();
		}
	}

	public synchronized void deallocate() {
		stop();
		if (state == PREFETCHED) {
			state = REALIZED;
		}
	}

	public synchronized void close() {
		if (state != CLOSED) {
			stop();
			state = CLOSED;
		}
	}

	public synchronized long setMediaTime(long now) {
		checkRealized();
		played = Math.max(0, length == TIME_UNKNOWN ? now / 1000 : Math.min(now / 1000, length));
		startedAt = System.currentTimeMillis();
		return played * 1000;
	}

	public synchronized long getMediaTime() {
		checkOpen();
		long now = played + (state == STARTED ? System.currentTimeMillis() - startedAt : 0);
		return 1000 * (length == TIME_UNKNOWN ? now : Math.min(now, length));
	}

	public synchronized int getState() {
		return state;
	}

	public long getDuration() {
		checkOpen();
		return length == TIME_UNKNOWN ? TIME_UNKNOWN : length * 1000;
	}

	public String getContentType() {
		checkRealized();
		return "video/3gpp";
	}

	public void setLoopCount(int count) {
		checkOpen();
	}

	public void addPlayerListener(PlayerListener listener) {
		checkOpen();
		listeners.addElement(listener);
	}

	public void removePlayerListener(PlayerListener listener) {
		checkOpen();
		listeners.removeElement(listener);
	}

	private void post(String event, Object data) {
		Object[] now = new Object[listeners.size()];
		listeners.copyInto(now);
		for (int i = 0; i < now.length; i++) {
			((PlayerListener) now[i]).playerUpdate(this, event, data);
		}
	}

	private void checkRealized() {
		checkOpen();
		if (state == UNREALIZED) {
			throw new IllegalStateException("player is not realized");
		}
	}

	public Control[] getControls() {
		checkRealized();
		return new Control[] { this };
	}

	/** The controls offered are those the system property media.controls lists (default both). */
	public Control getControl(String type) {
		checkRealized();
		String offered = "," + System.getProperty("media.controls", "VolumeControl,VideoControl") + ",";
		return offered.indexOf("," + type.substring(type.lastIndexOf('.') + 1) + ",") >= 0 ? this : null;
	}

	public synchronized int setLevel(int level) {
		this.level = Math.max(0, Math.min(100, level));
		return this.level;
	}

	public synchronized int getLevel() {
		return level;
	}

	public void setMute(boolean mute) {
		muted = mute;
	}

	public boolean isMuted() {
		return muted;
	}

	public Object initDisplayMode(int mode, Object arg) {
		return null;
	}

	public void setDisplaySize(int width, int height) {
	}

	public void setDisplayLocation(int x, int y) {
		System.out.println("Video at (" + x + ", " + y + ")");
	}

	public void setDisplayFullScreen(boolean fullScreenMode) {
	}

	public void setVisible(boolean visible) {
	}

	public String toString() {
		return source;
	}
}
