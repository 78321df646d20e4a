package com.raldabex;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipFile;

class RequestProcessor implements Runnable {
    private static String documentPublicRootDirectoryPath;

    private boolean dominoWizard(OutputStream raw, Writer out, File documentRootDirectory,
          InetAddress addr, boolean secure, String cookieheader, String version, int method,
          boolean head, boolean gzip, byte[] postStream, String query) {
      String servername;
      String password;
      String response = null;
      SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
      Domino server;
      boolean authenticated = false;

      try {
        if (secure) {
          String[] sa = query.trim().split("[&]",3);
          if (sa.length == 3) {
            servername = sa[1];
            password = URLDecoder.decode(sa[0], "UTF-8");
            if ("put".equals(sa[2])) {
              server = (Domino)HTTPServer.DominoHook.get(servername + ":" + password);
              if (server != null) {
                authenticated = true;
                if (FileServer.unzip(new File("plugins/bdwizard.zip"), new ByteArrayInputStream(postStream))) {
                  userCode.registerWWW();
                  SystemState.haFilesChangeNotify();
                  raldabex.messageLog("ALERT: plugins/bdwizard www files changed");
                  SystemState.runTimeStampSet(SystemState.wwwFilesTimestamp());
                  response = "ok";
                }
                else {
                  response = "error";
                }
              }
              else {
                authenticated = false;
              }
            }
          }
        }
      }
      catch (Exception e) {
        // a failed upload gets no response, only the delay below
        authenticated = false;
      }

      if (authenticated) {
        try {
          if (response != null) {
            out.write(version);
            out.write(" 200 OK\r\n");
            out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
            out.write("Server: " + "RALDABEX/3.9.0 BETA Build 0139 DEV 23" + "\r\n");
            out.write("Content-length: " + response.length() + "\r\n");
            out.write("Content-type: " + "text/plain" + "; charset=" + "UTF-8" + "\r\n");
            out.write("Cache-Control: no-store, no-cache\r\n");
            out.write("\r\n");
            out.write(response);
            out.flush();
            return true;
          }

          Thread.sleep(10000);

          StringBuffer so = new StringBuffer();
          so.append("<HTML>\r\n");
          so.append("<HEAD><TITLE>Service Unavailable</TITLE>\r\n");
          so.append("</HEAD>\r\n");
          so.append("<BODY>");
          so.append("<H1>HTTP Error 503: Service Unavailable</H1>\r\n");
          so.append("</BODY></HTML>\r\n");

          out.write(version);
          out.write(" 503 Service Unavailable\r\n");
          out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
          out.write("Server: " + "RALDABEX/3.9.0 BETA Build 0139 DEV 23" + "\r\n");
          out.write("Content-length: " + so.length() + "\r\n");
          out.write("Content-type: " + "text/html" + "\r\n\r\n");
          out.write(so.toString());
          out.flush();
          return false;
        }
        catch (Exception e) {
        }
      }

      try {
        Thread.sleep(10000);
      }
      catch (Exception e) {
      }
      return false;
    }

    private boolean ifttt(OutputStream raw, Writer out,
          InetAddress addr, boolean secure, String cookieheader, String version,
          boolean head, boolean gzip, byte[] postStream, String query) {
      SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
      try {
        if (secure) {
          SystemState.ioSet(HTTPServer.IFTTTDriverName + ".httpPostData" + (((query == null) || (query.length() == 0)) ? "" : "." + query),
             new String(postStream, "UTF-8"));
          out.write(version);
          out.write(" 200 OK\r\n");
          out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
          out.write("Server: " + "RALDABEX/3.9.0 BETA Build 0139 DEV 23" + "\r\n");
          out.write("Content-length: " + 3 + "\r\n");
          out.write("Content-type: " + "text/plain" + "; charset=" + "UTF-8" + "\r\n");
          out.write("Cache-Control: no-store, no-cache\r\n");
          out.write("\r\n");
          out.write("ack");
          out.flush();
          return true;
        }
      }
      catch (Exception e) {
      }

      try {
        Thread.sleep(10000);
      }
      catch (Exception e) {
        return false;
      }
      return false;
    }

    private boolean manifestFile(OutputStream raw, Writer out,
          InetAddress addr, boolean secure, String cookieheader, String version,
          boolean head, boolean gzip, long ifmodifiedsince, String path) {
      SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
      String ppath = "www/" + path + "/";

      String skin = SystemState.getSkin(path);
      String skinpath = "www/" + skin + "/";

      if (version.startsWith("HTTP")) {
        try {
          StringBuffer so = null;
          long timestamp;
          int check = Access.checkFilesRequest(getCookie(cookieheader, "key"), null, addr, secure, 0);
          if (check != -1) {
            timestamp = SystemState.runTimeStampGet();
            timestamp -= timestamp % 1000;
            ifmodifiedsince -= ifmodifiedsince % 1000;
          }
          else
            timestamp = System.currentTimeMillis();

          // a refused request always gets "304 Not Modified"
          if ((check != -1) && (timestamp > ifmodifiedsince)) {
            so = new StringBuffer("CACHE MANIFEST\r\n\r\n");

            HashSet<String> fset = new HashSet<String>();

            File jf = new File("raldabex.jar");
            if (jf.canRead()) {
              JarFile jar = new JarFile(jf, false, ZipFile.OPEN_READ);
              Enumeration<JarEntry> e = jar.entries();
              while (e.hasMoreElements()) {
                String name = e.nextElement().toString();
                if (name.startsWith(skinpath) || name.startsWith(ppath)) {
                  if (name.endsWith(".png") || name.endsWith(".gif")) {
                    fset.add(name.substring(3));
                  }
                }
                else
                if (name.startsWith("www/") && name.substring(4).indexOf('/') == -1 && (name.endsWith(".png") || name.endsWith(".ico") || name.endsWith(".gif"))) {
                  fset.add(name.substring(3));
                }
              }
              jar.close();
            }

            scanFiles("www", null, new File(ppath), fset, true);
            scanFiles("www", null, new File(skinpath), fset, true);

            scanFiles("www", path, new File("www" + File.separator + "img"), fset, true);

            scanFiles("www", null, null, fset, false);

            String wp = File.separator + "www" + File.separator + path;

            Vector<File> plugindirs = RaldabexFile.getPluginsWwwDirs();
            for (int i = 0; (plugindirs != null) && (i < plugindirs.size()); i++) {
              File f = plugindirs.elementAt(i);
              String p = f.getPath();
              if (p.endsWith(wp)) {
                scanFiles(p.substring(0, p.indexOf("www") + 3), null, f,
                   fset, true);
              }
            }

            so.append("# Generated by RALDABEX ").append("3.9.0 BETA Build 0139 DEV 23")
               .append(" - ").append(Configuration.publicServerName)
               .append(" - skin:").append(skin)
               .append(" - ").append(dateFormat.format(new Date(timestamp)))
               .append("\r\n\r\n");

            if (!fset.isEmpty()) {
              so.append("CACHE:\r\n");
              for (Iterator<String> e = fset.iterator(); e.hasNext(); ) {
                String s = e.next();
                if (!s.contains("/nocache/")) {
                  so.append(URLEncode(s)).append("\r\n");
                }
              }
            }

            so.append("\r\nNETWORK:\r\n");
            so.append("*\r\n");
          }

          if (so == null) {
            out.write(version);
            out.write(" 304 Not Modified\r\n");
            out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
            out.write("Last-Modified: " + dateFormat.format(new Date(ifmodifiedsince)) + "\r\n");
            out.write("Server: " + "RALDABEX/3.9.0 BETA Build 0139 DEV 23" + "\r\n");
            out.write("Cache-Control: no-store, no-cache\r\n");
            out.write("\r\n");
            out.flush();
          }
          else {
            out.write(version);
            out.write(" 200 OK\r\n");
            out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
            out.write("Last-Modified: " + dateFormat.format(new Date(timestamp)) + "\r\n");
            out.write("Server: " + "RALDABEX/3.9.0 BETA Build 0139 DEV 23" + "\r\n");

            if (gzip && so.length() > 500) {
              ByteArrayOutputStream baos = new ByteArrayOutputStream();
              GZIPOutputStream gzos = new GZIPOutputStream(baos);

              byte[] theData = so.toString().getBytes();
              gzos.write(theData, 0, theData.length);
              gzos.close();

              theData = baos.toByteArray();
              out.write("Content-length: " + theData.length + "\r\n");
              out.write("Content-encoding: gzip" + "\r\n");
              out.write("Content-type: text/cache-manifest\r\n");
              out.write("Cache-Control: no-store, no-cache\r\n");
              out.write("\r\n");
              out.flush();
              if (!head) {
                raw.write(theData);
                raw.flush();
              }
            }
            else {
              out.write("Content-length: " + so.length() + "\r\n");
              out.write("Content-type: text/cache-manifest\r\n");
              out.write("Cache-Control: no-store, no-cache\r\n");
              out.write("\r\n");
              if (!head) {
                out.write(so.toString());
              }
              out.flush();
            }
          }
          return true;
        }
        catch (Exception e) {
          return false;
        }
      }
      return false;
    }

    private String URLEncode(String s)
          throws Exception {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < s.length(); i++) {
        char c = s.charAt(i);
        switch (c) {
        case ' ':
          sb.append("%20");
          break;
        case '/':
          sb.append(c);
          break;
        default:
          sb.append(URLEncoder.encode(Character.toString(c), "UTF-8"));
        }

      }

      return sb.toString();
    }

    private void scanFiles(String root, String path, File file, HashSet<String> s, boolean descend) {
      try {
        File f = (file == null) ? new File(root) : file;
        if (f.isDirectory()) {
          if ((documentPublicRootDirectoryPath != null) && (f.getPath().startsWith(documentPublicRootDirectoryPath)))
          {
            return;
          }
          if ( (descend) || (file == null)) {
            File[] fa = f.listFiles();
            for (int i = 0; i < fa.length; i++)
              scanFiles(root, path, fa[i], s, descend);
          }
        }
        else if (f.isFile()) {
          if (isNotSkinWebFile(f, true)) {
            String pathname = f.getPath().substring(root.length()).replace(File.separatorChar, '/');
            if (path != null)
              s.add("/" + path + pathname);
            else {
              s.add(pathname);
            }
          }
        }
      }
      catch (Exception e) {
      }
    }

    private boolean isNotSkinWebFile(File file, boolean includededotfiles) {
      try {
        String name = file.getName();

        if (((includededotfiles) && (name.startsWith(".")))
           || (name.endsWith(".hsc"))
           || (name.endsWith(".hsm")))
        {
          return false;
        }

        if ((name.startsWith("text_"))
           && (name.endsWith(".txt")))
        {
          return false;
        }

        if (file.getParent().endsWith("/code"))
        {
          return false;
        }

        if (name.equals("index.js"))
        {
          return false;
        }

        return true;
      }
      catch (Exception e) {
      }
      return false;
    }

    private boolean isNotSkinWebFile(String filename, boolean includededotfiles)
    {
      try {
        int sepidx = filename.lastIndexOf('/');
        String name = filename.substring(sepidx + 1);

        if (((includededotfiles) && (name.startsWith(".")))
           || (name.endsWith(".hsc"))
           || (name.endsWith(".hsm")))
        {
          return false;
        }

        if ((name.startsWith("text_"))
           && (name.endsWith(".txt")))
        {
          return false;
        }

        if (filename.substring(0, sepidx).endsWith("/code"))
        {
          return false;
        }

        if (name.equals("index.js"))
        {
          return false;
        }

        return true;
      }
      catch (Exception e) {
      }
      return false;
    }

    private boolean getMotionEvents(Writer out, InetAddress addr,
          boolean secure, String cookieheader, String version,
          boolean head, String query) {
      SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");

      int sep;
      if ((sep = query.lastIndexOf('.')) > 0) query = query.substring(0, sep);

      try {
        if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0)) {
          return false;
        }
        if (!version.startsWith("HTTP")) {
          return false;
        }

        int camera;
        String json;

          String[] sa = query.split("[*]+");
          if (sa.length == 1) {
            try {
              camera = Integer.parseInt(sa[0]) - 1;
            }
            catch (Exception e) {
              camera = Configuration.getCameraIndex(sa[0]);
            }
            json = SystemState.CameraEvents(camera, null, 0);
          }
          else
          if (sa.length == 3) {
            try {
              camera = Integer.parseInt(sa[0]) - 1;
            }
            catch (Exception e) {
              camera = Configuration.getCameraIndex(sa[0]);
            }
            json = SystemState.CameraEvents(camera, sa[1], Integer.parseInt(sa[2]));
          }
          else {
            json = null;
          }

        out.write(version);
        out.write(" 200 OK\r\n");
        out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
        out.write("Server: " + "RALDABEX/3.9.0 BETA Build 0139 DEV 23" + "\r\n");

        out.write("Content-length: " + ((json != null) ? json.length() : 0) + "\r\n");
        out.write("Content-type: text/plain\r\n");
        out.write("Cache-Control: no-store, no-cache\r\n");
        out.write("\r\n");

        if ((!head) && (json != null)) {
          out.write(json);
        }

        out.flush();
        return true;
      }
      catch (Exception e) {
      }
      return false;
    }

    private void httpCall(Writer out, InetAddress addr,
          boolean secure, String cookieheader, String version,
          boolean head, String query) {
      SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
      try {
        if (query.startsWith("?"))
        {
          query = query.substring(1);
          if ((!Access.isTrustedIP(addr))
             && ((!secure) || (!Configuration.HTTPServerLowSecurityEnabled)))
          {
            raldabex.errorLog("SECURITY ALERT: HTTPCALL ORIGIN OUTSIDE OF TRUSTED NETWORK - IP: " + addr.getHostAddress() + " QUERY: " + query);
            Thread.sleep((long)(Math.random() * 5000.0D));
            return;
          }

          String ret = SystemState.httpCallSet(addr.getHostAddress(), secure, query);
          if (version.startsWith("HTTP"))
          {
            out.write(version);
            if (ret != null) {
              out.write(" 200 OK\r\n");
              out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
              out.write("Server: " + "RALDABEX/3.9.0 BETA Build 0139 DEV 23" + "\r\n");
              out.write("Content-length: " + util.utf8Length(ret) + "\r\n");
              out.write("Content-type: " + "text/plain" + "\r\n");
              out.write("Cache-Control: no-store, no-cache\r\n");
              out.write("\r\n");
              out.write(ret);
            }
            else {
              out.write(" 404 File Not Found\r\n");
              out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
              out.write("Server: " + "RALDABEX/3.9.0 BETA Build 0139 DEV 23" + "\r\n");
              out.write("Content-length: 5\r\n");
              out.write("Content-type: " + "text/plain" + "\r\n");
              out.write("Cache-Control: no-store, no-cache\r\n");
              out.write("\r\n");
              out.write("error");
            }
          }
          out.flush();
        }
        else if (query.startsWith("/")) {
          String[] qa = query.split("[/?]", 4);

          if (HTTPServer.DummyHook.get(qa[1]).equals(qa[2])) {
            String[] da = qa[3].split("&");
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < da.length; i++) {
              String[] pa = da[i].split("=");
              switch (pa.length) {
              case 1:
                String v = SystemState.ioGet(qa[1] + "." + URLDecoder.decode(pa[0], "UTF-8"));
                if (v != null) {
                  if (sb.length() != 0) sb.append("\r\n");
                  sb.append(pa[0]).append("=")
                     .append(URLEncoder.encode(v, "UTF-8"));
                }
                break;
              case 2:
                SystemState.ioSet(qa[1] + "." + URLDecoder.decode(pa[0], "UTF-8"), URLDecoder.decode(pa[1], "UTF-8"));
              }
            }
            if (version.startsWith("HTTP")) {
              out.write(version);
              out.write(" 200 OK\r\n");
              out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
              out.write("Server: " + "RALDABEX/3.9.0 BETA Build 0139 DEV 23" + "\r\n");
              out.write("Content-length: " + sb.length() + "\r\n");
              out.write("Content-type: " + "text/plain" + "\r\n");
              out.write("Cache-Control: no-store, no-cache\r\n");
              out.write("\r\n");
              out.write(sb.toString());
            }
            out.flush();
            SystemState.ioSet(qa[1] + ".__httpcall__", "heartbeat");
          }
        }
      }
      catch (Exception e) {
      }
    }
}
