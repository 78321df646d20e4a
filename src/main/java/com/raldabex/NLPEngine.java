package com.raldabex;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

// Phrase commands: nlp.ini in the working directory, one rule a line:
//   <phrase> = IO <name> <value>     sets an I/O data point
//   <phrase> = USER <key> <value>    runs a user command, as the events USER action does
// A text matches a rule when it holds all the words of the phrase in the same order; the longest
// matching phrase wins. The file is read again when it changes.
public class NLPEngine {

	private static final String FILE = "nlp.ini";
	private static Vector<String[]> rules = new Vector<String[]>(); // phrase, type, name, value
	private static long fileTime = -1;

	public static synchronized void load() {
		File f = new File(FILE);
		long t = f.isFile() ? f.lastModified() : 0;
		if (t == fileTime) return;
		fileTime = t;
		Vector<String[]> v = new Vector<String[]>();
		if (t != 0) {
			try {
				for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
					line = line.trim();
					if (line.length() == 0 || line.startsWith("#")) continue;
					int sep = line.indexOf('=');
					String[] action = sep < 1 ? new String[0] : line.substring(sep + 1).trim().split("\\s+", 3);
					String phrase = sep < 1 ? "" : normalize(line.substring(0, sep));
					if (phrase.length() == 0 || action.length != 3 ||
							!(action[0].equalsIgnoreCase("io") || action[0].equalsIgnoreCase("user"))) {
						raldabex.errorLog("NLPEngine - " + FILE + " format error, line ignored: " + line);
						continue;
					}
					v.add(new String[] { phrase, action[0].toLowerCase(), action[1], action[2] });
				}
				raldabex.messageLog("NLPEngine - " + FILE + " loaded: " + v.size() + " rules");
			} catch (Exception e) {
				raldabex.errorLog("NLPEngine - error reading " + FILE + " - " + e);
			}
		}
		rules = v;
	}

	// Runs the rule that matches the text; "ack" when one ran, "error" when none matched.
	public static String languageProcessor(String session, String userid, String text) {
		String t = " " + normalize(text) + " ";
		String[] rule = null;
		synchronized (NLPEngine.class) {
			for (String[] r : rules) {
				if ((rule == null || r[0].length() > rule[0].length()) && contains(t, r[0])) rule = r;
			}
		}
		if (rule == null) {
			raldabex.messageLog("NLP [" + text + "]: no match");
			return "error";
		}
		raldabex.messageLog("NLP [" + text + "]: " + rule[1].toUpperCase() + " " + rule[2] + " = " + rule[3]);
		try {
			if (rule[1].equals("io")) {
				SystemState.ioSet(rule[2], rule[3]);
			} else if (PluginsWrapper.interceptUserKeys(session, userid, rule[2], rule[3], null) == null) {
				switch (Configuration.userCommandMode) {
					case 1: user.userCommand(rule[2], rule[3]); break;
					case 2: user.userCommand(userid, rule[2], rule[3]); break;
					case 3:
					case 4: user.userCommand(session, userid, rule[2], rule[3]); break;
					default: user.virtualRemote(rule[2], rule[3]); break;
				}
				userCode.userCommand(session, userid, rule[2], rule[3]);
				events.eventsExec("USER" + rule[2], 0, 0, rule[3]);
			}
			return "ack";
		} catch (Exception e) {
			raldabex.errorLog("NLPEngine - error running [" + text + "] - " + e);
			return "error";
		}
	}

	// Words in order, each one as a whole word of the text.
	private static boolean contains(String text, String phrase) {
		int from = 0;
		for (String w : phrase.split(" ")) {
			int i = text.indexOf(" " + w + " ", from);
			if (i == -1) return false;
			from = i + w.length() + 1;
		}
		return true;
	}

	private static String normalize(String s) {
		return s == null ? "" : s.toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
	}
}
