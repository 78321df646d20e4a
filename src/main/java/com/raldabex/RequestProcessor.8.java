package com.raldabex;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

class RequestProcessor implements Runnable {

    private boolean saveAdmin(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader,
            String version, boolean head, boolean gzip, String query) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
        NetworkConfiguration net = null;
        int sep;
        // Drop the trailing extension from the request
        if ((sep = query.lastIndexOf('.')) > 0) {
            query = query.substring(0, sep);
        }
        String ret;
        try {
            if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 3)) {
                return false;
            }
            String key = getCookie(cookieheader, "key");
            String action = URLDecoder.decode(query, "UTF-8");
            String[] sa = action.split(":");
            if (sa[0].equals("puk") && sa.length == 3) {
                String uid = Access.getUserId(key);
                ret = Access.modifyUserPuk(uid, sa[1], sa[2]);
                raldabex.messageLog("SECURITY ALERT: WEB ADMIN - USER [" + uid + "] " + " PUK SELF MODIFIED [" + ret + "]");
            } else if (Access.checkAdmin(key)) {
                if (sa.length > 1) {
                    if (sa[0].equals("delete") && sa.length == 2) {
                        String uid = Access.getUserId(key);
                        // An administrator cannot delete himself
                        if (sa[1].equals(uid)) {
                            ret = "noself";
                        } else {
                            ret = Access.deleteUser(sa[1]);
                            raldabex.messageLog("SECURITY ALERT: WEB ADMIN - USER [" + sa[1] + "] " + " DELETE [" + ret + "]");
                        }
                    } else if (sa[0].equals("update") && (sa.length == 6 || sa.length == 7)) {
                        String uid = Access.getUserId(key);
                        // An administrator cannot update himself
                        if (sa[1].equals(uid)) {
                            ret = "noself";
                        } else {
                            String[] pages = sa.length == 6 ? null : sa[6].split(",");
                            ret = Access.updateUser(sa[1], Boolean.valueOf(sa[4]), sa[2], sa[3], Boolean.valueOf(sa[5]), pages);
                            raldabex.messageLog("SECURITY ALERT: WEB ADMIN - USER [" + sa[1] + "] " + " UPDATE [" + ret + "]");
                        }
                    } else if (sa[0].equals("new") && (sa.length == 6 || sa.length == 7)) {
                        String[] pages = sa.length == 6 ? null : sa[6].split(",");
                        ret = Access.newUser(sa[1], Boolean.valueOf(sa[4]), sa[2], sa[3], Boolean.valueOf(sa[5]), pages);
                        raldabex.messageLog("SECURITY ALERT: WEB ADMIN - USER [" + sa[1] + "] " + " NEW [" + ret + "]");
                    } else if (sa[0].equals("password") && sa.length == 2) {
                        if (setSysPwd(sa[1])) {
                            ret = "ack";
                            raldabex.messageLog("SECURITY ALERT: WEB ADMIN - SYSTEM PASSWORD CHANGED");
                        } else {
                            ret = "error";
                            raldabex.messageLog("SECURITY ALERT: WEB ADMIN - SYSTEM PASSWORD CHANGE ERROR");
                        }
                    } else if (sa[0].equals("network") && sa.length == 9) {
                        boolean success = false;
                        net = new NetworkConfiguration();
                        if (net.readNetworkConfigurationFiles() && net.writeRollbackData()) {
                            net.ip[0] = sa[1];
                            net.mask[0] = sa[2];
                            net.router[0] = sa[3];
                            net.ip[1] = sa[4];
                            net.mask[1] = sa[5];
                            net.router[1] = sa[6];
                            net.dns[0] = sa[7];
                            net.dns[1] = sa[8];
                            success = true;
                        }
                        if (success) {
                            ret = "ack";
                            raldabex.messageLog("SECURITY ALERT: WEB ADMIN - RESTARTING NETWORK SERVICES");
                        } else {
                            net = null;
                            ret = "error";
                            raldabex.messageLog("SECURITY ALERT: WEB ADMIN - NETWORK CONFIGURATION CHANGE ERROR");
                        }
                    } else {
                        ret = "error";
                    }
                } else {
                    ret = "error";
                }
            } else {
                ret = "null";
            }
        } catch (Exception e) {
            ret = "error";
        }
        try {
            if (version.startsWith("HTTP")) {
                out.write(version);
                out.write(" 200 OK\r\n");
                out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
                out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
                out.write("Content-length: " + ret.length() + "\r\n");
                out.write("Content-type: text/plain\r\n");
                out.write("Cache-Control: no-store, no-cache\r\n\r\n");
            }
            out.write(ret);
            out.flush();
            // The network is restarted only after the reply has been sent
            if (net != null) {
                net.stopNetwork();
                if (net.writeNetworkFiles()) {
                    net.startNetwork();
                    raldabex.messageLog("SECURITY ALERT: WEB ADMIN - NETWORK SERVICES RESTARTED");
                } else {
                    net.startNetwork();
                    raldabex.errorLog("SECURITY ALERT: WEB ADMIN - CONFIGURATION UPDATE ERROR");
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean raldabexKill(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader,
            String version, boolean head, boolean gzip, String query) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
        int sep;
        if ((sep = query.indexOf('.')) > 0) {
            query = query.substring(sep + 1);
        }
        String ret;
        try {
            if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 3)) {
                return false;
            }
            String key = getCookie(cookieheader, "key");
            if (Access.checkAdmin(key)) {
                raldabex.messageLog("SECURITY ALERT: MANAGER - RALDABEX SERVER KILLED AND RESTARTED");
                SystemState.exitRequest = true;
                ret = "ack";
            } else {
                ret = "error";
            }
        } catch (Exception e) {
            ret = "error";
        }
        try {
            if (version.startsWith("HTTP")) {
                out.write(version);
                out.write(" 200 OK\r\n");
                out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
                out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
                out.write("Content-length: " + ret.length() + "\r\n");
                out.write("Content-type: text/plain\r\n");
                out.write("Cache-Control: no-store, no-cache\r\n\r\n");
            }
            out.write(ret);
            out.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean getStyleCss(OutputStream raw, Writer out, File documentRootDirectory, InetAddress addr,
            boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
        Properties p = new Properties();
        try {
            if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0)) {
                return false;
            }
            if (!version.startsWith("HTTP")) {
                return false;
            }
            String key = getCookie(cookieheader, "key");
            if (Access.checkAdmin(key)) {
                int sep;
                if ((sep = query.indexOf('.')) > 0) {
                    query = query.substring(0, sep);
                }
                String[] querya = query.split("&");
                byte[] theData;
                if (querya.length > 0) {
                    String skin = null;
                    // Collect the query parameters for the style parser
                    for (int i = 0; i < querya.length; i++) {
                        String[] pair = querya[i].split("=");
                        if (pair.length == 2) {
                            String name = URLDecoder.decode(pair[0], "UTF-8");
                            String value = URLDecoder.decode(pair[1], "UTF-8");
                            p.put(name, value);
                            if (name.equals("skin")) {
                                skin = value;
                            }
                        }
                    }
                    if (skin != null && !staysInsideBase(skin)) {
                        theData = null;
                    } else {
                        theData = util.fileParser(new RaldabexFile(documentRootDirectory, skin + "/code/style.css"), skin, p);
                    }
                } else {
                    theData = null;
                }
                if (theData != null) {
                    if (gzip && theData.length > 500) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        GZIPOutputStream gzos = new GZIPOutputStream(baos);
                        gzos.write(theData, 0, theData.length);
                        gzos.close();
                        theData = baos.toByteArray();
                    } else {
                        gzip = false;
                    }
                    out.write(version);
                    out.write(" 200 OK\r\n");
                    out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
                    out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
                    out.write("Content-length: " + theData.length + "\r\n");
                    if (gzip) {
                        out.write("Content-Encoding: gzip\r\n");
                    }
                    out.write("Content-type: text/css\r\n");
                    out.write("Cache-Control: no-store, no-cache\r\n\r\n");
                    out.flush();
                    if (!head) {
                        raw.write(theData);
                        raw.flush();
                    }
                    return true;
                }
                out.write(version);
                out.write(" 200 OK\r\n");
                out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
                out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
                out.write("Content-length: 5\r\n");
                out.write("Content-type: text/plain\r\n");
                out.write("Cache-Control: no-store, no-cache\r\n\r\n");
                out.write("error");
                out.flush();
                return false;
            }
            out.write(version);
            out.write(" 200 OK\r\n");
            out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
            out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
            out.write("Content-length: 8\r\n");
            out.write("Content-type: text/plain\r\n");
            out.write("Cache-Control: no-store, no-cache\r\n\r\n");
            out.write("noaccess");
            out.flush();
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean getDictionary(OutputStream raw, Writer out, File documentRootDirectory, InetAddress addr,
            boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
        String[] tagItems = {
         "<objects>",
         "<!--",
         "-->",
         "<obj id=\"",
         "<![CDATA[]]>"
            };
        boolean[] tagMatch = new boolean[tagItems.length];
        int tagIndex = 0;
        boolean indexIncrementFlag = false;
        boolean objectsFlag = false;
        boolean commentFlag = false;
        String objId = null;
        boolean objFlag = false;
        StringBuffer dataBuffer = new StringBuffer();
        StringBuffer tagBuffer = new StringBuffer();
        try {
            if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0)) {
                return false;
            }
            if (!version.startsWith("HTTP")) {
                return false;
            }
            String key = getCookie(cookieheader, "key");
            if (Access.checkAdmin(key)) {
                int sep;
                if ((sep = query.indexOf('.')) > 0) {
                    query = query.substring(0, sep);
                }
                RaldabexFile theFile = new RaldabexFile(documentRootDirectory, query + "/code/dictionary.xml");
                byte[] theData = staysInsideBase(query) ? theFile.getBytes() : null;
                if (theData != null) {
                    // Scan the dictionary byte by byte: comments are stripped and empty
                    // CDATA sections inside <objects> are filled with the object's .hsc file
                    for (int i = 0; i < theData.length; i++) {
                        byte b = theData[i];
                        if (!objFlag) {
                            boolean matchingFlag = false;
                            for (int x = 0; x < tagItems.length; x++) {
                                if (tagIndex != 0 && !tagMatch[x] || tagItems[x].length() <= tagIndex
                                        || b != tagItems[x].charAt(tagIndex)) {
                                    tagMatch[x] = false;
                                } else {
                                    matchingFlag = true;
                                    if (tagIndex == tagItems[x].length() - 1) {
                                        // Whole tag matched
                                        indexIncrementFlag = false;
                                        tagIndex = 0;
                                        if (commentFlag) {
                                            if (x == 2) {
                                                commentFlag = false;
                                            }
                                            break;
                                        }
                                        switch (x) {
                                            case 0:
                                                {
                                                    objectsFlag = true;
                                                    tagBuffer.append((char) b);
                                                    dataBuffer.append(tagBuffer);
                                                    tagBuffer = new StringBuffer();
                                                    break;
                                                }
                                            case 1:
                                                commentFlag = true;
                                                tagBuffer = new StringBuffer();
                                                break;
                                            case 2:
                                                commentFlag = false;
                                                tagBuffer = new StringBuffer();
                                                break;
                                            case 3:
                                                {
                                                    objFlag = true;
                                                    tagBuffer.append((char) b);
                                                    dataBuffer.append(tagBuffer);
                                                    tagBuffer = new StringBuffer();
                                                    break;
                                                }
                                            case 4:
                                                {
                                                    if (objectsFlag) {
                                                        RaldabexFile hscFile = new RaldabexFile(documentRootDirectory,
                                                                query + "/" + objId + ".hsc");
                                                        byte[] hscData = hscFile.getBytes();
                                                        dataBuffer.append("<![CDATA[");
                                                        if (hscData != null) {
                                                            for (int j = 0; j < hscData.length; j++) {
                                                                dataBuffer.append((char) hscData[j]);
                                                            }
                                                        }
                                                        dataBuffer.append("]]>");
                                                        tagBuffer = new StringBuffer();
                                                        break;
                                                    }
                                                    tagBuffer.append((char) b);
                                                    dataBuffer.append(tagBuffer);
                                                    tagBuffer = new StringBuffer();
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    indexIncrementFlag = true;
                                    tagMatch[x] = true;
                                }
                            }
                            if (!matchingFlag) {
                                tagIndex = 0;
                                indexIncrementFlag = false;
                                if (!commentFlag) {
                                    if (tagBuffer.length() > 0) {
                                        dataBuffer.append(tagBuffer);
                                        tagBuffer = new StringBuffer();
                                    }
                                    dataBuffer.append((char) b);
                                }
                            }
                            if (indexIncrementFlag) {
                                tagIndex++;
                                if (!commentFlag) {
                                    tagBuffer.append((char) b);
                                }
                            }
                        } else if ((char) b == '"') {
                            // End of the object id attribute
                            objFlag = false;
                            objId = tagBuffer.toString();
                            dataBuffer.append(tagBuffer);
                            dataBuffer.append((char) b);
                            tagBuffer = new StringBuffer();
                        } else {
                            tagBuffer.append((char) b);
                        }
                    }
                    theData = new byte[dataBuffer.length()];
                    for (int i = 0; i < theData.length; i++) {
                        theData[i] = (byte) dataBuffer.charAt(i);
                    }
                }
                if (theData != null) {
                    if (gzip && theData.length > 500) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        GZIPOutputStream gzos = new GZIPOutputStream(baos);
                        gzos.write(theData, 0, theData.length);
                        gzos.close();
                        theData = baos.toByteArray();
                    } else {
                        gzip = false;
                    }
                    out.write(version);
                    out.write(" 200 OK\r\n");
                    out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
                    out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
                    out.write("Content-length: " + theData.length + "\r\n");
                    if (gzip) {
                        out.write("Content-Encoding: gzip\r\n");
                    }
                    out.write("Content-type: text/xml\r\n");
                    out.write("Cache-Control: no-store, no-cache\r\n\r\n");
                    out.flush();
                    if (!head) {
                        raw.write(theData);
                        raw.flush();
                    }
                    return true;
                }
                out.write(version);
                out.write(" 200 OK\r\n");
                out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
                out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
                out.write("Content-length: 5\r\n");
                out.write("Content-type: text/plain\r\n");
                out.write("Cache-Control: no-store, no-cache\r\n\r\n");
                out.write("error");
                out.flush();
                return false;
            }
            out.write(version);
            out.write(" 200 OK\r\n");
            out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
            out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
            out.write("Content-length: 8\r\n");
            out.write("Content-type: text/plain\r\n");
            out.write("Cache-Control: no-store, no-cache\r\n\r\n");
            out.write("noaccess");
            out.flush();
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean staysInsideBase(String relative) {
        for (String part : relative.split("[/\\\\]")) {
            if (part.equals("..")) {
                return false;
            }
        }
        return true;
    }
}
