/*
 * Full-screen menu that lets the user choose between two stream options, drawn as a pair of 2g/3g
 * buttons over a scaled background, and then moves on to the next screen. The constructor starts a
 * thread whose run loop repaints every 50 ms while animating is true and otherwise waits on the
 * canvas monitor. showNotify loads the images, sets animating and wakes that thread through
 * pauseThread(-1); hideNotify clears animating and drops the font. paint stores each button's x
 * position, which pointerReleased then uses for hit tests. Taps and keys both end up in
 * keyPressed, which changes the selection, opens the next screen or exits.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas implements Runnable {

    /**
     * Scaled to the canvas size by loadImages or run; hideNotify does not clear it, so it survives
     * between showings.
     */
    Image background;
    StreamVideoMidlet midlet;
    /**
     * Created by loadImages and set to null by releaseResources, so paint checks it before drawing
     * the label.
     */
    BitmapFont font;
    /**
     * Last known canvas size; run compares it with the current size to decide whether to rescale
     * the background.
     */
    int canvasWidth;
    int canvasHeight;
    /**
     * The loop in run continues only while this field still refers to the thread that is running
     * it.
     */
    Thread animThread;
    Image gen2gSelected;
    Image gen3gSelected;
    Image gen2gUnselected;
    Image gen3gUnselected;
    /**
     * True highlights the 2g button. Set by the LEFT and RIGHT keys and by taps on either button.
     */
    boolean is2gSelected = true;
    /**
     * Left edges of the two buttons, computed in paint. They stay 0 until the first paint, and
     * pointerReleased hit-tests against them.
     */
    int button2gX;
    int button3gX;
    /**
     * Gates the run loop: true repaints at 50 ms intervals, false parks the thread in
     * pauseThread(0).
     */
    boolean animating;

    public MenuCanvas(StreamVideoMidlet midlet) {
        super();
        System.out.println("In constructor of video canvas");
        this.midlet = midlet;
        // Full-screen mode is set before the size is read, so the stored width and height are
        // taken in that mode.
        setFullScreenMode(true);
        this.canvasWidth = getWidth();
        this.canvasHeight = getHeight();
        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The thread starts at once, but animating is still false, so it waits in pauseThread(0)
        // until showNotify wakes it.
        animThread = new Thread(this);
        animThread.start();
    }

    public final void run() {
        try {
            final Thread currentThread = Thread.currentThread();
            while (currentThread == animThread) {
                if (this.animating) {
                    // Runs when both the width and the height differ from the stored values. The
                    // stored size is updated first, so the same change is handled only once.
                    if (canvasWidth != getWidth() && canvasHeight != getHeight()) {
                        canvasWidth = getWidth();
                        canvasHeight = getHeight();
                        Image temp = null;
                        try {
                            temp = Image.createImage("/front1.png");
                        } catch (Exception e) {
                        }
                        // front1.png is only probed here. If it loads and does not match the
                        // canvas size, the background is rebuilt from front.png scaled to the new
                        // size.
                        if (temp != null && temp.getWidth() != canvasWidth && temp.getHeight() != canvasHeight) {
                            temp = Image.createImage("/front.png");
                            try {
                                this.background = this.scaleImage(temp, canvasWidth, canvasHeight);
                            } catch (Exception e) {
                            }
                        }
                    }
                    // serviceRepaints blocks until paint has finished, so each frame is complete
                    // before the 50 ms wait starts.
                    repaint();
                    serviceRepaints();
                    // Animate at 50ms intervals (20fps)
                    pauseThread(50);
                } else {
                    // Sleep until the animation is resumed
                    pauseThread(0);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 0 waits until notified unless the animation has already resumed, -1 wakes one waiter, and
     * any positive value waits up to that many milliseconds; other negatives make wait throw,
     * which is caught here.
     */
    public final void pauseThread(int timeout) {
        try {
            synchronized (this) {
                if (timeout == 0) {
                    // Sleep; animating is read under the monitor, so a notify from showNotify
                    // cannot slip in between the test and the wait.
                    if (!animating)
                        this.wait();
                } else if (timeout == -1) {
                    // Notify
                    this.notify();
                } else {
                    // Sleep for timeout milliseconds
                    this.wait(timeout);
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public final void loadImages() {
        try {
            // The background is scaled only once; a background kept from an earlier showing or
            // rebuilt by run is reused.
            if (background == null) {
                background = scaleImage(Image.createImage("/front.png"), canvasWidth, canvasHeight);
            }
            // The charset and the widths run in step: character i of the string uses widths[i].
            // Both have 95 entries, and BitmapFont adds up the earlier widths to find each glyph's
            // x in the image. For example, '!' starts at 4 and '"' at 4+5=9.
            String charset = ""
                    + " !\""
                    + "#$%&'()*"
                    + "+,-./012"
                    + "3456789:"
                    + ";<=>?@AB"
                    + "CDEFGHIJ"
                    + "KLMNOPQR"
                    + "STUVWXYZ"
                    + "[\\]^_`ab"
                    + "cdefghij"
                    + "klmnopqr"
                    + "stuvwxyz"
                    + "{|}~";

            int[] widths = new int[]{
                4, 5, 6, 9, 8, 14, 11, 4, 6, 6, 8, 11, 4, 6, 4, 8,
                8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 5, 5, 11, 11, 11, 7,
                10, 10, 8, 8, 9, 7, 6, 8, 9, 5, 6, 8, 7, 11, 8, 9,
                8, 9, 9, 8, 7, 8, 9, 13, 9, 9, 7, 6, 8, 6, 11, 8,
                7, 8, 8, 7, 8, 8, 5, 8, 8, 3, 4, 7, 3, 11, 8, 8,
                8, 8, 6, 7, 6, 8, 8, 11, 7, 8, 7, 7, 7, 7, 11};

            // A spacing of 0 places glyphs side by side using only their own widths. The font is
            // rebuilt on each showNotify because hideNotify discards it.
            font = new BitmapFont("/AlbumFont.png", charset, widths, 0);
	   		
            // All loads share one try, so a failure skips the loads after it; the exception is
            // printed and not rethrown.
            gen2gSelected = Image.createImage("/2g_sel.png");
            gen3gSelected = Image.createImage("/3g_sel.png");
            gen2gUnselected = Image.createImage("/2g_unsel.png");
            gen3gUnselected = Image.createImage("/3g_unsel.png");
        } catch (Exception ex) {
            System.out.println("err in createImage");
            ex.printStackTrace();
        }
    }

    public final void releaseResources() {
        try {
            // Only the font is released. The images stay, so the next showNotify can skip
            // rescaling the background.
            font = null;
        } catch (Exception ex) {
        }
        System.gc();
    }

    public final void paint(Graphics g) {
        try {
        	StreamVideoMidlet.boostLights();
            // Buttons sit on either side of the centre with 5 px gaps. On a 240 px wide screen
            // with a 60 px button, 2g starts at 55 and 3g at 125.
            button2gX = getWidth()/2-gen2gSelected.getWidth()-5;
            button3gX = getWidth()/2+5;
            if (background != null) {
                g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
            }

            g.setColor(0x000000);
            if (is2gSelected) {
                // Bottom-left anchored, 20px above the bottom edge.
                g.drawImage(gen2gSelected, button2gX, getHeight() - 20, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(gen3gUnselected, button3gX, getHeight() - 20, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                g.drawImage(gen2gUnselected, button2gX, getHeight() - 20, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(gen3gSelected, button3gX, getHeight() - 20, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (font != null) {
                // Anchored at its top, one line height above the bottom edge, so the label fills
                // the last text line; HCENTER shifts it left by half its measured width.
                font.drawString(g, "Powered by Examplesoft", getWidth() / 2, getHeight() - font.getLineHeight(), Graphics.TOP | Graphics.HCENTER);
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    /**
     * Each destination pixel gets image pixel x*imageWidth/destWidth, e.g. a 100px image on 200px
     * maps x 150 to 75. Costs one drawImage per destination pixel.
     */
    final Image scaleImage(Image image, int destWidth, int destHeight) {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        Image newImg = Image.createImage(destWidth, destHeight);
        Graphics g = newImg.getGraphics();

        for (int yPos = 0; yPos < destHeight; yPos++) {
            for (int xPos = 0; xPos < destWidth; xPos++) {
                // A 1x1 clip per pixel means only the source pixel that the offset brings to
                // (xPos, yPos) lands in the buffer.
                g.setClip(xPos, yPos, 1, 1);
                g.drawImage(image, xPos - ((xPos * imageWidth) / destWidth),
                        yPos - ((yPos * imageHeight) / destHeight),
                        Graphics.LEFT | Graphics.TOP);
            }
        }
        // Returns an immutable copy of the mutable drawing buffer.
        return Image.createImage(newImg);
    }

    public final void showNotify() {
        // Images load before the thread is woken, so the first animated frame already has them.
        this.loadImages();
        this.animating = true;
        // -1 notifies the thread parked in pauseThread(0).
        pauseThread(-1);
    }

    public final void hideNotify() {
        this.animating = false;
        this.releaseResources();
    }

    public final void pointerReleased(int x, int y) {
        // The 2g hit area runs from 10 px left of its x to 37 px right of it, and the 3g area
        // spans 57 px from its x; both lie in the bottom 80 px. A hit selects that button and then
        // confirms through keyPressed(-5).
        if (x > button2gX - 10 && x < button2gX + 37 && y > getHeight() - 80 && y < getHeight()) {
            is2gSelected = true;
            keyPressed(-5);
            return;
        } else if (x > button3gX && x < button3gX + 57 && y > getHeight() - 80 && y < getHeight()) {
            is2gSelected = false;
            keyPressed(-5);
            return;
        }
        // A tap in the bottom-right 60x35 corner is passed on as key -7, which keyPressed handles
        // as exit.
        if (x > getWidth() - 60 && x <= getWidth() && y > getHeight() - 35 && y < getHeight()) {
            keyPressed(-7);
        }

    }

    /**
     * Holds the canvas monitor, the same one pauseThread waits on and notifies.
     */
    protected final synchronized void keyPressed(int keyCode) {

        System.out.println("Coming in key press=="+keyCode);
        
        int gameAction = getGameAction(keyCode);
        // Confirm opens a new RTSP player view when the phone supports RTSP, otherwise rebuilds
        // the main menu and info screens.
        if (keyCode == -5 || keyCode == -8) {
            if (midlet.rtspSupported) {
                midlet.display.setCurrent(new VideoCanvas(midlet));
            } else {
                midlet.canvas = new MainMenuCanvas(midlet);
                midlet.fetcher = new InfoCanvas(midlet);
                midlet.display.setCurrent(midlet.canvas);
            }
        } else if (gameAction == Canvas.LEFT || keyCode == Canvas.LEFT) {
            System.out.println("Coming in key press==LEFT");
            is2gSelected = true;
        } else if (gameAction == Canvas.RIGHT || keyCode == Canvas.RIGHT) {
	        System.out.println("Coming in key press==RIGHT");
            is2gSelected = false;
        }
        repaint();
        // Second pass over the raw code: -5 and -8 only log, because the screen change was already
        // made above; -7, 27 and 113 exit.
        switch (keyCode) {
            case -5:
            case -8:
                System.out.println("Fire key pressed");
                
                break;

            case -7:
            case 27:
            case 113: //'q' key - Exit
                System.out.println("Exit Pressed");
	                // The exit command goes to the midlet first, then notifyDestroyed ends the
	                // application.
	                midlet.commandAction(midlet.exitCommand, this);
                midlet.notifyDestroyed();
                background = null;
                break;
        }
    }
}
