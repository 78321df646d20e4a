/*
 * Covers static file serving from www/ and the /x/files file manager, on a runtime whose public
 * directory is pub. The raw get helper sends extra headers and keeps the body bytes undecoded, so
 * gzip replies can be unpacked by hand; files() goes through TestRuntime.get instead. The first
 * test writes files under www/, then checks conditional requests, compression, the image fallback,
 * key rules and the offline manifest. The second runs the file manager commands in sequence on a
 * folder fm that it creates and finally removes.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 2 and 6: static www files (304, gzip, public directory, manifest) and the file manager /x/files. */
class WebFilesTest {

	static String key;

	@BeforeAll
	static void start() throws Exception {
		TestRuntime.start("HTTPServerPublicDirectory = pub");
		key = TestRuntime.login();
	}

	// GET with extra request headers (name, value, ...); the body as sent, not decoded
	private static TestRuntime.Response get(String path, String key, String... headers) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + TestRuntime.port + path).openConnection();
		if (key != null)
			c.setRequestProperty("Cookie", "key=" + key);
		// The varargs must hold name and value pairs.
		for (int i = 0; i < headers.length; i += 2)
			c.setRequestProperty(headers[i], headers[i + 1]);
		TestRuntime.Response r = new TestRuntime.Response();
		r.code = c.getResponseCode();
		r.headers = c.getHeaderFields();
		// HttpURLConnection throws from getInputStream on error codes, so those bodies are read
		// from the error stream, which can be null when there is no body.
		InputStream in = r.code >= 400 ? c.getErrorStream() : c.getInputStream();
		r.body = in == null ? new byte[0] : in.readAllBytes();
		return r;
	}

	private static String httpDate(long t) {
		// HTTP date format in GMT with US day and month names, as If-Modified-Since expects; it
		// carries whole seconds only.
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(t));
	}

	private static String files(String query) throws Exception {
		return TestRuntime.get("/x/files?" + query, key).text();
	}

	@Test
	void wwwFilesWith304GzipPublicDirectoryAndManifest() throws Exception {
		String text = "line of text\n".repeat(100);
		TestRuntime.write("www/main/notes.txt", text);
		TestRuntime.write("www/img/dot.png", "png");
		TestRuntime.write("www/favicon.ico", "ico");
		TestRuntime.write("www/pub/hello.txt", "public");
		TestRuntime.Response r = get("/main/notes.txt", key);
		assertEquals(200, r.code);
		assertEquals(text, r.text());
		assertNotNull(r.header("Last-Modified"));
		r = get("/main/notes.txt", key, "Accept-Encoding", "gzip");
		assertEquals("gzip", r.header("Content-Encoding"));
		assertEquals(text, new String(new GZIPInputStream(new ByteArrayInputStream(r.body)).readAllBytes(), StandardCharsets.UTF_8));
		long modified = new File("www/main/notes.txt").lastModified();
		// A date equal to the file's modification time to the second gives 304; five seconds
		// earlier gives 200.
		assertEquals(304, get("/main/notes.txt", key, "If-Modified-Since", httpDate(modified)).code);
		assertEquals(200, get("/main/notes.txt", key, "If-Modified-Since", httpDate(modified - 5000)).code);
		assertEquals("png", get("/main/img/dot.png", key).text(), "a page's img/ falls back to the root img/");
		assertEquals(404, get("/main/missing.txt", key).code);
		// without a key only icons; page templates never
		assertEquals("ico", get("/favicon.ico", null).text());
		// These refusals show up as an IOException from the connection rather than as a readable
		// status code.
		assertThrows(IOException.class, () -> get("/main/notes.txt", null));
		assertThrows(IOException.class, () -> get("/main/index.hsm", key));
		// the public directory needs no key from the trusted net
		assertEquals("public", get("/pub/hello.txt", null).text());
		// the page's offline manifest lists its files, not the templates, and follows the run timestamp
		r = get("/main/index.raldabex.manifest", key);
		String m = r.text();
		assertTrue(m.startsWith("CACHE MANIFEST") && m.contains("/main/notes.txt") && m.contains("/img/dot.png"), m);
		assertFalse(m.contains(".hsm") || m.contains(".hsc") || m.contains("/pub/"), m);
		assertEquals("text/cache-manifest", r.header("Content-type"));
		// Sending the manifest's own Last-Modified back unchanged yields 304.
		assertEquals(304, get("/main/index.raldabex.manifest", key, "If-Modified-Since", r.header("Last-Modified")).code);
	}

	@Test
	void fileManagerCommands() throws Exception {
		assertEquals("ack", files("md*fm"));
		// u*path*content writes the URL-decoded text and answers the file's new modification time,
		// which is compared with the file just below.
		long t = Long.parseLong(files("u*fm/a.txt*hello%20w%C3%B6rld"));
		assertEquals(t, new File("fm/a.txt").lastModified());
		assertEquals("hello wörld", files("o*fm/a.txt"));
		TestRuntime.Response r = TestRuntime.get("/x/files?g*fm/a.txt", key);
		assertEquals("attachment; filename=a.txt", r.header("Content-disposition"));
		assertEquals("hello wörld", r.text());
		assertEquals("text/plain", TestRuntime.get("/x/files?gv*fm/a.txt", key).header("Content-type"));
		// Size 12 is the UTF-8 byte count of hello wörld: eleven characters, with ö taking two
		// bytes.
		assertTrue(files("ls*fm*1").contains("\"name\":\"a.txt\",\"dir\":false,\"size\":12"));
		// ts with a path alone answers path*stamp; adding the matching stamp makes it answer an
		// empty body.
		assertEquals("fm/a.txt*" + t, files("ts*fm/a.txt"));
		assertEquals("", files("ts*fm/a.txt*" + t));
		// dup, r and mv refuse an existing target with error:exists, while ro and mvo overwrite
		// it.
		assertEquals("ack", files("dup*fm/a.txt*fm/b.txt"));
		assertEquals("error:exists", files("dup*fm/a.txt*fm/b.txt"));
		assertEquals("error:exists", files("r*fm/a.txt*fm/b.txt"));
		assertEquals("ack", files("ro*fm/a.txt*fm/b.txt"));
		assertEquals("ack", files("md*fm/sub"));
		assertEquals("ack", files("cp*fm/b.txt*fm/sub"));
		assertEquals("error:exists", files("mv*fm/b.txt*fm/sub"));
		assertEquals("ack", files("mvo*fm/b.txt*fm/sub"));
		assertFalse(new File("fm/b.txt").exists());
		// After the moves only fm/sub/b.txt is left under fm, so the folder size is its 12 bytes.
		assertEquals("12", files("gs*fm"));
		r = TestRuntime.get("/x/files?g*fm", key);
		// g on a folder returns the folder as a zip attachment.
		assertEquals("attachment; filename=fm.zip", r.header("Content-disposition"));
		// POST upload with progress, and an upload to the path a UI object names (any user)
		byte[] data = new byte[50000];
		// A non-zero last byte shows that the upload was not cut short.
		data[49999] = 7;
		t = Long.parseLong(TestRuntime.request(false, "POST", "/x/files?u*tx1*fm/sub/up.bin", key, data).text());
		assertArrayEquals(data, Files.readAllBytes(new File("fm/sub/up.bin").toPath()));
		// cu reads back the progress of transfer tx1: 100, followed by the 50000 bytes sent.
		assertEquals("100 50000", files("cu*tx1*s"));
		assertEquals("error", files("cu*none"));
		// uu writes to the path held in a UI object's path property, here upl; while upl has no
		// path, the upload is refused.
		assertEquals("error", TestRuntime.request(false, "POST", "/x/files?uu*tx2*upl*c1", key, data).text(), "no path for upl");
		SystemState.uiSet("upl", "path", "fm/ui.bin");
		assertTrue(Long.parseLong(TestRuntime.request(false, "POST", "/x/files?uu*tx2*upl*c1", key, "abc".getBytes()).text()) > 0);
		assertEquals("abc", Files.readString(new File("fm/ui.bin").toPath()));
		// delete, recursive delete, and paths outside the runtime folder
		assertEquals("error", files("d*fm/sub"));
		assertEquals("ack", files("d*fm/ui.bin"));
		assertEquals("ack", files("dr*fm"));
		assertFalse(new File("fm").exists());
		// A path that leaves the runtime folder is refused.
		assertEquals("error", files("o*../pom.xml"));
		assertEquals("error", files("zz*x"));
	}
}
