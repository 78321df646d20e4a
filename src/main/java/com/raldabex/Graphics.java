/*
 * Renders semicolon-separated drawing statements onto a white RGB image and encodes it in the
 * named ImageIO format. draw2D parses each statement's name and arguments through arguments, then
 * converts them with num and color before drawing. Any malformed or unknown statement, or a failed
 * encoding, makes the whole call return null instead of a partial image.
 */
package com.raldabex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;

// Renders a small drawing language into an image (/x/draw.<fmt> and plug-ins).
// Statements end with ';'. Supported: arc(x,y,w,h,start,sweep,'open|chord|pie','r,g,b' stroke,'r,g,b' fill);
public class Graphics {

	public static byte[] draw2D(int width, int height, String code, String format) {
		// Either side outside 1..4096 is refused, capping the image at 4096×4096 pixels.
		if (width < 1 || height < 1 || width > 4096 || height > 4096 || code == null || format == null) return null;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, width, height);
			g.setStroke(new BasicStroke(1));
			// The split ignores quotes, so a ';' inside a quoted argument cuts the statement,
			// which then fails the parenthesis check.
			for (String statement : code.split(";")) {
				statement = statement.trim();
				if (statement.length() == 0) continue;
				int open = statement.indexOf('(');
				// open < 1 rejects both a missing '(' and a statement with no name before it.
				if (open < 1 || !statement.endsWith(")")) return null;
				String name = statement.substring(0, open).trim().toLowerCase();
				Vector<String> args = arguments(statement.substring(open + 1, statement.length() - 1));
				if (name.equals("arc") && args.size() == 9) {
					int type;
					String t = args.elementAt(6).toLowerCase();
					if (t.equals("pie")) type = Arc2D.PIE;
					else if (t.equals("chord")) type = Arc2D.CHORD;
					else if (t.equals("open")) type = Arc2D.OPEN;
					else return null;
					// Angles are in degrees, counterclockwise from 3 o'clock;
					// arc(0,0,100,100,0,90,'pie','0,0,0','255,0,0') fills the top-right quarter
					// red with a black outline.
					Arc2D arc = new Arc2D.Double(num(args, 0), num(args, 1), num(args, 2), num(args, 3), num(args, 4), num(args, 5), type);
					// Only the fill is skipped for open arcs; the outline is drawn afterwards so
					// it stays on top.
					if (type != Arc2D.OPEN) {
						g.setColor(color(args.elementAt(8)));
						g.fill(arc);
					}
					g.setColor(color(args.elementAt(7)));
					g.draw(arc);
				} else {
					raldabex.errorLog("Graphics.draw2D - unknown or malformed statement: " + statement);
					return null;
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (!ImageIO.write(image, format.toLowerCase(), out)) return null;
			return out.toByteArray();
		} catch (Exception e) {
			raldabex.errorLog("Graphics.draw2D - error: " + e);
			return null;
		} finally {
			g.dispose();
		}
	}

	// Splits an argument list on commas outside single quotes; quotes are removed.
	private static Vector<String> arguments(String s) {
		Vector<String> v = new Vector<String>();
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		for (char c : s.toCharArray()) {
			// Each quote toggles quoting and is dropped, so 'r,g,b' stays one argument.
			if (c == '\'') quoted = !quoted;
			else if (c == ',' && !quoted) { v.add(sb.toString().trim()); sb.setLength(0); }
			else sb.append(c);
		}
		// The last piece is always added, so an empty list gives one empty argument.
		v.add(sb.toString().trim());
		return v;
	}

	private static double num(Vector<String> args, int i) {
		return Double.parseDouble(args.elementAt(i));
	}

	/**
	 * Fewer than three integers or a value outside 0..255 throws, which draw2D turns into null.
	 */
	private static Color color(String rgb) {
		String[] sa = rgb.split(",");
		return new Color(Integer.parseInt(sa[0].trim()), Integer.parseInt(sa[1].trim()), Integer.parseInt(sa[2].trim()));
	}
}
