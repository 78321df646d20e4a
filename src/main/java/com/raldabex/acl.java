package com.raldabex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Access control list for web commands, read from acl.ini in the working directory.
 *
 * One rule per line, # starts a comment; the first rule that matches decides, and a request that no rule
 * matches (or any request when there is no acl.ini) is allowed:
 *   allow|deny  <who>  <type>  <pattern>
 * who: * (anyone), @trusted or @untrusted (request from the trusted net or not), or user ids separated by
 *   commas (!RIO is a remote server)
 * type: io, timer, camera or *
 * pattern: compared with the request's expression, case-insensitive, * matching any text:
 *   io: <io name>=<value>, dmx.<channel>, <remote>=<id>, nlp=<text>, <irtrans id>=<command>
 *   timer: <timer>=<action>
 *   camera: <camera>=<function>.<action>, <camera>=mail, <camera>=download
 * Example: "deny * io gate.*" then "allow admin,john io *" then "deny * * *".
 */
public class acl {

	private static final String ACLFILE = "acl.ini";

	private static class Rule {
		boolean allow;
		String[] who;
		String type;
		Pattern pattern;
	}

	private static volatile Vector<Rule> rules = new Vector<Rule>();
	private static long aclFileTime = 0;

	/**
	 * Reads acl.ini when it changed: 1 (re)loaded or removed, 0 unchanged, -1 read error.
	 */
	static synchronized int aclFileCheckLoad() {
		File f = new File(ACLFILE);
		long t = f.lastModified();
		if (t == aclFileTime)
			return 0;
		aclFileTime = t;
		Vector<Rule> r = new Vector<Rule>();
		if (t != 0) {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
				try {
					int n = 0;
					for (String line = in.readLine(); line != null; line = in.readLine()) {
						n++;
						int i = line.indexOf('#');
						if (i >= 0)
							line = line.substring(0, i);
						line = line.trim();
						if (line.length() == 0)
							continue;
						String[] sa = line.split("\\s+", 4);
						if (sa.length != 4 || !(sa[0].equalsIgnoreCase("allow") || sa[0].equalsIgnoreCase("deny"))) {
							raldabex.errorLog("acl.ini format error at line " + n + " - ignored");
							continue;
						}
						Rule rule = new Rule();
						rule.allow = sa[0].equalsIgnoreCase("allow");
						rule.who = sa[1].split(",");
						rule.type = sa[2];
						StringBuilder re = new StringBuilder();
						for (String part : sa[3].split("\\*", -1))
							re.append(re.length() == 0 ? "" : ".*").append(Pattern.quote(part));
						rule.pattern = Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
						r.add(rule);
					}
				} finally {
					in.close();
				}
			} catch (Exception e) {
				raldabex.errorLog("RALDABEX error reading acl.ini file: " + e);
				return -1;
			}
		}
		rules = r;
		return 1;
	}

	static boolean allowed(boolean trusted, String userid, String type, String expr) {
		for (Rule rule : rules) {
			if (!rule.type.equals("*") && !rule.type.equalsIgnoreCase(type))
				continue;
			boolean who = false;
			for (String w : rule.who)
				if (w.equals("*") || (w.equalsIgnoreCase("@trusted") && trusted) || (w.equalsIgnoreCase("@untrusted") && !trusted)
						|| w.equals(userid)) {
					who = true;
					break;
				}
			if (who && rule.pattern.matcher(expr == null ? "" : expr).matches())
				return rule.allow;
		}
		return true;
	}
}
