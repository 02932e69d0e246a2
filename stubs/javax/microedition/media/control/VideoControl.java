package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Stand-in for the phone's MMAPI video control, which MicroEmulator lacks: only the members the
 * MIDlet calls. The Manager stand-in's players implement it.
 */
public interface VideoControl extends Control {

	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setDisplaySize(int width, int height) throws MediaException;

	void setDisplayLocation(int x, int y);

	void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

	void setVisible(boolean visible);
}
