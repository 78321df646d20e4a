package com.raldabex;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

// Store of IR codes sent as raw CCF data to IRTrans: file infrared.ini in the working directory,
// lines "<remote>.<command> = <CCF hex data>". The file is read again when it changes.
public class Infrared {

	private static final String FILE = "infrared.ini";
	private Hashtable<String, String> codes = new Hashtable<String, String>();
	private long fileTime = -1;

	public Infrared() {
		check();
	}

	// Returns the CCF hex data of a remote's command, or null when the store has none.
	public synchronized String getHexData(String remote, String command) {
		check();
		return codes.get((remote + "." + command).toLowerCase());
	}

	private synchronized void check() {
		File f = new File(FILE);
		long t = f.isFile() ? f.lastModified() : 0;
		if (t == fileTime) return;
		fileTime = t;
		Hashtable<String, String> h = new Hashtable<String, String>();
		if (t != 0) {
			try (FileInputStream in = new FileInputStream(f)) {
				Properties p = new Properties();
				p.load(in);
				Enumeration<?> e = p.propertyNames();
				while (e.hasMoreElements()) {
					String key = (String) e.nextElement();
					String hex = p.getProperty(key).trim();
					if (hex.length() > 0) h.put(key.trim().toLowerCase(), hex);
				}
			} catch (Exception e) {
				raldabex.errorLog("Infrared - error reading " + FILE + " - " + e);
			}
		}
		codes = h;
	}
}
