package com.raldabex;

import drivers.duelux.Driver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import org.apache.http.client.utils.DateUtils;

// Worker that takes connections from the shared pool, reads each HTTP request line by line
// and routes it to the handler that matches its path.
class RequestProcessor implements Runnable {
    private static List<SocketPoolItem> pool = new LinkedList<SocketPoolItem>();
    private static int[] numThreads = new int[2];
    private static int[] activeConnections = new int[2];
    private File documentRootDirectory;
    private String documentPublicRootDirectory;
    private static final String[] HTTP_DATE_FORMATS = new String[] {
        "EEE MMM d HH:mm:ss yyyy",        // ANSI
        "EEE, dd-MMM-yy HH:mm:ss zzz",    // RFC 1036
        "EEE, dd MMM yyyy HH:mm:ss zzz",  // RFC 1123
        "EEE MMM d HH:mm:ss zzz yyyy"     // Alternative
    };
    
    public void run() {
        boolean secure;
        BufferedOutputStream raw;
        Writer out;
        InputStream is;
        String filename;
        String reqLine;
        String reqLineLowerCase;
        String cookies;
        String contentType;
        String useragent;
        String host;
        String version;
        String key;
        long ifmodifiedsincetime;
        int contentLength;
        int method;
        int buffer;
        boolean head;
        boolean gzip;
        boolean keepalive;
        boolean outOfMemoryError;
        Driver driver;
        byte[] theData;
        byte[] postStream;
        Thread currentThread;
        SocketPoolItem connection;
        StringBuffer sb;
        ByteArrayOutputStream baos;
        GZIPOutputStream gzos;
        StringBuffer so;
        InetAddress addr;
        boolean allowcachemanifest;
        SimpleDateFormat dateFormat;
        RaldabexFile theFile;
        
        secure=false;
        outOfMemoryError=false;
        currentThread = Thread.currentThread();
        dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
        currentThread.setName(currentThread.getName() + "-httpserver");
        
        while (true) {
            synchronized(pool) {
                // Wait until there's work to do.
                while (pool.isEmpty()) {
                    try {
                        pool.wait(); 
                    } catch (InterruptedException ie) {
                    }
                }
                
                try {
                    connection=(SocketPoolItem)pool.remove(0);
                } catch (Exception E) {
                    return;
                }
                
                if (connection.secure) {
                    secure=true;
                    activeConnections[0]++;
                } else {
                    secure=false;
                    activeConnections[1]++;
                }
            }
                
            try {
                method=0;
                head=false;
                raw=null;
                out=null;
                is=null;
                try {
                    filename="";
                    reqLine="";
                    contentType="";
                    contentLength=0;
                    host="";
                    postStream=null;
                    addr=connection.socket.getInetAddress();
                    raw=new BufferedOutputStream(connection.socket.getOutputStream());
                    out=new OutputStreamWriter(raw, "UTF-8");
                    is=connection.socket.getInputStream();
                    cookies=null;
                    version="";
                    gzip=false;
                    keepalive=true;
                    useragent=null;
                    ifmodifiedsincetime=0;
                    
                    buffer=-1;

                    while (keepalive) {
                        while (true) {
                            try {
                                StringBuffer linebuffer=new StringBuffer();
                                
                                if (buffer!=-1) {
                                    linebuffer.append((char)buffer);
                                    buffer=-1;
                                }
                                
                                // state 0: reading the line, 1: CR seen, 2: line complete
                                int state=0;
                                    
                                do {
                                    int c=is.read();
                                        
                                    if (state == 0) {
                                        if (c == '\r') {
                                            state = 1;
                                            reqLine=linebuffer.toString();
                                        } else if (c == '\n') {
                                            state = 2;
                                            reqLine=linebuffer.toString();
                                        } else if (c == -1) {
                                            state = 2;
                                            reqLine=linebuffer.length()>0?linebuffer.toString():null;
                                        } else {
                                            linebuffer.append((char)c);
                                        } 
                                    } else {
                                        state = 2;
                                        if (c != '\n') {
                                            buffer=c;
                                        }
                                    }
                                } while (state != 2);  
                            } catch (SocketTimeoutException ste) {
                                keepalive=false;
                                break;
                            } catch (IOException ioe) {
                                keepalive=false;
                                break;
                            }
                                
                            if (reqLine==null) {
                                keepalive=false;
                                break;
                            } else if (reqLine.length()==0) {
                                if (method==2) {
                                    String transactionid=getCookie(cookies, "key");
                                    if (filename.startsWith("/x/files?u*")){
                                        int x=filename.indexOf('*', 11);
                                        if (x>0)
                                            transactionid+="_"+filename.substring(11, x);
                                    } else {
                                        if (filename.startsWith("/x/files?uu*")){
                                            int x=filename.indexOf('*', 12);
                                            if (x>0)
                                                transactionid+="_"+filename.substring(12, x);
                                        }
                                    }
                                    postStream=postStreamReader(is, contentLength, transactionid);
                                }                              
                                break;
                            } else {
                                reqLineLowerCase=reqLine.toLowerCase();
                                if (method==0 && reqLine.startsWith("GET")) {
                                    cookies=null;
                                    gzip=false;
                                    ifmodifiedsincetime=0;
                                    method=1;
                                    head=false;
                                    String[] sa=reqLine.split("\\s");
                                    filename=sa[1];
                                    version=sa.length==3?sa[2]:"HTTP/1.0";
                                    if (version.equalsIgnoreCase("HTTP/1.0")){
                                        keepalive=false;
                                    }
                                } else if (method==0 && reqLine.startsWith("HEAD")) {
                                    cookies=null;
                                    gzip=false;
                                    ifmodifiedsincetime=0;
                                    method=1;
                                    head=true;
                                    String[] sa=reqLine.split("\\s");
                                    filename=sa[1];
                                    version=sa.length==3?sa[2]:"HTTP/1.0";
                                    if (version.equalsIgnoreCase("HTTP/1.0")){
                                        keepalive=false;
                                    }
                                } else if (method==0 && reqLine.startsWith("POST")) {
                                    cookies=null;
                                    gzip=false;
                                    ifmodifiedsincetime=0;
                                    contentType="";
                                    contentLength=0;
                                    method=2;
                                    String[] sa=reqLine.split("\\s");
                                    filename=sa[1];
                                    version=sa.length==3?sa[2]:"HTTP/1.0";
                                    if (version.equalsIgnoreCase("HTTP/1.0")){
                                        keepalive=false;
                                    }
                                } else if (method!=0) {
                                    if (reqLineLowerCase.startsWith("cookie:")) {
                                        cookies=new String(reqLine);
                                    } else if (reqLineLowerCase.startsWith("if-modified-since:")) {
                                        try {
                                            ifmodifiedsincetime=DateUtils.parseDate(reqLine.substring(18).trim(), HTTP_DATE_FORMATS).getTime();
                                        } catch (Exception e) {
                                        }
                                    } else if (reqLineLowerCase.startsWith("accept-encoding:")) {
                                        if (reqLine.indexOf("gzip")>0) {
                                            gzip=true;
                                        }
                                    } else if (reqLineLowerCase.startsWith("connection:")) {
                                        if (reqLine.indexOf("close")>0) {
                                            keepalive=false;
                                        }                                      
                                    } else if (reqLineLowerCase.startsWith("user-agent:")) {
                                        if (useragent==null)
                                            useragent=new String(reqLine);
                                    } else if (reqLineLowerCase.startsWith("host:")) {
                                        host=reqLine.substring(5).trim();
                                    } else if (reqLineLowerCase.startsWith("content-type:")) {
                                        contentType=reqLine.substring(14);
                                    } else if (reqLineLowerCase.startsWith("connection:")) {
                                        if (reqLine.indexOf("close")>0) {
                                            keepalive=false;
                                        }
                                    } else if (reqLineLowerCase.startsWith("content-length:")) {
                                        try {
                                            contentLength=Integer.parseInt(reqLine.substring(16));
                                        } catch (Exception e){
                                            contentLength=0;
                                        }                                      
                                    }
                                } else {
                                    keepalive=false;
                                    break;
                                }
                            }
                        }
                        
                        if (method==1){
                            if (Configuration.verboseLog) {
                                sb=new StringBuffer();
                                if (secure) {
                                    sb.append("HTTPS ");
                                    sb.append(activeConnections[0]);
                                    sb.append('/');
                                    sb.append(numThreads[0]);
                                } else {
                                    sb.append("HTTP ");
                                    sb.append(activeConnections[1]);
                                    sb.append('/');
                                    sb.append(numThreads[1]);
                                }
                                sb.append(" : ");
                                sb.append(addr.getHostAddress());
                                sb.append(" GET: ");
                                sb.append(filename);
                                sb.append(" ");
                                sb.append(version);
                                sb.append(" COOKIES: ");
                                // cookie values carry the session key and are not logged
                                sb.append(cookies==null?null:"***");
                                raldabex.messageLog(sb.toString());
                            }
                            if (filename.startsWith("/axis-cgi")) {
                                AxisDecoder.axisStreamEmulator(raw, out, addr, filename);
                                keepalive=false;
                            } else if (filename.startsWith("/x/camerarec")) {
                                setCameraRecordingTrigger(out, addr, secure, cookies, version, head, filename.substring(filename.indexOf("?")+1));
                            } else if (filename.startsWith("/x/vcall")) {
                                pbxCall(out, addr, secure, cookies, version, head, filename.substring(8));
                                keepalive=false;
                            } else if (filename.startsWith("/x/httpcall")) {
                                httpCall(out, addr, secure, cookies, version, head, filename.substring(11));
                                keepalive=false;
                            } else if (filename.startsWith("/x/raw?")) {
                                keepalive=httpRaw(raw, out, null, addr, secure, cookies, version, head, gzip, contentType, filename.substring(7));
                            } else if (filename.startsWith("/x/haslaverelease")) {
                                haSlaveRelease(out, addr, version, head);
                                keepalive=false;
                            } else if (filename.startsWith("/x/hafileslist")) {
                                haFilesList(raw, out, addr, version, head, gzip);
                                keepalive=false;
                            } else if (filename.startsWith("/x/hafile/")) {
                                haFile(raw, out, addr, version, head, URLDecoder.decode(filename.substring(10),"UTF-8"));
                                keepalive=false;
                            } else if (filename.startsWith("/x/havarslist")) {
                                haVarsList(raw, out, addr, version, head, gzip, filename.substring(filename.indexOf("?")+1));
                                keepalive=false;
                            } else if (filename.startsWith("/x/camera/")) {
                                int qi=filename.indexOf("?");
                                keepalive=getCameraRemoteRequest(secure, raw, out, addr, version, head, filename.substring(0, qi), filename.substring(qi+1))?keepalive:false;
                            } else if (filename.startsWith("/x/camerastream/")) {
                                int qi=filename.indexOf("?");
                                keepalive=getCameraStreamRemoteRequest(secure, raw, out, addr, version, head, filename.substring(0, qi), filename.substring(qi+1))?keepalive:false;
                            } else if (documentPublicRootDirectory!=null&&filename.startsWith(documentPublicRootDirectory)) {
                                keepalive=getFile(raw,out,addr,version,head,gzip,this.documentRootDirectory,filename)?keepalive:false;
                            } else if (secure || Configuration.HTTPServerLowSecurityEnabled || addr.isLoopbackAddress()) {
                                if (filename.endsWith("/raldabex.pem")) {
                                    keepalive=getPem(raw,out,addr,secure,cookies,version,useragent,head,gzip,filename)?keepalive:false;
                                } else if (filename.startsWith("/x/")) {
                                    int qi=filename.indexOf("?")+1;
                                    if (filename.startsWith("/x/getcamera.")) {
                                        keepalive=getCamera(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi),false)?keepalive:false;
                                    } else if (filename.startsWith("/x/getcamerastream.")) {
                                        keepalive=getCameraStream(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/controlcamerastream?")) {
                                        keepalive=controlCameraStream(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/getcamera64.")) {
                                        keepalive=getCamera(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi),true)?keepalive:false;
                                    } else if (filename.startsWith("/x/getstate?")) {
                                        keepalive=getState(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/location?")) {
                                        keepalive=locationNotification(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/gettopo")) {
                                        keepalive=getSystemtopo(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/getconfig")) {
                                        keepalive=getConfig(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/rioget?")) {
                                        keepalive=rioGet(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/rioset?")) {
                                        keepalive=rioSet(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/riodlget?")) {
                                        keepalive=rioDataLoggerGet(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/auth?")) {
                                        keepalive=pinAuthentication(out,addr,secure,cookies,version,head,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/logout?")) {
                                        keepalive=pinLogout(out,addr,cookies,version,head,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/iocommand?")) {
                                        keepalive=ioCommand(out,addr,secure,cookies,version,head,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/dmxcommand?")) {
                                        keepalive=dmxCommand(out,addr,secure,cookies,version,head,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/slimbutton?")) {
                                        keepalive=slimButton(out,addr,secure,cookies,version,head,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/virtualremote?")) {
                                        keepalive=virtualRemote(out,addr,secure,cookies,version,head,filename.substring(qi),false)?keepalive:false;
                                    } else if (filename.startsWith("/x/nlp?")) {
                                        keepalive=nlpRemote(out,addr,secure,cookies,version,head,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/irtrans?")) {
                                        keepalive=irTrans(out,addr,secure,cookies,version,head,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/timers?")) {
                                        keepalive=userTimers(out,addr,secure,cookies,version,head,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/getmotion?")) {
                                        keepalive=getMotionEvents(out,addr,secure,cookies,version,head,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/cameracommand?")) {
                                        keepalive=cameraCommand(out,addr,secure,cookies,version,head,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/cameramail?")) {
                                        keepalive=cameraMail(out,addr,secure,cookies,version,head,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/cameravideo?")) {
                                        keepalive=cameraVideo(raw,out,addr,secure,cookies,version,head,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/getdatalogger?")) {
                                        keepalive=getDatalogger(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/weblog?")) {
                                        keepalive=webLog(out,addr,secure,cookies,version,head,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/getusers")) {
                                        keepalive=getUsers(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/getnetwork")) {
                                        keepalive=getNetwork(raw,out,addr,secure,cookies,version,head,gzip)?keepalive:false;
                                    } else if (filename.startsWith("/x/saveadmin")) {
                                        keepalive=saveAdmin(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/getstylecss")) {
                                        keepalive=getStyleCss(raw,out,documentRootDirectory,addr,secure,cookies,version,head,gzip,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/getdictionary")) {
                                        keepalive=getDictionary(raw,out,documentRootDirectory,addr,secure,cookies,version,head,gzip,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/files?")) {
                                        keepalive=fileServer(raw,out,documentRootDirectory,addr,secure,cookies,version,method,head,gzip,null,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/getlog?")) {
                                        keepalive=getLog(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/geteventserrors")) {
                                        keepalive=getEventsErrors(raw,out,addr,secure,cookies,version,head,gzip,(qi==0)?null:filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/setlog?")) {
                                        keepalive=setLog(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/getvars")) {
                                        keepalive=getVars(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/getio")) {
                                        keepalive=getIO(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/getui")) {
                                        keepalive=getUI(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/scheduler_read?")) {
                                        keepalive=getSchedulerCalendar(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/scheduler_write?")) {
                                        keepalive=setSchedulerCalendar(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/kill")) {
                                        keepalive=raldabexKill(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/getaudioforio/")&&filename.endsWith("/file.wav")) {
                                        getAudioServerFile(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(17,filename.length()-9));
                                        keepalive=false;
                                    } else if (filename.startsWith("/x/getaudio?")) {
                                        keepalive=getAudioServerFile(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/getaudioqueue?")) {
                                        keepalive=getAudioServerQueue(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/draw.")) {
                                        keepalive=drawGraphic(raw,out,addr,secure,cookies,version,head,filename.substring(8, qi-1).toLowerCase(),filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/getsystemtime")) {
                                        keepalive=getSystemTime(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/setsystemtime?")) {
                                        keepalive=setSystemTime(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/getsystemstatus")) {
                                        keepalive=getSystemStatus(raw,out,addr,secure,cookies,version,head,gzip)?keepalive:false;
                                    } else if (filename.startsWith("/x/fxpxt/domino")) {
                                        keepalive=fxpXt(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi),0)?keepalive:false;
                                    } else if (filename.startsWith("/x/fxpxt/contatto")) {
                                        keepalive=fxpXt(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi),1)?keepalive:false;
                                    } else if (filename.startsWith("/x/fxpxt/duelux")) {
                                        keepalive=fxpXt(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi),2)?keepalive:false;
                                    } else {
                                        Thread.sleep((long)(Math.random() * 5000.0));
                                        keepalive=false;
                                        break;
                                    }
                                } else if (filename.equals("/")) {
                                    keepalive=rootRedirect(raw,addr,secure,version,useragent,host,null)?keepalive:false;
                                } else if (filename.startsWith("/?")) {
                                    String query=filename.substring(2);
                                    keepalive=rootRedirect(raw,addr,secure,version,useragent,host,query.length()>0?query:null)?keepalive:false;                   
                                } else if (filename.indexOf(".raldabex.manifest")>0) {
                                    keepalive=manifestFile(raw,out,addr,secure,cookies,version,head,gzip,ifmodifiedsincetime,filename.substring(1,filename.lastIndexOf("/")))?keepalive:false;
                                } else if (checkPinName(filename)) {
                                    if (checkUrlKey(filename, addr, false)) {
                                        allowcachemanifest=false;
                                        if (Configuration.OffLineCacheEnabled) {
                                            int i=filename.indexOf("?")+1;
                                            if (i>0) {
                                                allowcachemanifest=filename.substring(i).indexOf("nocache")==-1?checkUserAgentForPersistentCache(useragent):false;
                                            } else {
                                                allowcachemanifest=checkUserAgentForPersistentCache(useragent);
                                            }
                                        }
                                        if (!pinPage(raw,documentRootDirectory,addr,secure,cookies,version,allowcachemanifest,filename.contains("?nocontent"),head,gzip,ifmodifiedsincetime,filename,host))
                                            keepalive=false;
                                    } else {
                                        try { 
                                            Thread.sleep((long)(Math.random() * 5000.0));
                                        } catch (Exception e) {}
                                        keepalive=false;
                                        break;
                                    }
                                } else if (HTTPServer.checkDueluxURL(filename)) {
                                    key=getCookie(cookies, "key");
                                    if (key!=null && Access.checkFilesRequest(key, null, addr, secure, 0)==-5 && Access.checkAdmin(key)) {
                                        driver=(Driver)HTTPServer.DueluxHook.get(filename.split("/")[2]);
                                        driver.toolsProxyGet(raw, out, filename);
                                        keepalive=false;
                                    } else {
                                        try { 
                                            Thread.sleep((long)(Math.random() * 5000.0));
                                        } catch (Exception e) {}
                                        keepalive=false;
                                        break;
                                    }
                                } else if (checkPinNameNew(filename)) {
                                    if (checkUrlKey(filename, addr, true)) {
                                        allowcachemanifest=false;
                                        if (Configuration.OffLineCacheEnabled) {
                                            int i=filename.indexOf("?")+1;
                                            if (i>0) {
                                                allowcachemanifest=filename.substring(i).indexOf("nocache")==-1?checkUserAgentForPersistentCache(useragent):false;
                                            } else {
                                                allowcachemanifest=checkUserAgentForPersistentCache(useragent);
                                            }
                                        }
                                        if (!pinPage(raw,documentRootDirectory,addr,secure,cookies,version,allowcachemanifest,filename.contains("?nocontent"),head,gzip,ifmodifiedsincetime,filename,host))
                                            keepalive=false;
                                    } else {
                                        try { 
                                            Thread.sleep((long)(Math.random() * 5000.0));
                                        } catch (Exception e) {}
                                        keepalive=false;
                                        break;
                                    }
                                } else {
                                    key=getCookie(cookies, "key");
                                    int qi=0;
                                    if ((qi=filename.indexOf('?'))>0) {
                                        filename=filename.substring(0, qi);
                                    }
                                    filename=URLDecoder.decode(filename.replace('+', ' '), "UTF-8");
                                    if ((key!=null && Access.checkFilesRequest(key, null, addr, secure, 0)!=-1) || filename.endsWith("icon.png") || filename.endsWith(".ico") || Access.isAuthenticationKey(key)) {
                                        if (isNotSkinWebFile(filename, false)) {
                                            contentType=util.guessContentTypeFromName(filename);
                                            theFile=new RaldabexFile(documentRootDirectory, filename);
                                            if (!theFile.isLink())
                                                wwwPathSanityCheck(theFile.getFile());
                                            theData=theFile.getBytes();
                                            if (theData==null) {
                                                int p=filename.indexOf("/img/");
                                                if (p>0) {
                                                    theFile=new RaldabexFile(documentRootDirectory, filename.substring(p));
                                                    theData=theFile.getBytes();
                                                }
                                            }
                                            if (theData != null) {
                                                if (theFile.lastModified()<=ifmodifiedsincetime+1000) {
                                                    out.write(version);
                                                    out.write(" 304 Not Modified\r\n");
                                                    out.write("Date: "+dateFormat.format(new Date())+"\r\n");
                                                    out.write("Last-Modified: "+dateFormat.format(new Date(theFile.lastModified()))+"\r\n");
                                                    out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n"); 
                                                    out.write("Cache-Control: no-cache\r\n\r\n");
                                                    out.flush();
                                                } else {
                                                    if (gzip && theData.length>500 && contentType.startsWith("text")) {
                                                        baos=new ByteArrayOutputStream();
                                                        gzos=new GZIPOutputStream(baos);
                                                        gzos.write(theData, 0, theData.length);
                                                        gzos.close();
                                                        theData=baos.toByteArray();
                                                    } else {
                                                        gzip=false;
                                                    }
                                                    if (version.startsWith("HTTP")) {
                                                        out.write(version);
                                                        out.write(" 200 OK\r\n");
                                                        out.write("Date: "+dateFormat.format(new Date())+"\r\n");                                                   
                                                        out.write("Last-Modified: "+dateFormat.format(new Date(theFile.lastModified()))+"\r\n");                                                 
                                                        out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n"); 
                                                        out.write("Content-length: "+theData.length+"\r\n");
                                                        if (gzip)
                                                            out.write("Content-Encoding: gzip\r\n");
                                                        out.write("Content-type: "+contentType+"\r\n");
                                                        out.write("Cache-Control: no-cache\r\n\r\n");
                                                        out.flush();
                                                    }
                                                    if (!head) {
                                                        raw.write(theData);
                                                        raw.flush();
                                                    }
                                                }
                                            } else {
                                                raldabex.errorLog("SECURITY ALERT: HTTP SERVER ERROR - REASON: FILE NOT FOUND - IP: "+addr.getHostAddress()+" FILE: "+filename);
                                                so=new StringBuffer();
                                                so.append("<HTML>\r\n");
                                                so.append("<HEAD><TITLE>File Not Found</TITLE>\r\n");
                                                so.append("</HEAD>\r\n");
                                                so.append("<BODY>");
                                                so.append("<H1>HTTP Error 404: File Not Found</H1>\r\n");                                           
                                                so.append("</BODY></HTML>\r\n");
                                                if (version.startsWith("HTTP")) {
                                                    out.write(version);
                                                    out.write(" 404 File Not Found\r\n");
                                                    out.write("Date: "+dateFormat.format(new Date())+"\r\n");
                                                    out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");                                     
                                                    out.write("Content-length: "+so.length()+"\r\n");
                                                    out.write("Content-type: text/html\r\n\r\n");
                                                }
                                                out.write(so.toString());
                                                out.flush();
                                            }
                                        } else {
                                            try { 
                                                Thread.sleep((long)(Math.random() * 5000.0));
                                            } catch (Exception e) {}
                                            keepalive=false;
                                            break;
                                        }
                                    } else {
                                        try { 
                                            Thread.sleep((long)(Math.random() * 5000.0));
                                        } catch (Exception e) {}
                                        keepalive=false;
                                        break;
                                    }
                                }
                            } else {
                                keepalive=false;
                            }
                        } else if (method==2) {
                            if (filename.startsWith("/x/") && (secure || Configuration.HTTPServerLowSecurityEnabled || addr.isLoopbackAddress())) {
                                int qi=filename.indexOf("?")+1;
                                if (filename.startsWith("/x/files?")) {
                                    keepalive=fileServer(raw,out,documentRootDirectory,addr,secure,cookies,version,method,head,gzip,postStream,filename.substring(qi))?keepalive:false;
                                } else if (filename.startsWith("/x/wizard/domino?")) {
                                    keepalive=dominoWizard(raw,out,documentRootDirectory,addr,secure,cookies,"HTTP/1.1",method,head,gzip,postStream,filename.substring(qi))?keepalive:false;
                                } else if (filename.startsWith("/x/raw")) {
                                    keepalive=httpRaw(raw, out, new BufferedInputStream(new ByteArrayInputStream(postStream)), addr, secure, cookies, version, head, gzip, contentType, qi>0?filename.substring(qi):null)?keepalive:false;
                                }
                            } else if (HTTPServer.IFTTTDriverName!=null && filename.startsWith("/ifttt/"+HTTPServer.IFTTTPassword)) {
                                int qi=filename.indexOf("?")+1;
                                keepalive=ifttt(raw,out,addr,secure,cookies,version,head,gzip, postStream,qi>0?filename.substring(qi):null)?keepalive:false;
                            } else if (HTTPServer.checkDueluxURL(filename)) {
                                key=getCookie(cookies, "key");
                                if (key!=null && Access.checkFilesRequest(key, null, addr, secure, 0)==-5 && Access.checkAdmin(key)) {
                                    driver=(Driver)HTTPServer.DueluxHook.get(filename.split("/")[2]);
                                    driver.toolsProxyPost(raw, out, filename, contentType, postStream);
                                    keepalive=false;
                                } else {
                                    try { 
                                        Thread.sleep((long)(Math.random() * 5000.0));
                                    } catch (Exception e) {}
                                    keepalive=false;
                                    break;
                                }
                            } else {
                                try { 
                                    Thread.sleep((long)(Math.random() * 5000.0));
                                } catch (Exception e) {}
                                keepalive=false;
                            }
                        }
                        method=0;
                        // keep the connection open only while fewer than half of the threads are busy
                        if (!((connection.secure && (2*activeConnections[0]<numThreads[0])) || (!connection.secure && (2*activeConnections[1]<numThreads[1])))) {
                            keepalive=false;
                        }
                    }
                } catch (OutOfMemoryError oom) {
                    outOfMemoryError=true;
                } catch (Exception e) {
                    if (Configuration.verboseLog) {
                        raldabex.errorLog("HTTP Server - Generic exception in processor loop: "+e);
                    }
                    Thread.sleep((long)(Math.random() * 5000.0));
                } finally {
                    try{is.close();} catch (Exception e) {}
                    try{out.flush();} catch (Exception e) {}         
                    try{out.close();} catch (Exception e) {}
                    try{connection.socket.close();} catch (Exception e) {}
                }
            } catch (Exception e) {
            }
                
            if (outOfMemoryError) {
                if (Configuration.verboseLog) {
                    raldabex.errorLog("HTTP Server - Out of memory error in processor loop");
                }
            }
            synchronized(pool){
                activeConnections[connection.secure?0:1]--;
            }
        } 
    }
}
