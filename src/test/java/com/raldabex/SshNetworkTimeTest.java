/*
 * Starts an in-process Apache SSHD server on loopback that accepts one user and runs each exec
 * command through /bin/sh -c, then checks SSHutil's connect, exec, put and failed-connect results
 * against it. The second test logs into the program started by TestRuntime and compares the
 * getnetwork and getsystemtime pages with the local system files and the JVM clock. Both tests
 * share the static server, which start creates before any test and stop ends after all of them;
 * TestRuntime.start must run before login or get.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.List;

import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SSHutil against a local SSH server (a shell for exec), and the read-only admin pages of NetworkConfiguration and SystemTime. */
class SshNetworkTimeTest {

	static SshServer sshd;

	@BeforeAll
	static void start() throws Exception {
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(TestRuntime.freePort());
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
		keys.setAlgorithm("RSA");
		sshd.setKeyPairProvider(keys);
		// The server offers one key exchange, one MAC and one signature algorithm, so the client
		// has to negotiate group14 Diffie-Hellman, HMAC-SHA1 and RSA signatures.
		sshd.setKeyExchangeFactories(List.of(ServerBuilder.DH2KEX.apply(BuiltinDHFactories.dhg14)));
		sshd.setMacFactories(List.of(BuiltinMacs.hmacsha1));
		sshd.setSignatureFactories(List.of(BuiltinSignatures.rsa));
		sshd.setPasswordAuthenticator((u, p, s) -> u.equals("admin") && p.equals("pw"));
		// Each exec request runs its whole command string through /bin/sh -c, so the ';'
		// separators and the '>&2' redirect in the test command work.
		sshd.setCommandFactory((channel, cmd) -> new ProcessShellFactory(cmd, "/bin/sh", "-c", cmd).createShell(channel));
		sshd.start();
		TestRuntime.start();
	}

	@AfterAll
	static void stop() throws Exception {
		sshd.stop();
	}

	@Test
	void sshExecReturnsStdoutLinesAndPutStaysInsideTheRunFolder() throws Exception {
		TestRuntime.write("remote/a.txt", "x");
		TestRuntime.write("remote/b.txt", "y");
		String dir = new File("remote").getCanonicalPath();
		SSHutil ssh = new SSHutil();
		assertNotNull(ssh.connect("127.0.0.1", sshd.getPort(), "admin", "pw"));
		// The stderr line 'oops' is absent from the expected array, so only stdout lines come
		// back: the folder listing of dir first, then 'done'.
		assertArrayEquals(new String[] { "a.txt", "b.txt", "done" }, ssh.execToStringArray(dir, "ls; echo oops >&2; echo done", 5));
		assertFalse(ssh.put("/etc/hostname", "/tmp/hostname"), "files outside the working folder are refused");
		ssh.disconnect();
		assertNull(new SSHutil().connect("127.0.0.1", sshd.getPort(), "admin", "wrong"));
		// A port just freed by freePort has no listener, so connect returns null rather than
		// throwing.
		assertNull(new SSHutil().connect("127.0.0.1", TestRuntime.freePort(), "admin", "pw"));
	}

	@Test
	void networkAndTimePagesOnlyRead() throws Exception {
		String key = TestRuntime.login();
		String net = TestRuntime.get("/x/getnetwork", key).text();
		// The expected reply depends on the host: a JSON object with an address key when the
		// interfaces file is readable, the literal text null otherwise.
		if (new File("/etc/network/interfaces").canRead())
			assertTrue(new JSONObject(net).has("address"), net);
		else
			assertEquals("null", net, "no /etc/network/interfaces here");
		// resolv.conf is read before the interfaces file: its first name server is what the page would show
		NetworkConfiguration n = new NetworkConfiguration();
		n.readNetworkConfigurationFiles();
		String first = "";
		// The first line of exactly two space-separated words that starts with nameserver gives
		// the expected first dns entry.
		for (String l : Files.readAllLines(Paths.get("/etc/resolv.conf")))
			if (first.isEmpty() && l.split("[ ]+").length == 2 && l.startsWith("nameserver"))
				first = l.split("[ ]+")[1];
		assertEquals(first, new JSONObject(n.getJSON()).getJSONArray("dns").getString(0));

		JSONObject t = new JSONObject(TestRuntime.get("/x/getsystemtime", key).text()).getJSONObject("currentlocaltime");
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), t.getString("year"));
		// The automatic time setting is expected off, and the zone text must start with the
		// configured time zone id followed by ' ('.
		assertEquals("off", t.getString("auto"));
		assertTrue(t.getString("zone").startsWith(Configuration.timeZone.getID() + " ("));
	}
}
