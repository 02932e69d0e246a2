/*
 * Full-screen canvas that streams video from one of two RTSP URLs, chosen by the menu's 2g flag,
 * and draws a volume bar, an Exit label and a loading icon around it. The constructor loads the
 * images and the bitmap font, then starts a thread whose run calls startPlayer once. startPlayer
 * realizes the player, registers this canvas as its listener and as the direct video surface, and
 * starts playback. playerUpdate closes the player and starts a fresh thread on DEVICEAVAILABLE or
 * CLOSED events. Keys and taps change the volume through volumeControl or exit; if startup throws,
 * control goes back to a new MainMenuCanvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class VideoCanvas extends Canvas implements Runnable, PlayerListener {

    StreamVideoMidlet midlet;
    Thread playerThread;
    Player player;
    VideoControl videoControl;
    VolumeControl volumeControl;
    /**
     * Only keyPressed writes this, moving it in steps of 10.
     */
    int volumeLevel = 100;
    BitmapFont font;
    Image loadingIcon;
    Image soundOnIcon;
    Image soundOffIcon;
    /**
     * Ten bar images loaded from /vbar1.png to /vbar10.png; drawVolumeBar shows one for every 10
     * volume units.
     */
    Image[] volumeBars = new Image[10];
    String lowBitrateUrl = "rtsp://203.0.113.10/stream_low.sdp";
    String streamUrl = "rtsp://203.0.113.10/stream.sdp";
    /**
     * Set only after start succeeds, so the volume keys do nothing before that.
     */
    boolean playing;
    /**
     * Holds the pressed code first, then is overwritten with values in the 1000 range that mark
     * how far the volume branches got.
     */
    int lastKeyCode;
    /**
     * Incremented each time startPlayer fails.
     */
    int failCount = 1;

    public VideoCanvas(StreamVideoMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        // Images and the font load before the player thread starts.
        loadResources();
        playerThread = new Thread(this);
        // Player setup runs on its own thread because realize and prefetch can block while the
        // stream connects.
        playerThread.start();
    }

    public final void loadResources() {
        try {
            loadingIcon = Image.createImage("/loading-icon.png");
            soundOnIcon = Image.createImage("/sound_on.png");
            soundOffIcon = Image.createImage("/sound_off.png");
            for (int i = 0; i < volumeBars.length; i++) {
                // File names are 1-based: index 0 loads /vbar1.png.
                volumeBars[i] = Image.createImage("/vbar" + (i + 1) + ".png");
            }
            // The same 95-character set and widths as the menu's font, matched to the same glyph
            // image.
            String charset = " !\"" + "#$%&'()*" + "+,-./012" + "3456789:" + ";<=>?@AB" + "CDEFGHIJ" + "KLMNOPQR" + "STUVWXYZ" + "[\\]^_`ab" + "cdefghij" + "klmnopqr" + "stuvwxyz" + "{|}~";

            int[] widths = new int[]{
                4, 5, 6, 9, 8, 14, 11, 4, 6, 6, 8, 11, 4, 6, 4, 8,
                8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 5, 5, 11, 11, 11, 7,
                10, 10, 8, 8, 9, 7, 6, 8, 9, 5, 6, 8, 7, 11, 8, 9,
                8, 9, 9, 8, 7, 8, 9, 13, 9, 9, 7, 6, 8, 6, 11, 8,
                7, 8, 8, 7, 8, 8, 5, 8, 8, 3, 4, 7, 3, 11, 8, 8,
                8, 8, 6, 7, 6, 8, 8, 11, 7, 8, 7, 7, 7, 7, 11};
            font = new BitmapFont("/AlbumFont.png", charset, widths, 0);

        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    private final void drawVolumeBar(Graphics g, int x, int y) {
        // Level 0 shows only the mute icon. Otherwise the sound icon is drawn with level/10 bars:
        // level 47 draws 4 bars, starting at x+20 and stepping two bar widths each, each anchored
        // bottom-right at y+8.
        if (volumeControl.getLevel() == 0) {
            g.drawImage(soundOffIcon, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(soundOnIcon, x, y, Graphics.TOP | Graphics.LEFT);
            for (int i = 0; i < (volumeControl.getLevel() / 10); i++) {
                g.drawImage(volumeBars[i], x + 20 + (i * volumeBars[i].getWidth() * 2), y + 8, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        // The blue strip over the bottom 25 px is drawn after the icons, and the colour is left at
        // white for the caller.
        g.setColor(119, 171, 242);
        g.fillRect(0, getHeight() - 25, getWidth(), 25);
        g.setColor(255, 255, 255);
    }

    public final void pointerPressed(int x, int y) {
        if (x > getWidth() - 100 && x <= getWidth() && y > getHeight() - 90 && y < getHeight()) {
            return;
        }
    }

    public final void pointerDragged(int x, int y) {
        // Dragging inside the 130 px wide band between 90 and 45 px above the bottom sets the
        // volume to the x offset into that band. A touch 50 px from its left edge requests level
        // 50.
        if (x > getWidth() - 130 && x <= getWidth() && y > getHeight() - 90 && y < getHeight()-45) {
            int volumeWidth = x - (getWidth() - 130);
            volumeControl.setLevel(volumeWidth);

            this.repaint(getWidth() - 130, getHeight() - 90, getWidth(), getHeight());
            return;
        }
    }

    public final void pointerReleased(int x, int y) {
        // The Exit corner is tested first, so a tap there never changes the volume.
        if (x > getWidth() - 60 && x <= getWidth() && y > getHeight() - 35 && y < getHeight()) {
            keyPressed(-7);
        }else   if (x > getWidth() - 130 && x <= getWidth() && y > getHeight() - 90 && y < getHeight() - 45) {
            int volumeWidth = x - (getWidth() - 130);
            volumeControl.setLevel(volumeWidth);

            this.repaint(getWidth() - 130, getHeight() - 90, getWidth(), getHeight());

        }
    }

    /**
     * Left empty, so the player keeps running while the canvas is hidden.
     */
    protected final void hideNotify() {
    }

    public final void paint(Graphics g) {
        StreamVideoMidlet.boostLights();
        // Clears the canvas to black each frame; the player draws the video straight into this
        // canvas through VideoControl.
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        try {
            // The volume bar is drawn only when a player with a volume control exists and the
            // screen is taller than 220 px.
            if (player != null && volumeControl != null && getHeight() > 220) {
                drawVolumeBar(g, getWidth() - 130, getHeight() - 35);
            }
            g.setColor(255, 0, 0);
            // Anchored bottom-right, 5 px in from the right edge and 7 px up, inside the corner
            // that pointerReleased treats as Exit.
            font.drawString(g, "Exit", getWidth() - 5, getHeight() - 7, Graphics.BOTTOM | Graphics.RIGHT);
            g.setColor(255, 0, 0);
            g.drawImage(loadingIcon, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        } catch (Throwable t) {
        }
    }

    protected final void showNotify() {
        // Paints at once and blocks until the frame has been drawn.
        repaint();
        serviceRepaints();
    }

    public final void run() {
        // Each thread makes one playback attempt; a restart creates a new thread.
        startPlayer();
    }

    public final void playerUpdate(Player source, String event, Object eventData) {
        try {
            // Events are matched by upper-casing their names; ERROR events are ignored.
            if (!event.toUpperCase().equals("ERROR")) {
                if (event.toUpperCase().equals("SIZE_CHANGED")) {
                    videoControl.setDisplaySize(getWidth(), getHeight());
                    videoControl.setDisplayFullScreen(true);
                    this.repaint();
                    this.serviceRepaints();
                } else if (event.toUpperCase().equals("DEVICEAVAILABLE") || event.toUpperCase().equals("CLOSED")) {
                    try {
                        player.removePlayerListener(this);
                        player.stop();
                        player.close();
                        Thread.yield();
                        playerThread = null;
                        player = null;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        // Restart playback on a fresh thread
                        playerThread = new Thread(this);
                        playerThread.start();
                    } catch (Exception ex) {
                    }
                }
            }
        } catch (Exception e) {
        }

    }

    protected final void keyPressed(int keyCode) {
        lastKeyCode = keyCode;

        System.out.println("tv in key press=="+keyCode);

        // Game actions are derived from the raw code, so the arrow keys work whatever codes the
        // device sends for them.
        int gameAction = getGameAction(lastKeyCode);
        try {
            // These codes all exit; 27 and 113 are ASCII ESC and 'q', and
            // a tap on the Exit label sends -7.
            if (lastKeyCode == -7 || lastKeyCode == -11
                    || lastKeyCode == -203 || lastKeyCode == Canvas.KEY_POUND
                    || lastKeyCode == 113 || lastKeyCode == 27
                    || lastKeyCode == -22 ) {
                // Teardown errors are swallowed, so the application still exits when the player is
                // null or already closed.
                try {
                    player.removePlayerListener(this);
                    player.stop();
                    player.close();
                    Thread.yield();
                    playerThread = null;
                    player = null;
                } catch (Exception ex) {
                }
                midlet.notifyDestroyed();
                return;
            } else if (gameAction == Canvas.UP || gameAction == -150) {
                System.out.println("Volume up");
                lastKeyCode = 1000;
                if (playing == true) {
                    System.out.println("Vol Incr");
                    System.out.println("Vol Level:"+volumeControl.getLevel());
                    lastKeyCode = 1001;
                    if (volumeControl.getLevel() <= 90) {
                        lastKeyCode = 1002;
                        volumeLevel = volumeControl.getLevel() + 10;
                        volumeControl.setLevel(volumeLevel);
                        this.repaint(0, getHeight() - 70, getWidth(), getHeight());
                    }
                    lastKeyCode = 1003;
                    System.out.println("Vol Level:"+volumeControl.getLevel());
                }
            } else if (gameAction == Canvas.DOWN || gameAction == -151) {
                System.out.println("Volume Down");
                lastKeyCode = 1010;
                if (playing == true) {
                    lastKeyCode = 1011;
                    System.out.println("Vol decr");
                    System.out.println("Vol Level:"+volumeControl.getLevel());
                    if (volumeControl.getLevel() >= 10) {
                        lastKeyCode = 1012;
                        volumeLevel = volumeControl.getLevel() - 10;
                        volumeControl.setLevel(volumeLevel);
                        this.repaint(0, getHeight() - 70, getWidth(), getHeight());
                    }
                    lastKeyCode = 1013;
                    System.out.println("Vol Level:"+volumeControl.getLevel());
                }
            }
        } catch (Exception ex) {
        }
    }

    public final void startPlayer() {
        try {
            repaint();
            // The menu's 2g flag, read through midlet.screen, selects the URL in lowBitrateUrl;
            // otherwise streamUrl is used.
            if (midlet.screen.is2gSelected) {

                player = Manager.createPlayer(lowBitrateUrl);
            } else {
                player = Manager.createPlayer(streamUrl);
            }
            repaint();
            // realize comes before getControl, since a player exposes its controls only from the
            // REALIZED state on.
            player.realize();
            player.addPlayerListener(this);
            repaint();

            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            videoControl = (VideoControl) player.getControl("VideoControl");
            if (videoControl != null) {
                // The video is rendered directly on this canvas at 176x144. It is parked at the
                // canvas's far corner until playback starts and is then moved to the centre below.
                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
                videoControl.setDisplaySize(176, 144);
                videoControl.setDisplayLocation(getWidth(),getHeight());
                videoControl.setDisplayFullScreen(false);
                videoControl.setVisible(true);
            }
            repaint();
            this.serviceRepaints();
            // prefetch buffers the stream before start, so start begins playback from data that is
            // already fetched.
            player.prefetch();
            player.start();
            // Centres the 176x144 area and lifts it 20 px: on a 240x320 screen, x is 32 and y is
            // 88-20=68.
            int videoX = (getWidth() - 176) / 2;
            int videoY = (getHeight() - 144) / 2;
            if (videoControl != null)
                videoControl.setDisplayLocation(videoX, videoY - 20);
            playing = true;
        } catch (Throwable t) {
          // Any Throwable from creating, realizing, prefetching or starting the player ends up
          // here.
          t.printStackTrace();
            // The failed player is closed, detached first so its CLOSED event restarts nothing.
            try {
                player.removePlayerListener(this);
                player.close();
            } catch (Exception ex) {
            }
            // Returns to a new MainMenuCanvas and InfoCanvas, the same screens MenuCanvas shows
            // when RTSP is not supported.
            midlet.canvas = new MainMenuCanvas(midlet);
            midlet.fetcher = new InfoCanvas(midlet);
            midlet.display.setCurrent(midlet.canvas);
            failCount++;
        }
    }
}
