package com.raldabex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.json.JSONObject;

/**
 * File manager of /x/files and file helpers of the server. The String forms take paths from the web
 * and refuse any path outside the working directory; the File forms are for the server's own use.
 */
class FileServer {

	static boolean isWindows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");

	// the file for a web path ("" is the working directory), null when it leaves the working directory
	private static File inside(String path) {
		try {
			File f = new File(path == null || path.length() == 0 ? "." : path);
			String r = new File(".").getCanonicalPath();
			String p = f.getCanonicalPath();
			return p.equals(r) || p.startsWith(r.endsWith(File.separator) ? r : r + File.separator) ? f : null;
		} catch (Exception e) {
			return null;
		}
	}

	// JSON listing: {"path":..,"name":..,"dir":..,"size":..,"ts":..[,"files":[...]]}, children down to maxlevel
	static String ls(String path, int maxlevel) {
		File f = inside(path);
		if (f == null || !f.exists())
			return "error";
		StringBuilder sb = new StringBuilder("{\"path\":").append(JSONObject.quote(path)).append(',');
		lsEntry(sb, f, 0, maxlevel);
		return sb.append('}').toString();
	}

	private static void lsEntry(StringBuilder sb, File f, int level, int maxlevel) {
		sb.append("\"name\":").append(JSONObject.quote(f.getName())).append(",\"dir\":").append(f.isDirectory())
			.append(",\"size\":").append(f.isDirectory() ? 0 : f.length()).append(",\"ts\":").append(f.lastModified());
		File[] fa;
		if (f.isDirectory() && level <= maxlevel && (fa = f.listFiles()) != null) {
			Arrays.sort(fa, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
			sb.append(",\"files\":[");
			for (int i = 0; i < fa.length; i++) {
				sb.append(i > 0 ? ",{" : "{");
				lsEntry(sb, fa[i], level + 1, maxlevel);
				sb.append('}');
			}
			sb.append(']');
		}
	}

	// the text of a file: mode 0 reads it as UTF-8, any other mode as ISO-8859-1 (the .ini/.properties encoding)
	static String open(String path, int mode) {
		File f = inside(path);
		try {
			return new String(Files.readAllBytes(f.toPath()), mode == 0 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
		} catch (Exception e) {
			return "error";
		}
	}

	// a file's bytes, or a zip of a directory; null on error
	static byte[] byteOpen(String path) {
		File f = inside(path);
		try {
			if (f.isFile())
				return Files.readAllBytes(f.toPath());
			if (!f.isDirectory())
				return null;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ZipOutputStream zout = new ZipOutputStream(bos);
			zip(zout, f, f.getCanonicalFile().getParentFile(), null);
			zout.close();
			return bos.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Adds root (a file or a whole tree) to zout. Entry names are relative to parent (as given when parent
	 * is null); files whose path (File.getPath()) starts with an exclude item are left out, and so is the
	 * server's temporary folder inside a tree (the backup zip is written there).
	 */
	static void zip(ZipOutputStream zout, File root, File parent, String[] exclude) throws Exception {
		String path = root.getPath();
		if (exclude != null)
			for (String x : exclude)
				if (x != null && x.length() > 0 && path.startsWith(x))
					return;
		String name;
		if (parent == null)
			name = path.startsWith("." + File.separator) ? path.substring(2) : path;
		else
			name = parent.getCanonicalFile().toPath().relativize(root.getCanonicalFile().toPath()).toString();
		name = name.replace(File.separatorChar, '/');
		if (root.isDirectory()) {
			if (name.length() > 0 && !name.equals("."))
				zout.putNextEntry(new ZipEntry(name + "/"));
			File[] fa = root.listFiles();
			File tmp = raldabex.TMPDIR.getCanonicalFile();
			if (fa != null)
				for (File f : fa)
					if (!f.getCanonicalFile().equals(tmp))
						zip(zout, f, parent, exclude);
		} else if (root.isFile()) {
			ZipEntry ze = new ZipEntry(name);
			ze.setTime(root.lastModified());
			zout.putNextEntry(ze);
			Files.copy(root.toPath(), zout);
			zout.closeEntry();
		}
	}

	// total size in bytes of a file or a tree (what byteOpen/zip would pack), exclude as for zip
	static long zipSize(File f, String[] exclude) {
		if (exclude != null)
			for (String x : exclude)
				if (x != null && x.length() > 0 && f.getPath().startsWith(x))
					return 0;
		if (f.isFile())
			return f.length();
		long size = 0;
		File[] fa = f.listFiles();
		if (fa != null)
			for (File c : fa)
				size += zipSize(c, exclude);
		return size;
	}

	// writes in to zipfile and extracts it into the folder of the same name without ".zip"
	static boolean unzip(File zipfile, InputStream in) {
		try {
			Files.copy(in, zipfile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			String n = zipfile.getName();
			File dir = new File(zipfile.getParentFile(), n.toLowerCase().endsWith(".zip") ? n.substring(0, n.length() - 4) : n + ".d");
			String base = dir.getCanonicalPath() + File.separator;
			ZipInputStream zin = new ZipInputStream(Files.newInputStream(zipfile.toPath()));
			try {
				ZipEntry ze;
				while ((ze = zin.getNextEntry()) != null) {
					File f = new File(dir, ze.getName());
					if (!(f.getCanonicalPath() + File.separator).startsWith(base))
						return false;
					if (ze.isDirectory())
						f.mkdirs();
					else {
						f.getParentFile().mkdirs();
						Files.copy(zin, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
						if (ze.getTime() > 0)
							f.setLastModified(ze.getTime());
					}
				}
			} finally {
				zin.close();
			}
			return true;
		} catch (Exception e) {
			raldabex.errorLog("FileServer - unzip " + zipfile + " failed: " + e);
			return false;
		}
	}

	// deletes every path (directories only when empty); true when all are gone
	static boolean delete(String[] paths) {
		return delete(paths, false);
	}

	static boolean delete(String[] paths, boolean recursive) {
		boolean ok = paths.length > 0;
		for (String p : paths) {
			File f = inside(p);
			if (f == null || f.getAbsoluteFile().toPath().normalize().equals(new File(".").getAbsoluteFile().toPath().normalize()) || !f.exists())
				ok = false;
			else
				ok &= delete(f, recursive);
		}
		return ok;
	}

	static boolean delete(String path, boolean recursive) {
		File f = inside(path);
		return f != null && delete(f, recursive);
	}

	static boolean delete(File f, boolean recursive) {
		if (recursive && f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
			File[] fa = f.listFiles();
			if (fa != null)
				for (File c : fa)
					delete(c, true);
		}
		return f.delete() || !f.exists();
	}

	static boolean mkdir(String path) {
		File f = inside(path);
		return f != null && (f.isDirectory() || f.mkdirs());
	}

	// writes the text as UTF-8; the number of bytes written, -1 on error
	static long upload(String path, String data) {
		return upload(path, data.getBytes(StandardCharsets.UTF_8), true, null, null, null);
	}

	/**
	 * Writes data to path through a temporary file, then renames it. mkdirs creates missing folders
	 * (the administrator's uploads); a user's upload (ref, user, id of the UI object that named the
	 * path) is logged. The number of bytes written, -1 on error.
	 */
	static long upload(String path, byte[] data, boolean mkdirs, String ref, String user, String id) {
		File f = inside(path);
		if (f == null || f.isDirectory())
			return -1;
		File dir = f.getAbsoluteFile().getParentFile();
		if (!dir.isDirectory() && !(mkdirs && dir.mkdirs()))
			return -1;
		File tmp = new File(dir, (isWindows ? "_" : ".~") + f.getName());
		try {
			try (OutputStream os = new FileOutputStream(tmp)) {
				os.write(data);
			}
			Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			tmp.delete();
			raldabex.errorLog("FileServer - upload " + path + " failed: " + e);
			return -1;
		}
		if (ref != null)
			raldabex.messageLog("FileServer - file " + path + " uploaded by user [" + user + "] for [" + id + "]");
		return data.length;
	}

	// renames (moves) from to to, replacing an existing to
	static boolean rename(String from, String to) {
		File f = inside(from), t = inside(to);
		if (f == null || t == null || !f.exists())
			return false;
		try {
			if (f.getCanonicalFile().equals(t.getCanonicalFile()))
				return true;
			if (t.exists())
				delete(t, true);
			if (t.getAbsoluteFile().getParentFile() != null)
				t.getAbsoluteFile().getParentFile().mkdirs();
			Files.move(f.toPath(), t.toPath());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// copies a file or a tree; 1 done, 0 failed
	static int copy(File from, File to) {
		try {
			if (from.isDirectory()) {
				if (!to.isDirectory() && !to.mkdirs())
					return 0;
				File[] fa = from.listFiles();
				if (fa == null)
					return 0;
				for (File c : fa)
					if (copy(c, new File(to, c.getName())) <= 0)
						return 0;
				return 1;
			}
			if (!from.isFile())
				return 0;
			File dir = to.getAbsoluteFile().getParentFile();
			if (dir != null && !dir.isDirectory())
				dir.mkdirs();
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			return 1;
		} catch (Exception e) {
			return 0;
		}
	}

	// checks of copy/move/duplicate: 1 ok, 0 error, -1 target exists, -2 same or inside itself, -3 no room
	private static int check(File src, File dest, boolean overwrite, boolean room) throws Exception {
		if (src == null || dest == null || !src.exists())
			return 0;
		String s = src.getCanonicalPath(), d = dest.getCanonicalPath();
		if (d.equals(s) || d.startsWith(s + File.separator))
			return -2;
		if (dest.exists() && !overwrite)
			return -1;
		File dir = dest.getAbsoluteFile().getParentFile();
		if (room && dir != null && zipSize(src, null) > dir.getUsableSpace())
			return -3;
		return 1;
	}

	// copies every source into the folder dest; the number copied, or a code of check()
	static int copy(String[] sources, String dest, boolean overwrite) {
		return copyOrMove(sources, dest, overwrite, false);
	}

	static int move(String[] sources, String dest, boolean overwrite) {
		return copyOrMove(sources, dest, overwrite, true);
	}

	private static int copyOrMove(String[] sources, String dest, boolean overwrite, boolean move) {
		File d = inside(dest);
		if (d == null || !d.isDirectory() || sources.length == 0)
			return 0;
		try {
			for (String s : sources) {
				File src = inside(s);
				int c = check(src, src == null ? null : new File(d, src.getName()), overwrite, !move);
				if (c != 1)
					return c;
			}
			int n = 0;
			for (String s : sources) {
				File src = inside(s), to = new File(d, src.getName());
				if (overwrite && to.exists())
					delete(to, true);
				if (move ? !rename(s, to.getPath()) : copy(src, to) <= 0)
					return 0;
				n++;
			}
			return n;
		} catch (Exception e) {
			return 0;
		}
	}

	// copies src to the new path dest
	static int duplicate(String src, String dest) {
		File s = inside(src), d = inside(dest);
		try {
			int c = check(s, d, false, true);
			return c != 1 ? c : copy(s, d);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * For each path whose last-modified time differs from the one given (-1 always differs), "path*ts"
	 * with the current time (0 when missing), joined by '*'; "" when nothing changed.
	 */
	static String modified(String[] paths, long[] timestamps) {
		if (paths.length != timestamps.length)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < paths.length; i++) {
			File f = inside(paths[i]);
			if (f == null)
				return null;
			long t = f.lastModified();
			if (t != timestamps[i]) {
				if (sb.length() > 0)
					sb.append('*');
				sb.append(paths[i]).append('*').append(t);
			}
		}
		return sb.toString();
	}
}
