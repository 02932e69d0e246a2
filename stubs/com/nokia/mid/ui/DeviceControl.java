package com.nokia.mid.ui;

/**
 * Stand-in for the phone's backlight control (Nokia UI API), which MicroEmulator lacks: it keeps
 * the level it was given and logs each change; no light is driven.
 */
public class DeviceControl {

	private static int level = -1;

	public static void setLights(int num, int level) {
		if (DeviceControl.level != level) {
			System.out.println("Backlight " + num + " set to " + level);
		}
		DeviceControl.level = level;
	}
}
