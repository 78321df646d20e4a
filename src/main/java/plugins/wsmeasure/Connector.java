/*
 * Copies user data directories to a remote SSH server on a schedule or on demand, either as one
 * zip archive sent with scp or as a file-by-file sftp copy. The setters check raw strings and
 * store them in shared static fields, falling back to null or defaults and logging on bad input.
 * readConfig loads these fields from stored variables and writeConfig saves them back, and
 * userSubmit applies form fields between the two. trigger reloads the settings, checks the
 * schedule unless forced, and runs scpPipe or sftpPipe under a flag that stops runs from
 * overlapping. Log lines go to a fixed-size ring shown newest first.
 */
package plugins.wsmeasure;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.SFTPv3Client;
import ch.ethz.ssh2.SFTPv3FileAttributes;
import ch.ethz.ssh2.SFTPv3FileHandle;

import com.raldabex.SSHutil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class
Connector {

    /**
     * Null means unset or invalid, 0 means any day, -1 to -7 mean Sunday to Saturday (the negated
     * Calendar.DAY_OF_WEEK), and 1 to 31 mean a day of the month.
     */
    private static Integer schedulerDay = null;
    /**
     * Null means unset or invalid, -1 means every hour, and 0 to 23 mean that hour of the day.
     */
    private static Integer schedulerHour = null;
    /**
     * Each entry is resolved under the local "userdata" directory; null blocks scheduled
     * transfers.
     */
    private static File[] sourcePaths = null;
    private static String destinationHost = null;
    private static int destinationPort = 22;
    private static String destinationPassword = null;
    private static String destinationPath = null;
    private static String destinationUser = null;
    /**
     * 0 means no transfer, 1 means zip and scp, 2 means sftp copy; setTransferMode keeps it within
     * 0 to 2.
     */
    private static int transferMode = 0;
    /**
     * Holds the last 200 formatted log lines; logRingPointer is the slot the next line will
     * overwrite.
     */
    private static String[] logRing = new String[200];
    private static int logRingPointer = 0;
    /**
     * Read and written only while holding the Connector.class lock, so two triggers cannot run a
     * transfer at the same time.
     */
    private static Boolean runSemaphore = false;

	/**
	 * Used by sftpCreateAllDirectoriesFromSource to recurse into subdirectories only.
	 */
	static FileFilter directoryFilefilter = new FileFilter() {
		public boolean accept(File file) {
			return file.isDirectory();
		}
	};

    /**
     * Turns schedulerDay back into the text that setDay accepts, so a stored value reads back the
     * same; null gives "".
     */
    private static String
    getDay(
    ) {

    	if (schedulerDay == null)
    		return ("");

    	switch (schedulerDay) {
    	case -1:
    		return ("sun");
    	case -2:
    		return ("mon");
    	case -3:
    		return ("tue");
    	case -4:
    		return ("wed");
    	case -5:
    		return ("thu");
    	case -6:
    		return ("fri");
    	case -7:
    		return ("sat");
    	case 0:
    		return ("*");
    	default:
    		return (schedulerDay.toString());
    	}

    } // getDay()

    /**
     * Any parse or range failure drops to the catch, which clears the day and logs, so the
     * schedule check then fails. For example "Mon " becomes -2, "0" and "*" both become 0 (any
     * day), and "32" or "" become null.
     */
    static void
    setDay(
    	String day
    ) {

    	String	d;

    	try {
    		if (day == null)
    			schedulerDay = null;
    		else {
    			d = day.trim().toLowerCase();
		    	if (d.equals("*"))
		    		schedulerDay = 0;
		    	else if (d.equals("mon"))
		    		schedulerDay = -2;
		    	else if (d.equals("tue"))
		    		schedulerDay = -3;
		    	else if (d.equals("wed"))
		    		schedulerDay = -4;
		    	else if (d.equals("thu"))
		    		schedulerDay = -5;
		    	else if (d.equals("fri"))
		    		schedulerDay = -6;
		    	else if (d.equals("sat"))
		    		schedulerDay = -7;
		    	else if (d.equals("sun"))
		    		schedulerDay = -1;
		    	else {
		    		// Numbers are kept as a day of the month; the negative weekday codes cannot
		    		// come from here because negatives are rejected.
		    		schedulerDay = Integer.parseInt(d);
		    		if (schedulerDay < 0 || schedulerDay > 31)
	    				throw (new IllegalArgumentException());
		    	}
    		}
    	}
    	catch (Exception e) {
    		schedulerDay = null;
    		log("transfer day error: " + day);
    	}

    } // setDay()

    private static String
    getHour(
    ) {

    	if (schedulerHour == null)
    		return ("");

    	switch (schedulerHour) {
    	case -1:
    		return ("*");
    	default:
    		return (schedulerHour.toString());
    	}

    } // getHour()

    /**
     * "*" maps to -1 (every hour), "0" to "23" are kept, and anything else clears the hour and
     * logs.
     */
    static void
    setHour(
    	String hour
    ) {

    	String	h;

    	try {
    		if (hour == null)
    			schedulerHour = null;
    		else {
    			h = hour.trim();
		    	if (h.equals("*"))
		    		schedulerHour = -1;
		    	else {
		    		schedulerHour = Integer.parseInt(h);
		    		if (schedulerHour < 0 || schedulerHour > 23)
	    				throw (new IllegalArgumentException());
		    	}
    		}
    	}
    	catch (Exception e) {
    		schedulerHour = null;
    		log("transfer hour error: " + hour);
    	}

    } // setHour()

    /**
     * Input is a comma list relative to "userdata"; any ".." rejects the whole list. For example
     * "a, b,a" gives userdata/a and userdata/b, since repeats are dropped by File equality.
     */
    static void
    setSourcePaths(
    	String paths
    ) {

    	Vector<File>	v = new Vector<File>();
    	String[]		a;
    	File			f;

    	try {
    		if (paths != null) {
    			if (paths.contains("..")) {
		    		sourcePaths = null;
		    		log("source paths error: contains \"..\"");
		    		throw (new IllegalArgumentException());
    			}
    			a = paths.split(",");
    			for (int i = 0; i < a.length; i++) {
    				f = new File("userdata", a[i].trim());
    				if (!v.contains(f))
    					v.add(f);
    			}
    			// The empty array only gives toArray its element type.
    			sourcePaths = new File[0];
    			sourcePaths = v.toArray(sourcePaths);
    		}
    		else
    			sourcePaths = null;
    	}
    	catch (Exception e) {
    		sourcePaths = null;
    		log("source paths error: " + paths);
    	}

    } // setSourcePaths()

    /**
     * A blank host is treated as an error: the value becomes null and the failure is logged.
     */
    static void
    setDestinationHost(
    	String host
    ) {

    	try {
    		if (host == null)
    			destinationHost = null;
    		else {
		    	if (host.trim().length() == 0) {
		    		destinationHost = null;
		    		log("destination host error");
		    		throw (new IllegalArgumentException());
		    	}
		    	destinationHost = host.trim();
    		}
    	}
    	catch (Exception e) {
    		destinationHost = null;
    		log("destination host error: " + host);
    	}

    } // setDestinationHost()

    /**
     * Null or blank means the default 22; numbers outside 1 to 65535 or text that does not parse
     * also reset to 22 and are logged.
     */
    static void
    setDestinationPort(
    	String port
    ) {

    	try {
    		if (port == null || port.trim().length() == 0)
    			destinationPort = 22;
    		else {
		    	// The value is parsed without trimming, so " 22" takes the error path and ends as
		    	// the default 22.
		    	destinationPort = Integer.parseInt(port);
		    	if (destinationPort <= 0 || destinationPort > 65535)
	    			throw (new IllegalArgumentException());
    		}
    	}
    	catch (Exception e) {
    		destinationPort = 22;
    		log("destination port error: " + port);
    	}

    } // setDestinationPort()

    /**
     * A blank password becomes null; the log message leaves out the value so the password is not
     * written to the log.
     */
    static void
    setDestinationPassword(
    	String password
    ) {

    	try {
    		if (password == null)
    			destinationPassword = null;
    		else {
		    	if (password.trim().length() == 0) {
		    		destinationPassword = null;
		    		log("destination password error");
		    		throw (new IllegalArgumentException());
		    	}
		    	destinationPassword = password.trim();
    		}
    	}
    	catch (Exception e) {
    		destinationPassword = null;
    		log("destination password error");
    	}

    } // setDestinationPassword()

    static void
    setDestinationPath(
    	String path
    ) {

    	destinationPath = path;

    } // setDestinationPath()

    /**
     * A blank user becomes null and is logged; a non-blank one is stored trimmed.
     */
    static void
    setDestinationUser(
    	String user
    ) {

    	try {
    		if (user == null)
    			destinationUser = null;
    		else {
		    	if (user == null || user.trim().length() == 0) {
		    		destinationUser = null;
		    		log("destination user error");
		    		throw (new IllegalArgumentException());
		    	}
		    	destinationUser = user.trim();
    		}
    	}
    	catch (Exception e) {
    		destinationUser = null;
    		log("destination user error: " + user);
    	}

    } // setDestinationUser()

    /**
     * Only 0, 1 and 2 are kept; anything else falls back to 0, which turns transfers off.
     */
    static void
    setTransferMode(
    	String mode
    ) {

    	try {
    		if (mode == null)
    			transferMode = 0;
    		else {
				int m = Integer.parseInt(mode.trim());
				if (m < 0 || m > 2)
    				throw (new IllegalArgumentException());
				transferMode = m;
	    	}
    	}
    	catch (Exception e) {
    		transferMode = 0;
    		log("transfer mode error: " + mode);
    	}

    } // setTransferMode()

	/**
	 * Runs the configured transfer.
	 *
	 * If now is false, the transfer only runs when the schedule matches
	 * the current time and the configuration is complete.
	 *
	 */
    static void
    trigger(
    	boolean	now
    ) {

    	// Settings are reloaded from storage on each call, so changes saved by userSubmit take
    	// effect at the next trigger.
    	readConfig();
        if (!now && !triggerTimeAndConfigurationCheck())
        	return;
        // The flag is tested and set under one lock, so a second caller sees it set and returns
        // after logging "skip".
        synchronized (Connector.class) {
        	if (runSemaphore) {
        		log("skip");
        		return;
        	}
        	runSemaphore = true;
        }
		// Mode 0 falls through the switch, so nothing is transferred but the flag is still cleared
		// below.
		switch (transferMode) {
		case 1:
			scpPipe();
			break;
		case 2:
			sftpPipe();
			break;
		}
		synchronized (Connector.class) {
			runSemaphore = false;
		}

    } // trigger()

    static void
    init(
    ) {

    	readConfig();
        displayConfig();
    	// The comma lists from the SSH library are shown one name per line.
    	user.uiSet("xconnector.ciphers", "value", getAvailableCiphers().replaceAll(",", "\n"));
    	user.uiSet("xconnector.macs", "value", getAvailableMACs().replaceAll(",", "\n"));

    	return;

    } // init()

    /**
     * Only fields present in the map are applied, each through its checking setter; the result is
     * then saved and shown again.
     */
    static void
    userSubmit(
    	String session,
    	String uid,
    	HashMap<String,String> fields
    ) {

    	String		s;
    	boolean		isPasswordPlaceholder;

        if ((s = fields.get("xconnector.host")) != null)
        	setDestinationHost(s);
        if ((s = fields.get("xconnector.port")) != null)
        	setDestinationPort(s);
        if ((s = fields.get("xconnector.user")) != null)
        	setDestinationUser(s);
        // The form shows the stored password masked as asterisks, so a value made only of
        // asterisks means "unchanged". An empty string also counts as a placeholder, because the
        // loop never clears the flag, so the password is left as it was.
        if ((s = fields.get("xconnector.password")) != null) {
        	isPasswordPlaceholder = true;
        	for (int i = 0; i < s.length(); i++) {	// check if asterisks
        		if (s.charAt(i) != '*') {
        			isPasswordPlaceholder = false;
        			break;
        		}
        	}
        	if (! isPasswordPlaceholder)
        		setDestinationPassword(s);
        }
        if ((s = fields.get("xconnector.mode")) != null)
        	setTransferMode(s);
        if ((s = fields.get("xconnector.source.paths")) != null)
        	setSourcePaths(s);
        if ((s = fields.get("xconnector.destination")) != null)
        	setDestinationPath(s);
        if ((s = fields.get("xconnector.day")) != null)
        	setDay(s);
        if ((s = fields.get("xconnector.hour")) != null)
        	setHour(s);
        writeConfig();
		displayConfig();
    	return;

    } // userSubmit()

    /**
     * Writes the current settings to the "xconnector.*" form fields, with source paths made
     * relative to "userdata" and the password masked with one asterisk per character.
     */
    private static void
    displayConfig(
    ) {

        user.uiSet("xconnector.day", "value", getDay());
        user.uiSet("xconnector.hour", "value", getHour());
        if (sourcePaths != null) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < sourcePaths.length; i++) {
				if (i > 0)
					sb.append(", ");
				// userdata/a/b becomes "a/b", the same form setSourcePaths accepts.
				sb.append(Paths.get("userdata").relativize(Paths.get(sourcePaths[i].getPath())).toString());
			}
	        user.uiSet("xconnector.source.paths", "value", sb.toString());
        }
        else
	        user.uiSet("xconnector.source.paths", "value", "");
        user.uiSet("xconnector.host", "value", destinationHost == null ? "" : destinationHost);
        user.uiSet("xconnector.port", "value", Integer.toString(destinationPort));
        user.uiSet("xconnector.password", "value", destinationPassword == null ? "" : destinationPassword.replaceAll(".", "*"));
        user.uiSet("xconnector.destination", "value", destinationPath == null ? "" : destinationPath);
        user.uiSet("xconnector.user", "value", destinationUser == null ? "" : destinationUser);
        user.uiSet("xconnector.mode", "value", Integer.toString(transferMode));

        return;

    } // displayConfig()

    /**
     * Each stored value goes through its setter, so bad stored text is checked and logged just
     * like form input.
     */
    private static void
    readConfig(
    ) {
        setDay(user.varGet("connectorday!"));
        setHour(user.varGet("connectorhour!"));
        setSourcePaths(user.varGet("connectorsourcepaths!"));
        setDestinationHost(user.varGet("connectorhost!"));
        setDestinationPort(user.varGet("connectorport!"));
        setDestinationPassword(user.varGet("connectorpassword!"));
        setDestinationPath(user.varGet("connectordestinationpath!"));
        setDestinationUser(user.varGet("connectoruser!"));
        setTransferMode(user.varGet("connectormode!"));
        return;
    }

    /**
     * Stores settings in the text form the setters read back; null fields are stored as "".
     */
    private static void
    writeConfig(
    ) {
        user.varSet("connectorday!", getDay());
        user.varSet("connectorhour!", getHour());
        if (sourcePaths != null) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < sourcePaths.length; i++) {
				if (i > 0)
					sb.append(", ");
				sb.append(Paths.get("userdata").relativize(Paths.get(sourcePaths[i].getPath())).toString());
			}
	        user.varSet("connectorsourcepaths!", sb.toString());
        }
        else
	        user.varSet("connectorsourcepaths!", "");
        user.varSet("connectorhost!", destinationHost == null ? "" : destinationHost);
        user.varSet("connectorport!", Integer.toString(destinationPort));
        user.varSet("connectorpassword!", destinationPassword == null ? "" : destinationPassword);
        user.varSet("connectordestinationpath!", destinationPath == null ? "" : destinationPath);
        user.varSet("connectoruser!", destinationUser == null ? "" : destinationUser);
        user.varSet("connectormode!", Integer.toString(transferMode));
        return;
    } // writeConfig()

    /**
     * Joins the SSH library's cipher names with commas in upper case; any failure yields "" so
     * init still fills the form.
     */
    private static String
    getAvailableCiphers(
    ) {

    	StringBuffer	sb = new StringBuffer();

    	try {
    		String[] a = Connection.getAvailableCiphers();
    		for (int i = 0; i < a.length; i++) {
    			if (i > 0)
    				sb.append(',');
    			sb.append(a[i]);
    		}
    		return (sb.toString().toUpperCase());
    	}
    	catch (Exception e) {
    		return ("");
    	}

    } // getAvailableCiphers()

    /**
     * Same as getAvailableCiphers but for MAC names.
     */
    private static String
    getAvailableMACs(
    ) {

    	StringBuffer	sb = new StringBuffer();

    	try {
    		String[] a = Connection.getAvailableMACs();
    		for (int i = 0; i < a.length; i++) {
    			if (i > 0)
    				sb.append(',');
    			sb.append(a[i]);
    		}
    		return (sb.toString().toUpperCase());
    	}
    	catch (Exception e) {
    		return ("");
    	}

    } // getAvailableMACs()

    /**
     * Sends the plain text through user.messageLog, then adds a timestamped copy to the ring and
     * redraws the whole log field, newest first.
     */
    private static void
    log(
    	String text
    ) {

		long now = Calendar.getInstance().getTimeInMillis();
		DateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		String message = df.format(now) + " " + text + "\r\n";
		StringBuffer sb = new StringBuffer();

		user.messageLog("CONNECTOR: " + text);	// mirror

		synchronized (logRing) {
			logRing[logRingPointer] = message;
			for (int i = 0; i < logRing.length; i++) {
				if (logRing[i] == null)
					break;
				// Walks backwards from the newest slot and wraps around the end. With pointer 2
				// the order is 2, 1, 0, 199, 198 and so on, stopping at the first slot never
				// written.
				sb.append(logRing[(logRingPointer - i >= 0) ? (logRingPointer - i) : (logRing.length + logRingPointer - i)]);
			}
			// Moves the pointer on by one, going from 199 back to 0.
			logRingPointer = (logRingPointer == logRing.length - 1) ? 0 : logRingPointer + 1;
			user.uiSet("xconnector.log", "value", sb.toString());
		}

    } // log()

    /**
     * True only when both the day and the hour match now and every destination setting plus the
     * mode is set. For example schedulerDay -2 matches on a Monday because Calendar.MONDAY is 2,
     * schedulerDay 15 matches the 15th of the month, and hour -1 matches any hour.
     */
    private static boolean
	triggerTimeAndConfigurationCheck(
	) {

	    try {

			Calendar now = Calendar.getInstance();

	    	if (schedulerDay == null)
	    		return (false);
	    	else if (schedulerDay < 0) {
	    		if (-schedulerDay != now.get(Calendar.DAY_OF_WEEK))
	    			return (false);
	    	}
	    	else if (schedulerDay > 0) {
	    		if (schedulerDay != now.get(Calendar.DAY_OF_MONTH))
	    			return (false);
	    	}

	    	if (schedulerHour == null)
	    		return (false);
	    	else if (schedulerHour >= 0) {
	    		if (schedulerHour != now.get(Calendar.HOUR_OF_DAY))
	    			return (false);
	    	}

	    	if (sourcePaths == null)
	    		return (false);
	    	else if (destinationHost == null)
	    		return (false);
	    	else if (destinationPassword == null)
	    		return (false);
	    	else if (destinationPath == null)
	    		return (false);
	    	else if (destinationUser == null)
	    		return (false);
	    	else if (transferMode == 0)
	    		return (false);
	    }

	    catch (Exception e) {
	    	return (false);
	    }

		return (true);

    } // triggerTimeAndConfigurationCheck()

    /**
     * Expands the destination template, opens an SFTP session and makes sure the root directory
     * exists. It then creates the remote directory tree first, so the file upload that follows can
     * write into existing directories.
     */
    private static void
    sftpPipe(
    ) {

		long 					now = System.currentTimeMillis();

		SSHutil 				ssh = null;
		Connection				conn = null;
		SFTPv3Client			client = null;
		SFTPv3FileAttributes	attr = null;

		log("synchronization starting (sftp)");

		try {

			// Placeholders: %date becomes yyyyMMddHHmm, %day the day of month, %dow the lower-case
			// short weekday name in the default locale, %hour the 24-hour hour. For example
			// "/bak/%dow/%hour" on a Monday at 14:05 becomes "/bak/mon/14" in an English locale.
			String dest = new String(destinationPath);
			if (dest.contains("%date")) {
				DateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
	    		dest = dest.replace("%date", df.format(now));
			}
			if (dest.contains("%day")) {
				DateFormat df = new SimpleDateFormat("dd");
	    		dest = dest.replace("%day", df.format(now));
			}
			if (dest.contains("%dow")) {
				DateFormat df = new SimpleDateFormat("E");
	    		dest = dest.replace("%dow", df.format(now).toLowerCase());
			}
			if (dest.contains("%hour")) {
				DateFormat df = new SimpleDateFormat("HH");
	    		dest = dest.replace("%hour", df.format(now));
			}

			ssh = new SSHutil();
			conn = ssh.connect(destinationHost, destinationPort, destinationUser, destinationPassword);
			client = new SFTPv3Client(conn);

			try {
				// A failing stat is taken to mean the path is missing; mkdir makes only this last
				// level, and the second stat confirms it.
				attr = client.stat(dest);
			}
			catch (Exception e) {
				client.mkdir(dest, 0755);
				attr = client.stat(dest);
			}
			if (attr == null || attr.isDirectory() == false) {
				log("failed to write (sftp) to server: " + destinationHost + ". Destination (" + dest + ") is not a directory");
				return;
			}

			sftpCreateAllDirectoriesFromSource(sourcePaths, dest, client);
			sftpCreateAllFilesFromSource(sourcePaths, dest, client);
			log("synchronization completed (sftp)");

		}
		catch (Exception e) {
			log("generic (sftp) exception: " + e.getLocalizedMessage());
		}
		finally {
			// Both closes are guarded because either object may still be null if setup failed
			// early.
			try { client.close(); } catch (Exception e2) { }
			try { ssh.disconnect(); } catch (Exception e2) { }
		}

    } // sftpPipe()

    /**
     * Mirrors each source directory and all of its subdirectories under destinationRoot, keeping
     * paths relative to "userdata". For example userdata/a/b with root /bak becomes /bak/a/b.
     */
    private static void
    sftpCreateAllDirectoriesFromSource(
    	File[] dirs,
    	String destinationRoot,
    	SFTPv3Client client
    ) throws Exception {

    	SFTPv3FileAttributes	attr = null;
    	String					localDir;
    	String					remoteDir;

		for (int i = 0; i < dirs.length; i++) {
			localDir = Paths.get("userdata").relativize(Paths.get(dirs[i].getPath())).toString();
			remoteDir = new File(destinationRoot, localDir).toString();
			if (remoteDir.length() > 0) {
				try {
					attr = client.stat(remoteDir);
				}
				catch (Exception e) {
					client.mkdir(remoteDir, 0755);
					attr = client.stat(remoteDir);
				}
				if (attr == null || attr.isDirectory() == false) {
					log("failed to write (sftp) to server: " + destinationHost + ". Destination (" + destinationPath + ") is not a directory");
					// Returns only from this level of the recursion; the caller continues with its
					// remaining directories.
					return;
				}
			}
			// Subdirectories are listed from the local copy under "userdata", and the method
			// recurses into them with the same root.
			File[] subdirs = new File("userdata", localDir).listFiles(directoryFilefilter);
			if (subdirs != null)
				sftpCreateAllDirectoriesFromSource(subdirs, destinationRoot, client);
		}

    } // sftpCreateAllDirectoriesFromSource()

    /**
     * Walks the sources recursively and uploads each regular file not starting with "." to the
     * same relative path under destinationRoot.
     */
    private static void
    sftpCreateAllFilesFromSource(
    	File[] sources,
    	String destinationRoot,
    	SFTPv3Client client
    ) throws Exception {

    	final int 				FILEBUFFER = 2048;

		int						len;
		int						counter;
    	byte[]					data = new byte[FILEBUFFER];
    	String					localFilePathname;
    	String					remoteFilePathname;
    	boolean					write;
    	SFTPv3FileAttributes	remoteFileAttr;
    	File					localFile;
    	SFTPv3FileHandle		remoteFile = null;
    	BufferedInputStream 	is = null;

		for (int i = 0; i < sources.length; i++) {
			File source = sources[i];
			if (source.isFile()) {
				if (source.getName().startsWith(".") == false) {
					try {
						localFilePathname = Paths.get("userdata").relativize(Paths.get(source.getPath())).toString();
						remoteFilePathname = new File(destinationRoot, localFilePathname).toString();
						localFile = new File("userdata", localFilePathname);
						// upload only when the remote copy is older or differs in size
						try {
							remoteFileAttr = client.stat(remoteFilePathname);
							// The remote mtime is in seconds, so the local milliseconds are
							// divided by 1000 before comparing. A missing remote file makes stat
							// throw an IOException, which forces the upload.
							if (remoteFileAttr.mtime < localFile.lastModified() / 1000L ||
								remoteFileAttr.size != localFile.length())
								write = true;
							else
								write = false;
						}
						catch (IOException e) {
							write = true;
						}
						if (write) {
							// The file is truncated first, so a shorter local file leaves no old
							// bytes at the end.
							client.createFileTruncate(remoteFilePathname);
							remoteFile = client.openFileRW(remoteFilePathname);
							counter = 0;
		    				is = new BufferedInputStream(new FileInputStream(localFile), FILEBUFFER);
							while ((len = is.read(data, 0, FILEBUFFER)) != -1) {
								// counter is the remote byte offset, moved on by each chunk that
								// was read.
								client.write(remoteFile, counter, data, 0, len);
								counter += len;
							}
						}
					}
					finally {
	    				try { is.close(); } catch (Exception e) { }
						try { client.closeFile(remoteFile); } catch (Exception e2) { }
					}
				}
			}
			else {
				// Anything that is not a regular file is listed and processed recursively;
				// listFiles gives null for non-directories, which ends that branch.
				File[] children = source.listFiles();
				if (children != null)
					sftpCreateAllFilesFromSource(children, destinationRoot, client);
			}
		}

    } // sftpCreateAllFilesFromSource()

    /**
     * Builds one zip of all sources in a temporary file under ".tmp", sends it with SSHutil.put to
     * the expanded destination path, and deletes the temporary file afterwards whether or not the
     * transfer worked.
     */
    private static void
    scpPipe(
    ) {

		final File				TMPDIR = new File(".tmp");

		long 					now = System.currentTimeMillis();

		File 					data = null;
		FileOutputStream		fos = null;
		ZipOutputStream			zout = null;

		log("transfer starting (scp)");

		if (TMPDIR.isDirectory() == false) {
			TMPDIR.mkdir();
	    	// Makes the temporary directory writable for all users, not only the owner.
	    	TMPDIR.setWritable(true, false);
		}

		try {

			data = Files.createTempFile(TMPDIR.toPath(), "userdata", ".zip").toFile();
			fos = new FileOutputStream(data);
			zout = new ZipOutputStream(new BufferedOutputStream(fos));
		    for (int i = 0; i < sourcePaths.length; i++) {
		    	try {
		    		// Using the parent as base keeps the source directory name in each entry, so
		    		// userdata/a/x.txt is stored as "a/x.txt".
		    		zip(zout, sourcePaths[i], sourcePaths[i].getParentFile(), null);
		    	}
		    	catch (Exception e) {
		    		log("error while processing [" + sourcePaths[i] + "]: " + e.getLocalizedMessage());
		    	}
		    }
		    zout.close();

			// The same placeholder expansion as sftpPipe, after which ".zip" is added unless the
			// name already ends with it in any case.
			String dest = new String(destinationPath);
			if (dest.contains("%date")) {
				DateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
	    		dest = dest.replace("%date", df.format(now));
			}
			if (dest.contains("%day")) {
				DateFormat df = new SimpleDateFormat("dd");
	    		dest = dest.replace("%day", df.format(now));
			}
			if (dest.contains("%dow")) {
				DateFormat df = new SimpleDateFormat("E");
	    		dest = dest.replace("%dow", df.format(now).toLowerCase());
			}
			if (dest.contains("%hour")) {
				DateFormat df = new SimpleDateFormat("HH");
	    		dest = dest.replace("%hour", df.format(now));
			}
	    	if (dest.toLowerCase().endsWith(".zip") == false)
	    		dest += ".zip";
			SSHutil ssh = new SSHutil();
			ssh.connect(destinationHost, destinationPort, destinationUser, destinationPassword);
			boolean put_ok = ssh.put(data.getAbsolutePath(), dest);
			ssh.disconnect();
			if (put_ok)
				log("transfer completed (scp)");
			else
				log("failed to write (scp) remote file to : " + dest + " on server: " + destinationHost);

	    } catch (Exception e) {
	    	log("generic (scp) exception: " + e.getLocalizedMessage());
		}
		finally {
			// Closing fos again after zout.close is harmless, and guarded in case the stream was
			// never opened.
			try { fos.close(); } catch (Exception e2) { }
			if (data != null)
				data.delete();
		}

    } // scpPipe()

	/**
	 * Adds the regular files under a directory to the zip recursively; a path that is not a
	 * directory adds nothing. Entry names are made relative to basepath when they start with it.
	 */
	static void
	zip(
		ZipOutputStream out,
		File path,
		File basepath,
		String[] exclude
	) throws Exception {

		final int 				FILEBUFFER = 2048;

		int						counter;
		String					canonical = null;
		File[]					fa;
		String					basename = (basepath != null) ? basepath.getPath() : "";
		BufferedInputStream 	source;
		String					entryname;
		byte[] 					data;

		if (path.isDirectory()) {

			// Skips lost+found, hidden directories other than ".", and directories starting with
			// "~".
			if (path.getName().equals("lost+found"))
				return;
			else if (path.getName().startsWith(".") && path.getName().equals(".") == false)
				return;
			else if (path.getName().startsWith("~"))
				return;

			// Directories are excluded by canonical path, so links and relative names that point
			// to the same place still match.
			canonical = path.getCanonicalPath();
			if (canonical != null && exclude != null) {
				for (int i = 0; i < exclude.length; i++)
					if (canonical.equals((new File(exclude[i])).getCanonicalPath()))
						return;
			}

			fa = path.listFiles();
			if (fa == null)
				return;
			data = new byte[FILEBUFFER];
			for (int i = 0; i < fa.length; i++) {
				// Matching files are passed to zip, which returns at once for anything that is not
				// a directory. So hidden files, "~" files, ./raldabex.jar and ./hs_err_pid* files
				// are skipped, while directories are walked.
				if (fa[i].isFile() == false ||
					fa[i].getName().startsWith(".") ||
					fa[i].getName().startsWith("~") ||
					fa[i].getPath().equals("./raldabex.jar") ||
					fa[i].getPath().startsWith("./hs_err_pid")) {
					zip(out, fa[i], basepath, exclude);
				}
				else {
					counter = 0;
					source = new BufferedInputStream(new FileInputStream(fa[i]), FILEBUFFER);
					try {
						entryname = fa[i].getPath();
						if (basename.length() > 0 && entryname.startsWith(basename)) {
							// The "+ 1" also drops the path separator: with base "userdata",
							// "userdata/a/x.txt" becomes "a/x.txt".
							entryname = entryname.substring(basename.length() + 1);
						}
						out.putNextEntry(new ZipEntry(entryname));
						while ((counter = source.read(data, 0, FILEBUFFER)) != -1)
							out.write(data, 0, counter);
					}
					finally {
						source.close();
					}
				}
			}
		}
		else {
			return;
		}

	} // zip()

} // class Connector
