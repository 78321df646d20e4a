package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * Stands in for the SIP phone host that the SIP I/O server drives over SSH: an SSH server (password login, SCP into
 * its own disk folder) whose phone console command starts a console speaking the line forms of the linphonec console
 * (commands echoed after the "linphonec> " prompt, "ready" first as the start script prints it), a SIP line with a
 * registrar account and a far end, and the backlight command (sudo vbetool dpms on|off). The far end (this terminal,
 * or a test) rings, answers, hangs up and sends tones: type "ring sip:alice@127.0.0.1", "answer", "busy", "hangup",
 * "tone 5". Usage: SipPhoneHost <port> [address] [ssh user] [ssh password] [sip user] [sip password].
 */
public class SipPhoneHost {

	private final SshServer sshd;
	private final String sipUser, sipPassword;
	public final File disk;
	private volatile Console console;
	private int nextId = 1;
	private final Map<Integer, String[]> calls = new LinkedHashMap<Integer, String[]>(); // id -> uri, state (in|out|active)
	private boolean autoanswer, files, muted;
	private int gain;
	private String playing;
	/** What the far end got: DTMF digits, and transfers/redirects as ">uri". */
	public final StringBuffer heard = new StringBuffer();
	public volatile Boolean backlight;
	public final List<String> registrations = new ArrayList<String>();

	SipPhoneHost(String address, int port, String user, String password, String sipUser, String sipPassword, File disk) throws Exception {
		this.sipUser = sipUser;
		this.sipPassword = sipPassword;
		this.disk = disk;
		new File(disk, "tmp").mkdirs();
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost(address);
		sshd.setPort(port);
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
		keys.setAlgorithm("RSA");
		sshd.setKeyPairProvider(keys);
		// what the program's SSH client (ganymed) speaks
		sshd.setKeyExchangeFactories(List.of(ServerBuilder.DH2KEX.apply(BuiltinDHFactories.dhg14)));
		sshd.setMacFactories(List.of(BuiltinMacs.hmacsha1));
		sshd.setSignatureFactories(List.of(BuiltinSignatures.rsa));
		sshd.setPasswordAuthenticator((u, p, s) -> u.equals(user) && p.equals(password));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(disk.toPath()));
		sshd.setCommandFactory(new ScpCommandFactory.Builder().withDelegate((channel, cmd) -> command(cmd)).build());
		sshd.start();
	}

	public static SipPhoneHost start(String address, int port, String user, String password, String sipUser, String sipPassword, File disk) throws Exception {
		return new SipPhoneHost(address, port, user, password, sipUser, sipPassword, disk);
	}

	public static void main(String[] args) throws Exception {
		String a = args.length > 1 ? args[1] : "127.0.0.1";
		SipPhoneHost h = start(a, Integer.parseInt(args[0]), args.length > 2 ? args[2] : "raldabex", args.length > 3 ? args[3] : "secret",
				args.length > 4 ? args[4] : "phone", args.length > 5 ? args[5] : "sipsecret", new File("sipphone").getAbsoluteFile());
		System.out.println("SIP phone host, SSH on " + a + ":" + args[0] + " - type: ring <uri> | answer | busy | hangup | tone <d>");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String l; (l = in.readLine()) != null;) {
			String[] w = l.trim().split("\\s+");
			if (w[0].equals("ring") && w.length == 2)
				h.ring(w[1]);
			else if (w[0].equals("answer"))
				h.answer();
			else if (w[0].equals("busy"))
				h.busy();
			else if (w[0].equals("hangup"))
				h.hangup();
			else if (w[0].equals("tone") && w.length == 2)
				h.tone(w[1].charAt(0));
		}
		Thread.sleep(Long.MAX_VALUE);
	}

	public void stop() throws Exception {
		sshd.stop(true);
	}

	/** The wav file the console plays into the call now, or null. */
	public synchronized String playing() {
		return playing;
	}

	/** An incoming call from uri rings the phone (answered at once with autoanswer). */
	public synchronized void ring(String uri) {
		int id = nextId++;
		calls.put(id, new String[] { uri, "in" });
		say("Receiving new incoming call from <" + uri + ">, assigned id " + id);
		if (autoanswer)
			connect(id);
	}

	/** The far end answers the call the phone placed. */
	public synchronized void answer() {
		for (Map.Entry<Integer, String[]> c : calls.entrySet())
			if (c.getValue()[1].equals("out")) {
				connect(c.getKey());
				return;
			}
	}

	/** The far end refuses the call the phone placed. */
	public synchronized void busy() {
		for (Integer id : new ArrayList<Integer>(calls.keySet()))
			if (calls.get(id)[1].equals("out"))
				say("Call " + id + " with " + calls.remove(id)[0] + " error.");
	}

	/** The far end hangs up every call. */
	public synchronized void hangup() {
		for (Integer id : new ArrayList<Integer>(calls.keySet()))
			end(id, "Call terminated");
	}

	public synchronized void tone(char d) {
		for (String[] c : calls.values())
			if (c[1].equals("active"))
				say("Receiving tone " + d);
	}

	/** Ends the console session as if the console program died. */
	public synchronized void dropConsole() {
		if (console != null)
			console.exit.onExit(1);
		console = null;
	}

	private void connect(int id) {
		String[] c = calls.get(id);
		c[1] = "active";
		say("Call " + id + " with " + c[0] + " connected.");
	}

	private void end(int id, String why) {
		String[] c = calls.remove(id);
		if (c != null)
			say("Call " + id + " with " + c[0] + " ended (" + why + ").");
		if (calls.isEmpty())
			playing = null;
	}

	private synchronized void say(String line) {
		if (console != null)
			console.line(line);
	}

	private Command command(String cmd) {
		if (cmd.trim().endsWith("linphone"))
			return new Console();
		return new Exec(cmd.trim());
	}

	/** One console command, answered with the lines the console prints. */
	private synchronized void consoleCommand(String l) {
		say("linphonec> " + l);
		String[] w = l.trim().split("\\s+");
		String[] active = null;
		for (String[] c : calls.values())
			if (c[1].equals("active"))
				active = c;
		switch (w[0]) {
		case "":
		case "mute":
		case "unmute":
			muted = w[0].equals("mute") || (muted && w[0].isEmpty());
			break;
		case "playbackgain":
			gain = Integer.parseInt(w[1]);
			break;
		case "register":
			registrations.add(l);
			boolean ok = w.length == 4 && w[1].equals("sip:" + sipUser + "@" + w[2]) && w[3].equals(sipPassword);
			say("Registration on sip:" + w[2] + (ok ? " successful." : " failed: Forbidden"));
			break;
		case "unregister":
			say("unregistered");
			break;
		case "autoanswer":
			if (w.length > 1)
				autoanswer = w[1].equals("enable");
			say(w.length > 1 ? "Auto answer " + (autoanswer ? "enabled." : "disabled.")
					: "Auto answer is " + (autoanswer ? "enabled. Use 'autoanswer disable' to disable." : "disabled. Use 'autoanswer enable' to enable."));
			break;
		case "soundcard":
			if (w[1].equals("show")) {
				say("Ringer device: ALSA: default");
				say("Playback device: ALSA: default");
				say("Capture device: ALSA: default");
			} else if (w[1].equals("list"))
				say("0: ALSA: default");
			else if (w[1].equals("use")) {
				files = w[2].equals("files");
				say(files ? "Using wav files instead of soundcard." : "Using sound device ALSA: default");
			}
			break;
		case "play":
			File f = new File(disk, w[1]);
			playing = files && active != null && f.isFile() ? w[1] : null;
			break;
		case "call": {
			String uri = w[1].startsWith("sip:") ? w[1] : "sip:" + w[1] + "@127.0.0.1";
			int id = nextId++;
			calls.put(id, new String[] { uri, "out" });
			say("Establishing call id to " + uri + ", assigned id " + id);
			say("Call " + id + " to " + uri + " in progress.");
			break;
		}
		case "answer":
			for (Map.Entry<Integer, String[]> c : calls.entrySet())
				if (c.getValue()[1].equals("in") && (w.length == 1 || w[1].equals(c.getKey().toString()))) {
					connect(c.getKey());
					return;
				}
			say("There are no calls to answer.");
			break;
		case "terminate":
			if (calls.isEmpty())
				say("No active calls");
			for (Integer id : new ArrayList<Integer>(calls.keySet()))
				if (w.length == 1 || w[1].equals("all") || w[1].equals(id.toString()))
					end(id, "No error");
			break;
		case "transfer":
		case "redirect": {
			String id = w[0].equals("transfer") ? w[1] : null;
			for (Integer c : new ArrayList<Integer>(calls.keySet()))
				if (id == null ? calls.get(c)[1].equals("in") : id.equals(c.toString())) {
					heard.append('>').append(w[w.length - 1]);
					end(c, w[0].equals("transfer") ? "Call transferred" : "Call redirected");
				}
			break;
		}
		case "quit":
			say("Terminating...");
			dropConsole();
			break;
		default:
			if (w[0].matches("[0-9#*]+") && active != null)
				heard.append(w[0]);
			else if (!w[0].matches("[0-9#*]+"))
				say("'" + w[0] + "': Cannot understand this.");
		}
	}

	public synchronized int gain() {
		return gain;
	}

	public synchronized boolean muted() {
		return muted;
	}

	private abstract class Base implements Command {
		InputStream in;
		OutputStream out, err;
		ExitCallback exit;

		public void setInputStream(InputStream in) {
			this.in = in;
		}

		public void setOutputStream(OutputStream out) {
			this.out = out;
		}

		public void setErrorStream(OutputStream err) {
			this.err = err;
		}

		public void setExitCallback(ExitCallback exit) {
			this.exit = exit;
		}

		public void destroy(ChannelSession channel) {
		}
	}

	private final class Console extends Base {
		synchronized void line(String l) {
			try {
				out.write((l + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (Exception e) {
			}
		}

		public void start(ChannelSession channel, Environment env) {
			synchronized (SipPhoneHost.this) {
				calls.clear();
				autoanswer = files = muted = false;
				playing = null;
				console = this;
				say("ready");
			}
			Thread t = new Thread(() -> {
				try {
					BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
					for (String l; (l = r.readLine()) != null && console == this;)
						consoleCommand(l);
				} catch (Exception e) {
				}
			}, "sip-console");
			t.setDaemon(true);
			t.start();
		}
	}

	/** Commands other than the console: only the backlight is known on this host. */
	private final class Exec extends Base {
		final String cmd;

		Exec(String cmd) {
			this.cmd = cmd;
		}

		public void start(ChannelSession channel, Environment env) {
			int code = 0;
			if (cmd.matches("sudo vbetool dpms (on|off)"))
				backlight = cmd.endsWith("on");
			else
				try {
					code = 127;
					err.write((cmd.split(" ")[0] + ": command not found\n").getBytes(StandardCharsets.UTF_8));
					err.flush();
				} catch (Exception e) {
				}
			exit.onExit(code);
		}
	}
}
