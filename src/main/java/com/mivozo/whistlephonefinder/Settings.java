/*
 * Preference keys and defaults shared by the options screen, the alarm screen and the detection
 * service. Volume has no default here, so callers fall back to the music stream's maximum.
 */
package com.mivozo.whistlephonefinder;

public class Settings {	
	public static String flashKey = "flash";
	public static boolean flashDefault = true;
	public static String ringtoneKey = "ringtone";
	/**
	 * A position in the ringtone list built by loadRingtones.
	 */
	public static int ringtoneDefault = 0;
	public static String screenKey = "screen";
	public static boolean screenDefault = false;
	public static String sensitivityKey = "sensitivity";
	public static int sensitivityDefault = 10;
	public static String soundKey = "sound";
	public static boolean soundDefault = true;
	public static String vibrateKey = "vibrate";
	public static boolean vibrateDefault = true;
	public static String volumeKey = "volume";
}
