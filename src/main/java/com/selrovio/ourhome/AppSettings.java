package com.selrovio.ourhome;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordStore;

public final class AppSettings {
	public static Hashtable cache = new Hashtable();
	public static Hashtable settings = new Hashtable();

	private static RecordStore recordStore = null;
	private static String defaultSettings = "m2ni|0,waitTime|3000,displayMode|0,quizMode|0,quizWait|1000";

	public AppSettings() {
		loadSettings();
	}

	private static void loadSettings() {
		// read application settings
		try {
			// Opens without creating first, so the defaults are written only when the store is
			// new, as record 1.
			recordStore = RecordStore.openRecordStore("OurHomel", false); // no
																				// create
		} catch (Exception r) {
			// could not open the record store. make a new one.
			try {
				recordStore = RecordStore.openRecordStore("OurHomel", true); // create
				recordStore.addRecord(defaultSettings.getBytes(), 0,
						defaultSettings.length());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			Vector settingsInfo = AppSettings.splitAll(
					new String(recordStore.getRecord(1)), ',');
			String setName = "";
			for (int i = 0; i < settingsInfo.size(); i++) {
				Vector kv = AppSettings.splitAll("" + settingsInfo.elementAt(i), '|');
				for (int q = 0; q < kv.size(); q++) {
					// A pair without '|' is never stored, and fields after the second are ignored.
					if (q == 0) {
						setName = "" + kv.elementAt(q);
					}
					if (q == 1) {
						String setValue = "" + kv.elementAt(q);
						settings.put(setName, setValue);
						setName = "";
					}
				}
			}
		} catch (Exception e) {
			// error in loading settings
			e.printStackTrace();
		}
	}

	public final static void saveSettings() {
		try {
			// Writes only these five keys in fixed order; an absent key is saved as the text
			// "null".
			String currentSettings = "m2ni|" + AppSettings.settings.get("m2ni")
					+ ",waitTime|" + AppSettings.settings.get("waitTime")
					+ ",displayMode|" + AppSettings.settings.get("displayMode")
					+ ",quizMode|" + AppSettings.settings.get("quizMode")
					+ ",quizWait|" + AppSettings.settings.get("quizWait");

			recordStore.setRecord(1, currentSettings.getBytes(), 0,
					currentSettings.length());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final static String[] splitFirst(String source, char c) {
		int i;
		String[] sep = new String[2];
		if ((i = source.indexOf(c)) != -1) {
			sep[0] = source.substring(0, i).trim();
			sep[1] = source.substring(i + 1).trim();
		} else {
			sep[0] = source.trim();
		}
		return sep;
	}

	/**
	 * Splits up a String into parts using the char provided as the delimiter.
	 */
	public final static Vector splitAll(String source, char c) {
		Vector v = new Vector();
		String[] sep = splitFirst(source, c);
		v.addElement(sep[0]);
		try {
			// Ends when the rest is empty or, after the last delimiter, when sep[1] is null and
			// the NullPointerException is caught, so "a,,b" gives a, "", b and "a,b," gives only
			// a, b.
			while (sep[1].length() > 0) {
				sep = splitFirst(sep[1], c);
				v.addElement(sep[0]);
			}
		} catch (Exception ignored) {
			// last element was added
		}
		return v;
	}

	/**
	 * Reads the key/value pairs from the properties file into the given hash
	 * table. Does not read in values from files that do not exist!
	 */
	public final Hashtable readPropertiesInto(String filepath, Hashtable h) {
		try {
			Vector lines = splitAll(readResourceText(filepath, getClass()), '\n');
			for (int i = 0; i < lines.size(); i++) {
				String[] pparts = splitFirst((String) lines.elementAt(i), '=');
				// A line without '=', a blank one too, leaves pparts[1] null and is skipped.
				if (pparts[1] != null) {
					h.put(pparts[0].trim(), pparts[1].trim());
				}
			}
		} catch (Exception e) {
			// File does not exist
		}
		return h;
	}

	public final static String getValue(String name) {
		// Reads from cache, not from the settings loaded here.
		return (String) (AppSettings.cache.get(name));
	}

	public final static int countParts(String source, char c) {
		return splitAll(source, c).size();
	}

	public final static Alert createAlert(String title, String text) {
		Alert a = new Alert(title, text, null, AlertType.INFO);
		a.setTimeout(Alert.FOREVER);
		return a;
	}

	/**
	 * Reads the file with the given name and returns the contents as a String
	 */
	public final static String readResourceText(String resourceName,
			Class clazz) {
		StringBuffer retval = new StringBuffer();

		try {
			// A missing resource gives a null stream, so this returns an empty string.
			InputStream is = clazz.getResourceAsStream(resourceName);
			// The bytes are decoded together as UTF-8, so a character of several bytes stays whole.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[1];
			while (is.read(buf) != -1) {
				bytes.write(buf, 0, 1);
			}
			is.close();
			retval.append(new String(bytes.toByteArray(), "UTF-8"));
		} catch (IOException e) {
		} catch (Exception e) {
		}
		return retval.toString();
	}
}
