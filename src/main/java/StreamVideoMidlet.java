/*
 * The MIDlet entry point. startApp gets the display, records whether RTSP is among the supported
 * media protocols, and shows a MenuCanvas. The canvas and fetcher fields are not assigned here;
 * InfoCanvas and MainMenuCanvas reach each other through them.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public class StreamVideoMidlet extends MIDlet implements CommandListener {
	 MainMenuCanvas canvas;
     MenuCanvas screen;
  public Display display;

    Command exitCommand;
    InfoCanvas fetcher;
  boolean rtspSupported;

  public final void startApp() {
    display = Display.getDisplay(this);
    exitCommand = new Command("Exit", Command.CANCEL, 1);
  String[] protocols=Manager.getSupportedProtocols(null);
  rtspSupported=false;
   for(int i=0;i<protocols.length;i++)
   {
      // The protocol name is compared case-insensitively and must match exactly.
      if(protocols[i].toUpperCase().compareTo("RTSP")==0)
	  {
	   rtspSupported=true;
	   break;
	  }
   }

    screen = new MenuCanvas(this);
    display.setCurrent(screen);
  }

  
  public final void pauseApp() {}

  public final void destroyApp(boolean unconditional) {}
  
  /**
   * Replaces the current screen with the alert, then blocks the calling thread for 2 seconds.
   * InfoCanvas calls this from its fetch thread.
   */
  public final void showAlert(String title, String message) {

	Alert a = new Alert(title);
    a.setString(message);
	display.setCurrent(a);
	try {
	     Thread.sleep(2000);
	} catch (Exception e) {
	}
  }

  
  /**
   * Sets light 0 to level 90. Devices without this API throw, and the exception is ignored.
   */
  public static final void boostLights() {
	
	    try {
		  DeviceControl.setLights(0, 90);
		} catch (Exception e) {
		}
  }

	public final void commandAction(Command c, Displayable s) {
		System.out.println("commandAction " + c.getLabel());
		if (c.getLabel().toUpperCase().equals("EXIT")) {
			
		}
	}
  
}
