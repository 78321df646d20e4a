package drivers.alert5;

import java.text.SimpleDateFormat;
import java.util.Date;

// One Alert5 event as the driver keeps it; the most recent one is stored as "dd-MM-yyyy HH:mm:ss | msg".
class Log {

	private Date time;
	String msg;

	Log(Date time, String msg) {
		this.time = time;
		this.msg = msg;
	}

	Date getTime() {
		return time;
	}

	static Log readMostRecentLog(String s) {
		if (s == null)
			return null;
		int sep = s.indexOf(" | ");
		try {
			return sep < 0 ? null : new Log(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").parse(s.substring(0, sep)), s.substring(sep + 3));
		} catch (Exception e) {
			return null;
		}
	}
}
