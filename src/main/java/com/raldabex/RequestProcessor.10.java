package com.raldabex;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

class RequestProcessor implements Runnable  {
    

    // GET SYSTEM STATE

    private boolean getState(OutputStream raw, Writer out,InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query) {
        // dot separated query: timestamp, then optionally client id, page (two parts), scope and filter
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
        String json="";
        String clientid=null, page=null, scope=null, filter=null;
        String[] qa = query.split("[\\.]");
        switch (qa.length) {
            case 1:
            case 2:
                break;
            case 7:
                try { filter = URLDecoder.decode(qa[5], "UTF-8"); } catch (Exception ex1) {}
            case 6:
                scope=qa[4];
            case 5:
                clientid = qa[1];
                try { page = URLDecoder.decode(qa[2], "UTF-8") + "/" + URLDecoder.decode(qa[3], "UTF-8"); } catch (Exception ex) {}   
                break;
            default:
                return false;
        }
        long ts;
        try { ts = Long.parseLong (qa[0]); } catch (Exception ex) { ts=0; }

        try {
            if (!version.startsWith("HTTP")) {
                return false;
            }
            
            String key = getCookie(cookieheader, "key");
            int check = Access.checkFilesRequest(key, null, addr, secure, 1);
            if (check == -5) {
                if (ts < -1)
                    json = SystemState.JSONStateGet(key, clientid, page, scope, filter, -ts, addr, false);
                else
                    json = SystemState.JSONStateGet(key, clientid, page, scope, filter, ts, addr, true);
                NetworkConfiguration.deleteRollbackData();
                out.write(version + " 200 OK\r\n");
                out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
                out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
                if (gzip && json.length()>500) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    GZIPOutputStream gzos = new GZIPOutputStream(baos);
                    byte[] theData = json.getBytes();
                    gzos.write(theData, 0, theData.length);
                    gzos.close();
                    theData = baos.toByteArray();
                    out.write("Content-length: " + theData.length + "\r\n");
                    out.write("Content-Encoding: gzip\r\n");
                    out.write("Content-type: text/plain\r\n");                                        
                    out.write("Cache-Control: no-store, no-cache\r\n\r\n");
                    out.flush();
                    if (!head) {
                        raw.write(theData);
                        raw.flush();
                    }
                } else {
                    out.write("Content-length: " + json.length() + "\r\n");
                    out.write("Content-type: text/plain\r\n");                                        
                    out.write("Cache-Control: no-store, no-cache\r\n\r\n");
                    if (!head) {
                        out.write(json);
                    }
                    out.flush();
                }
            } else {
                if (check == -1 || ts == -1) Thread.sleep(1000);
                out.write(version + " 200 OK\r\n");
                out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
                out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
                out.write("Content-length: 12\r\n");
                out.write("Content-type: text/plain\r\n");                                        
                out.write("Cache-Control: no-store, no-cache\r\n\r\n");
                if (!head) {
                    out.write("authenticate");
                }
                out.flush();                
                return true;
            }
            return true;
        } catch (Exception ex) { 
            return false;
        }
    }    
    
    // GET Vars

    private boolean getVars(OutputStream raw, Writer out,InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
        String json="";
        try {
            if (!version.startsWith("HTTP")) {
                return false;
            }
            if (authorizationCheck(out,addr, secure,cookieheader, version, head, 0)) {
                String key = getCookie(cookieheader, "key");
                if (Access.checkAdmin(key)) {
                    String[] qa = query.split("[\\.]");
                    switch (qa.length) {
                        case 0:
                        case 1:
                            json = SystemState.JSONVarsGet();
                            break;
                        case 2:
                            json = SystemState.JSONVarsGet(URLDecoder.decode(qa[0], "UTF-8"));
                            break;
                        default:
                            return false;
                    }
                } else {
                    out.write(version + " 200 OK\r\n");
                    out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
                    out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
                    out.write("Content-length: 8\r\n");
                    out.write("Content-type: text/plain\r\n");                                        
                    out.write("Cache-Control: no-store, no-cache\r\n\r\n");
                    out.write("noaccess");
                    out.flush();                
                    return false;
                }
                out.write(version + " 200 OK\r\n");
                out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
                out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
                if (gzip && json.length()>500) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    GZIPOutputStream gzos = new GZIPOutputStream(baos);
                    byte[] theData = json.getBytes();
                    gzos.write(theData, 0, theData.length);
                    gzos.close();
                    theData = baos.toByteArray();
                    out.write("Content-length: " + theData.length + "\r\n");
                    out.write("Content-Encoding: gzip\r\n");
                    out.write("Content-type: text/plain\r\n");                                        
                    out.write("Cache-Control: no-store, no-cache\r\n\r\n");
                    out.flush();
                    if (!head) {
                        raw.write(theData);
                        raw.flush();
                    }
                } else {
                    out.write("Content-length: " + json.length() + "\r\n");
                    out.write("Content-type: text/plain\r\n");                                        
                    out.write("Cache-Control: no-store, no-cache\r\n\r\n");
                    if (!head) {
                        out.write(json);
                    }
                    out.flush();
                }
            } else {
                return false;
            }
            return true;
        } catch (Exception ex) { 
            return false;
        }
    }    

    // GET UI

    private boolean getUI(OutputStream raw, Writer out,InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
        String json="";
        try {
            if (!version.startsWith("HTTP")) {
                return false;
            }
            if (authorizationCheck(out,addr, secure,cookieheader, version, head, 0)) {
                String key = getCookie(cookieheader, "key");
                if (Access.checkAdmin(key)) {
                    String[] qa = query.split("[\\.]");
                    switch (qa.length) {
                        case 2:
                            json = SystemState.JSONUIGet(key, null, URLDecoder.decode(qa[0], "UTF-8"));
                            break;
                        case 3:
                            json = SystemState.JSONUIGet(key, qa[1], URLDecoder.decode(qa[0], "UTF-8"));
                            break;
                        default:
                            return false;
                    }
                } else {
                    out.write(version + " 200 OK\r\n");
                    out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
                    out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
                    out.write("Content-length: 8\r\n");
                    out.write("Content-type: text/plain\r\n");                                        
                    out.write("Cache-Control: no-store, no-cache\r\n\r\n");
                    out.write("noaccess");
                    out.flush();                
                    return false;
                }
                out.write(version + " 200 OK\r\n");
                out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
                out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
                if (gzip && json.length()>500) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    GZIPOutputStream gzos = new GZIPOutputStream(baos);
                    byte[] theData = json.getBytes();
                    gzos.write(theData, 0, theData.length);
                    gzos.close();
                    theData = baos.toByteArray();
                    out.write("Content-length: " + theData.length + "\r\n");
                    out.write("Content-Encoding: gzip\r\n");
                    out.write("Content-type: text/plain\r\n");                                        
                    out.write("Cache-Control: no-store, no-cache\r\n\r\n");
                    out.flush();
                    if (!head) {
                        raw.write(theData);
                        raw.flush();
                    }
                } else {
                    out.write("Content-length: " + json.length() + "\r\n");
                    out.write("Content-type: text/plain\r\n");                                        
                    out.write("Cache-Control: no-store, no-cache\r\n\r\n");
                    if (!head) {
                        out.write(json);
                    }
                    out.flush();
                }
            } else {
                return false;
            }
            return true;
        } catch (Exception ex) { 
            return false;
        }
    }    

    // GET IO

    private boolean getIO(OutputStream raw, Writer out,InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
        String json="";
        try {
            if (!version.startsWith("HTTP")) {
                return false;
            }
            if (authorizationCheck(out,addr,secure,cookieheader, version, head, 0)) {
                String key = getCookie(cookieheader, "key");
                if (Access.checkAdmin(key)) {
                    String[] qa = query.split("[\\.]");
                    switch (qa.length) {
                        case 1:
                            json = SystemState.JSONIOGet(Long.parseLong(qa[0]));
                            break;
                        case 2:
                            json = SystemState.JSONIOGet(URLDecoder.decode(qa[0], "UTF-8"));
                            break;
                        default: 
                            json = SystemState.JSONIOGet(0L);
                            break;
                    } 
                } else {
                    out.write(version + " 200 OK\r\n");
                    out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
                    out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
                    out.write("Content-length: 8\r\n");
                    out.write("Content-type: text/plain\r\n");                                        
                    out.write("Cache-Control: no-store, no-cache\r\n\r\n");
                    out.write("noaccess");
                    out.flush();                
                    return false;
                }
                out.write(version + " 200 OK\r\n");
                out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
                out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
                if (gzip && json.length()>500) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    GZIPOutputStream gzos = new GZIPOutputStream(baos);
                    byte[] theData = json.getBytes();
                    gzos.write(theData, 0, theData.length);
                    gzos.close();
                    theData = baos.toByteArray();
                    out.write("Content-length: " + theData.length + "\r\n");
                    out.write("Content-Encoding: gzip\r\n");
                    out.write("Content-type: text/plain\r\n");                                        
                    out.write("Cache-Control: no-store, no-cache\r\n\r\n");
                    out.flush();
                    if (!head) {
                        raw.write(theData);
                        raw.flush();
                    }
                } else {
                    out.write("Content-length: " + json.length() + "\r\n");
                    out.write("Content-type: text/plain\r\n");                                        
                    out.write("Cache-Control: no-store, no-cache\r\n\r\n");
                    if (!head) {
                        out.write(json);
                    }
                    out.flush();
                }
            } else {
                return false;
            }
            return true;
        } catch (Exception ex) { 
            return false;
        }
    }    

 
    // GET SYSTEM TOPO
    
    private boolean getSystemtopo(OutputStream raw, Writer out,InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
            String json="";
            try {
                if (authorizationCheck(out,addr, secure,cookieheader, version, head, 0)) {
                    StringBuffer topobuffer = util.topoParser();
                    if (topobuffer != null) {
                        json = topobuffer.toString();
                        out.write(version + " 200 OK\r\n");
                        out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
                        out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
                        if (gzip && json.length()>500) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            GZIPOutputStream gzos = new GZIPOutputStream(baos);
                            byte[] theData = json.getBytes();
                            gzos.write(theData, 0, theData.length);
                            gzos.close();
                            theData = baos.toByteArray();
                            out.write("Content-length: " + theData.length + "\r\n");
                            out.write("Content-Encoding: gzip\r\n");
                            out.write("Content-type: text/plain\r\n");                                        
                            out.write("Cache-Control: no-store, no-cache\r\n\r\n");
                            out.flush();                
                            if (!head) {
                                raw.write(theData);
                                raw.flush();
                            }
                        } else {
                                out.write("Content-length: " + json.length() + "\r\n");
                                out.write("Content-type: text/plain\r\n");                                        
                                out.write("Cache-Control: no-store, no-cache\r\n\r\n");
                                if (!head) {
                                    out.write(json);
                                }
                                out.flush();                
                        }
                    } else {
                        out.write(version + " 200 OK\r\n");
                        out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
                        out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
                        out.write("Content-length: 5\r\n");
                        out.write("Content-type: text/plain\r\n");                                        
                        out.write("Cache-Control: no-store, no-cache\r\n\r\n");
                        if (!head) {
                            out.write("error");
                        }
                        out.flush();                
                    }
                } else {
                    return false;
                }
                return true;
            } catch (Exception ex) { 
                return false;
            }
    }    
    
    
    // GET CONFIG

    private boolean getConfig(OutputStream raw, Writer out,InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
        String json="";
        StringBuffer configbuffer = new StringBuffer();

        try {
            if (authorizationCheck(out,addr,secure,cookieheader, version, head, 0)) {
                BufferedReader reader = new BufferedReader(new StringReader(SystemState.JSONConfigGet()));
                String line;
                while ((line = reader.readLine()) != null) {
                    configbuffer.append(line);
                    }
                if (configbuffer != null) {
                    json = configbuffer.toString();
                    out.write(version + " 200 OK\r\n");
                    out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
                    out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
                    if (gzip && json.length()>500) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        GZIPOutputStream gzos = new GZIPOutputStream(baos);
                        byte[] theData = json.getBytes();
                        gzos.write(theData, 0, theData.length);
                        gzos.close();
                        theData = baos.toByteArray();
                        out.write("Content-length: " + theData.length + "\r\n");
                        out.write("Content-Encoding: gzip\r\n");
                        out.write("Content-type: text/plain\r\n");                                        
                        out.write("Cache-Control: no-store, no-cache\r\n\r\n");
                        out.flush();                
                        if (!head) {
                            raw.write(theData);
                            raw.flush();
                        }
                    } else {
                        out.write("Content-length: " + json.length() + "\r\n");
                        out.write("Content-type: text/plain\r\n");                                        
                        out.write("Cache-Control: no-store, no-cache\r\n\r\n");
                        if (!head) {
                            out.write(json);
                        }
                        out.flush();                
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
            return true;
        } catch (Exception ex) { 
            return false;
        }
    }    

    // GET AUDIOSERVERQUEUE
    
    private boolean getAudioServerQueue(OutputStream raw, Writer out,InetAddress addr, boolean secure, String cookieheader,  String version, boolean head, boolean gzip, String query) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
        String json="";
        int sep;

            if ((sep = query.indexOf('.'))>0) {
                query = query.substring(0, sep);
            }
        long ts;
            try { ts = Long.parseLong (query); } catch (Exception ex) { ts=0; }

            try {
            if (!version.startsWith("HTTP")) {
                return false;
            }
            
            String key = getCookie(cookieheader, "key");
            int check = Access.checkFilesRequest(key, null, addr, secure, 1);
            if (check != -5) {
                // invalid request: random delay before refusing
                Thread.sleep((long)(Math.random() * 5000));
                return false;
            }
                json = SystemState.JSONAudioServerWebQueueGet(ts);
                out.write(version + " 200 OK\r\n");
                out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
                out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
                if (gzip && json.length()>500) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    GZIPOutputStream gzos = new GZIPOutputStream(baos);
                    byte[] theData = json.getBytes();
                    gzos.write(theData, 0, theData.length);
                    gzos.close();
                    theData = baos.toByteArray();
                    out.write("Content-length: " + theData.length + "\r\n");
                    out.write("Content-Encoding: gzip\r\n");
                    out.write("Content-type: text/plain\r\n");                                        
                    out.write("Cache-Control: no-store, no-cache\r\n\r\n");
                    out.flush();                
                    if (!head) {
                        raw.write(theData);
                        raw.flush();
                    }
                } else {
                    out.write("Content-length: " + json.length() + "\r\n");
                    out.write("Content-type: text/plain\r\n");                                        
                    out.write("Cache-Control: no-store, no-cache\r\n\r\n");
                    if (!head) {
                        out.write(json);
                    }
                    out.flush();                
                }
            return true;
        } catch (Exception ex) { 
            return false;
        }
    }    
    
    
}
