package plugins.wsmeasure;

// Text clean-up for the reports.
public class DataProcessor {
	// A load name as a report prints it: for PDF only the characters the standard Helvetica font has (Latin-1),
	// for CSV without the field separator, quotes and line breaks; a missing name gives "".
	public static String filterLoadNames(String name, boolean forPdf) {
		if (name == null)
			return "";
		StringBuilder sb = new StringBuilder(name.length());
		for (char c : name.toCharArray())
			if (Character.isISOControl(c) || (!forPdf && (c == user.csvFieldSep || c == '"')))
				sb.append(' ');
			else
				sb.append(forPdf && (c > 0xFF || (c >= 0x7F && c < 0xA0)) ? '?' : c);
		return sb.toString().trim();
	}
}
