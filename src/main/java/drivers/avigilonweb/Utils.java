package drivers.avigilonweb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;

import org.apache.commons.codec.digest.DigestUtils;

public class Utils {

	// Keeps what an I/O point name may hold (letters, digits, '_' and '-'; accents dropped); null when nothing is left.
	static String removeStrangeChars(String s) {
		if (s == null)
			return null;
		s = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("[^A-Za-z0-9_\\-]", "");
		return s.isEmpty() ? null : s;
	}

	// The Web Endpoint's authorization token: "<user nonce>:<epoch seconds>:<hex SHA-256 of epoch + user key>".
	static String genToken(String nonce, String key) {
		String epoch = Long.toString(System.currentTimeMillis() / 1000);
		return nonce + ":" + epoch + ":" + DigestUtils.sha256Hex(epoch + key);
	}

	static String convertStreamToString(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			is.transferTo(b);
			return b.toString("UTF-8");
		} finally {
			is.close();
		}
	}
}
