package stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Stands in for the remote host the metering plug-in's connector copies its user data to: an SSH server (Apache MINA
 * SSHD) with SCP and SFTP on a folder of this machine, one user with a password, and the algorithms ganymed-ssh2 262
 * speaks (key exchange diffie-hellman-group14-sha1, MAC hmac-sha1, an RSA host key).
 * Start: java -cp target/test-classes:target/raldabex.jar:$(cat target/test-classpath.txt) stubs.SshFileServer <port> <folder> <user> <password>
 */
public class SshFileServer {

	public static SshServer start(int port, Path root, String user, String password) throws IOException {
		Files.createDirectories(root);
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(port);
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
		keys.setAlgorithm("RSA");
		sshd.setKeyPairProvider(keys);
		sshd.setKeyExchangeFactories(List.of(ServerBuilder.DH2KEX.apply(BuiltinDHFactories.dhg14)));
		sshd.setMacFactories(List.of(BuiltinMacs.hmacsha1));
		sshd.setSignatureFactories(List.of(BuiltinSignatures.rsa));
		sshd.setPasswordAuthenticator((u, p, s) -> u.equals(user) && p.equals(password));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toAbsolutePath()));
		sshd.setCommandFactory(new ScpCommandFactory());
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		sshd.start();
		return sshd;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), Paths.get(args[1]), args[2], args[3]);
		System.out.println("SshFileServer on 127.0.0.1:" + args[0] + " folder " + args[1] + " user " + args[2]);
		Thread.currentThread().join();
	}
}
