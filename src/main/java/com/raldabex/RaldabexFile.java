package com.raldabex;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * A file the server reads, paths relative to the working directory. It is looked up on disk first;
 * a file under the www root that is missing there is looked up in the plug-in www dir registered for
 * its first path element (plugins/<plugin>/www/<sub>/..., a "link"), and any missing file in
 * raldabex.jar under the same relative path (jar skins are www/<skin>/...).
 */
public class RaldabexFile {

	private static Hashtable<String, String> wwwDirs = new Hashtable<String, String>();
	private static JarFile jar = null;
	private static long jarTime = 0;

	private File file;
	private boolean link = false;
	private String jarEntry = null;

	public RaldabexFile(String path, String name) {
		this(new File(path), name);
	}

	public RaldabexFile(File dir, String name) {
		file = name == null ? dir : new File(dir, name);
		if (file.isFile())
			return;
		try {
			Path cwd = Paths.get("").toAbsolutePath().normalize();
			Path p = file.toPath().toAbsolutePath().normalize();
			if (!p.startsWith(cwd) || p.equals(cwd))
				return;
			String rel = cwd.relativize(p).toString().replace(File.separatorChar, '/');
			String[] parts = rel.split("/");
			if (parts.length > 2 && parts[0].equals("www")) {
				String plugin = wwwDirs.get(parts[1]);
				if (plugin != null) {
					File f = new File("plugins" + File.separator + plugin + File.separator + rel.replace('/', File.separatorChar));
					if (f.isFile()) {
						file = f;
						link = true;
						return;
					}
				}
			}
			if (jarLookup(rel) != null)
				jarEntry = rel;
		} catch (Exception e) {
		}
	}

	// registers plugins/<plugindir>/www/<sub> as the fallback for www/<sub>
	static void registerWwwDir(String sub, String plugindir) {
		wwwDirs.put(sub, plugindir);
	}

	static Vector<File> getPluginsWwwDirs() {
		Vector<File> v = new Vector<File>();
		Enumeration<String> e = wwwDirs.keys();
		while (e.hasMoreElements()) {
			String sub = e.nextElement();
			v.add(new File("plugins" + File.separator + wwwDirs.get(sub) + File.separator + "www" + File.separator + sub));
		}
		return v;
	}

	public byte[] getBytes() {
		try {
			if (jarEntry == null)
				return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			synchronized (RaldabexFile.class) {
				JarEntry je = jarLookup(jarEntry);
				if (je == null)
					return null;
				InputStream in = jar.getInputStream(je);
				byte[] b = in.readAllBytes();
				in.close();
				return b;
			}
		} catch (Exception e) {
			return null;
		}
	}

	long lastModified() {
		if (jarEntry == null)
			return file.lastModified();
		synchronized (RaldabexFile.class) {
			JarEntry je = jarLookup(jarEntry);
			return je == null ? 0 : je.getTime();
		}
	}

	boolean isLink() {
		return link;
	}

	File getFile() {
		return file;
	}

	// the entry of raldabex.jar, reopening the jar when it changed; null when missing
	private static synchronized JarEntry jarLookup(String name) {
		try {
			File jf = new File("raldabex.jar");
			long t = jf.lastModified();
			if (jar == null || t != jarTime) {
				if (jar != null)
					jar.close();
				jar = null;
				if (t == 0)
					return null;
				jar = new JarFile(jf, false, JarFile.OPEN_READ);
				jarTime = t;
			}
			JarEntry je = jar.getJarEntry(name);
			return je == null || je.isDirectory() ? null : je;
		} catch (Exception e) {
			jar = null;
			return null;
		}
	}
}
