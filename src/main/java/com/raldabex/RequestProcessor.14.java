package com.raldabex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

class RequestProcessor implements Runnable {
    
    private File documentRootDirectory;

	//***************************************************************************
	//***************************************************************************
    // RALDABEX RAW EVENT HTTP REQUEST
    private boolean
        httpRaw(BufferedOutputStream raw, Writer out,
            BufferedInputStream in, InetAddress addr,
            boolean secure, String cookieheader,
            String version, boolean head,
            boolean gzip, String contenttype,
            String query){
        String key,userid;
        try {
            if (! authorizationCheck(out, addr, secure, cookieheader, version, head, 0)
                && (! (Access.isTrustedIP(addr) && Configuration.HTTPServerLowSecurityEnabled))) {
                raldabex.errorLog("SECURITY ALERT: HTTPRAW ORIGIN OUTSIDE OF TRUSTED NETWORK OR HTTPSERVERLOWSECURITY NOT ENABLED - IP: "
                    + addr.getHostAddress());
                Thread.sleep((long)(Math.random() * 5000));
                out.flush();
                return false;
            }
            key = getCookie(cookieheader, "key");
            userid = Access.getUserId(key);
            String httpmethod;
            if (head) {
                httpmethod = "HEAD";
            } else if (in == null) {
                httpmethod = "GET";
            } else {
                httpmethod = "POST";
            }
            userCode.httpRawEvent(addr.getHostAddress(), secure, version,
                httpmethod, gzip, contenttype, query, key, userid, raw, in);
            raw.flush();
            return true;    // HeaderSent, let's assume
        } catch (Exception ee) {
            return false;
        }
    }
	//***************************************************************************
	//***************************************************************************
    // RALDABEX WEB API PBX CALL
    private void
        pbxCall(Writer out, InetAddress addr, boolean secure,
            String cookieheader, String version, boolean head, String query) {
        boolean ret;
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
        String caller = null;
        String called = null;
        try {
            if (! Access.isTrustedIP(addr)) {
                Thread.sleep((long)(Math.random() * 5000));
                return;
            }
            if ( query.charAt(0) == '/' ) {
                StringTokenizer st = new StringTokenizer(query, "/");
                if ( ! (st.countTokens() == 2)) {
                    ret = false;
                } else {
                    String host = addr.getHostAddress();
                    caller = URLDecoder.decode(st.nextToken(), "UTF-8");
                    int ati = caller.indexOf('@');
                    if (ati != -1) {
                        caller = caller.substring(0, ati);
                    }
                    called = URLDecoder.decode(st.nextToken(), "UTF-8");
                    ati = called.indexOf('@');
                    if (ati != -1) {
                        called = called.substring(0, ati);
                    }
                    ret = SystemState.pbxCallSet(null, host, caller, called);
                }
            } else if ( query.charAt(0) == '?' ) {
                String[] sa = query.substring(1).split("&");
                String host = addr.getHostAddress();
                for (int i=0; i < sa.length; i++) {
                    if (sa[i].startsWith("from=")) {
                        caller = URLDecoder.decode(sa[i].substring(5), "UTF-8");
                        int ati = caller.indexOf('@');
                        if (ati != -1) {
                            caller = caller.substring(0, ati);
                        }
                    } else if (sa[i].startsWith("to=")) {
                        called = URLDecoder.decode(sa[i].substring(3), "UTF-8");
                        int ati = called.indexOf('@');
                        if (ati != -1) {
                            called = called.substring(0, ati);
                        }
                    }
                }
                if (caller != null && called != null) {
                    ret = SystemState.pbxCallSet(null, host, caller, called);
                } else {
                    ret = false;
                }
            } else {
                ret = false;
            }
            if (version.startsWith("HTTP")) {
                // HEADER
                out.write(version);
                out.write(" 200 OK\r\n");
                out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
                out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
                out.write("Content-length: "+ ((ret) ? "3" : "5") + "\r\n");
                out.write("Content-type: text/plain\r\n");
                out.write("Cache-Control: no-store, no-cache\r\n\r\n");
            }
            // CONTENT
            out.write((ret)? "ack" : "error");
            out.flush();
        } catch (Exception ee) {}
        return;
    }

	//***************************************************************************
	//***************************************************************************
    // HA MODE SLAVE RELEASE CONTROLS
    private void
        haSlaveRelease(Writer out, InetAddress addr, String version,
            boolean head) {
        boolean ret;
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
        try {
            switch (Configuration.haMode) {
                case -1:
                    if (Configuration.haMasterIP.equals( addr )) {
                        SystemState.haActiveStateSet(false);
                        ret = true;
                    } else {
                        ret = false;
                    }
                    break;
                case 1:
                    ret = false;
                    break;
                default:
                    ret = false;
            }
        } catch (Exception ee) {
            ret = false;;
        }
        raldabex.messageLog("HA: SLAVE RELEASE REQUEST FROM ["+
            addr.getHostAddress() + "]:" + ((ret) ? "[OK]" : "[ERROR]"));
        try {
            if (version.startsWith("HTTP")) {
                // HEADER
                out.write(version);
                out.write(" 200 OK\r\n");
                out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
                out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
                out.write("Content-length: "+ ((ret) ? "3" : "5") + "\r\n");
                out.write("Content-type: text/plain\r\n");
                out.write("Cache-Control: no-store, no-cache\r\n\r\n");
            }
            // CONTENT
            out.write(((ret) ? "ack" : "error"));
            out.flush();
        } catch (Exception ee) {}
    }

	//***************************************************************************
	//***************************************************************************
    // HA MODE HVARS LIST REQUEST PROCESSING
    private void
        haVarsList(OutputStream raw, Writer out, InetAddress addr,
            String version, boolean head, boolean gzip, String query) {
        boolean ret;
        long ts;
        try {
            ts = Long.parseLong(query);
        } catch (Exception ee) {
            ts = 0;
        }
        // Check source validity
        try {
            switch (Configuration.haMode) {
                case -1:
                    if (Configuration.haMasterIP.equals( addr )) {
                        ret = true;
                    } else {
                        ret = false;
                    }
                    break;
                case 1:
                    if (Configuration.haSlaveIP.equals( addr )) {
                        ret = true;
                    } else {
                        ret = false;
                    }
                    break;
                default:
                    ret = false;
            }
        } catch (Exception ee) {
            ret = false;;
        }
        try {
            if (!ret) {
                raldabex.errorLog("HA: VARS LIST REQUEST FROM UNAUTHORIZED SOURCE ["+
                    addr.getHostAddress() + "]");
                Thread.sleep((long)(Math.random() * 5000));
                return;
            }
            StringBuffer so = new StringBuffer();
            Vector<String> items = SystemState.haVars(ts);
            for (int i=0; i < items.size(); i++) {
                so.append(items.elementAt(i));
                so.append("\r\n");
            }
            so.append("***END***\r\n");
            // HEADER
            out.write(version);
            out.write(" 200 OK\r\n");
            out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
            if (gzip && (so.length() > 500)) {
                // GZIP
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                GZIPOutputStream gzos = new GZIPOutputStream(baos);
                byte[] theData = so.toString().getBytes();
                gzos.write(theData, 0, theData.length);
                gzos.close();
                theData = baos.toByteArray();
                // HEADER
                out.write("Content-length: " + theData.length + "\r\n");
                out.write("Content-encoding: gzip\r\n");
                out.write("Content-type: text/plain\r\n");
                out.write("Cache-Control: no-store, no-cache\r\n\r\n");
                out.flush();
                // CONTENT
                if (!head) {
                    raw.write(theData);
                    raw.flush();
                }
            } else {
                // HEADER
                out.write("Content-length: " + so.length() + "\r\n");
                out.write("Content-type: text/plain\r\n");
                out.write("Cache-Control: no-store, no-cache\r\n\r\n");
                // CONTENT
                if (!head) {
                    out.write(so.toString());
                }
                out.flush();
            }
        } catch (Exception ee) {}
    }

	//***************************************************************************
	//***************************************************************************
    // HA MODE FILES LIST REQUEST PROCESSING
    private void
        haFilesList(OutputStream raw, Writer out,
        InetAddress addr, String version, boolean head, boolean gzip) {
        boolean ret;
        // Check source validity
        try {
            switch (Configuration.haMode) {
                case -1:
                    if (Configuration.haMasterIP.equals( addr )) {
                        ret = true;
                    } else {
                        ret = false;
                    }
                    break;
                case 1:
                    if (Configuration.haSlaveIP.equals( addr )) {
                        ret = true;
                    } else {
                        ret = false;
                    }
                    break;
                default:
                    ret = false;
            }
        } catch (Exception ee) {
            ret = false;;
        }
        try {
            if (!ret) {
                raldabex.errorLog("HA: FILES LIST REQUEST FROM UNAUTHORIZED SOURCE ["+
                    addr.getHostAddress() + "]");
                Thread.sleep((long)(Math.random() * 5000));
                return;
            }
            Vector<Boolean> dir = new Vector<Boolean>();
            Vector<String> name = new Vector<String>();
            Vector<Long> timestamp = new Vector<Long>();
            StringBuffer so = new StringBuffer(SystemState.startTimeStampGet() + "\r\n");
            SystemState.haFiles(0, null, new File("."), dir, name, timestamp);
            for (int i=0; i < name.size(); i++) {
                so.append((dir.elementAt(i) ? 'D' : 'F'));
                so.append(timestamp.elementAt(i));
                so.append(" ");
                so.append(name.elementAt(i));
                so.append("\r\n");
            }
            so.append("*0 ***END***\r\n");
            // HEADER
            out.write(version);
            out.write(" 200 OK\r\n");
            out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
            if (gzip && (so.length() > 500)) {
                // GZIP
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                GZIPOutputStream gzos = new GZIPOutputStream(baos);
                byte[] theData = so.toString().getBytes();
                gzos.write(theData, 0, theData.length);
                gzos.close();
                theData = baos.toByteArray();
                // HEADER
                out.write("Content-length: " + theData.length + "\r\n");
                out.write("Content-encoding: gzip\r\n");
                out.write("Content-type: text/plain\r\n");
                out.write("Cache-Control: no-store, no-cache\r\n\r\n");
                out.flush();
                // CONTENT
                if (!head) {
                    raw.write(theData);
                    raw.flush();
                }
            } else {
                // HEADER
                out.write("Content-length: " + so.length() + "\r\n");
                out.write("Content-type: text/plain\r\n");
                out.write("Cache-Control: no-store, no-cache\r\n\r\n");
                // CONTENT
                if (!head) {
                    out.write(so.toString());
                }
                out.flush();
            }
        } catch (Exception ee) {}
    }

	//***************************************************************************
	//***************************************************************************
    // HA MODE FILE REQUEST PROCESSING
    private void
        haFile(OutputStream raw, Writer out, InetAddress addr, 
        String version, boolean head, String filename) {
        boolean ret;
        // Check source validity
        try {
            switch (Configuration.haMode) {
                case 1:
                    if (Configuration.haSlaveIP.equals( addr )) {
                        ret = true;
                    } else {
                        ret = false;
                    }
                    break;
                default:
                    ret = false;
            }
        } catch (Exception ee) {
            ret = false;;
        }
        try {
            if (!ret) {
                raldabex.errorLog("HA: UNAUTHORIZED FILE REQUEST ["+
                    addr.getHostAddress() + "]");
                Thread.sleep((long)(Math.random() * 5000));
                return;
            }
            byte[] theData = null;
            String contentType = util.guessContentTypeFromName(filename);
            File theFile = new File(filename);
            if (!isInsideBase(new File("."), theFile)) {
                raldabex.errorLog("HA: UNAUTHORIZED FILE REQUEST ["+
                    addr.getHostAddress() + "]");
                Thread.sleep((long)(Math.random() * 5000));
                return;
            }
            if ( !theFile.isDirectory() && theFile.canRead() ) {
                    DataInputStream fis = new DataInputStream(
                        new BufferedInputStream(new FileInputStream(theFile)));
                    theData = new byte[(int)theFile.length()];
                    fis.readFully(theData);
                    fis.close();
            }
            // HEADER
            out.write(version);
            out.write(" 200 OK\r\n");
            out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
            // HEADER
            out.write("Content-length: " + theData.length + "\r\n");
            out.write("Content-type: " + contentType + "\r\n");
            out.write("Cache-Control: no-store, no-cache\r\n\r\n");
            // CONTENT
            out.flush();
            if (!head) {
                raw.write(theData);
                raw.flush();
            }
        } catch (Exception ee) {}
    }

    // Checks that a file lies within the given base directory
    private static boolean isInsideBase(File base, File f) throws Exception {
        String r = base.getCanonicalPath();
        String p = f.getCanonicalPath();
        String prefix = r.endsWith(File.separator) ? r : r + File.separator;
        return p.equals(r) || p.startsWith(prefix);
    }

	//***************************************************************************
	//***************************************************************************
    // WEB LOG MESSAGES
    private boolean
        webLog(Writer out, InetAddress addr, boolean secure, String cookieheader,
            String version, boolean head, String query) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
        try {
            int sep;
            if ( ( sep = query.indexOf('.')) > 0) {
                query = query.substring(sep+1);
            }  // Drop everything up to the first '.'
            if (!authorizationCheck(out, addr, secure, cookieheader, version,
                head, 0)) {
                return false;
            } else  if  (head) {
                return false;
            } else {
                raldabex.webLog(URLDecoder.decode(query, "UTF-8"));
            }
            if (!version.startsWith("HTTP")) {
                return false;
            }
            // HEADER
            out.write(version);
            out.write(" 200 OK\r\n");
            out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
            out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
            out.write("Content-length: 2\r\n");
            out.write("Content-type: text/plain\r\n");
            out.write("Cache-Control: no-store, no-cache\r\n\r\n");
            out.write("\r\n");
            out.flush();
            return true;
        } catch (Exception ee) {}
        return false;
    }

	//***************************************************************************
	//***************************************************************************
    // SET SYSTEM PASSWORD
    private boolean
        setSysPwd(final String password) {
        String pwd;
        String[] cmda = {"smbpasswd", "-s", "raldabex"};
        Runtime rt;
        try {
            int len = password.length();
            if ((len < 8) || (len > 16)) {
                return false;
            }
            StringBuffer sb = new StringBuffer();
            for (int i=0; i < password.length(); ++i) {
                char c = password.charAt(i);
                if ((c < 'a') || (c > 'z')) {
                    if ((c < 'A') || (c > 'Z')) {
                        if ((c < '0') || (c > '9')) {
                            return false;
                        }
                    }
                }
                sb.append(c);
            }
            pwd = sb.toString();
            rt = Runtime.getRuntime();
            Process proc = rt.exec("chpasswd");
            PrintWriter in = new PrintWriter(proc.getOutputStream());
            BufferedReader err = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
            BufferedReader out = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            in.println("raldabex:"+pwd);
            in.flush();
            in.close();
            out.close();
            err.close();
            proc.waitFor();
        } catch (Exception ee) {
            return false;
        }
        try {
            Process proc = rt.exec(cmda);
            PrintWriter in = new PrintWriter(proc.getOutputStream());
            BufferedReader err = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
            BufferedReader out = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            in.println(pwd);
            in.println(pwd);
            in.flush();
            in.close();
            out.close();
            err.close();
            proc.waitFor();
        } catch (Exception ee) {
        }
        restartSSH();
        restartSamba();
        return true;
    }

	//***************************************************************************
	//***************************************************************************
    // RESTART SSH SERVER
    private void restartSSH() {
        String[][] cmda = {{"/etc/init.d/ssh", "stop"}, {"killall", "sshd"},
                           {"/etc/init.d/ssh", "start"}};
        try {
            Runtime rt = Runtime.getRuntime();
            for (int i=0; i < cmda.length; ++i) {
                Process proc = rt.exec(cmda[i]);
                BufferedReader brerr = new BufferedReader(
                    new InputStreamReader(proc.getErrorStream()));
                BufferedReader brout = new BufferedReader(
                    new InputStreamReader(proc.getInputStream()));
                while ((brout.readLine()) != null);
                proc.destroy();
                brerr.close();
                brout.close();
            }
        } catch (Exception ee) {
        }
    }

	//***************************************************************************
	//***************************************************************************
    // RESTART SAMBA SERVER
    private static void restartSamba() {
        String[] cmda = {"/etc/init.d/samba", "restart"};
        try {
            Runtime rt = Runtime.getRuntime();
            Process proc = rt.exec(cmda);
            BufferedReader brerr = new BufferedReader(
                new InputStreamReader(proc.getErrorStream()));
            BufferedReader brout = new BufferedReader(
                new InputStreamReader(proc.getInputStream()));
            while ((brout.readLine()) != null);
            proc.destroy();
            brerr.close();
            brout.close();
        } catch (Exception ee) {
        }
    }

	//***************************************************************************
	//***************************************************************************
    // JSON FORMATTED SYSTEM STATUS VALUES
    private boolean
        getSystemStatus(OutputStream raw, Writer out, InetAddress addr,
            boolean secure, String cookieheader, String version,
            boolean head, boolean gzip) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
        StringBuffer json = new StringBuffer("{\"systemstatus\":{");
        try {
            if (! authorizationCheck(out, addr, secure, cookieheader, version,
                    head, 0)) {
                return false;
            }
            if (!version.startsWith("HTTP")) {
                return false;
            }
            String key = getCookie(cookieheader, "key");
            if ( (!Configuration.WebAdminNetworkConfigurationLocked)
                && Access.checkAdmin(key)
                && (SystemStatus.diskFreePercent != null)) {
                json.append("\"disk.free.percent\":\"");
                json.append(SystemStatus.diskFreePercent);
                json.append("\",\"disk.errors\":\"");
                json.append(SystemStatus.diskErrors);
                json.append("\",\"memory.used\":\"");
                json.append(SystemStatus.memoryUsed);
                json.append("\",\"memory.free\":\"");
                json.append(SystemStatus.memoryFree);
                json.append("\",\"memory.max\":\"");
                json.append(SystemStatus.memoryMax);
                json.append("\",\"load.avg.1\":\"");
                json.append(SystemStatus.loadAvg1);
                json.append("\",\"load.avg.5\":\"");
                json.append(SystemStatus.loadAvg5);
                json.append("\",\"cpu.usage\":\"");
                json.append(SystemStatus.cpuUsage);
                json.append("\",\"boot.time\":\"");
                json.append(SystemStatus.bootTime);
                json.append("\",\"start.time\":\"");
                json.append(SystemStatus.startTime);
                json.append("\",\"console.errors\":\"");
                json.append(SystemStatus.consoleErrors);
                json.append("\",\"camera.errors\":\"");
                json.append(SystemStatus.cameraErrors);
                json.append("\",\"io.errors\":\"");
                json.append(SystemStatus.ioErrors);
                json.append("\",\"messages\":\"");
                json.append(SystemStatus.messages);
                json.append("\",\"internet.connection\":\"");
                json.append(SystemStatus.internetConnection);
                json.append('\"');
            }
            json.append("}}");
            // HEADER
            out.write(version);
            out.write(" 200 OK\r\n");
            out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
            out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
            // HEADER
            out.write("Content-length: " + json.length() + "\r\n");
            out.write("Content-type: text/plain\r\n");
            out.write("Cache-Control: no-store, no-cache\r\n\r\n");
            // CONTENT
            if (!head) {
                out.write(json.toString());
            }
            out.flush();
            return true;
        } catch (Exception ee) {}
        return false;
    }

	//***************************************************************************
	//***************************************************************************
    // CHECK FOR WEB PATH VIOLATION
    private void
        wwwPathSanityCheck(File f) throws Exception{
        if (f != null) {
            String p;
            String r;
            if (raldabex.JAVA_VERSION <= 6) {
                p = f.getCanonicalPath();
                r = documentRootDirectory.getCanonicalPath();
            } else {
                p = f.toPath().toAbsolutePath().normalize().toString();
                r = documentRootDirectory.toPath().toAbsolutePath().normalize().toString();
            }
            if ( !p.startsWith(r) ) {
                throw new SecurityException("Security Exception: WWW Path Sanity Check Violation");
            }
        }
    }
}
