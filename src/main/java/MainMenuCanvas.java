/*
 * A full-screen canvas that plays the chunks InfoCanvas stores. It draws the loading icon, volume
 * bars, the Exit label and a buffering percentage. A thread started in showNotify polls every 50
 * ms. It loads the chunk at playIndex from RecordCache, builds a 3GPP Player from the bytes with
 * playData, and clears the fetcher's pending flag so that slot can be refilled. END_OF_MEDIA
 * events chain straight to the next ready chunk, or else close the player so the poll loop resumes
 * once the fetcher catches up. Keys and pointer gestures change the volume or exit.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class MainMenuCanvas extends Canvas implements Runnable,
		PlayerListener, CommandListener {
	Image frontImage;
	VolumeControl volumeControl = null;
	boolean blackScreen = false;
	int volume = 100;
	StreamVideoMidlet midlet;
	Image loadingImage;
	Image soundOnImage;
	Image soundOffImage;
	Image[] volumeBars = new Image[10];
	Image networkImage;
	BitmapFont albumFont;
	RecordCache cache = new RecordCache();
	int bufferPercent;
	Player player = null;
	VideoControl videoControl;
	int retryCount = 1;
	int playIndex;
	boolean running = true;
	boolean pendingPlay = true;
	boolean endOfMedia;
	Thread thread;
	byte[] currentData;

	public MainMenuCanvas(StreamVideoMidlet midlet) {
		System.out.println("In constructor of video canvas");
		this.midlet = midlet;
		this.setFullScreenMode(true);

		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);

		try {
			try {
				frontImage = Image.createImage("/front1.png");
			} catch (Exception e) {
			}

			// front.png replaces front1.png only when both the width and the height differ from
			// the screen. If front1.png failed to load, the field stays null.
			if (frontImage != null
					&& frontImage.getWidth() != this.getWidth()
					&& frontImage.getHeight() != this.getHeight()) {
				frontImage = Image.createImage("/front.png");
				try {
					frontImage = scaleImage(frontImage, this.getWidth(), this
							.getHeight());

				} catch (Exception e) {
					// keep the unscaled image
				}

			}

			// Each load in this block can throw into the outer catch, which skips every later
			// load. For example, a missing loading-icon.png leaves the sound images and albumFont
			// null, and paint then fails inside its own catch.
			Image tempFontImage = Image.createImage("/icon.png");
			loadingImage = Image.createImage("/loading-icon.png");
			soundOnImage = Image.createImage("/sound_on.png");
			soundOffImage = Image.createImage("/sound_off.png");
			for (int i = 0; i < volumeBars.length; i++) {
				volumeBars[i] = Image.createImage("/vbar" + (i + 1) + ".png");
			}

			String charsString = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`"
					+ "abcdefghijklmnopqrstuvwxyz{|}~";
			int charWidth[] = { 4, 5, 6, 9, 8, 14, 11, 4, 6, 6, 8, 11, 4, 6, 4,
					8,

					8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 5, 5, 11, 11,

					11, 7, 10, 10, 8, 8, 9, 7, 6, 8, 9, 5, 6, 8,

					7, 11, 8, 9, 8, 9, 9, 8, 7, 8, 9, 13, 9, 9,

					7, 6, 8, 6, 11, 8, 7, 8, 8, 7, 8, 8, 5, 8, 8, 3,

					4, 7, 3, 11, 8, 8, 8, 8, 6, 7, 6, 8, 8, 11, 7, 8, 7,

					7, 7, 7, 11 };
			albumFont = new BitmapFont("/AlbumFont.png", charsString,
					charWidth, 0);

			networkImage = Image.createImage("/2g_sel.png");
			tempFontImage = Image.createImage("/3g_sel.png");
			tempFontImage = Image.createImage("/2g_unsel.png");
			tempFontImage = Image.createImage("/3g_unsel.png");

		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Nearest-neighbour scaling. Each target pixel is clipped to 1x1, and the source is offset so
	 * that source pixel (dX, dY) lands on it. For example, scaling from width 100 to 200, x = 3
	 * gives dX = 1, so the image is drawn at 2 and its column 1 covers x = 3.
	 */
	final Image scaleImage(Image image, int finalWidth, int finalHeight) {

		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();

		Graphics g;
		Image scaledImage = Image.createImage(finalWidth, finalHeight);

		g = scaledImage.getGraphics();

		for (int y = 0; y < finalHeight; y++) {
			for (int x = 0; x < finalWidth; x++) {
				g.setClip(x, y, 1, 1);

				int dX = x * imageWidth / finalWidth;
				int dY = y * imageHeight / finalHeight;

				g.drawImage(image, x - dX, y - dY, Graphics.LEFT
						| Graphics.TOP);
			}
		}

		// Returns an immutable copy of the mutable scratch image.
		return Image.createImage(scaledImage);
	}

	protected final void paint(Graphics g) {
		try {
			int iconWidth = networkImage.getWidth();
			// Centres the loading icon between a 44-pixel top band and a 20-pixel bottom band. For
			// a height of 320: 44 + (320 - 64) / 2 = 172.
			int yOffset = 44 + (getHeight() - 44 - 20) / 2;

			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			
			if(player==null){
				g.setColor(0xFFFFFF);
				g.drawImage(loadingImage, getWidth()/2,yOffset,Graphics.HCENTER|Graphics.VCENTER);	
			
			}
			
			
			if(player!=null&&volumeControl!=null){
				if(getHeight()>220)
					drawVolumeControl(g, getWidth()-100, getHeight()-35);
			}
			
			if(blackScreen){
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());
				
			}
			g.setColor(119,171,242);
			g.fillRect(0, getHeight()-25, getWidth(), 25);
			
		

			albumFont.drawString(g, "Exit", getWidth() - 5, getHeight()-2, Graphics.RIGHT
					| Graphics.BOTTOM);
			int percentNum = 0;
			// Before the first response length is known, contentLength is 0 and the division
			// throws. The catch leaves percentNum at 0.
			try{
			percentNum = (midlet.fetcher.bytesReceived * 100) /
					midlet.fetcher.contentLength;
			}catch(Exception e){}
			g.setColor(0xFFFFFF);
			if(bufferPercent!=100){
				g.drawString("Buffering: " + percentNum + "%", 5,getHeight()-25, Graphics.LEFT
						| Graphics.BOTTOM);
			}
			// bufferPercent latches to 100 only when the download is complete (for example, 51200
			// of 51200 bytes), which hides the buffering text from the next paint on. The fetcher
			// resets it to 0 at each new download.
			if(percentNum==100){
				bufferPercent = percentNum;
			}else
			bufferPercent = 0;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private final void drawVolumeControl(Graphics g, int x, int y) {
		if (volumeControl.getLevel() == 0) {
			g.drawImage(soundOffImage, x, y, Graphics.TOP | Graphics.LEFT);

		} else {
			g.drawImage(soundOnImage, x, y, Graphics.TOP | Graphics.LEFT);
			// Draws one bar per 10 volume levels. Level 70 gives 7 bars, and level 100 uses all
			// ten images. Bars are spaced twice a bar's width apart.
			for (int i = 0; i < volumeControl.getLevel() / 10; i++) {
				g.drawImage(volumeBars[i], x + 20 + i
						* volumeBars[i].getWidth() * 2, y + 8,
						Graphics.BOTTOM | Graphics.RIGHT);
			}
		}

	}

	public final void playData(byte[] data) {
		try {
				ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
						data);

				// The previous player is released first so that only one decoder holds the media
				// resources.
				closePlayer();
				Runtime.getRuntime().gc();

				player = Manager.createPlayer(byteArrayInputStream,
						"video/3gpp");

				player.realize();

				player.addPlayerListener(this);

				// Get a reference to the video control, used to set the video
				// window size.
				videoControl = (VideoControl) player
						.getControl("VideoControl");
				volumeControl = (VolumeControl) player
						.getControl("VolumeControl");
				if (volumeControl != null)
					volumeControl.setLevel(volume);
				if (videoControl != null) {
					videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,
							this);
					// The video is first placed at the screen's bottom-right corner, then centred
					// only after start(). On a 240x320 screen it ends at (32, 68): the centre
					// position raised 20 pixels.
					videoControl.setDisplaySize(176, 144);
					videoControl.setDisplayLocation(this.getWidth(), this
							.getHeight());
					videoControl.setDisplayFullScreen(false);
					videoControl.setVisible(true);
					this.repaint();
					serviceRepaints();

				}
				player.start();

				if (videoControl != null)
					videoControl.setDisplayLocation(((this.getWidth()) - 176) / 2,
							((this.getHeight()) - 144) / 2 - 20);

				this.repaint();
				serviceRepaints();

		} catch (Throwable th) {
			System.out.println("\n Play : Exception" + th.getMessage() + " "
					+ retryCount);
			this.closePlayer();
			// Callers reset retryCount to 1, so one chunk gets at most three attempts: failures
			// move the count to 2, 3 and then 4, which stops retrying. A retry replays
			// currentData, not the data argument.
			retryCount++;
			if (retryCount < 4) {
				this.playData(this.currentData);
			}

		}

	}

	/**
	 * Steps the player down one state at a time (stop, deallocate, close) and re-reads the state
	 * after each step. Media and state exceptions are swallowed.
	 */
	final void releasePlayer() {
		try {

			if (player != null) {
				if (player.getState() == Player.STARTED)
					player.stop();

				if (player.getState() == Player.PREFETCHED)
					player.deallocate();
				if (player.getState() == Player.REALIZED
						|| player.getState() == Player.UNREALIZED)
					player.close();

			}
		} catch (MediaException mex) {

		} catch (IllegalStateException ise) {

		}

	}

	

	
	public final void run() {
		Thread currentThread = Thread.currentThread();
		// Runs only while the thread field still refers to this thread. When running is false, it
		// blocks in wait() until showNotify calls notify.
		while (currentThread == thread) {

			if (running) {
				try {
					// This branch starts the very first playback once the fetcher has filled three
					// slots. pendingPlay then becomes false, so later chunks go through the else
					// branch or playerUpdate.
					if (midlet.fetcher.playFlag == true && pendingPlay) {
						System.out.println("midlet.thread.playFlag "
								+ midlet.fetcher.playFlag);
						retryCount = 1;
						currentData = cache.loadChunk(playIndex);
						if (currentData != null) {
							playData(currentData);
							pendingPlay = false;

							// Clearing the flag hands the slot back to the fetcher for its next
							// download.
							midlet.fetcher.chunkPending[playIndex] = false;
							playIndex++;
							if (playIndex == 5)
								playIndex = 0;

						}
					} else {
						// A chunk is started here only when no player exists and the slot is
						// ready. The endOfMedia check keeps this from racing with playerUpdate,
						// which is loading the same slot.
						if (player == null
								&& (midlet.fetcher.chunkPending[playIndex]) == true
								&& !pendingPlay && !endOfMedia) {
							retryCount = 1;
							currentData = cache.loadChunk(playIndex);
							if (currentData != null) {
								playData(currentData);
								midlet.fetcher.chunkPending[playIndex] = false;
								playIndex++;
								if (playIndex == 5)
									playIndex = 0;

							}
						}

					}

					repaint(0, getHeight() - 80, getWidth(), getHeight());
					serviceRepaints();
					synchronized (this) {
						wait(50);
					}
				} catch (Exception ex) {
				}
			} else {
				try {
					synchronized (this) {
						this.wait();
					}
				} catch (Exception ex2) {
				}
			}
		}
	}

	/**
	 * Creates the poll thread only once, and always wakes it in case run is waiting with running
	 * false.
	 */
	public final void showNotify() {
		try {
			if (thread == null) {
				thread = new Thread(this);
				thread.start();
			}
		} catch (Exception ex) {
		}

		try {
			synchronized (this) {
				this.notify();
			}
		} catch (Exception ex) {
		}

	}

	public final void hideNotify() {
	}

	/**
	 * The release-and-close sequence is repeated in finally, so player ends as null even when the
	 * first attempt throws.
	 */
	public final void closePlayer() {
		try {
			releasePlayer();
			if (player != null)
				player.close();

			player = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				releasePlayer();
				if (player != null)
					player.close();
				player = null;
			} catch (Exception ex2) {
				;
			}
		}
	}

	public final void playerUpdate(Player sourcePlayer, String event, Object evtData) {
		System.out.println("In Player Update " + event);

		try {
			if (event == PlayerListener.END_OF_MEDIA) {
				endOfMedia = true;
				retryCount = 1;
				// When the next slot is not ready, the player is closed and left null. run then
				// starts that slot as soon as the fetcher marks it ready.
				if (midlet.fetcher.chunkPending[playIndex]) {
					currentData = cache.loadChunk(playIndex);
					if (currentData != null) {
						playData(currentData);
						midlet.fetcher.chunkPending[playIndex] = false;
						playIndex++;
						if (playIndex == 5)
							playIndex = 0;

					}
				} else {
					closePlayer();
				}
				endOfMedia = false;
			}

		}

		catch (Exception ex2) {
			closePlayer();
			ex2.printStackTrace();
		}

	}

	public final void pointerPressed(int x, int y) {
		if (x > getWidth() - 100 && x <= getWidth() && y > getHeight() - 90
				&& y < getHeight() - 40) {

		}

	}

	public final void pointerDragged(int x, int y) {
		if (volumeControl != null && x > getWidth() - 130 && x <= getWidth() && y > getHeight() - 90
				&& y < getHeight() - 40) {

			// Volume is the x offset inside a 130-pixel band at the right edge. For example, x =
			// width - 50 gives 80. setLevel returns the level it actually applied, and that value
			// is kept.
			int dragVolume = x - (getWidth() - 130);
			volume = volumeControl.setLevel(dragVolume);
			this.repaint(getWidth() - 130, getHeight() - 90, getWidth(),
					getHeight());
		}

	}

	public final void pointerReleased(int x, int y) {

		// A release in the bottom-right 60x35 area acts as key -7, which takes the exit path.
		if (x > getWidth() - 60 && x <= getWidth() && y > getHeight() - 35
				&& y < getHeight()) {
			keyPressed(-7);
		} else if (volumeControl != null && x > getWidth() - 130 && x <= getWidth()
				&& y > getHeight() - 90 && y < getHeight() - 40) {

			int dragVolume = x - (getWidth() - 130);
			volume = volumeControl.setLevel(dragVolume);
			this.repaint(getWidth() - 130, getHeight() - 90, getWidth(),
					getHeight());
		}

	}

	public final void keyPressed(int keyCode) {
		System.out.println("in key press==" + (keyCode));

		int gameKey = this.getGameAction(keyCode);

		switch (keyCode) {
		case -22:
		case -203:
		case -11:
		case -7:
		case 27:
		case 113:
		case Canvas.KEY_POUND: {
			System.out.println("Exit Pressed");
			// Stops the fetcher loop and detaches the listener before closing, so no END_OF_MEDIA
			// callback starts another chunk during shutdown.
			midlet.fetcher.running = false;
			try {
				if (player != null) {
					player.removePlayerListener(this);
					player.close();
					player = null;
				}
			} catch (Exception e) {
			}
			exitApplication();
			midlet.notifyDestroyed();

		}
			break;
		case -5:
		case -8: {
			System.out.println("Fire key pressed");
		}
			break;
		case -1:
		case -150: {
			System.out.println("Volume up");
			// Allowed only up to level 90, so a 10-step increase tops out at 100.
			if (volumeControl != null && volumeControl.getLevel() <= 90) {
				volume = volumeControl.getLevel() + 10;
				volumeControl.setLevel(volume);
			}
		}
			break;
		case -2:
		case -151: {
			System.out.println("Volume Down");
			if (volumeControl != null && volumeControl.getLevel() > 0) {
				volume = volumeControl.getLevel() - 10;
				volumeControl.setLevel(volume);
			}
		}
	}

	}

	/**
	 * Uses the same double release as closePlayer. It also detaches this listener first.
	 */
	public final void exitApplication() {
		System.out.println("In exitApplication()");
		try {
			if (player != null)
				player.removePlayerListener(this);
			releasePlayer();

			if (player != null) {
				player.close();

			}

			player = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		finally {
			try {
				releasePlayer();

				if (player != null) {
					player.close();
				}

				player = null;

			} catch (Exception ex) {
			}

		}

	}

	

	public final void commandAction(Command c, Displayable s) {

	}
}
