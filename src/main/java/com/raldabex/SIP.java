/*
 * Runs a text-driven phone program, started locally through sudo or remotely over SSH, and links
 * it to the shared SystemState store. monitor reads the per-server configuration, starts the
 * process and the CommandDispatcher thread, then polls the process output one character at a time
 * and hands each complete line to outputProcessor. outputProcessor is a state machine that first
 * waits for readiness and registration, then turns call, tone, volume and mode messages into
 * SystemState writes. Meanwhile the dispatcher drains the ioQueueTx queue and writes translated
 * commands to the same stdin writer. The two threads share commandHeartbeat, which lets the main
 * loop detect a stalled dispatcher.
 */
package com.raldabex;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.SCPClient;
import ch.ethz.ssh2.SCPOutputStream;
import ch.ethz.ssh2.Session;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/*
 * IO.WRITE =
 *    [dest].call: answer - answer
 *                 hangup - disconnect
 *                 <number or uri> - dial
 *    [dest].transfer: <uri> - transfer current call
 *    [dest].redirect: uri
 *    [dest].dtmf: digits, # and * - send dtmf tones
 *    [dest].generic: generic data (text) written to linphonec daemon
 *    [dest].volume: 1-20|off
 *    [dest].backlit: 1|0 - backlit on|off
 *
 * ioServersOption:
 *    user=<linux_user> - default = raldabex
 *    host=<backend_ip> - default = null
 *    password=<backend_password> - default = empty
 *    mode=phone|ivr - default = phone
 *
 */

public class SIP {
	/**
	 * Dispatcher poll timeout; an empty poll sends a blank keep-alive line, and the main loop
	 * gives up after twice this value (60000 ms) without a dispatcher update.
	 */
	private static final int COMMAND_DISPATCHER_HEARTBEAT = 30000; // ms
	private int ioIndex;
	private String serverName;
	private String sipHostName;
	private String sipHostAddress;
	private String accountName;
	private String accountPassword;
	/**
	 * Default login user, overridable with the user= option.
	 */
	private String phoneProcessUser = "raldabex";
	private String phoneProcessHost = null;
	private String phoneProcessPassword = "";
	/**
	 * Becomes true only when a non-empty host= option is given; it then selects SSH for process
	 * start, file copy, backlit and exec.
	 */
	private boolean ssh = false;
	private ArrayBlockingQueue<String> ioqtx;
	/**
	 * Volatile because the dispatcher thread writes it and the monitor thread reads it.
	 */
	private volatile long commandHeartbeat = 0L;
	/**
	 * 0 waits for "ready", 1 waits for registration, 2 waits for unregistration, 3 is ready; only
	 * state 3 handles call events.
	 */
	private int monitorStatus = 0;
	private boolean activeCall = false;
	/**
	 * -1 means no known call id; answer and transfer requests are skipped while it holds -1.
	 */
	private int callId = -1;
	private boolean phoneMode = true;
	/**
	 * False when host, account or password is missing; accountName is then replaced by serverName.
	 */
	private boolean registeredMode = true;
	private int soundCardIndex = 0;
	/**
	 * Holds the playback device name only until a matching "soundcard list" line yields
	 * soundCardIndex, then goes back to null.
	 */
	private String soundCardName = null;
	private File ttsFile;
	private Runtime rt = Runtime.getRuntime();
	Process proc = null;
	private Connection connection = null;
	Session phoneSession = null;
	BufferedReader brerr = null;
	BufferedReader brout = null;
	BufferedWriter brin = null;
	CommandDispatcher commandDispatcher;
	/**
	 * Local argv arrays; in SSH mode they are joined with spaces and prefixed with sudo instead.
	 */
	private String[] BACKLIT_ON_CMD = new String[] { "vbetool", "dpms", "on" };
	private String[] BACKLIT_OFF_CMD = new String[] { "vbetool", "dpms", "off" };

	/**
	 * Blocks the calling thread for the life of the connection and returns early, without starting
	 * anything, on any configuration or startup error.
	 */
	void monitor(int ioIndex, ioMonitor me) {
		InetSocketAddress addr = Configuration.ioServersTCPAddress.elementAt(ioIndex);
		SystemState.ioServersInitializedSet(ioIndex, false);
		this.ioIndex = ioIndex;
		this.serverName = Configuration.ioServersName.elementAt(ioIndex);

		try {
			this.sipHostName = (addr == null ? null : addr.getHostName());
			// An unresolved address has a null getAddress(), so the resulting exception lands in
			// the catch and aborts startup.
			this.sipHostAddress = (addr == null ? null : addr.getAddress().getHostAddress());
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - initialization error [" + this.serverName + "] : failed to resolve host name/address");
			return;
		}//try-catch

		this.accountName = Configuration.ioServersUser.elementAt(ioIndex);
		// Empty strings become null so that outputProcessor's null test selects unregistered mode.
		if (this.accountName != null && this.accountName.length() == 0)
			this.accountName = null;
		this.accountPassword = Configuration.ioServersPassword.elementAt(ioIndex);
		if (this.accountPassword != null && this.accountPassword.length() == 0)
			this.accountPassword = null;

		this.ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
		// The server name in the file name keeps several SIP servers from sharing one TTS file in
		// TMPDIR.
		this.ttsFile = new File(raldabex.TMPDIR, "__sipaudio_" + this.serverName + ".wav");

		raldabex.messageLog("ioMonitor - started [" + this.serverName + "]");

		// Options are comma-separated key=value pairs, and a key without '=' gets the value
		// "true"; e.g. "host=h,password=p,mode=ivr" gives ssh=true and phoneMode=false. Keys match
		// case-insensitively, mode values case-sensitively, and unknown keys are ignored.
		String[] sa = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
		for (int i = 0; i < sa.length; i++) {
			String[] pair = sa[i].split("=", 2);
			if (pair.length >= 1) {
				String param = pair[0].trim().toLowerCase();
				String value = (pair.length == 1 ? "true" : pair[1].trim());
				if (param.equalsIgnoreCase("user"))
					this.phoneProcessUser = new String(value);
				else if (param.equalsIgnoreCase("host")) {
					if (value.length() > 0) {
						this.ssh = true;
						this.phoneProcessHost = new String(value);
					} else
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + this.serverName + "] - " + param + " ignored");
				} else if (param.equalsIgnoreCase("password"))
					this.phoneProcessPassword = new String(value);
				else if (param.equalsIgnoreCase("mode")) {
					if (value.equals("phone"))
						this.phoneMode = true;
					else if (value.equals("ivr"))
						this.phoneMode = false;
					else
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + this.serverName + "] - " + param + " ignored");
				}//if
			}//if
		}//for

		// The SSH path only supports password authentication, so a missing password stops startup.
		if (this.ssh && this.phoneProcessPassword.length() == 0) {
			raldabex.errorLog("ioMonitor - ioServersOption error [" + this.serverName + "] - password not defined for SSH access - quit");
			return;
		}//if

		try {
			if (this.ssh) {
				connection = new Connection(this.phoneProcessHost, 22);
				// Connects with no host key verifier and 6000 ms connect and key-exchange
				// timeouts.
				connection.connect(null, 6000, 6000);
				if (!connection.authenticateWithPassword(this.phoneProcessUser, this.phoneProcessPassword)) {
					raldabex.errorLog("ioMonitor - SSH authentication failed [" + this.serverName + "] - quit");
					connection.close();
					return;
				}//if
				phoneSession = connection.openSession();
				brin = new BufferedWriter(new OutputStreamWriter(phoneSession.getStdin(), "UTF-8"));
				brout = new BufferedReader(new InputStreamReader(phoneSession.getStdout(), "UTF-8"));
				brerr = new BufferedReader(new InputStreamReader(phoneSession.getStderr(), "UTF-8"));
				phoneSession.execCommand("hsycolinphone");
			} else {
				// ssh is false in this branch, so the command is always "sudo -u <user>
				// hsycolinphone"; these streams use the platform charset, not UTF-8.
				proc = rt.exec((this.ssh ? "ssh " : "sudo -u ") + this.phoneProcessUser + " hsycolinphone");
				brin = new BufferedWriter(new OutputStreamWriter(proc.getOutputStream()));
				brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
				brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			}//if-else
			commandDispatcher = new CommandDispatcher();
			// Set before the thread starts so the main loop's timeout check has a fresh baseline.
			this.commandHeartbeat = System.currentTimeMillis();
			commandDispatcher.start();
		} catch (Exception e) {
			// Only the objects created before the failure exist; closing the null ones throws and
			// is ignored.
			try {
				phoneSession.close();
			} catch (Exception e1) {
			}
			try {
				connection.close();
			} catch (Exception e1) {
			}
			try {
				proc.destroy();
			} catch (Exception e1) {
			}
			raldabex.errorLog("ioMonitor - initialization error [" + this.serverName + "] : linphonec");
			return;
		}//try-catch

		String line;
		// Set once here, then refreshed only for complete lines received in state 3.
		me.heartbeat = System.currentTimeMillis();
		try {
			StringBuffer buffer = new StringBuffer();
			for (;;) {
				if (me.quit) {
					// Asks the process to exit and allows 5 s before the finally block closes
					// everything.
					this.command("quit");
					Thread.sleep(5000);
					break;
				}//if
				// Stderr is read, one line per iteration, only when verboseLog is on.
				if (this.brerr.ready() && Configuration.verboseLog)
					raldabex.messageLog("ioMonitor - linphonec error messagge [" + this.serverName + "] : " + this.brerr.readLine());
				// ready() is checked first so the loop never blocks and can still see me.quit and
				// the dispatcher timeout.
				if (this.brout.ready()) {
					int c = this.brout.read();
					switch (c) {
					// CR and LF both end a line and empty buffers are skipped, so a CRLF pair
					// yields a single line.
					case 13:
					case 10:
						if (buffer.length() > 0) {
							if (monitorStatus == 3)
								me.heartbeat = System.currentTimeMillis();
							line = buffer.toString().trim();
							buffer = new StringBuffer();
							// Strips the 11-character prompt prefix that the process puts before
							// its asynchronous messages.
							if (line.startsWith("linphonec> "))
								line = line.substring(11);
							this.outputProcessor(line);
						}//if
						break;
					case -1:
						raldabex.errorLog("ioMonitor - main loop error [" + this.serverName + "] : linphonec connection lost");
						me.quit = true;
						break;
					default:
						buffer.append((char) c);
						break;
					}//switch
					if (c == -1) {
						raldabex.errorLog("ioMonitor - main loop error [" + this.serverName + "] : linphonec connection lost");
						me.quit = true;
					}//if
				} else
					Thread.sleep(400);
				if (this.commandHeartbeat < System.currentTimeMillis() - (COMMAND_DISPATCHER_HEARTBEAT * 2)) {
					raldabex.errorLog("ioMonitor - commandDispatcher error [" + this.serverName + "] : timeout");
					me.quit = true;
				}//if
			}//for
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - main loop exception [" + this.serverName + "] : " + e.getLocalizedMessage());
		} finally {
			try {
				phoneSession.close();
			} catch (Exception ex) {
			}
			try {
				connection.close();
			} catch (Exception ex) {
			}
			try {
				proc.destroy();
			} catch (Exception ex) {
			}
			try {
				brin.close();
			} catch (Exception ex) {
			}
			try {
				brout.close();
			} catch (Exception ex) {
			}
			try {
				brerr.close();
			} catch (Exception ex) {
			}
		}//try-catch

		// exit
		this.commandDispatcher.quit = true;
		// Runs after the streams are closed, so observers see the server as offline and
		// uninitialized.
		SystemState.ioServersInitializedSet(ioIndex, false);
		raldabex.errorLog("ioMonitor - quit [" + this.serverName + "]");
		SystemState.ioWrite(this.serverName + ".connection", "offline");
	}//monitor

	/**
	 * Matches on a lowercased copy of the line; the original text is used only for logging.
	 */
	void outputProcessor(String line) throws Exception {
		String lowLine = line.toLowerCase();

		if (Configuration.verboseLog)
			raldabex.messageLog("ioMonitor - linphonec messagge [" + this.serverName + "] : " + line);

		switch (monitorStatus) {
		case 0: // init
			if (lowLine.equals("ready")) {
				// With any of host, account or password missing the phone stays unregistered, and
				// serverName stands in as the local party for pbxCallSet.
				if (sipHostName == null || accountName == null || accountPassword == null) {
					this.registeredMode = false;
					monitorStatus = 2;
					this.accountName = this.serverName;
					this.command("unregister");
				} else {
					this.registeredMode = true;
					monitorStatus = 1;
					// Sends the identity, proxy host and password as one line, e.g. "register
					// sip:100@h h secret".
					this.command("register sip:" + accountName + "@" + sipHostName + " " + sipHostName + " " + accountPassword);
				}//if-else
			}//if
			break;
		case 1: // waiting for registration
			if (this.registeredMode && lowLine.startsWith("registration") && lowLine.endsWith("successful.")) {
				monitorStatus = 3;
				this.initialized();
				SystemState.ioWrite(this.serverName + ".registration", "1");
			}//if
			break;
		case 2: // waiting for unregistration
			// Either unregistration message completes startup in unregistered mode.
			if (!this.registeredMode && ((lowLine.startsWith("unregistration") && lowLine.endsWith("done.")) || lowLine.equals("unregistered"))) {
				monitorStatus = 3;
				this.initialized();
				SystemState.ioWrite(this.serverName + ".registration", "0");
			}//if
			break;
		case 3: // ready
			if (lowLine.startsWith("receiving new incoming call")) {
				// The call id is the number 12 characters past "assigned id", which skips the
				// label and its space; e.g. "... assigned id 3" gives 3.
				String uri = parseUri(lowLine);
				if (uri != null) {
					// Only one call is kept: a second incoming call is terminated at once and
					// reported with a forced write to call.refused.
					if (this.activeCall) { // in call, terminating
						this.command("terminate " + Integer.parseInt(lowLine.substring(lowLine.indexOf("assigned id") + 12)));
						SystemState.ioWriteForced(this.serverName + ".call.refused", uri);
					} else { // new call
						this.callId = Integer.parseInt(lowLine.substring(lowLine.indexOf("assigned id") + 12));
						SystemState.ioWrite(this.serverName + ".call", uri);
						SystemState.ioWrite(this.serverName + ".status", "ring");
						SystemState.pbxCallSet(null, this.serverName, uri, this.accountName);
					}//if-else
				}//if
			} else if (lowLine.startsWith("establishing call id") && !this.activeCall) {
				// Captures the id of an outgoing call only while no call is active.
				this.callId = Integer.parseInt(lowLine.substring(lowLine.indexOf("assigned id") + 12));
			} else if (lowLine.startsWith("call " + this.callId + " ")) {
				if (lowLine.indexOf(" ended ") > 0) { // call disconnected
					this.callId = -1;
					activeCall = false;
					SystemState.ioWrite(this.serverName + ".call", "");
					SystemState.ioWrite(this.serverName + ".status", "hangup");
					SystemState.ioWrite(this.serverName + ".mute", "0");
					// In ivr mode, playing /dev/null stops any audio that is still playing.
					if (!this.phoneMode)
						this.command("play /dev/null");
				} else if (lowLine.endsWith("in progress.")) { // outbound call
					String uri = parseUri(lowLine);
					if (uri != null) {
						SystemState.ioWrite(this.serverName + ".call", uri);
						SystemState.ioWrite(this.serverName + ".status", "dial");
						SystemState.pbxCallSet(null, this.serverName, this.accountName, uri);
					}//if
				} else if (lowLine.endsWith("connected.")) { // new call or inbound call active
					String uri = parseUri(lowLine);
					if (uri != null) {
						activeCall = true;
						SystemState.ioWrite(this.serverName + ".call", uri);
						SystemState.ioWrite(this.serverName + ".status", "active");
					}//if
				} else if (lowLine.endsWith("error.")) { // call disconnected
					this.callId = -1;
					activeCall = false;
					SystemState.ioWrite(this.serverName + ".call", "");
					SystemState.ioWrite(this.serverName + ".status", "hangup");
					SystemState.ioWrite(this.serverName + ".mute", "0");
				}//if-else
			} else if (lowLine.startsWith("receiving tone ")) { // incoming dtmf
				// The tone character sits right after the 15-character "receiving tone " prefix.
				SystemState.ioWriteForced(this.serverName + ".dtmf", String.valueOf(lowLine.charAt(15)));
			} else if (lowLine.startsWith("playbackgain ")) { // volume
				try {
					// Gains 1 to 20 are published as they are; 100, the value sent for volume=off,
					// is reported as "off" and other values are ignored.
					int level = Integer.parseInt(lowLine.substring(13));
					if (level > 0 && level <= 20)
						SystemState.ioWrite(this.serverName + ".volume", Integer.toString(level));
					else if (level == 100)
						SystemState.ioWrite(this.serverName + ".volume", "off");
				} catch (Exception e) {
				}//try-catch
			} else if (this.registeredMode && lowLine.startsWith("registration")) { // if registered
				if (lowLine.endsWith("successful.")) {
					SystemState.ioWrite(this.serverName + ".registration", "1");
				} else if (lowLine.indexOf("failed:") > 0) {
					SystemState.ioWrite(this.serverName + ".registration", "0");
				}//if-else
			} else if (this.registeredMode && lowLine.startsWith("unregistration")) { // if registered
				if (lowLine.endsWith("done.")) {
					SystemState.ioWrite(this.serverName + ".registration", "0");
				}//if
			} else if (lowLine.equals("mute")) {
				SystemState.ioWrite(this.serverName + ".mute", "1");
			} else if (lowLine.equals("unmute")) {
				SystemState.ioWrite(this.serverName + ".mute", "0");
			} else if (lowLine.startsWith("auto answer ")) {
				if (lowLine.indexOf("enabled.") > 0)
					SystemState.ioWrite(this.serverName + ".autoanswer", "1");
				else if (lowLine.indexOf("disabled.") > 0)
					SystemState.ioWrite(this.serverName + ".autoanswer", "0");
			} else if (lowLine.equals("using wav files instead of soundcard.")) {
				this.phoneMode = false;
				SystemState.ioWrite(this.serverName + ".mode", "ivr");
			} else if (lowLine.startsWith("using sound device")) {
				this.phoneMode = true;
				SystemState.ioWrite(this.serverName + ".mode", "phone");
			} else if (lowLine.startsWith("playback device: ")) {
				// Records the playback device name from after the 17-character prefix, then
				// requests the list whose matching line yields the index.
				this.soundCardName = lowLine.substring(17);
				this.command("soundcard list");
			} else if (this.soundCardName != null && lowLine.endsWith(this.soundCardName)) {
				try {
					// A list line such as "2: <name>" gives index 2; a line without a numeric
					// prefix is ignored.
					this.soundCardIndex = Integer.parseInt(lowLine.substring(0, lowLine.indexOf(':')));
					this.soundCardName = null;
				} catch (Exception e) {
				}//try-catch
			}//if-else
			break;
		default:
			break;
		}//switch
	}//outputProcessor

	/**
	 * Synchronized because the monitor and dispatcher threads both write commands through brin.
	 */
	private synchronized void command(String data) throws Exception {
		this.brin.write(data);
		this.brin.newLine();
		this.brin.flush();
	}// command

	/**
	 * Does nothing unless ssh is set; the destination is split at its last '/' into directory and
	 * name, e.g. "/tmp/a.wav" becomes "/tmp" and "a.wav", and "/a.wav" becomes "/".
	 */
	private void fileRemoteCopy(String source, String dest) throws Exception {
		if (this.ssh) {
			SCPClient scp = null;
			InputStream is = null;
			OutputStream os = null;
			SCPOutputStream scpos = null;
			try {
				File sf = new File(source);
				byte[] buffer = new byte[8096];
				int counter;
				int sep = dest.lastIndexOf('/');

				scp = connection.createSCPClient();
				if (sep > 0) {
					// SCP needs the exact length up front, and that is the local file's length at
					// this moment.
					scpos = scp.put(dest.substring(sep + 1), sf.length(), dest.substring(0, sep), null);
				} else if (sep == 0) {
					scpos = scp.put(dest.substring(1), sf.length(), "/", null);
				} else {
					scpos = scp.put(dest.substring(sep + 1), sf.length(), "", null);
				}//if-else
				os = new BufferedOutputStream(scpos);
				is = new BufferedInputStream(new FileInputStream(sf));
				counter = 0;
				while (counter != -1) {
					counter = is.read(buffer);
					if (counter > 0)
						os.write(buffer, 0, counter);
				}//while
				os.flush();
			} catch (Exception e) {
				// Any failure is rethrown as a generic exception, and the original cause is
				// dropped.
				throw (new Exception("fileRemoteCopy exception"));
			} finally {
				try {
					is.close();
				} catch (Exception ex) {
				}
				try {
					os.close();
				} catch (Exception ex) {
				}
				try {
					scpos.close();
				} catch (Exception ex) {
				}
			}//try-catch
		}//if
	}//fileRemoteCopy

	/**
	 * Reads all stdout, keeping only the last line, then all stderr. Returns null when stderr had
	 * output or on an exception, "" when stdout was empty, and otherwise that last line.
	 */
	private String exec(String[] cmd) {
		String out, ret = null;
		boolean errors = false;
		Process proc = null;
		BufferedReader brerr = null;
		BufferedReader brout = null;

		try {
			proc = rt.exec(cmd);
			brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			while ((out = brout.readLine()) != null)
				ret = out;
			while ((out = brerr.readLine()) != null) {
				if (Configuration.verboseLog)
					raldabex.errorLog("ioMonitor - command error [" + this.serverName + "] : " + out);
				errors = true;
			}//while
			if (errors)
				return (null);
			else if (ret == null)
				return ("");
			else
				return (ret);
		} catch (Exception e) {
			if (Configuration.verboseLog)
				raldabex.errorLog("ioMonitor - exec exception [" + this.serverName + "] : " + e.getLocalizedMessage());
		} finally {
			try {
				proc.destroy();
			} catch (Exception ex) {
			}
			try {
				brerr.close();
			} catch (Exception ex) {
			}
			try {
				brout.close();
			} catch (Exception ex) {
			}
		}//try-catch

		return (null);
	}//exec

	/**
	 * Runs once, when outputProcessor first reaches state 3. Exceptions from the user hook are
	 * logged rather than propagated, so startup events and state still follow.
	 */
	private void initialized() throws Exception {
		SystemState.ioServersInitializedSet(this.ioIndex, true);
		try {
			userCode.IOStartupEvent(this.ioIndex);
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + this.ioIndex + ") - " + e.toString());
		}//try/catch
		// Index 0 fires plain "IOSTART" and other indexes fire "IOSTART<n>"; "IOSTART<serverName>"
		// is fired for every index.
		if (this.ioIndex > 0)
			events.eventsExec("IOSTART" + this.ioIndex, 0, 0, null);
		else
			events.eventsExec("IOSTART", 0, 0, null);
		events.eventsExec("IOSTART" + this.serverName, 0, 0, null);
		SystemState.ioWrite(this.serverName + ".connection", "online");
		SystemState.ioWrite(this.serverName + ".call", "");
		SystemState.ioWrite(this.serverName + ".status", "hangup");
		SystemState.ioWrite(this.serverName + ".mute", "0");
		this.command("autoanswer");
		this.command("play /dev/null");
		// The reply to this produces the "playback device:" line that starts the soundcard index
		// lookup.
		this.command("soundcard show");
		if (!this.phoneMode)
			this.command("soundcard use files");
	}//initialized

	/**
	 * Takes the text between the first '<' and the last '>', without "sip:"; any space-separated
	 * "sip:" token containing '@' then overrides it, the last one winning. Returns null when
	 * neither form is found.
	 */
	private String parseUri(String data) {
		String uri = null;

		try {
			uri = data.substring(data.indexOf('<') + 1, data.lastIndexOf('>'));
			if (uri.startsWith("sip:"))
				uri = uri.substring(4);
		} catch (Exception e) {
		}//try-catch

		try {
			String[] parts = data.split(" ");
			for (int i = 0; i < parts.length; i++)
				if (parts[i].startsWith("sip:") && parts[i].contains("@"))
					uri = parts[i].substring(4);
		} catch (Exception e) {
		}//try-catch

		// Drops the local host suffix, e.g. "100@h" becomes "100" when sipHostName is "h", and
		// falls back to the numeric address when it differs.
		if (this.sipHostName != null && uri != null) {
			String at = "@" + this.sipHostName;
			if (uri.endsWith(at))
				uri = uri.substring(0, uri.length() - at.length());
			else if (!this.sipHostName.equals(this.sipHostAddress)) {
				at = "@" + this.sipHostAddress;
				if (uri.endsWith(at))
					uri = uri.substring(0, uri.length() - at.length());
			}//if-else
		}//if

		return (uri);
	}//parseUri

	/**
	 * Runs alongside monitor, polling the queue for up to 30 s per item; each successful command
	 * or keep-alive refreshes commandHeartbeat. An interrupted poll ends the thread, and the main
	 * loop notices later through the heartbeat timeout.
	 */
	private class CommandDispatcher extends Thread {
		/**
		 * Checked only between polls, so stopping can take up to one poll period.
		 */
		public boolean quit = false;

		public void run() {
			try {
				raldabex.messageLog("commandDispatcher - started [" + serverName + "]");
				commandHeartbeat = System.currentTimeMillis();
				while (!quit)
					if (commandExecutor(ioqtx.poll(COMMAND_DISPATCHER_HEARTBEAT, TimeUnit.MILLISECONDS)))
						commandHeartbeat = System.currentTimeMillis();
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - commandDispatcher exception [" + serverName + "] : " + e.getLocalizedMessage());
			}//try-catch
			raldabex.errorLog("commandDispatcher - quit [" + serverName + "]");
		}//run

		/**
		 * Entries are "name=value"; the name is lowercased and the value trimmed. Entries without
		 * '=' or starting with '=' are ignored but still count as success, and only an exception
		 * returns false.
		 */
		private boolean commandExecutor(String cmd) throws InterruptedException {
			try {
				if (cmd == null) { // heartbeat ping
					brin.newLine();
					brin.flush();
					return (true);
				}//if
				int equalidx = cmd.indexOf('=');
				if (equalidx > 0) {
					String command = cmd.substring(0, equalidx).toLowerCase();
					String value = cmd.substring(equalidx + 1).trim();
					if (command.equals("call")) {
						// "answer" needs a known call id; any value other than answer or hangup is
						// dialed, e.g. "call=200" sends "call 200".
						if (value.equalsIgnoreCase("answer") && callId != -1) {
							command("answer " + callId);
						} else if (value.equalsIgnoreCase("hangup")) {
							command("terminate all");
						} else {
							command("call " + value);
						}//if
					} else if (command.equals("transfer") && callId != -1) {
						command("transfer " + callId + " " + value);
					} else if (command.equals("redirect")) {
						command("redirect " + value);
					} else if (command.equals("mute")) {
						if (value.equals("1"))
							command("mute");
						else if (value.equals("0"))
							command("unmute");
					} else if (command.equals("autoanswer")) {
						if (value.equals("1"))
							command("autoanswer enable");
						else if (value.equals("0"))
							command("autoanswer disable");
					} else if (command.equals("volume")) {
						// "off" maps to gain 100, which outputProcessor reports back as "off";
						// numeric values outside 1 to 20 are dropped.
						if (value.equalsIgnoreCase("off"))
							command("playbackgain 100");
						else {
							try {
								int level = Integer.parseInt(value);
								if (level > 0 && level <= 20)
									command("playbackgain " + value);
							} catch (Exception e) {
							}//try-catch
						}//if-else
					} else if (command.equals("dtmf")) {
						boolean dtmf = true;
						// Accepts only digits, '#' and '*'; an empty value passes the check and
						// sends a blank line.
						for (int i = 0; i < value.length(); i++) {
							char c = value.charAt(i);
							if ((c < '0' || c > '9') && c != '#' && c != '*') {
								dtmf = false;
								break;
							}//if
						}//for
						if (dtmf)
							command(value);
					} else if (command.equals("mode")) {
						if (value.equalsIgnoreCase("phone")) {
							// Relies on the index learned from the soundcard list, which is 0 if
							// it was never learned.
							command("soundcard use " + soundCardIndex);
						} else if (value.equalsIgnoreCase("ivr")) {
							command("soundcard use files");
							command("play /dev/null");
						}//if-else
					} else if (!phoneMode && activeCall && command.startsWith("play.")) {
						String sourceFile = null;
						String playFile = null;
						if (command.substring(5).equals("file"))
							sourceFile = value;
						else if (command.substring(5).startsWith("voice.")) {
							String voice = command.substring(11);
							sourceFile = ttsFile.getPath();
							raldabex.tts(voice, value, sourceFile, 4);
						}//if
						if (sourceFile != null) {
							if (ssh) {
								// Over SSH the audio is copied to a fixed remote path before being
								// played.
								playFile = "/tmp/raldabex__sipaudio.wav";
								fileRemoteCopy(sourceFile, playFile);
							} else
								playFile = sourceFile;
							command("play " + playFile);
						}//if
					} else if (!phoneMode && activeCall && command.equals("play") && value.equalsIgnoreCase("stop")) {
						command("play /dev/null");
					} else if (command.equals("generic")) {
						command(value);
					} else if (command.equals("backlit")) {
						String rs = null;
						// Over SSH the state is published without checking the outcome; locally it
						// is published only when exec returned non-null.
						if (ssh) {
							if (value.equals("1")) {
								sshexec("sudo " + BACKLIT_ON_CMD[0] + " " + BACKLIT_ON_CMD[1] + " " + BACKLIT_ON_CMD[2]);
								SystemState.ioWrite(serverName + ".backlit", value);
							} else if (value.equals("0")) {
								sshexec("sudo " + BACKLIT_OFF_CMD[0] + " " + BACKLIT_OFF_CMD[1] + " " + BACKLIT_OFF_CMD[2]);
								SystemState.ioWrite(serverName + ".backlit", value);
							}//if
						} else {
							if (value.equals("1"))
								rs = exec(BACKLIT_ON_CMD);
							else if (value.equals("0"))
								rs = exec(BACKLIT_OFF_CMD);
							if (rs != null)
								SystemState.ioWrite(serverName + ".backlit", value);
						}//if
					} else if (command.equals("exec") && ssh) {
						sshexec(value);
					}//if-else
				}//if
				return (true);
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - commandExecutor exception [" + serverName + "] : " + e.getLocalizedMessage());
			}//try-catch
			return (false);
		}//commandExecutor

		/**
		 * Opens a separate session on the shared connection and closes it once the command has
		 * started; its output is never read.
		 */
		private void sshexec(String command) throws Exception {
			Session session = connection.openSession();
			try {
				session.execCommand(command);
			} finally {
				session.close();
			}
		}//sshexec
	}//CommandDispatcher
}//SIP
