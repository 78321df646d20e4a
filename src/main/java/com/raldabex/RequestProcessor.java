/*
 * Serves the web interface over HTTP and HTTPS. processRequest queues accepted sockets in a shared
 * pool, and each RequestProcessor is a worker that takes one socket, parses the request and header
 * lines by hand, and dispatches GET, HEAD and POST targets by path prefix to the private handlers.
 * The static arrays numThreads, activeConnections and poolOverflow use index 0 for secure and 1
 * for plain connections. Handlers write header text through a UTF-8 Writer and bodies through the
 * underlying byte stream, flushing the Writer first, and most return whether the connection may
 * stay open. Access checks rely on the key cookie and the Access class.
 */
package com.raldabex;
import java.io.File;
import java.net.Socket;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import drivers.duelux.Driver;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPOutputStream;
import org.apache.http.client.utils.DateUtils;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.net.URLEncoder;
import org.apache.commons.codec.binary.Base64;
import java.util.Properties;
import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipFile;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

class RequestProcessor implements Runnable
{
	/**
	 * Patterns tried in order by DateUtils.parseDate for the If-Modified-Since header: an
	 * asctime-like form, a dashed two-digit-year form, the usual day-month-year form with a zone,
	 * and a form with the zone before the year. A header matching none of them is ignored, so the
	 * request keeps its previous value, which is 0 for a fresh request, and the resource is then
	 * sent in full.
	 */
	final private static String[] HTTP_DATE_FORMATS = {"EEE MMM d HH:mm:ss yyyy", "EEE, dd-MMM-yy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm:ss zzz", "EEE MMM d HH:mm:ss zzz yyyy"};
	
	/**
	 * Cached thread pool shared by every processor. locationNotification and virtualRemote hand
	 * event callbacks to it, so the HTTP reply is written without waiting for the events to run;
	 * idle threads are reused by later tasks.
	 */
	private static final Executor exec = Executors.newCachedThreadPool();
	
	/**
	 * Queue of accepted sockets waiting for a worker, in arrival order: processRequest appends at
	 * the tail and notifies, run removes the head. Its monitor also guards the admission test and
	 * every change of activeConnections, so those always happen inside synchronized(pool).
	 */
	private static List<SocketPoolItem> pool = new LinkedList<SocketPoolItem>();
	
	/**
	 * Host addresses that have already passed a remote camera image password check. Membership
	 * only decides whether the one-second first-access pause is skipped; a wrong or empty request
	 * password removes the host, so its next correct request pauses again. Every access
	 * synchronizes on the set itself.
	 */
	private static HashSet<String> cameraRemoteRequestAuthorizedAddressSet = new HashSet<String>(); 
		
	/**
	 * Upload progress per transaction id, counted in body bytes read so far. The id is the key
	 * cookie value, an underscore and the field taken from the upload URL in run, which is the
	 * same id the cu file command builds, so a second request can poll an upload that is still
	 * running.
	 */
	private static Hashtable<String, Integer> uploadTableProgress = new Hashtable<String, Integer>();
	
	/**
	 * Declared Content-Length of each tracked upload, the denominator of the percentage the cu
	 * command reports; it is written together with the progress entry so both describe the same
	 * transaction.
	 */
	private static Hashtable<String, Integer> uploadTableSize = new Hashtable<String, Integer>();
	
	/**
	 * Time of the last progress update per transaction, in milliseconds. After each completed
	 * upload every entry whose time lies more than an hour before the latest update is purged from
	 * all three tables.
	 */
	private static Hashtable<String, Long> uploadTableTimestamp = new Hashtable<String, Long>();
	
	/**
	 * Number of processors built for each connection kind, index 0 for HTTPS and 1 for HTTP; every
	 * constructor call adds one. processRequest admits a socket only while the active count is
	 * below this number, and run drops keep-alive once half of them are busy.
	 */
	private static int[] numThreads = new int[2];
	
	/**
	 * Connections being served per kind, same indexing. run increments it when it takes a socket
	 * from the pool and decrements it after closing that socket, both under the pool lock; sockets
	 * still waiting in the pool are not counted.
	 */
	private static int[] activeConnections = new int[2];
	
	/**
	 * One latch per kind so that a burst of refused connections logs the too-many-connections
	 * error only once; the next admitted connection clears it, so a later overflow is logged
	 * again.
	 */
	private static boolean[] poolOverflow = new boolean[2];
	
	/**
	 * Directory that static files, pin page templates, skins and dictionaries are resolved
	 * against; wwwPathSanityCheck compares resolved files with it.
	 */
	private File documentRootDirectory;
	
	/**
	 * URL prefix of the public directory in the form /name/, or null when none is configured; run
	 * sends matching targets to getFile, which admits only trusted addresses.
	 */
	private String documentPublicRootDirectory;
	
	/**
	 * File-system path www/name of the public directory. It is static, so all processors share it
	 * and every constructor rewrites it; scanFiles skips that directory so public files never
	 * appear in a cache manifest. Null disables the exclusion.
	 */
	private static String documentPublicRootDirectoryPath;
	
	/**
	* Creates a new request processor.
	* 
	* @param documentRootDirectory file representing the directory that is the root of the document tree
	* @param secure true if the processor serves https connections
	*/			
	public RequestProcessor(File documentRootDirectory, boolean secure) 
	{
		// Only an existing plain file is rejected; a path that does not exist passes, and later
		// lookups just find no data.
		if (documentRootDirectory.isFile()) 
		{
			throw new IllegalArgumentException("documentRootDirectory must be a directory, not a file");
		}
		   	
    	// Counts this processor as one worker slot of its kind. processRequest compares
    	// activeConnections with this count, so the admission capacity grows with each processor
    	// built.
    	numThreads[secure ? 0 : 1] += 1;
    		    	
		this.documentRootDirectory = documentRootDirectory;
		
		// set www public directory for URL requests containing /public/*
		if (Configuration.HTTPServerPublicDirectory.length() > 0)
		{
			// set URL request public direction
			documentPublicRootDirectory = new StringBuilder("/").append(Configuration.HTTPServerPublicDirectory).append("/").toString();
			
			// set www path public direction
			documentPublicRootDirectoryPath = new StringBuilder("www/").append(Configuration.HTTPServerPublicDirectory).toString();
		}
		else 
		{
			// Null here turns off the public-directory route in run and the public-directory
			// exclusion in scanFiles.
			documentPublicRootDirectory = null;
			
			documentPublicRootDirectoryPath = null;
		}
	}
	
	/**
	* Add the request into the pool to be processed by 
	* the client thread when available.
	*
	* @param request the request to be processed.
	* @param secure true if the connection is over https. 
	*/	
	static void processRequest(Socket request, boolean secure) 
	{
		// The admission test and the enqueue run under the pool lock, the same lock a worker holds
		// while taking a socket and raising activeConnections, so the comparison sees a consistent
		// count.
		synchronized(pool)
		{			
			if (secure)
			{
				// Admission compares busy workers with the number of workers, not the queue
				// length. Example: with 4 HTTPS processors and 4 active connections a fifth socket
				// is refused, while with 3 active any number of sockets can still be queued.
				if (activeConnections[0] < numThreads[0])
				{
					if (poolOverflow[0])
					{
						// Leaving the overflow state re-arms the one-time error log.
						poolOverflow[0] = false;
					}											
							
					// Appending at the tail while workers remove index 0 keeps requests first in,
					// first out.
					pool.add(pool.size(), new SocketPoolItem(request, secure));
							
					// Wakes one waiting worker; the worker re-checks the queue in its own loop, so
					// a spurious or early wake-up does no harm.
					pool.notify();
				}
				else
				{
					if (!poolOverflow[0])
					{															
						// Only the first refusal of an overflow run is logged, with the active
						// count at that moment.
						poolOverflow[0] = true;
							
						raldabex.errorLog(new StringBuilder("HTTPS server error: too many connections [").append(activeConnections[0]).append("]").toString());
					}
					
					try
					{
						// A refused client gets no HTTP reply at all; the socket is just closed
						// and a failing close is ignored.
						request.close();
					}
					catch (Exception e) { }
				}
			}
			else
			{				
				// Same admission rule for plain HTTP, using index 1 of each counter array.
				if (activeConnections[1] < numThreads[1])
				{
					if (poolOverflow[1])
					{
						poolOverflow[1] = false;
					}	
							
					pool.add(pool.size(), new SocketPoolItem(request, secure));
								
					pool.notify();
				}
				else
				{
					if (!poolOverflow[1])
					{																		
						poolOverflow[1] = true;
						
						raldabex.errorLog(new StringBuilder("HTTP server error: too many connections [").append(activeConnections[1]).append("]").toString());
					}
					
					try
					{
						request.close();
					}
					catch (Exception e) { }
				}
			}	
		}			
	}
    
    /**
     * Worker body: loops forever taking one socket at a time from the pool, serves requests on it
     * while keepalive holds, then closes it and frees its slot. The loop ends only if removing
     * from the pool throws.
     */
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
        
        // Per-socket copy of the connection kind; the verbose log and most handlers use it to
        // decide which checks apply.
        secure=false;
        outOfMemoryError=false;
        currentThread = Thread.currentThread();
        // One formatter per worker because SimpleDateFormat keeps mutable state and must not be
        // shared between threads; it formats the Date and Last-Modified headers of static files.
        dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
        // The suffix marks processor threads in thread names, for example in log output or thread
        // dumps.
        currentThread.setName(currentThread.getName() + "-httpserver");
        
        while (true) {
            synchronized(pool) {
                // Wait until there's work to do.
                while (pool.isEmpty()) {
                    try {
                        // Interrupts are ignored; the loop simply waits again.
                        pool.wait(); 
                    } catch (InterruptedException ie) {
                    }
                }
                
                try {
                    // The pool is non-empty here; if removal still fails, the worker ends by
                    // returning.
                    connection=pool.remove(0);
                } catch (Exception E) {
                    return;
                }
                
                // The active count is raised before the lock is released, so processRequest
                // already counts this connection when it decides on the next one.
                if (connection.secure) {
                    secure=true;
                    activeConnections[0]++;
                } else {
                    secure=false;
                    activeConnections[1]++;
                }
            }
                
            // The outer try keeps any failure, including one from the cleanup in the finally
            // block, from skipping the slot release after it.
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
                    // Address, streams and per-connection state are set once per socket;
                    // per-request fields such as cookies, gzip and the If-Modified-Since time are
                    // reset again whenever a new request line arrives.
                    addr=connection.socket.getInetAddress();
                    raw=new BufferedOutputStream(connection.socket.getOutputStream());
                    // Header text goes through this UTF-8 Writer while bodies go straight to raw;
                    // both end in raw, so the Writer has to be flushed before raw bytes follow,
                    // which each reply path does.
                    out=new OutputStreamWriter(raw, "UTF-8");
                    // The socket input stream is read one byte at a time without a buffer, so the
                    // POST body reader starts exactly at the first byte after the blank header
                    // line.
                    is=connection.socket.getInputStream();
                    cookies=null;
                    version="";
                    gzip=false;
                    // Persistent connections are the default; HTTP/1.0, a Connection header
                    // containing close, errors, refusals or high load clear the flag and end the
                    // loop after the current request.
                    keepalive=true;
                    useragent=null;
                    ifmodifiedsincetime=0;
                    
                    // One byte of look-ahead carried between lines: after a CR the reader must see
                    // the next byte to know whether it is an LF, and when it is not, that byte is
                    // kept here and becomes the first character of the next line; -1 means nothing
                    // is carried.
                    buffer=-1;

                    // Each pass of this loop serves one request: read the request line and
                    // headers, dispatch, then decide whether the socket stays open.
                    while (keepalive) {
                        // Header loop: reads lines until the blank line that ends the headers, end
                        // of stream, a read error, or a first line that is not a GET, HEAD or POST
                        // request.
                        while (true) {
                            try {
                                StringBuffer linebuffer=new StringBuffer();
                                
                                // Puts back the byte that followed a lone CR at the end of the
                                // previous line.
                                if (buffer!=-1) {
                                    linebuffer.append((char)buffer);
                                    buffer=-1;
                                }
                                
                                // state 0: reading the line, 1: CR seen, 2: line complete
                                int state=0;
                                    
                                // Accepts CRLF, a bare LF or a bare CR as a line end. Example: for
                                // the bytes A, CR, B the line A is complete once B is read, and B
                                // is carried in buffer. Each byte is cast straight to char, so
                                // header text is read as code points 0 to 255 rather than decoded
                                // as UTF-8.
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
                                            // End of stream still returns a partial line if there
                                            // is one; with an empty buffer the line is null, which
                                            // ends the connection below.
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
                                
                            // Null means the client closed the socket before sending another line.
                            if (reqLine==null) {
                                keepalive=false;
                                break;
                            } else if (reqLine.length()==0) {
                                // For POST the body is read right after the headers and before
                                // dispatch, exactly Content-Length bytes, with a transaction id so
                                // long uploads can be polled.
                                if (method==2) {
                                    // The transaction id is the key cookie value plus, for upload
                                    // URLs, the first field after the command. Example: target
                                    // /x/files?u*42*name with cookie key=K gives K_42; without a
                                    // key cookie the string concatenation yields null_42, and for
                                    // other targets a missing cookie leaves the id null and no
                                    // progress is kept.
                                    String transactionid=getCookie(cookies, "key");
                                    if (filename.startsWith("/x/files?u*")){
                                        int x=filename.indexOf('*', 11);
                                        if (x>0)
                                            transactionid+="_"+filename.substring(11, x);
                                    } else {
                                        // The uu command is one character longer than u, so its
                                        // field starts at offset 12 instead of 11.
                                        if (filename.startsWith("/x/files?uu*")){
                                            int x=filename.indexOf('*', 12);
                                            if (x>0)
                                                transactionid+="_"+filename.substring(12, x);
                                        }
                                    }
                                    // postStreamReader returns null when the body is shorter than
                                    // declared or does not fit in memory; handlers then receive a
                                    // null body.
                                    postStream=postStreamReader(is, contentLength, transactionid);
                                }                              
                                break;
                            } else {
                                // Lower-cased copy used only to match header names regardless of
                                // case; values are still taken from the original line.
                                reqLineLowerCase=reqLine.toLowerCase();
                                // A request line is accepted only as the first line of a request
                                // (method 0) and its method name is matched case-sensitively.
                                // Per-request header state is reset here because the same socket
                                // may already have served earlier requests.
                                if (method==0 && reqLine.startsWith("GET")) {
                                    cookies=null;
                                    gzip=false;
                                    ifmodifiedsincetime=0;
                                    method=1;
                                    head=false;
                                    // Splits on single whitespace characters: sa[1] is the target
                                    // and sa[2] the version when there are exactly three parts.
                                    // Example: GET /x/getstate?0 with no version is treated as
                                    // HTTP/1.0 and the connection closes after the reply; a line
                                    // with no target throws and goes to the generic exception
                                    // path.
                                    String[] sa=reqLine.split("\\s");
                                    filename=sa[1];
                                    version=sa.length==3?sa[2]:"HTTP/1.0";
                                    // HTTP/1.0 clients get one request per connection.
                                    if (version.equalsIgnoreCase("HTTP/1.0")){
                                        keepalive=false;
                                    }
                                } else if (method==0 && reqLine.startsWith("HEAD")) {
                                    cookies=null;
                                    gzip=false;
                                    ifmodifiedsincetime=0;
                                    method=1;
                                    // HEAD shares the GET dispatch; head=true tells handlers to
                                    // send headers and leave out the body.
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
                                    // Keeps the whole header line, name included; getCookie splits
                                    // on spaces, commas and semicolons, so the Cookie: token has
                                    // no '=' and is skipped. Only the last Cookie header of a
                                    // request is kept.
                                    if (reqLineLowerCase.startsWith("cookie:")) {
                                        cookies=new String(reqLine);
                                    } else if (reqLineLowerCase.startsWith("if-modified-since:")) {
                                        try {
                                            // Offset 18 is the length of if-modified-since:, so
                                            // the trimmed rest is the date; it becomes
                                            // milliseconds since the epoch for the freshness tests
                                            // in the static-file, pin-page and manifest code.
                                            ifmodifiedsincetime=DateUtils.parseDate(reqLine.substring(18).trim(), HTTP_DATE_FORMATS).getTime();
                                        } catch (Exception e) {
                                        }
                                    } else if (reqLineLowerCase.startsWith("accept-encoding:")) {
                                        // Any occurrence of gzip after the first character of the
                                        // line enables compressed replies; the match is
                                        // case-sensitive.
                                        if (reqLine.indexOf("gzip")>0) {
                                            gzip=true;
                                        }
                                    } else if (reqLineLowerCase.startsWith("connection:")) {
                                        // Any occurrence of close after the first character, as in
                                        // Connection: close, ends the connection after this
                                        // request.
                                        if (reqLine.indexOf("close")>0) {
                                            keepalive=false;
                                        }                                      
                                    } else if (reqLineLowerCase.startsWith("user-agent:")) {
                                        // Only the first User-Agent seen on a socket is stored;
                                        // useragent is reset per socket, not per request, so later
                                        // requests on the connection reuse it for redirects and
                                        // cache decisions.
                                        if (useragent==null)
                                            useragent=new String(reqLine);
                                    } else if (reqLineLowerCase.startsWith("host:")) {
                                        // Host value without the five-character name, trimmed;
                                        // used to build absolute Location headers.
                                        host=reqLine.substring(5).trim();
                                    } else if (reqLineLowerCase.startsWith("content-type:")) {
                                        // Offset 14 skips content-type: and one following
                                        // character, normally a space; the remainder is kept as
                                        // sent and handed to httpRaw and the POST proxy.
                                        contentType=reqLine.substring(14);
                                    } else if (reqLineLowerCase.startsWith("connection:")) {
                                        if (reqLine.indexOf("close")>0) {
                                            keepalive=false;
                                        }
                                    } else if (reqLineLowerCase.startsWith("content-length:")) {
                                        try {
                                            // Offset 16 skips content-length: and one space; a
                                            // value that does not parse as an integer gives 0, so
                                            // no body is read.
                                            contentLength=Integer.parseInt(reqLine.substring(16));
                                        } catch (Exception e){
                                            contentLength=0;
                                        }                                      
                                    }
                                } else {
                                    // Any other first line, such as another method or a stray
                                    // header line, ends the connection without a reply.
                                    keepalive=false;
                                    break;
                                }
                            }
                        }
                        
                        // GET and HEAD dispatch. The forms ending in ?keepalive:false keep the
                        // current keepalive value when the handler returns true and force a close
                        // when it returns false.
                        if (method==1){
                            // Verbose log line: active and total workers of this kind, the client
                            // address, the target and the version.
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
                            // Routes in this first group are reachable over plain HTTP from any
                            // address; each handler applies its own source or password checks.
                            if (filename.startsWith("/axis-cgi")) {
                                AxisDecoder.axisStreamEmulator(raw, out, addr, filename);
                                keepalive=false;
                            } else if (filename.startsWith("/x/camerarec")) {
                                // Everything after the first '?' is the query; without a '?'
                                // indexOf gives -1 and the whole target is passed.
                                setCameraRecordingTrigger(out, addr, secure, cookies, version, head, filename.substring(filename.indexOf("?")+1));
                            } else if (filename.startsWith("/x/vcall")) {
                                // Offset 8 drops /x/vcall but keeps the following '/' or '?',
                                // which pbxCall uses to choose the argument format.
                                pbxCall(out, addr, secure, cookies, version, head, filename.substring(8));
                                keepalive=false;
                            } else if (filename.startsWith("/x/httpcall")) {
                                // Offset 11 drops /x/httpcall and keeps the '?' or '/' that
                                // httpCall branches on.
                                httpCall(out, addr, secure, cookies, version, head, filename.substring(11));
                                keepalive=false;
                            } else if (filename.startsWith("/x/raw?")) {
                                // The raw handler's result becomes the new keepalive value, since
                                // user code writes the whole response itself.
                                keepalive=httpRaw(raw, out, null, addr, secure, cookies, version, head, gzip, contentType, filename.substring(7));
                            } else if (filename.startsWith("/x/haslaverelease")) {
                                haSlaveRelease(out, addr, version, head);
                                keepalive=false;
                            } else if (filename.startsWith("/x/hafileslist")) {
                                haFilesList(raw, out, addr, version, head, gzip);
                                keepalive=false;
                            } else if (filename.startsWith("/x/hafile/")) {
                                // The file name after /x/hafile/ is URL-decoded before haFile
                                // checks that it lies inside the working directory.
                                haFile(raw, out, addr, version, head, URLDecoder.decode(filename.substring(10),"UTF-8"));
                                keepalive=false;
                            } else if (filename.startsWith("/x/havarslist")) {
                                // The text after '?' is the timestamp for haVarsList; without a
                                // '?' the whole target is passed, fails to parse and gives 0.
                                haVarsList(raw, out, addr, version, head, gzip, filename.substring(filename.indexOf("?")+1));
                                keepalive=false;
                            } else if (filename.startsWith("/x/camera/")) {
                                // These camera routes need a '?': the part before it names the
                                // camera and the part after it carries the password, size and
                                // period parameters.
                                int qi=filename.indexOf("?");
                                keepalive=getCameraRemoteRequest(secure, raw, out, addr, version, head, filename.substring(0, qi), filename.substring(qi+1))?keepalive:false;
                            } else if (filename.startsWith("/x/camerastream/")) {
                                int qi=filename.indexOf("?");
                                keepalive=getCameraStreamRemoteRequest(secure, raw, out, addr, version, head, filename.substring(0, qi), filename.substring(qi+1))?keepalive:false;
                            } else if (documentPublicRootDirectory!=null&&filename.startsWith(documentPublicRootDirectory)) {
                                keepalive=getFile(raw,out,addr,version,head,gzip,this.documentRootDirectory,filename)?keepalive:false;
                            } else if (secure || Configuration.HTTPServerLowSecurityEnabled || addr.isLoopbackAddress()) {
                                // Any target ending in /raldabex.pem goes to getPem, which accepts
                                // only /x/raldabex.pem or /<urlkey>/raldabex.pem.
                                if (filename.endsWith("/raldabex.pem")) {
                                    keepalive=getPem(raw,out,addr,secure,cookies,version,useragent,head,gzip,filename)?keepalive:false;
                                } else if (filename.startsWith("/x/")) {
                                    // qi is the index just after '?', or 0 when there is none, so
                                    // substring(qi) yields the query or, without one, the whole
                                    // target.
                                    int qi=filename.indexOf("?")+1;
                                    if (filename.startsWith("/x/getcamera.")) {
                                        // Prefixes are tested in order; /x/getcamera. and
                                        // /x/getcamerastream. do not collide because the dot must
                                        // follow getcamera directly.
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
                                        // GET file commands carry all their arguments in the query
                                        // and pass no body.
                                        keepalive=fileServer(raw,out,documentRootDirectory,addr,secure,cookies,version,method,head,gzip,null,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/getlog?")) {
                                        keepalive=getLog(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/geteventserrors")) {
                                        // The events-errors handler gets null instead of the whole
                                        // target when there is no query.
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
                                        // The timestamp lies between the 17-character prefix and
                                        // the 9-character /file.wav: /x/getaudioforio/123/file.wav
                                        // yields 123. This form always closes the connection
                                        // afterwards.
                                        getAudioServerFile(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(17,filename.length()-9));
                                        keepalive=false;
                                    } else if (filename.startsWith("/x/getaudio?")) {
                                        keepalive=getAudioServerFile(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/getaudioqueue?")) {
                                        keepalive=getAudioServerQueue(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/draw.")) {
                                        // The image format lies between /x/draw. (8 characters)
                                        // and the '?', lower-cased: /x/draw.PNG?... gives png. The
                                        // '?' is required, since qi-1 marks the end of the format.
                                        keepalive=drawGraphic(raw,out,addr,secure,cookies,version,head,filename.substring(8, qi-1).toLowerCase(),filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/getsystemtime")) {
                                        keepalive=getSystemTime(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/setsystemtime?")) {
                                        keepalive=setSystemTime(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi))?keepalive:false;
                                    } else if (filename.startsWith("/x/getsystemstatus")) {
                                        keepalive=getSystemStatus(raw,out,addr,secure,cookies,version,head,gzip)?keepalive:false;
                                    } else if (filename.startsWith("/x/fxpxt/domino")) {
                                        // The three fxpxt routes differ only in the type code that
                                        // selects which hook table fxpXt searches.
                                        keepalive=fxpXt(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi),0)?keepalive:false;
                                    } else if (filename.startsWith("/x/fxpxt/contatto")) {
                                        keepalive=fxpXt(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi),1)?keepalive:false;
                                    } else if (filename.startsWith("/x/fxpxt/duelux")) {
                                        keepalive=fxpXt(raw,out,addr,secure,cookies,version,head,gzip,filename.substring(qi),2)?keepalive:false;
                                    } else {
                                        // An unknown /x/ command gets nothing back: a random pause
                                        // of up to five seconds, then the socket closes.
                                        Thread.sleep((long)(Math.random() * 5000.0));
                                        keepalive=false;
                                        break;
                                    }
                                } else if (filename.equals("/")) {
                                    // The bare root asks user code for a redirect target.
                                    keepalive=rootRedirect(raw,addr,secure,version,useragent,host,null)?keepalive:false;
                                } else if (filename.startsWith("/?")) {
                                    String query=filename.substring(2);
                                    // Text after /? is forwarded onto the redirect target, or null
                                    // when it is empty.
                                    keepalive=rootRedirect(raw,addr,secure,version,useragent,host,query.length()>0?query:null)?keepalive:false;                   
                                } else if (filename.indexOf(".raldabex.manifest")>0) {
                                    // The page path is the text between the leading '/' and the
                                    // last '/': /home/x.raldabex.manifest gives home.
                                    keepalive=manifestFile(raw,out,addr,secure,cookies,version,head,gzip,ifmodifiedsincetime,filename.substring(1,filename.lastIndexOf("/")))?keepalive:false;
                                } else if (checkPinName(filename)) {
                                    // The URL key part must be valid, or the client loopback,
                                    // before the pin page is served.
                                    if (checkUrlKey(filename, addr, false)) {
                                        allowcachemanifest=false;
                                        // The offline cache manifest is referenced only when
                                        // caching is enabled, the query lacks nocache, and the
                                        // User-Agent passes the version check.
                                        if (Configuration.OffLineCacheEnabled) {
                                            int i=filename.indexOf("?")+1;
                                            if (i>0) {
                                                allowcachemanifest=filename.substring(i).indexOf("nocache")==-1?checkUserAgentForPersistentCache(useragent):false;
                                            } else {
                                                allowcachemanifest=checkUserAgentForPersistentCache(useragent);
                                            }
                                        }
                                        // A ?nocontent query makes pinPage send headers only; a
                                        // false result closes the connection.
                                        if (!pinPage(raw,documentRootDirectory,addr,secure,cookies,version,allowcachemanifest,filename.contains("?nocontent"),head,gzip,ifmodifiedsincetime,filename,host))
                                            keepalive=false;
                                    } else {
                                        // Invalid URL key: random pause of up to five seconds, no
                                        // reply, connection closed.
                                        try { 
                                            Thread.sleep((long)(Math.random() * 5000.0));
                                        } catch (Exception e) {}
                                        keepalive=false;
                                        break;
                                    }
                                } else if (HTTPServer.checkDueluxURL(filename)) {
                                    key=getCookie(cookies, "key");
                                    if (key!=null && Access.checkFilesRequest(key, null, addr, secure, 0)==-5 && Access.checkAdmin(key)) {
                                        // The driver is looked up by the second path segment:
                                        // split("/") of /a/b/c gives "", a, b and c, so index 2 is
                                        // b.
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
                                    // Fallback static-file service: the query is removed and the
                                    // path URL-decoded before any lookup.
                                    key=getCookie(cookies, "key");
                                    int qi=0;
                                    if ((qi=filename.indexOf('?'))>0) {
                                        filename=filename.substring(0, qi);
                                    }
                                    filename=URLDecoder.decode(filename.replace('+', ' '), "UTF-8");
                                    // The file is served when the key passes checkFilesRequest
                                    // with any result other than -1, when it is an authentication
                                    // key, or for any name ending in icon.png or .ico, which need
                                    // no key at all.
                                    if ((key!=null && Access.checkFilesRequest(key, null, addr, secure, 0)!=-1) || filename.endsWith("icon.png") || filename.endsWith(".ico") || Access.isAuthenticationKey(key)) {
                                        // Skin sources are refused by isNotSkinWebFile: .hsc,
                                        // .hsm, text_*.txt, files under a code directory and
                                        // index.js; dot files pass here because the flag is false.
                                        if (isNotSkinWebFile(filename, false)) {
                                            contentType=util.guessContentTypeFromName(filename);
                                            theFile=new RaldabexFile(documentRootDirectory, filename);
                                            // Files reached through a link skip the path check;
                                            // any other file must resolve inside the document
                                            // root, or a SecurityException ends the connection
                                            // through the generic handler.
                                            if (!theFile.isLink())
                                                wwwPathSanityCheck(theFile.getFile());
                                            theData=theFile.getBytes();
                                            // Second chance for images: /home/img/a.png is retried
                                            // as /img/a.png at the root. A path already starting
                                            // with /img/ is not retried, because p must be greater
                                            // than 0.
                                            if (theData==null) {
                                                int p=filename.indexOf("/img/");
                                                if (p>0) {
                                                    theFile=new RaldabexFile(documentRootDirectory, filename.substring(p));
                                                    if (!theFile.isLink())
                                                        wwwPathSanityCheck(theFile.getFile());
                                                    theData=theFile.getBytes();
                                                }
                                            }
                                            if (theData != null) {
                                                // Header dates have one-second precision, so one
                                                // second of slack is allowed: a file modified 400 ms
                                                // after the second named in the header still counts
                                                // as unchanged. Without the header the value is 0
                                                // and any file modified after the first second of
                                                // the epoch is sent.
                                                if (theFile.lastModified()<=ifmodifiedsincetime+1000) {
                                                    out.write(version);
                                                    out.write(" 304 Not Modified\r\n");
                                                    out.write("Date: "+dateFormat.format(new Date())+"\r\n");
                                                    out.write("Last-Modified: "+dateFormat.format(new Date(theFile.lastModified()))+"\r\n");
                                                    out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n"); 
                                                    out.write("Cache-Control: no-cache\r\n\r\n");
                                                    out.flush();
                                                } else {
                                                    // Only text types over 500 bytes are compressed;
                                                    // otherwise gzip is cleared so no Content-Encoding
                                                    // header is written.
                                                    if (gzip && theData.length>500 && contentType.startsWith("text")) {
                                                        baos=new ByteArrayOutputStream();
                                                        gzos=new GZIPOutputStream(baos);
                                                        gzos.write(theData, 0, theData.length);
                                                        gzos.close();
                                                        theData=baos.toByteArray();
                                                    } else {
                                                        gzip=false;
                                                    }
                                                    // Headers are written only when the parsed version
                                                    // starts with HTTP; the body is sent either way.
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
                                                    // HEAD gets the headers with the real length but no
                                                    // body.
                                                    if (!head) {
                                                        raw.write(theData);
                                                        raw.flush();
                                                    }
                                                }
                                            } else {
                                                // Missing files are logged as security alerts with
                                                // the client address and path, then answered with a
                                                // small HTML 404 page.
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
                                // Plain HTTP from a non-loopback client while low security is off:
                                // no reply, and the connection closes.
                                keepalive=false;
                            }
                        } else if (method==2) {
                            // POST routes under /x/ follow the same HTTPS, low-security or
                            // loopback rule as GET.
                            if (filename.startsWith("/x/") && (secure || Configuration.HTTPServerLowSecurityEnabled || addr.isLoopbackAddress())) {
                                int qi=filename.indexOf("?")+1;
                                if (filename.startsWith("/x/files?")) {
                                    keepalive=fileServer(raw,out,documentRootDirectory,addr,secure,cookies,version,method,head,gzip,postStream,filename.substring(qi))?keepalive:false;
                                } else if (filename.startsWith("/x/wizard/domino?")) {
                                    // The domino wizard always answers with HTTP/1.1 as its
                                    // status-line version, whatever the request sent.
                                    keepalive=dominoWizard(raw,out,documentRootDirectory,addr,secure,cookies,"HTTP/1.1",method,head,gzip,postStream,filename.substring(qi))?keepalive:false;
                                } else if (filename.startsWith("/x/raw")) {
                                    // The stored body is wrapped as a stream for user code; the
                                    // query is null when there is no '?'.
                                    keepalive=httpRaw(raw, out, new BufferedInputStream(new ByteArrayInputStream(postStream)), addr, secure, cookies, version, head, gzip, contentType, qi>0?filename.substring(qi):null)?keepalive:false;
                                }
                            } else if (HTTPServer.IFTTTDriverName!=null && filename.startsWith("/ifttt/"+HTTPServer.IFTTTPassword)) {
                                int qi=filename.indexOf("?")+1;
                                keepalive=ifttt(raw,out,addr,secure,cookies,version,head,gzip, postStream,qi>0?filename.substring(qi):null)?keepalive:false;
                            } else if (HTTPServer.checkDueluxURL(filename)) {
                                key=getCookie(cookies, "key");
                                // Same administrator test as for the GET tool pages.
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
                                // Any other POST gets a random pause and no reply; keepalive false
                                // ends the request loop.
                                try { 
                                    Thread.sleep((long)(Math.random() * 5000.0));
                                } catch (Exception e) {}
                                keepalive=false;
                            }
                        }
                        // Resets the parser so the next line on this socket is read as a request
                        // line.
                        method=0;
                        // keep the connection open only while fewer than half of the threads are busy
                        if (!((connection.secure && (2*activeConnections[0]<numThreads[0])) || (!connection.secure && (2*activeConnections[1]<numThreads[1])))) {
                            keepalive=false;
                        }
                    }
                } catch (OutOfMemoryError oom) {
                    // Out-of-memory during a request is caught so the worker survives; it is
                    // logged after cleanup when verbose logging is on.
                    outOfMemoryError=true;
                } catch (Exception e) {
                    if (Configuration.verboseLog) {
                        raldabex.errorLog("HTTP Server - Generic exception in processor loop: "+e);
                    }
                    // Unexpected failures also get a random pause of up to five seconds before the
                    // socket closes.
                    Thread.sleep((long)(Math.random() * 5000.0));
                } finally {
                    // Each close step has its own try because any stream may still be null if
                    // setup failed.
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
                // Frees the slot under the lock processRequest uses, so a waiting client can be
                // admitted again.
                activeConnections[connection.secure?0:1]--;
            }
        } 
    }

	
	/**
	 * Server header value used by the redirect, pin page, login and logout helpers; other handlers
	 * write the same text literally.
	 */
	private final static String SERVER = "RALDABEX/3.9.0 BETA Build 0139 DEV 23";
	
	/**
	 * Reads exactly length bytes of POST body into memory, recording progress under key when key
	 * is not null. Returns an empty array for a non-positive length, or null after forgetting the
	 * key when the stream ends early, memory runs out or reading fails.
	 */
	private static byte[] postStreamReader(InputStream is, int length, String key) {
		try {
			if (length <= 0) return new byte[0]; // no body: nothing to read, no upload progress
			// length is positive here, so the buffer starts at the declared size and does not need
			// to regrow.
			ByteArrayOutputStream ba = length > 0 ? new ByteArrayOutputStream(length) : new ByteArrayOutputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			long t = 0;
			int b = 0;
			int step = 0;
			for (int i = 0; i < length; ++i) {
				b = bis.read();
				if (b == -1) {
					if (key != null) {
						uploadTableProgress.remove(key);
						uploadTableSize.remove(key);
						uploadTableTimestamp.remove(key);
					}
					return null;
				}
				ba.write(b);
				// progress is recorded about every 5% of the upload
				if (i >= step) {
					// Progress is written at byte 0 and then each time i reaches the next step of
					// length/20 bytes. Example: for 1000 bytes the updates fall at 0, 50, 100 up
					// to 950, twenty in all; below 20 bytes length/20 is 0, so every byte updates.
					step += length / 20;
					t = System.currentTimeMillis();
					if (key != null) {
						// The three tables change together under the progress table's lock, the
						// lock the cu command holds while reading them, so it never sees a
						// progress value without its size.
						synchronized (uploadTableProgress) {
							uploadTableProgress.put(key, Integer.valueOf(i));
							uploadTableSize.put(key, Integer.valueOf(length));
							uploadTableTimestamp.put(key, Long.valueOf(t));
						}
					}
				}
			}
			if (key != null) {
				synchronized (uploadTableProgress) {
					// Final progress equals the size, so cu reports 100 once the body is complete.
					uploadTableProgress.put(key, Integer.valueOf(length));
					// drop entries not updated for more than one hour
					Enumeration<String> e = uploadTableProgress.keys();
					while (e.hasMoreElements()) {
						String k = e.nextElement().toString();
						// The age is measured from t, this upload's last update time, not from the
						// clock at purge time.
						if (uploadTableTimestamp.get(k).longValue() < t - 3600000) {
							uploadTableProgress.remove(k);
							uploadTableSize.remove(k);
							uploadTableTimestamp.remove(k);
						}
					}
				}
			}
			return ba.toByteArray();
		}
		catch (OutOfMemoryError e) {
			if (key != null) {
				uploadTableProgress.remove(key);
				uploadTableSize.remove(key);
				uploadTableTimestamp.remove(key);
			}
			return null;
		}
		catch (Exception e) {
			if (key != null) {
				uploadTableProgress.remove(key);
				uploadTableSize.remove(key);
				uploadTableTimestamp.remove(key);
			}
			return null;
		}
	}
	
	/**
	 * Decides from the User-Agent whether to reference the offline cache manifest, using a minimum
	 * version per marker: after "iPhone OS" 3.1, after "Version/" or "CriOS/" (only with "Safari"
	 * present) 4.0 or 20.0, after "Firefox/" 3.5, after "Chrome/" 8.0, after "AppleWebKit/" on the
	 * three device names 535.2. The first marker found decides; a null header or any failure gives
	 * false.
	 */
	private static boolean checkUserAgentForPersistentCache(String header) {		
		try {
			int i = header.indexOf("iPhone OS");
			// i + 9 skips the marker text itself. Example: "iPhone OS 4_2 like" yields "4_2 like",
			// and vCompare against 3,1 is true because 4 > 3.
			if (i > 0) return vCompare(header.substring(i + 9), 3, 1);
			if (header.indexOf("Safari") > 0) {
				i = header.indexOf("Version/");
				if (i > 0) return vCompare(header.substring(i + 8), 4, 0);
				i = header.indexOf("CriOS/");
				if (i > 0) return vCompare(header.substring(i + 6), 20, 0);
			}
			i = header.indexOf("Firefox/");
			if (i > 0) return vCompare(header.substring(i + 8), 3, 5);
			i = header.indexOf("Chrome/");
			if (i > 0) return vCompare(header.substring(i + 7), 8, 0);
			// Last resort for device strings that carry only a WebKit build number.
			if (header.contains("iPhone") || header.contains("iPad") || header.contains("iPod")) {
				i = header.indexOf("AppleWebKit/");
				if (i > 0) return vCompare(header.substring(i + 12), 535, 2);
			}
			return false;
		}
		catch (Exception e) {
			return false;
		}
	}
	/**
	 * True when version, read as major then minor separated by '.', '_' or a space, is at least
	 * major.minor. Example: "3.6.2" against 3,5 is true since 3 equals 3 and 6 >= 5; "4" against
	 * 3,5 is true from the major alone; "3" against 3,5 has no minor part, throws and gives false.
	 */
	private static boolean vCompare(String version, int major, int minor) {
		try {
			String[] sa = version.trim().split("[._ ]");
			if (Integer.parseInt(sa[0]) > major) return true;
			if (Integer.parseInt(sa[0]) == major && Integer.parseInt(sa[1]) >= minor) return true;
			return false;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * True when the path before any '?' contains /pin. or /login. anywhere, as in /home/pin.abc or
	 * /login.abc; this is the old URL format.
	 */
	private static boolean checkPinName(String name) {
		try {
		int i = name.indexOf("?");
		if (i > 0) name = name.substring(0, i);
		i = name.indexOf("/pin.");
		if (i >= 0) return true;
		i = name.indexOf("/login.");
		if (i >= 0) return true;
		return false;
		}
		catch (Exception e) {
			return false;
		}
	}
	/**
	 * True for the new format: exactly two path segments, the first without a dot and the second
	 * either without a dot or containing .login after its first character. Examples: /k/home and
	 * /k/home.login match; /k/home.html and /k/a/b do not, the latter because split gives four
	 * parts.
	 */
	private static boolean checkPinNameNew(String name) {
		try {
		int i = name.indexOf("?");
		if (i > 0) name = name.substring(0, i);
		String[] sa = name.split("/");
		if (sa.length == 3 && sa[0].length() == 0 && sa[1].indexOf('.') == -1 && (sa[2].indexOf('.') == -1 || sa[2].indexOf(".login") > 0)) return true;
		return false;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Validates the URL key embedded in a pin URL with Access.keyCheck against Access.urlKey;
	 * loopback clients always pass. The new format takes the first path segment, the old one the
	 * text after /pin. or /login.: /home/pin.K checks K. Any failure gives false.
	 */
	private static boolean checkUrlKey(String name, InetAddress addr, boolean newformat) {
		try {
			int i = name.indexOf("?");
			if (i > 0) name = name.substring(0, i);
			if (newformat) {
				if (addr.isLoopbackAddress()) return true;
				String[] sa = name.split("/");
				return Access.keyCheck(sa[1], Access.urlKey);
			}
			else {
				i = name.indexOf("/pin.");
				if (i >= 0) {
					if (addr.isLoopbackAddress()) return true;
					return Access.keyCheck(name.substring(i + 5), Access.urlKey);
				}
				i = name.indexOf("/login.");
				if (i >= 0) {
					if (addr.isLoopbackAddress()) return true;
					return Access.keyCheck(name.substring(i + 7), Access.urlKey);
				}
				return false;
			}
		}
		catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Returns the value of the named cookie from a raw Cookie header line, or null. Tokens are
	 * split on runs of spaces, commas and semicolons and the value is everything after the first
	 * '='. Example: "Cookie: a=1; key=K=2" with name key gives K=2. A null header throws inside
	 * and also gives null.
	 */
	private static String getCookie(String cookieheader, String name) {
		try {
			String[] sa = cookieheader.split("[ ,;]+");
			for (int i = 0; i < sa.length; ++i) {
				String nv = sa[i].trim();
				int eq = nv.indexOf('=');
				if (eq != -1 && nv.substring(0, eq).equals(name)) return nv.substring(eq + 1);
			}
			return null;
		}
		catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Removes CR and LF so a value copied into a header, such as the Host header or a query in a
	 * Location, cannot end the line and add headers of its own.
	 */
	private static String headerText(String s) {
		return s.replaceAll("[\\r\\n]", "");
	}
	
	/**
	 * Sends a 302 to the root page chosen by userCode.WebRootRequestEvent; a null choice gets no
	 * reply, only a random pause of up to two seconds and a close.
	 */
	private static boolean rootRedirect(OutputStream raw, InetAddress addr, boolean secure, String version, String useragent, String host, String query) {
		try {
			String redirect = userCode.WebRootRequestEvent(addr, secure, useragent == null ? "" : useragent);
			if (redirect == null) {
				Thread.sleep((long)(Math.random() * 2000));
				return false;
			}
			Writer out = new OutputStreamWriter(raw, "UTF-8");
			out.write(version);
			out.write(" 302 Found\r\n");
			out.write("Location: ");
			if (redirect.contains("://"))
				out.write(headerText(redirect));
			else {
				out.write(secure ? "https://" : "http://");
				out.write(headerText(host));
				if (!redirect.startsWith("/")) out.write('/');
				out.write(headerText(redirect));
				if (query != null) {
					out.write('?');
					out.write(headerText(query));
				}
			}
			out.write("\r\n");
			out.write("Server: " + SERVER + "\r\n");
			// The body is the 8-byte word redirect, which matches the declared length.
			out.write("Content-length: " + 8 + "\r\n");
			out.write("Content-type: text/html\r\n\r\n");
			out.write("redirect");
			out.flush();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Serves a pin or login page, or the page index, for both URL formats. It parses the URL key
	 * and page path, asks Access.checkPinPageRequest for a mode, picks the template, then answers
	 * with a redirect between the pin and login forms, a headers-only reply, a 304 or the rendered
	 * page. Refusals return false after a random pause.
	 */
	private boolean pinPage(OutputStream raw, File docroot, InetAddress addr,
			boolean secure, String cookieheader, String version, boolean cachemanifest, boolean nocontent, boolean head, boolean gzip, long ifmodifiedsince,
			String filename, String host) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		try {
			String query;
			int i = filename.indexOf("?");
			if (i > 0) {
				query = filename.substring(i + 1);
				filename = filename.substring(0, i);
			}
			else query = null;
			String urlkey; String path;
			boolean pinurl; boolean newformat;
			i = filename.indexOf("/pin.");
			// Old format at the root: /pin.K gives key K and an empty page path.
			if (i == 0) {
				urlkey = filename.substring(5);
				path = "";
				pinurl = true;
				newformat = false;
			}
			else if (i > 0) {
				// Old format below a page: /home/pin.K gives key K and path home.
				urlkey = filename.substring(i + 5);
				path = filename.substring(1, i);
				pinurl = true;
				newformat = false;
			}
			else {
				i = filename.indexOf("/login.");
				if (i == 0) {
					urlkey = filename.substring(7);
					path = "";
					pinurl = false;
					newformat = false;
				}
				else if (i > 0) {
					urlkey = filename.substring(i + 7);
					path = filename.substring(1, i);
					pinurl = false;
					newformat = false;
				}
				else {
					// New format: a .login suffix marks the login form and is stripped, so
					// /K/home.login and /K/home both become urlkey K and path home, differing only
					// in pinurl.
					i = filename.indexOf(".login");
					if (i > 0) {
						pinurl = false;
						filename = filename.substring(0, i);
					}
					else pinurl = true;
					String[] sa = filename.split("/");
					// Paths such as /K or /K/a/b do not fit the new format and are refused after a
					// random pause.
					if (sa.length != 3) {
						Thread.sleep((long)(Math.random() * 5000));
						return false;
					}
					else {
						urlkey = sa[1];
						path = sa[2];
						newformat = true;
					}
				}
			}
			String key = getCookie(cookieheader, "key");
			int mode = Access.checkPinPageRequest(urlkey, key, path, addr, secure);
			// Only modes -5, -3, -2 and values of 0 or more are served; anything else is refused
			// after a random pause of up to five seconds.
			if (mode != -5 && mode != -3 && mode != -2 && ! (mode >= 0)) {
				Thread.sleep((long) (Math.random() * 5000));
				return false;
			}
			Writer out = new OutputStreamWriter(raw, "UTF-8");
			// Mode -3 prepares a new authentication key, which is then sent in a Set-Cookie header
			// on every reply form below.
			if (mode == -3) key = Access.prepareAuthentication();
			// A pin URL in mode -5 or a non-negative mode gets the page's index.hsm; every other
			// case gets pin.hsc from the page's skin.
			String fileName = (pinurl && (mode == -5 || mode >= 0)) ? path + "/index.hsm" : SystemState.getSkin(path) + "/pin.hsc";
			RaldabexFile theFile = new RaldabexFile(docroot, fileName);
			// A missing template is logged as a security alert and refused after a pause.
			if (theFile.getBytes() == null) {
				raldabex.errorLog("SECURITY ALERT: HTTP SERVER ERROR - REASON: FILE NOT FOUND - IP: " + addr.getHostAddress() + " FILE: " + filename);
				Thread.sleep((long)(Math.random() * 5000));
				return false;
			}
			byte[] theData;
			boolean redirect;
			// the request goes to the other one of the pin and login pages
			if (mode == -5 && ! pinurl || mode != -5 && ! (mode >= 0) && pinurl) {
				redirect = true;
				theData = "redirect".getBytes();
			}
			else {
				redirect = false;
				// The template is rendered per request with the key, path, query and cache flag;
				// unlike static files it is compressed whenever the client accepts gzip, with no
				// size threshold.
				theData = util.pageParser(theFile, urlkey, path, query, false, cachemanifest);
				if (gzip) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					GZIPOutputStream gzos = new GZIPOutputStream(baos);
					gzos.write(theData, 0, theData.length);
					gzos.close();
					theData = baos.toByteArray();
				}
			}
			if (version.startsWith("HTTP")) {
				out.write(version);
				if (nocontent) {
					// A nocontent request becomes headers only: head is forced so no body follows,
					// and the declared length is 0.
					head = true;
					long timestamp = SystemState.runTimeStampGet();
					out.write(" 200 OK\r\n");
					out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
					out.write("Last-Modified: " + dateFormat.format(new Date(timestamp)) + "\r\n");
					out.write("Server: " + SERVER + "\r\n");
					if (mode == -3) out.write("Set-Cookie: key=" + key + "; path=/; expires=" + "Thu, 31-Dec-2039 23:59:59 GMT" + "\r\n");
					out.write("Content-length: 0\r\n");
					out.write("Content-type: text/html; charset=UTF-8\r\n");
					out.write("Cache-Control: no-store, no-cache\r\n\r\n");
					out.flush();
				}
				else if (redirect) {
					out.write(" 302 Found\r\n");
					out.write("Location: ");
					out.write(secure ? "https://" : "http://");
					out.write(headerText(host));
					// The redirect swaps forms. New format: appending .login leads from pin to
					// login, while a login URL already had .login stripped and so leads back to
					// the plain pin URL. Old format: /home/pin.K becomes /home/login.K and the
					// reverse.
					if (newformat) {
						out.write(headerText(filename));
						if (pinurl)
							out.write(".login");
					}
					else if (pinurl)
						out.write(headerText(filename.replaceAll("pin\\.", "login.")));
					else
						out.write(headerText(filename.replaceAll("login\\.", "pin.")));
					if (query != null) {
						out.write('?');
						out.write(headerText(query));
					}
					out.write("\r\n");
					out.write("Server: " + SERVER + "\r\n");
					if (mode == -3) out.write("Set-Cookie: key=" + key + "; path=/; expires=" + "Thu, 31-Dec-2039 23:59:59 GMT" + "\r\n");
					out.write("Content-length: " + theData.length + "\r\n");
					out.write("Content-type: text/html; charset=UTF-8\r\n\r\n");
					out.flush();
				}
				else {
					long timestamp = SystemState.runTimeStampGet();					
					// Freshness comes from the system run timestamp rather than the template file,
					// with one second of slack for second-precision header dates.
					if (timestamp <= ifmodifiedsince + 1000) {
						out.write(" 304 Not Modified\r\n");
						out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
						out.write("Last-Modified: " + dateFormat.format(new Date(timestamp)) + "\r\n");
						out.write("Server: " + SERVER + "\r\n");
						out.write("Cache-Control: no-store, no-cache\r\n\r\n");
						out.flush();
					}
					else {
						out.write(" 200 OK\r\n");
						out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
						out.write("Last-Modified: " + dateFormat.format(new Date(timestamp)) + "\r\n");
						out.write("Server: " + SERVER + "\r\n");
						if (mode == -3) out.write("Set-Cookie: key=" + key + "; path=/; expires=" + "Thu, 31-Dec-2039 23:59:59 GMT" + "\r\n");
						out.write("Content-length: " + theData.length + "\r\n");
						out.write("Content-type: text/html; charset=UTF-8\r\n");
						if (gzip) out.write("Content-Encoding: gzip\r\n");
						out.write("Cache-Control: no-store, no-cache\r\n\r\n");
						out.flush();
					}
				}
			}
			// The body goes through raw after each header branch has flushed the Writer; with a
			// version not starting with HTTP only the body is sent.
			if (! head) {
				raw.write(theData);
				raw.flush();
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Handles /x/auth with query <pin> or <pin>*<puk>, anything from the first '.' dropped.
	 * Access.checkAuthenticationRequest returns null for failure, the word puk, or a new key
	 * stored in the key cookie; the body is then error, puk or authorized.
	 */
	private boolean pinAuthentication(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		int sep;
		if ((sep = query.indexOf('.')) > 0) query = query.substring(0, sep);
		try {
			String pin; String puk;
			// StringTokenizer skips empty fields, so 1234** is one token and 1234*5678 two; any
			// other count is refused after a pause.
			StringTokenizer st = new StringTokenizer(query, "*");
			int tok = st.countTokens();
			switch (tok) {
				case 1:
					pin = st.nextToken();
					puk = null;
					break;
				case 2:
					pin = st.nextToken();
					puk = st.nextToken();
					break;
				default:
					Thread.sleep((long)(Math.random() * 5000));
					return false;
			}
			// Non-HTTP versions are dropped before the credentials are checked.
			if (! version.startsWith("HTTP")) return false;
			String key = Access.checkAuthenticationRequest(puk, pin, getCookie(cookieheader, "key"), addr, secure);
			if (key == null) {
				// A failed check is answered only after a random pause of up to one second.
				Thread.sleep((long)(Math.random() * 1000));
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
				out.write("Server: " + SERVER + "\r\n");
				// Each Content-length is the literal body length: 5 for error, 3 for puk, 10 for
				// authorized; HEAD keeps the length but skips the body.
				out.write("Content-length: " + 5 + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (! head) out.write("error");
			}
			else if (key.equals("puk")) {
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
				out.write("Server: " + SERVER + "\r\n");
				out.write("Content-length: " + 3 + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (! head) out.write("puk");
			}
			else {
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
				out.write("Server: " + SERVER + "\r\n");
				out.write("Set-Cookie: key=" + key + "; path=/; expires=" + "Thu, 31-Dec-2039 23:59:59 GMT" + "\r\n");
				out.write("Content-length: " + 10 + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (! head) out.write("authorized");
			}
			out.flush();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Handles /x/logout: a query of exactly logout, after dropping the first '.' suffix, logs out;
	 * anything else is a reset, which also overwrites the key cookie with VOID and answers lock.
	 */
	private boolean pinLogout(Writer out, InetAddress addr, String cookieheader, String version, boolean head, String query) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		int sep;
		if ((sep = query.indexOf('.')) > 0) query = query.substring(0, sep);
		try {
			boolean reset = !query.equals("logout");
			// The logout takes effect before the version check, so it happens even when no reply
			// is written.
			Access.logoutRequest(getCookie(cookieheader, "key"), reset, addr);
			if (! version.startsWith("HTTP")) return false;
			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
			out.write("Server: " + SERVER + "\r\n");
			if (reset) {
				out.write("Set-Cookie: key=VOID; path=/; expires=" + "Thu, 31-Dec-2039 23:59:59 GMT" + "\r\n");
				out.write("Content-length: " + 4 + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (! head) out.write("lock");
			}
			else {
				out.write("Content-length: " + 6 + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (! head) out.write("logout");
			}
			out.flush();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Gate used by most handlers: true only when checkFilesRequest returns -5 for the key cookie
	 * and the given activity type. For 0 or more and for -2 it replies 200 with the body
	 * authenticate and returns false; any other value returns false after a random pause without a
	 * reply.
	 */
	private boolean authorizationCheck(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, int activitytype) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		try {
		int check = Access.checkFilesRequest(getCookie(cookieheader, "key"), null, addr, secure, activitytype); 
		if (check >= 0 || check == -2) {
			if (version.startsWith("HTTP")) {
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
				out.write("Server: " + SERVER + "\r\n");
				out.write("Content-length: " + 12 + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (! head) out.write("authenticate");
				out.flush();
			}
			return false;
		}
		else if (check != -5) {
			Thread.sleep((long)(Math.random() * 5000));
			return false;
		}
		else return true;
		}
		catch (Exception e) {
			return false;
		}
	}


	/**
	 * Checks the ACL for the caller's user id and address trust. When allowed it returns true and
	 * writes nothing; when denied it writes a 200 ack reply and returns false, and its callers
	 * here then return true, so a denied command looks accepted to the client.
	 */
	private boolean aclCheckAndResponse(String type, String expression, Writer out, String cookieheader, String version, InetAddress addr) {	
		SimpleDateFormat gmtFrmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz"); // date format
		boolean trusted = Access.isTrustedIP(addr);
		String key = getCookie(cookieheader, "key");
		String userid = Access.getUserId(key);
		if (acl.allowed(trusted, userid, type, expression)) return true;
		try {
			if(version.startsWith("HTTP")) { // send a MIME header
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write(new StringBuilder("Date: ").append(gmtFrmt.format(new Date())).append("\r\n").toString());
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-length: 3\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			}
			out.write("ack");
			out.flush();
		} catch (Exception err) {};
		return false;
	}
	
	/**
	 * Handles /x/iocommand?<name>=<value>.<suffix>: authorize, drop the last '.' part, check the
	 * io ACL, apply the value through SystemState.ioSet, log, and answer ack or error.
	 */
	private boolean ioCommand(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query) {
		SimpleDateFormat gmtFrmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz"); // date format
		boolean ret;
		int sep;
		String name,newst;
		int eqsep;
		if (!authorizationCheck(out,addr,secure,cookieheader,version,head,3)) return false;
		// HEAD requests are never executed.
		if (head) return false;
		// Only the last dot is cut, so dotted names survive; the client must always add a suffix,
		// or the last dotted part of the value would be lost.
		if ((sep=query.lastIndexOf('.'))>0) query=query.substring(0,sep); // strip off the last period and the characters after it
		try {
			eqsep=query.indexOf('=');
			name=query.substring(0,eqsep); newst=query.substring(eqsep+1);
			if (!aclCheckAndResponse("io", new StringBuilder(name).append("=").append(newst).toString(), out, cookieheader, version, addr)) return true;
			// flip toggles by the current state: 0/1 and off/on swap, up and down stop, offup and
			// offdown reverse, unknown goes off or, for device function 2, down, and a level
			// becomes off when above 0 and on at 0. Example: 35% flips to off; a state such as
			// stop fails to parse as a number and gives error without any change.
			if(newst.equals("flip")) {
				String iostate=SystemState.ioGet(name); 
				// For knx I/O the word flip itself is written.
				if(SystemState.ioGetType(name).equals("knx")) { SystemState.ioSet(name,newst); ret=true; }
				else {
					if(iostate!=null) { ret=true;
					   		if(iostate.equals("0")) SystemState.ioSet(name,"1");
					   		else if(iostate.equals("1")) SystemState.ioSet(name,"0");
					   		else if(iostate.equals("off")) SystemState.ioSet(name,"on");
					   		else if(iostate.equals("on")) SystemState.ioSet(name,"off");
					   		else if(iostate.equals("up")) SystemState.ioSet(name,"stop");
					   		else if(iostate.equals("down")) SystemState.ioSet(name,"stop");
					   		else if(iostate.equals("offup")) SystemState.ioSet(name,"down");
					   		else if(iostate.equals("offdown")) SystemState.ioSet(name,"up");
					   		else if(iostate.equals("unknown")) SystemState.ioSet(name, (SystemState.deviceFunctionGet(name) !=2) ? "off" : "down"); // unknown state: shutters go down, anything else is switched off
					   		else if(iostate.endsWith("%")) { 
								try {
									int dim=Integer.parseInt((iostate.substring(0,iostate.length()-1)));
									if(dim>0) SystemState.ioSet(name,"off");
									else SystemState.ioSet(name,"on");
								} catch (Exception ee) { ret=false; } 
							}
					   		else {
								try {
									int dim=Integer.parseInt(iostate);
									if(dim>0) SystemState.ioSet(name,"off");
									else SystemState.ioSet(name,"on");
								} catch (Exception ee) { ret=false; }
							}
					}
					else { SystemState.ioSet(name,"off"); ret=true; }
				}	
			}
			else if(newst.equals("3b1")) ret=iocommand3button(name, 1)==1;
			else if(newst.equals("3b2")) ret=iocommand3button(name, 2)==1;
			else if(newst.equals("3b3")) ret=iocommand3button(name, 3)==1;
			else { SystemState.ioSet(name,newst); ret=true; }
		}
		catch(Exception eee) { ret=false; }
		// The log line carries the query and the outcome; an exception anywhere above becomes
		// error.
		raldabex.messageLog(new StringBuilder().append("WEB I/O COMMAND [").append(query).append("]: ").append(ret?"[OK]":"[ERROR]").toString());
		try {
			if(version.startsWith("HTTP")) { // send a MIME header
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write(new StringBuilder("Date: ").append(gmtFrmt.format(new Date())).append("\r\n").toString());
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write(new StringBuilder("Content-length: ").append(ret?3:5).append("\r\n").toString());
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			}
			out.write(ret?"ack":"error");
			out.flush();
		} catch (Exception err1) { return false; };
		return true;
	}

	/**
	 * Maps a three-button press to a state and returns 1 when it acted, 0 otherwise. Device
	 * function 2 gets up, stop or down; function 11 is a dimmer stepped by 10 percent; knx I/O of
	 * either function receives the raw 3b<n> code. Other functions, or a dimmer in a state other
	 * than 0, off or a percentage, return 0.
	 */
	private static int iocommand3button(String name, int but) {
		int i;
		try {
			String iostate=SystemState.ioGet(name); 
			switch(SystemState.deviceFunctionGet(name)) {
				case 2:
					if(SystemState.ioGetType(name).equals("knx")) { SystemState.ioSet(name, new StringBuilder("3b").append(but).toString()); return 1; }
					switch(but) {
						case 1: SystemState.ioSet(name,"up"); return 1;
						case 2: SystemState.ioSet(name,"stop"); return 1;
						case 3: SystemState.ioSet(name,"down"); return 1;
					}
					break;
				case 11: // dimmers
					if(SystemState.ioGetType(name).equals("knx")) { SystemState.ioSet(name, new StringBuilder("3b").append(but).toString()); return 1; }
					// Dimmer level i: 0 for 0 or off, otherwise the number before %; a state such
					// as on returns 0, so the command reports error.
					if(iostate.equals("0") || iostate.equals("off")) i=0; else if(iostate.endsWith("%")) i=Integer.parseInt(iostate.substring(0,iostate.length()-1)); else return 0;
					switch(but) {
						case 1: // 10% decrement
							// Button 1 steps down by 10 with a floor of 10%: 35% becomes 25%, 15%
							// becomes 10%, and 10% or off stay unchanged while still returning 1.
							if(i>=20) { SystemState.ioSet(name, new StringBuilder().append(i-10).append("%").toString()); return 1; }
							if(i>10) { SystemState.ioSet(name,"10%"); return 1; }
							return 1;
						case 2: // toggle on/off
							if(i==0) { SystemState.ioSet(name,"on"); return 1; }
							SystemState.ioSet(name,"off"); return 1;
						case 3: // 10% increment
							// Button 3 steps up by 10 with a ceiling of 100%: 85% becomes 95%, 95%
							// becomes 100%, and 100% is left as it is.
							if(i<=90) { SystemState.ioSet(name, new StringBuilder().append(i+10).append("%").toString()); return 1; }
							if(i<100) SystemState.ioSet(name,"100%"); return 1;
					}
					break;
			}				
		}
		catch(Exception eee) { }
		return 0;
	}

	/**
	 * Handles /x/dmxcommand?ch*val*ch*val...: a value is a level, OFF (stored as -1) or ON, which
	 * recalls the channel's remembered level. If any ON appears and every ON channel remembers 0
	 * or less, all channels of the request go to 255. Example: 5*ON*6*ON with memories 128 and 0
	 * sets 128 and 0; with both 0 it sets 255 and 255.
	 */
	private boolean dmxCommand(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query) {
		SimpleDateFormat gmtFrmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz"); // date format
		StringBuffer logsb=new StringBuffer("WEB DMX COMMAND ");
		boolean ret;
		int sep;
		if (!authorizationCheck(out,addr,secure,cookieheader,version,head,3)) return false;
		if (head) return false;
		if ((sep=query.indexOf('.'))>0) query=query.substring(0,sep); // strip off the first period and the characters after it
		try {
			String[] sa=query.split("[*]");
			// One array slot per channel/value pair; an odd field count throws when the missing
			// value is read, giving error.
			int[] cha=new int[sa.length/2],sta=new int[sa.length/2];
			StringBuffer chsb=new StringBuffer(),stsb=new StringBuffer();
			boolean forcearmed=false,forceon=true;
			// The ACL is checked only for the first channel, as dmx.<channel>.
			if (!aclCheckAndResponse("io", new StringBuilder("dmx.").append(sa[0]).toString(), out, cookieheader, version, addr)) return true;
			for(int ii=0;ii<sa.length;ii=ii+2) {
				int ch=Integer.parseInt(sa[ii]),st;
				if (sa[ii+1].equalsIgnoreCase("ON")) {
					forcearmed=true;
					st=SystemState.dmxMemGet(ch);
					if (st>0) forceon=false;
				}
				else if (sa[ii+1].equalsIgnoreCase("OFF")) st=-1;
				else st=Integer.parseInt(sa[ii+1]);
				cha[ii/2]=ch; sta[ii/2]=st; 
				chsb.append(ch); chsb.append(" "); stsb.append((st==-1)?"OFF":st); stsb.append(" ");
			}
			if (forcearmed && forceon) for(int ii=0;ii<sta.length;ii++) sta[ii]=255;
			SystemState.dmxSet(cha,sta);
			logsb.append("CHANNELS [ ");logsb.append(chsb);logsb.append("] STATES [ ");logsb.append(stsb);logsb.append("]");
			ret=true;
		}
		catch(Exception eee) {
			logsb.append('[');logsb.append(query);logsb.append("]");
			ret=false; 
		}
		logsb.append(ret?": [OK]":": [ERROR]");
		raldabex.messageLog(logsb.toString());
		try {
			if(version.startsWith("HTTP")) { // send a MIME header
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write(new StringBuilder("Date: ").append(gmtFrmt.format(new Date())).append("\r\n").toString());
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write(new StringBuilder("Content-length: ").append(ret?3:5).append("\r\n").toString());
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			}
			out.write(ret?"ack":"error");
			out.flush();
		} catch (Exception err1) { return false; };
		return true;
	}

	/**
	 * Handles /x/location. Without all of lat=, lon= and alt= the query is a beacon report,
	 * otherwise a geographic fix. The key cookie must be known; an unknown key is logged and the
	 * connection closed without reply. The body is error when a beacon id is not configured and
	 * ack otherwise.
	 */
	private boolean locationNotification(OutputStream raw,Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query) {
		SimpleDateFormat gmtFrmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz"); // date format
		boolean ack=true;
		try {
			String key=getCookie(cookieheader, "key"),session;
			if (!Access.checkKeyPresence(key)) {
				raldabex.errorLog(new StringBuilder("LOCATION NOTIFICATION: KEY NOT FOUND: ").append(key).toString());
				return false;
			}
			// beacon zone notifications
			if (query.indexOf("lat=")<0 || query.indexOf("lon=")<0 || query.indexOf("alt=")<0) {
				// Beacon form: <id>=<distance>,<id>=<distance>[.<client>]; ids are URL-decoded and
				// upper-cased, distances upper-cased, and only configured ids are forwarded.
				String[] queryElems=query.split("[\\.]");
				String[] notifElems=queryElems[0].split("[,]");
				session=(queryElems.length>1)?new StringBuilder(String.valueOf(key)).append("/").append(queryElems[1]).toString():key; // if client id is present add it to the key part of the session
				for(int i=0;i<notifElems.length;i++) {
					int eqsep=notifElems[i].indexOf('=');
					String binId=URLDecoder.decode(notifElems[i].substring(0,eqsep),"UTF-8").toUpperCase();
					String distance=notifElems[i].substring(eqsep+1).toUpperCase();
					if(Configuration.BeaconsSet.contains(binId)) {
						SystemState.locationBeaconSetZone(session,addr.getHostAddress(),Access.getUserId(key),binId,distance);
					}
					else ack=false;
				}
			}
			// geographic coordinates
			else {
				// Geographic form: comma-separated name=value pairs; no '.' split is done here
				// because coordinates contain dots.
				String[] dataElems=query.split("[,]");
				try {
					String name,value;
					Double lat=null,lon=null,alt=null,speed=null,course=null,ah=null,av=null,as=null,ac=null;
					//use of wrapper classes instead of native data types to make null comparison possible
					String userId,clientId=null,locationId;
					Boolean background=false;
					for(int i=0;i<dataElems.length;i++) {
						String[] eachNotificationElement=dataElems[i].split("[=]");
						if (eachNotificationElement.length==2) {
							name=eachNotificationElement[0].trim();
							value=eachNotificationElement[1].trim();				
							if (name.equalsIgnoreCase("lat")) lat= Double.parseDouble(value);
							else if (name.equalsIgnoreCase("lon")) lon= Double.parseDouble(value);
							else if (name.equalsIgnoreCase("alt")) alt= Double.parseDouble(value);
							else if (name.equalsIgnoreCase("speed")) speed= Double.parseDouble(value);
							else if (name.equalsIgnoreCase("course")) course= Double.parseDouble(value);
							else if (name.equalsIgnoreCase("ah")) ah= Double.parseDouble(value);
							else if (name.equalsIgnoreCase("av")) av= Double.parseDouble(value);
							else if (name.equalsIgnoreCase("as")) as= Double.parseDouble(value);
							else if (name.equalsIgnoreCase("ac")) ac= Double.parseDouble(value);
							else if (name.equalsIgnoreCase("cid")) clientId=value;
							else if (name.equalsIgnoreCase("bg")) background=value.equals("1");
						}
					}
					// All nine numbers must be present; otherwise the fix is dropped and the reply
					// is still ack.
					if (lat!=null&&lon!=null&&alt!=null&&speed!=null&&course!=null&&ah!=null&&av!=null&&as!=null&&ac!=null) {
					ack=true;
					userId=Access.getUserId(key);
					session=(clientId!=null&&clientId.length()>0)?new StringBuilder(String.valueOf(key)).append("/").append(clientId).toString():key; // if client id is present add it to the key part of the session
					// The raw fix goes to user code first, then each configured location is
					// tested.
					userCode.LocationGeoEvent(session,addr.getHostAddress(),userId,lat,lon,alt,speed,course,ah,av,as,ac,background);
					for (int i=0;i<Configuration.GeoLocations.size();i++) {
						Object[] array=Configuration.GeoLocations.get(i);
						// Each configured entry is an array of id, latitude, longitude and radius.
						Double cfgLat = (Double)array[1],cfgLon = (Double)array[2],cfgRadius=(Double)array[3];
						Double distance= util.geoDistance(lat, lon, cfgLat, cfgLon);
						if (distance>=0) { // raise the event only for a valid distance
						locationId=(String)array[0];
						final String userIdenv=userId,locationIdenv=locationId;
						// Inside when the distance is within the radius plus the reported
						// horizontal accuracy. Example: radius 100, accuracy 20 and distance 110
						// count as inside.
						final int inside=(distance<=(cfgRadius+ah))?1:0;
						Runnable respRun= new Runnable() {
							public void run() {
								try {
									// The event name is LOCATIONGEO followed by user id and
									// location id, with 1 for inside and 0 for outside; it runs on
									// the shared pool so the reply is not held up.
									events.eventsExec(new StringBuilder("LOCATIONGEO").append(userIdenv).append(locationIdenv).toString(), inside, 0, null);
								} catch (Exception error){
									raldabex.errorLog(new StringBuilder("Exception in LOCATIONGEO event call: ").append(error).toString());
								}
							}
						};
						exec.execute(respRun);
						}
					}
					}
				} catch (Exception turnstileerr){
					// ignore data
				}
			}
			if(version.startsWith("HTTP")) { // send a MIME header
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write(new StringBuilder("Date: ").append(gmtFrmt.format(new Date())).append("\r\n").toString());
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write(new StringBuilder("Content-length: ").append(!ack?5:3).append("\r\n").toString());
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			}
			out.write(!ack?"error":"ack");
			out.flush();
		} catch (Exception err1) { return false; }
		return true;
	}

	/**
	 * Handles /x/cameracommand?<function>*<action>*<camera>.<suffix>: authorize, check the camera
	 * ACL as <name>=<function>.<action>, and answer ack when raldabex.cameraCommand returns more
	 * than 0.
	 */
	private boolean cameraCommand(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query) {
		SimpleDateFormat gmtFrmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz"); // date format
		boolean ret;
		int sep;
		if (!authorizationCheck(out,addr,secure,cookieheader,version,head,3)) return false;
		if (head) return false;
		if ((sep=query.lastIndexOf('.'))>0) query=query.substring(0,sep); // strip off the last period and the characters after it
		try {
			StringTokenizer st=new StringTokenizer(query,"*");
			if (st.countTokens()==3) {
				String function=st.nextToken(),action=st.nextToken();
				int camera=Integer.parseInt(st.nextToken())-1; // cameras are numbered from 1 but internal processing begins from 0
				if (!aclCheckAndResponse("camera", new StringBuilder(String.valueOf(Configuration.getCameraName(camera))).append("=").append(function).append(".").append(action).toString(), out, cookieheader, version, addr)) return true;
				ret=raldabex.cameraCommand(function,action,camera)>0;
			}
			else ret=false;			
		}
		catch(Exception eee) { ret=false; }
		try {
			if(version.startsWith("HTTP")) { // send a MIME header
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write(new StringBuilder("Date: ").append(gmtFrmt.format(new Date())).append("\r\n").toString());
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write(new StringBuilder("Content-length: ").append(ret?3:5).append("\r\n").toString());
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			}
			out.write(ret?"ack":"error");
			out.flush();
		} catch (Exception err1) { return false; }
		return true;
	}

	private boolean cameraMail(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query) {
		SimpleDateFormat gmtFrmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz"); // date format
		boolean ret;
		int sep;
		if (!authorizationCheck(out,addr,secure,cookieheader,version,head,3)) return false;
		if (head) return false;
		if ((sep=query.lastIndexOf('.'))>0) query=query.substring(0,sep); // strip off the last period and the characters after it
		try {
			StringTokenizer st=new StringTokenizer(query,"*");
			if (st.countTokens()==3) {
				String email=st.nextToken();
				int camera=Integer.parseInt(st.nextToken())-1; // cameras are numbered from 1 but internal processing begins from 0
				String cameraname=Configuration.getCameraName(camera);
				long frameid=Long.parseLong(st.nextToken());
				if (!aclCheckAndResponse("camera", new StringBuilder(String.valueOf(cameraname)).append("=mail").toString(), out, cookieheader, version, addr)) return true;
				Vector<String> bv=new Vector<String>(); bv.add(new StringBuilder().append("cam:").append(cameraname).append("#").append(frameid).toString());
				// The sender is raldabex@ followed by the public server name, and the subject
				// names the camera.
				util.sendMail(email, new StringBuilder().append("raldabex@").append(Configuration.publicServerName).toString(), new StringBuilder().append("RALDABEX").append(" - ").append(cameraname).toString(), bv);
				ret=true;
			}
			else ret=false;			
		}
		catch(Exception eee) { ret=false; }
		try {
			if(version.startsWith("HTTP")) { // send a MIME header
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write(new StringBuilder("Date: ").append(gmtFrmt.format(new Date())).append("\r\n").toString());
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write(new StringBuilder("Content-length: ").append(ret?3:5).append("\r\n").toString());
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			}
			out.write(ret?"ack":"error");
			out.flush();
		} catch (Exception err1) { return false; }
		return true;
	}

	/**
	 * Handles /x/cameravideo?<function>*...: frame*<camera>*<start> downloads one stored frame,
	 * create*<camera>*<start>*<end> starts building a video, progress reports that build, and
	 * download returns the finished MP4. Only fully successful replies return true; error replies
	 * return false and close the connection.
	 */
	private boolean cameraVideo(
			java.io.OutputStream raw, java.io.Writer out,
			java.net.InetAddress addr, boolean secure,
			String cookieheader, String version, boolean head, String query) {
		java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");

		if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 3))
			return false;

		if (head) return false;

		int sep;
		if ((sep = query.lastIndexOf('.')) > 0) query = query.substring(0, sep);
		try {
			java.util.StringTokenizer st = new java.util.StringTokenizer(query, "*");
			String function = st.nextToken();
			// countTokens counts what is left after the function name, so frame needs exactly two
			// more fields and create three.
			if (function.equals("frame") && st.countTokens() == 2) {
				int camera = Integer.parseInt(st.nextToken()) - 1;
				int framestart = Integer.parseInt(st.nextToken());
				if (!aclCheckAndResponse("camera", Configuration.getCameraName(camera)+"=download", out, cookieheader, version, addr))
					return true;
				CameraFrame f = SystemState.cameraRecGet(camera, framestart, 0, 0);
				String mime = f.mimetype;
				if (f.data != null) {
					if (version.startsWith("HTTP")) {
						out.write(version);
						out.write(" 200 OK\r\n");
						out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
						out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
						out.write("Content-length: " + f.data.length + "\r\n");
						// The attachment name is the camera's configured entry with .png for PNG
						// frames and .jpg for anything else.
						out.write("Content-disposition: attachment; filename=" + Configuration.Cameras.elementAt(camera) + ((mime.endsWith("/png"))?".png":".jpg") + "\r\n");
						out.write("Content-type: " + mime + "\r\n\r\n");
						out.flush();
					}
					if (!head) {
						raw.write(f.data);
						raw.flush();
					}
					return true;
				} else {
					out.write(version);
					out.write(" 200 OK\r\n");
					out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
					out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
					out.write("Content-length: 5\r\n");
					out.write("Content-type: text/plain\r\n");
					out.write("Cache-Control: no-store, no-cache\r\n\r\n");
					out.write("error");
					out.flush();
				}
				return false;
			} else if (function.equals("create") && st.countTokens() == 3) {
				int camera = Integer.parseInt(st.nextToken()) - 1;
				int framestart = Integer.parseInt(st.nextToken());
				int frameend = Integer.parseInt(st.nextToken());
				if (!aclCheckAndResponse("camera", Configuration.getCameraName(camera)+"=download", out, cookieheader, version, addr))
					return true;
				// Building starts here; the client follows it with progress and download requests.
				VideoGenerator.createVideoFromRecFrames(camera, framestart, frameend);
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-length: 3\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.write("ack");
				out.flush();
				return true;
			} else if (function.equals("progress") && st.countTokens() == 0) {
				String s = VideoGenerator.getProgress();
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-length: " + s.length() + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.write(s);
				out.flush();
				return true;
			} else if (function.equals("download") && st.countTokens() == 0) {
				String mime = "video/mp4";
				byte[] f = VideoGenerator.getFile();
				if (f != null) {
					if (version.startsWith("HTTP")) {
						out.write(version);
						out.write(" 200 OK\r\n");
						out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
						out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
						out.write("Content-length: " + f.length + "\r\n");
						out.write("Content-disposition: attachment; filename=rec.mp4\r\n");
						out.write("Content-type: video/mp4\r\n\r\n");
						out.flush();
					}
					if (!head) {
						raw.write(f);
						raw.flush();
					}
					return true;
				} else {
					out.write(version);
					out.write(" 200 OK\r\n");
					out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
					out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
					out.write("Content-length: 5\r\n");
					out.write("Content-type: text/plain\r\n");
					out.write("Cache-Control: no-store, no-cache\r\n\r\n");
					out.write("error");
					out.flush();
				}
			} else {
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-length: 5\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.write("error");
				out.flush();
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Handles /x/slimbutton?<button>@<player>: sends a player button through raldabex.slimButton
	 * and answers ack when it returns non-zero, error otherwise.
	 */
	private boolean slimButton(java.io.Writer out,
			java.net.InetAddress addr, boolean secure,
			String cookieheader, String version, boolean head, String query) {

		java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		String button;
		int ret = 0;
		int index;

		if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 3))
			return false;
		if (head) return false;
		int sep;
		if ((sep = query.indexOf('.')) > 0) query = query.substring(0, sep);
		try {
			java.util.StringTokenizer st = new java.util.StringTokenizer(query, "@");

			if (st.countTokens() == 2) {
				button = st.nextToken();
				index = Integer.parseInt(st.nextToken());
				ret = raldabex.slimButton(index, button);
				raldabex.messageLog("WEB MUSIC PLAYER [" + index + "]: "+button+(ret!=0?" [OK]":" [ERROR]"));
			} else {
				ret = 0;
			}
		} catch (Exception e) {
			ret = 0;
		}
		try {
			if (version.startsWith("HTTP")) {
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-length: " + ((ret==0)?5:3) + "\r\n");  //5 or 3
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			}
			out.write((ret==0)?"error":"ack");
			out.flush();
			return true;
		} catch (Exception e) {}
		return false;
	}

	/**
	 * Handles user commands from the web UI (rio false) and from rioSet (rio true). The query is
	 * <value>@<name>, or <k>@<v>@...@<name> for a form. It sets $ variables, lets plugins
	 * intercept, calls the user hooks by Configuration.userCommandMode, turns the returned string
	 * into the reply and fires a USER<name> event on the shared pool.
	 */
	private boolean virtualRemote(java.io.Writer out,
			java.net.InetAddress addr, boolean secure,
			String cookieheader, String version, boolean head, String query, boolean rio) {

		java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		String id;
		String rem;
		int virtualRemoteRet = 0;
		boolean noLog = false;
		boolean noEvent = false;
		boolean varRet = false;
		String retMessage = "ack";
		boolean returnDelay = false;

		if (!rio) {
			if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 3))
				return false;
		}
		if (head) return false;

		String sessionId;
		String userId;

		// Web form: the query splits on '.' into 2 or 3 parts; the first is the command and the
		// second the client id, making the session key/<client>. Other part counts are refused
		// without a reply.
		if (!rio) {
			//Check user
			String[] qa = query.split("[\\.]"); // .
			switch (qa.length) {
			case 2:
			case 3:
				query = qa[0];
				String key = getCookie(cookieheader, "key");
				sessionId = key + "/" +qa[1];
				userId = Access.getUserId(key);
				break;
			default:
				return false;
			}
		} else {
			// RIO calls have no session and run as the user !RIO.
			sessionId = null;
			userId = "!RIO"; //RIO user
		}

		try {
			int sep;
			// The last '@' separates the name from the value or fields: a@b@form1 gives name form1
			// and fields a and b.
			if ((sep = query.lastIndexOf('@')) >= 0) {
				id = java.net.URLDecoder.decode(query.substring(0, sep), "UTF-8");
				rem = java.net.URLDecoder.decode(query.substring(sep + 1), "UTF-8");
				// Fields are split from the raw text before decoding, so an encoded '@' inside a
				// value survives; the -1 limit keeps empty fields.
				String[] fields = query.substring(0, sep).split("@", -1); // @
				java.util.HashMap<String, String> hfields = null;
				if (!rio) {
					if (!aclCheckAndResponse("io", rem + "=" + id, out, cookieheader, version, addr))
						return true;
				} else {
					// A RIO request denied by the ACL returns true without writing anything.
					if (!acl.allowed(true, "!RIO", "io", rem + "=" + id))
						return true;
				}
				// A $ name sets variables: a single value sets the variable itself, pairs set
				// <name>.<key>. Example: x@1@y@2@$form sets $form.x to 1 and $form.y to 2, and
				// 5@$v sets $v to 5.
				if (rem.startsWith("$")) {
					if (fields.length != 1) {
						for (int i = 0; i<fields.length; i+=2) {
							SystemState.varSet(rem + "." + java.net.URLDecoder.decode(fields[i], "UTF-8"), java.net.URLDecoder.decode(fields[i+1], "UTF-8"));
							varRet = true;
						}
					} else {
						SystemState.varSet(rem, id);
						varRet = true;
					}
				}
				String userRet;
				// With more than one field the pairs become a map for form submission; an odd
				// count throws and the reply is error.
				if (fields.length > 1) {
					hfields = new java.util.HashMap<String, String>();
					for (int i = 0; i<fields.length; i+=2) {
						hfields.put(java.net.URLDecoder.decode(fields[i], "UTF-8"), java.net.URLDecoder.decode(fields[i+1], "UTF-8"));
					}
				}
				// A non-null plugin result means a plugin took the command: the user hooks are
				// skipped and no event is fired.
				if ((userRet = PluginsWrapper.interceptUserKeys(sessionId, userId, rem, id, hfields)) == null) {
					String pluginRet;
					// userCommandMode selects the hook signature: 4 passes session and user and
					// uses userSubmit for forms, 3 session and user, 2 user only, 1 name and
					// value; any other mode calls user.virtualRemote, whose negative result
					// suppresses the log.
					switch (Configuration.userCommandMode) {
						case 4:
							if (fields.length == 1) {
								userRet = user.userCommand(sessionId, userId, rem, id);
							} else {
								userRet = user.userSubmit(sessionId, userId, rem, hfields);
							}
							break;
						case 3:
							userRet = user.userCommand(sessionId, userId, rem, id);
							break;
						case 2:
							userRet = user.userCommand(userId, rem, id);
							break;
						case 1:
							userRet = user.userCommand(rem, id);
							break;
						default:
							userRet = null;
							virtualRemoteRet = user.virtualRemote(rem, id);
							if (virtualRemoteRet < 0) {
								noLog = true;
							}
							break;
					}
					if (fields.length == 1) {
						pluginRet = userCode.userCommand(sessionId, userId, rem, id);
					} else {
						pluginRet = userCode.userSubmit(sessionId, userId, rem, hfields);
					}
					// userCode's answer is used when the user hook gave null or an empty string.
					if (pluginRet != null && (userRet == null || userRet.length() == 0)) {
						userRet = pluginRet;
					}
				} else {
					noEvent = true;
				}
				if (userRet != null) {
					// A leading ! suppresses the log line and is removed before the prefixes below
					// are tested.
					if (userRet.startsWith("!")) {
						userRet = userRet.substring(1);
						noLog = true;
					}
					// page:, app:, copy: and share: answers become ack followed by a one-member
					// JSON object, page: also delaying the reply by 200 ms. error becomes the
					// error reply, and an answer that is itself a JSON object is sent after ack
					// and suppresses the event.
					if (userRet.startsWith("page:")) {
						returnDelay = true;
						org.json.JSONObject j = new org.json.JSONObject();
						j.put("page", userRet.substring(5));
						retMessage = "ack" + j.toString();
					} else if (userRet.startsWith("app:")) {
						org.json.JSONObject j = new org.json.JSONObject();
						j.put("app", userRet.substring(4));
						retMessage = "ack" + j.toString();
					} else if (userRet.startsWith("copy:")) {
						org.json.JSONObject j = new org.json.JSONObject();
						j.put("copy", userRet.substring(5));
						retMessage = "ack" + j.toString();
					} else if (userRet.startsWith("share:")) {
						org.json.JSONObject j = new org.json.JSONObject();
						j.put("share", userRet.substring(6));
						retMessage = "ack" + j.toString();
					} else if (userRet.equalsIgnoreCase("error")) {
						retMessage = "error";
					} else if (userRet.startsWith("{") && userRet.endsWith("}")) {
						noEvent = true;
						retMessage = "ack" + userRet;
					}
				}

				if (noEvent == false) {
					final String r,i,s;
					final boolean b, ret;
					// Copies go into final locals so the task can use them after this method has
					// returned.
					r = new String(rem);
					i = new String(id);
					s = sessionId==null?null:new String(sessionId);
					b = noLog;
					// The log reports ERROR only when no hook produced anything and the event call
					// also returned 0.
					ret = (userRet != null || virtualRemoteRet != 0 || varRet);

					Runnable task = new Runnable() {
						public void run() {
							try {
								int eventsRet = events.eventsExec("USER"+r, 0, 0, i, s);
								if (!b) raldabex.messageLog("WEB USER COMMAND [" + r + "]: "+i+(!ret&&eventsRet==0?" [ERROR]":" [OK]"));
							} catch (Exception e) {}
						}
					};
					exec.execute(task);
				}
			} else {
				retMessage = "error";
			}
		} catch (Exception e) {
			retMessage = "error";
		}
		try {
			if (version.startsWith("HTTP")) {
				// Replies that ask the client to open a page wait 200 ms before the header is
				// written.
				if (returnDelay) Thread.sleep(200);
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				// The length counts UTF-8 bytes because JSON answers may contain non-ASCII text.
				out.write("Content-length: " + retMessage.getBytes("UTF-8").length + "\r\n");
				out.write("Content-type: text/plain; charset=UTF-8\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			}
			out.write(retMessage);
			out.flush();
			return true;
		} catch (Exception e) {}
		return false;
	}

	/**
	 * Handles /x/nlp?<text>.<client>: passes the decoded text with session key/<client> and the
	 * user id to NLPEngine.languageProcessor and returns its answer as UTF-8 text. Queries with
	 * other than 2 or 3 dot-separated parts are refused without a reply.
	 */
	private boolean nlpRemote(java.io.Writer out,
			java.net.InetAddress addr, boolean secure,
			String cookieheader, String version, boolean head, String query) {

		java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		String text;
		String retMessage = "ack";

		if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 3))
			return false;

		if (head) return false;

		//Check user
		String[] qa = query.split("[\\.]"); // .
		switch (qa.length) {
		case 2:
		case 3:
			query = qa[0];
			String key = getCookie(cookieheader, "key");
			String sessionId = key + "/" +qa[1];
			String userId = Access.getUserId(key);
			try {
				text = java.net.URLDecoder.decode(query, "UTF-8");
				// The ACL entry tested is nlp=<text>.
				if (!aclCheckAndResponse("io", "nlp="+text, out, cookieheader, version, addr))
					return true;

				retMessage = NLPEngine.languageProcessor(sessionId, userId, text);
			} catch (Exception e) {
				retMessage = "error";
			}
			try {
				if (version.startsWith("HTTP")) {
					out.write(version);
					out.write(" 200 OK\r\n");
					out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
					out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
					out.write("Content-length: " + retMessage.getBytes("UTF-8").length + "\r\n");
					out.write("Content-type: text/plain; charset=UTF-8\r\n");
					out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				}
				out.write(retMessage);
				out.flush();
				return true;
			} catch (Exception e) {}
			return false;
		default:
			return false;
		}
	}

	/**
	 * Handles /x/irtrans?<command>@<id>: the last '@' splits command and device id, so commands
	 * may contain '@'; a query without '@' throws and gets error.
	 */
	private boolean irTrans(java.io.Writer out,
			java.net.InetAddress addr, boolean secure,
			String cookieheader, String version, boolean head, String query) {

		java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		String command;
		String irid;
		int ret = 0;

		if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 3))
			return false;
		if (head) return false;

		int sep;
		if ((sep = query.indexOf('.')) > 0) query = query.substring(0, sep);
		try {
			int s = query.lastIndexOf('@');
			command = java.net.URLDecoder.decode(query.substring(0, s), "UTF-8");
			irid = java.net.URLDecoder.decode(query.substring(s + 1), "UTF-8");
			if (!aclCheckAndResponse("io", irid+"="+command, out, cookieheader, version, addr))
				return true;

			ret = raldabex.irtransCommand(irid, command) == 1 ? 1 : -1; // 0 is its error
			raldabex.messageLog("WEB IRTRANS [" + irid + "]: "+command+(ret!=-1?" [OK]":" [ERROR]"));
		} catch (Exception e) {
			ret = -1;
		}
		try {
			if (version.startsWith("HTTP")) {
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-length: " + ((ret==-1)?5:3) + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			}
			out.write((ret==-1)?"error":"ack");
			out.flush();
			return true;
		} catch (Exception e) {}
		return false;
	}

	
	/**
	 * Handles /x/timers?<action>*<name>*<HHMM>*<duration>*<days>: sets a user timer, then enables
	 * it when action is 1 and disables it otherwise. Example: 0730 gives hour 7 and minute 30. The
	 * reply is ack when userTimerSetMode returns non-zero.
	 */
	private boolean userTimers(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query) {
		
		SimpleDateFormat dateFormat = new SimpleDateFormat ("EEE, dd MMM yyyy HH:mm:ss zzz");
		StringTokenizer st;
		int ret = 0;
		
		if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 3)) return false;
		if (head) return false;

		/*===============================================================================*
		 *	PROCESS USER TIMER CONTROL REQUEST                                           *
		 *===============================================================================*/		
		
		int sep = query.indexOf('.');
		if (sep > 0) query = query.substring(0, sep);
		try {
			
			st = new StringTokenizer (query, "*");
			// StringTokenizer drops empty fields, so all five must be non-empty.
			if (st.countTokens() == 5)
			{
				int action = Integer.parseInt(st.nextToken());
				String name = st.nextToken();
				String times = st.nextToken();
				int duration = Integer.parseInt(st.nextToken());
				String days = st.nextToken();
				
				// WEB USER RBAC CHECK: TIMER - RETURN ERROR MESSAGE IF ACCESS IS DENIED
				if (!aclCheckAndResponse("timer", name + "=" + action, out, cookieheader, version, addr)) return true;
				
				// CREATE TIMER AND PREPARE SUCCESS REPLY
				if (SystemState.userTimerSet(name, Integer.parseInt(times.substring(0,2)), Integer.parseInt(times.substring(2,4)), duration, days) == 1)
					ret = SystemState.userTimerSetMode(name, action==1);
			}
		}
		catch (Exception e) {} // error return
		
		/*===============================================================================*
		 *	FORMAT AND RETURN REPLY VIA HTTP                                             *
		 *===============================================================================*/
		
		try {
			
			if (version.startsWith("HTTP"))
			{
				out.write(version); out.write(" 200 OK\r\n"); // ASSUME OK
				out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-length: " + (ret==0?5:3) + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			}
			out.write(ret==0?"error":"ack");
			out.flush();
			
			// Logged after the reply; a failed write skips the log line.
			raldabex.messageLog( "WEB TIMER COMMAND [" + query + "]: " + (ret!=0?" [OK]":" [ERROR]") );
			return true;
		}
		catch (Exception e) {} // error return
		
		return false;
	}
	
	/**
	 * Serves a file below the public directory to trusted addresses only. The path must resolve
	 * inside the document root unless it is a link, and missing files get a logged 404 page.
	 */
	private boolean getFile(OutputStream raw, Writer out, InetAddress addr, String version, boolean head, boolean gzip, File documentRootDirectory, String filename) {

		SimpleDateFormat dateFormat = new SimpleDateFormat ("EEE, dd MMM yyyy HH:mm:ss zzz");
		
		/*===============================================================================*
		 *	CHECK CONFIGURATION HTTP SECURITY SETTINGS                                   *
		 *===============================================================================*/		
		
		try {
		
			// Untrusted addresses get no reply, only a ten-second pause before the connection
			// closes.
			if (!Access.isTrustedIP(addr)) {
				Thread.sleep(10000);
				return false;
			}
			
		
			/*===============================================================================*
			 *	GET FILE CONTENT                                                             *
			 *===============================================================================*/			
			
			String contentType = util.guessContentTypeFromName(filename);
			RaldabexFile publicFile = new RaldabexFile(documentRootDirectory, filename);
			if (!publicFile.isLink())
				wwwPathSanityCheck(publicFile.getFile());
			byte[] theData = publicFile.getBytes();
		
			if (theData != null) {
				
				/*===============================================================================*
				 *	GZIP COMPRESSION FOR TEXT DATA                                               *
				 *===============================================================================*/
		
				if (gzip && theData.length > 500 && contentType.startsWith("text")) { // use gzip compression
					// Text types over 500 bytes are compressed when the client accepts gzip.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					GZIPOutputStream gzos = new GZIPOutputStream(baos);
					gzos.write(theData, 0, theData.length);
					gzos.close();
					theData = baos.toByteArray();
				}
				else gzip = false; // no gzip compression
				
				/*===============================================================================*
				 *	RETURN HTTP HEADER [OPTIONAL] AND CONTENT                                    *
				 *===============================================================================*/
				
				if (version.startsWith("HTTP")) {
					out.write(version); out.write(" 200 OK\r\n");
					out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
					out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
					out.write("Content-length: " + theData.length + "\r\n");
					if (gzip) out.write("Content-Encoding: " + "gzip\r\n");
					out.write("Content-type: " + contentType + "\r\n\r\n");
					out.flush();
				}
				if (!head) {
					raw.write(theData);
					raw.flush();
				}
			}
			else {
				raldabex.errorLog("SECURITY ALERT: HTTP SERVER ERROR - REASON: FILE NOT FOUND - IP: " + addr.getHostAddress() + " FILE: " + filename );
				
				StringBuffer so = new StringBuffer();
				so.append("<HTML>\r\n");
				so.append("<HEAD><TITLE>File Not Found</TITLE>\r\n");
				so.append("</HEAD>\r\n");
				so.append("<BODY>");
				so.append("<H1>HTTP Error 404: File Not Found</H1>\r\n");
				so.append("</BODY></HTML>\r\n");
				if (version.startsWith("HTTP")) {
					out.write(version); out.write(" 404 File Not Found\r\n"); // not found, return HTTP error
					out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
					out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
					out.write("Content-length: " + so.length() + "\r\n");
					out.write("Content-type: text/html\r\n\r\n");
				}
				out.write(so.toString());
				out.flush();
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Handles /x/getcamera. and /x/getcamera64. single-frame requests with 2 to 5 '*' fields,
	 * [id*]index*camera[*width*height]. The camera is a 1-based number, gridN for a camera grid,
	 * or a configured name. index above 0 selects a recorded frame, 0 the live image, below 0 a
	 * grid. The reply is the image, or for base64 a data URI sent as text.
	 */
	private boolean getCamera(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query, boolean base64) {
		
		SimpleDateFormat dateFormat = new SimpleDateFormat ("EEE, dd MMM yyyy HH:mm:ss zzz");
		
		/*===============================================================================*
		 *	AUTHORIZATION CHECK                                                          *
		 *===============================================================================*/
		
		// WEB USER FUNCTION ACCESS CHECK - RETURN ERROR MESSAGE IF ACCESS IS DENIED
		if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 2)) return false;
		
		/*===============================================================================*
		 *	PROCESS CAMERA CONTROL REQUEST                                               *
		 *===============================================================================*/
		
		String queryid = null;
		long index = 0;
		int camera = -1;
		int width = 0;
		int height = 0;
		
		int sep = query.indexOf('.');
		if (sep > 0) query = query.substring(0, sep);
		try {
			String[] sa = query.split("\\*");
			// Field layout by count: 5 = id, index, camera, width, height; 4 = index, camera,
			// width, height; 3 = id, index, camera; 2 = index, camera. Other counts keep the
			// defaults: live image, camera -1 and size 0.
			switch (sa.length) {
				case 5: queryid = sa[0];
				index = Long.parseLong(sa[1]);
				try { 
					camera = Integer.parseInt(sa[2]) - 1;
				} catch (Exception e) { 
					// A non-numeric camera field of the form gridN selects grid N and forces index
					// -1; other text is looked up as a camera name. Example: grid2 gives camera 1
					// and index -1.
					if (sa[2].toLowerCase().startsWith("grid")) {
						camera = Integer.parseInt(sa[2].substring(4)) - 1;
						index = -1;
					}
					else {
						camera = Configuration.getCameraIndex(sa[2]); 
					}
				}
				width = Integer.parseInt(sa[3]);
				height = Integer.parseInt(sa[4]); break;
				case 4: index = Long.parseLong(sa[0]); 
				try { 
					camera = Integer.parseInt(sa[1]) - 1;
				} catch (Exception e) {
					if (sa[1].toLowerCase().startsWith("grid")) {
						camera = Integer.parseInt(sa[1].substring(4)) - 1;
						index = -1;
					}
					else {
						camera = Configuration.getCameraIndex(sa[1]); 
					}
				}
				width = Integer.parseInt(sa[2]);
				height = Integer.parseInt(sa[3]); break;
				case 3: queryid = sa[0];
				index = Long.parseLong(sa[1]); 
				try { 
					camera = Integer.parseInt(sa[2]) - 1;
				} catch (Exception e) {
					if (sa[2].toLowerCase().startsWith("grid")) {
						camera = Integer.parseInt(sa[2].substring(4)) - 1;
						index = -1;
					}
					else {
						camera = Configuration.getCameraIndex(sa[2]); 
					}
				} break;
				case 2: index = Long.parseLong(sa[0]); 
				try { 
					camera = Integer.parseInt(sa[1]) - 1;
				} catch (Exception e) {
					if (sa[1].toLowerCase().startsWith("grid")) {
						camera = Integer.parseInt(sa[1].substring(4)) - 1;
						index = -1;
					}
					else {
						camera = Configuration.getCameraIndex(sa[1]); 
					}
				} break;
			}
		}
		catch (Exception e) { // error return
			// Any parse failure resets every field to its default.
			queryid = null;
			index = 0;
			camera = -1;
			width = 0;
			height = 0;
		}
		
		/*===============================================================================*
		 *	FORMAT AND RETURN REPLY VIA HTTP                                             *
		 *===============================================================================*/
		
		try {
			
			CameraFrame frame;
			// index chooses the source: a recorded frame, the live image, or a grid.
			if (index > 0) frame = SystemState.cameraRecGet(camera, index, width, height);
			else if (index == 0) frame = SystemState.cameraGet(camera, width, height);
			else frame = SystemState.cameraGridGet(camera, width, height);
			
			// A missing frame gets a 404 page, whose body is skipped for HEAD.
			if (frame == null) {
				StringBuffer so = new StringBuffer();
				so.append("<HTML>\r\n");
				so.append("<HEAD><TITLE>File Not Found</TITLE>\r\n");
				so.append("</HEAD>\r\n");
				so.append("<BODY>");
				so.append("<H1>HTTP Error 404: File Not Found</H1>\r\n");
				so.append("</BODY></HTML>\r\n");

				out.write(version); out.write(" 404 File Not Found\r\n"); // not found, return HTTP error
				out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-length: " + so.length() + "\r\n");
				out.write("Content-type: text/html\r\n\r\n");
				if (!head) {
					out.write(so.toString());
				}
				out.flush();
			}
			else {
				
				if (base64) {
					out.write(version); 
					// An empty frame date is sent as status 204 with the frame still following.
					out.write(frame.date.length() > 0?" 200 OK\r\n":" 204 OK\r\n"); // ASSUME OK
					out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
					out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
					// Frames at least 100 pixels wide also set a frametime.<key> cookie with the
					// URL-encoded frame date; the key is the query id, else gridN or the camera
					// name.
					if (width >= 100) {
						out.write("Set-Cookie: frametime.");
						if (queryid == null) {
							if (index < 0) { out.write("grid"); out.write(Integer.toString(camera+1)); }
							else { out.write(Configuration.getCameraName(camera)); }
						}
						else out.write(queryid);
						
						out.write("=");
						out.write(URLEncoder.encode(frame.date, "UTF-8"));
						out.write("; path=/\r\n");
					}
					// Base64 replies over 2000 raw bytes are compressed when the client accepts
					// gzip; the whole data URI is built in memory first.
					if (gzip && frame.data.length > 2000) {
						byte[] data64 = Base64.encodeBase64(frame.data);
						byte[] responseHeader = ("data:" + frame.mimetype + ";base64,").getBytes();
						byte[] response = new byte[responseHeader.length + data64.length];
						System.arraycopy(responseHeader, 0, response, 0, responseHeader.length);
						System.arraycopy(data64, 0, response, responseHeader.length, data64.length);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						GZIPOutputStream gzos = new GZIPOutputStream(baos);
						gzos.write(response, 0, response.length);
						gzos.close();
						byte[] data = baos.toByteArray();
						out.write("Content-length: " + data.length + "\r\n");
						out.write("Content-Encoding: " + "gzip\r\n");
						out.write("Content-type: " + "text/plain\r\n");
						out.write("Cache-Control: no-store, no-cache\r\n\r\n");
						out.flush();
						if (!head) {
							raw.write(data);
							raw.flush();
						}
					}
					else {
						byte[] data64 = Base64.encodeBase64(frame.data);
						// Uncompressed length is 13 for the fixed texts data: (5) and ;base64,
						// (8), plus the MIME type and the encoded data. Example: image/jpeg, 10
						// characters, with 4000 encoded bytes gives 4023.
						out.write("Content-length: " + (13 + frame.mimetype.length() + data64.length) + "\r\n");
						out.write("Content-type: " + "text/plain\r\n");
						out.write("Cache-Control: no-store, no-cache\r\n\r\n");
						out.flush();
						if (!head) {
							out.write("data:");
							out.write(frame.mimetype);
							out.write(";base64,");
							out.flush();
							raw.write(data64);
							raw.flush();
						}
					}
				}
				else {
					// Plain image reply with the frame's own MIME type.
					out.write(version); 
					out.write(frame.date.length() > 0?" 200 OK\r\n":" 204 OK\r\n"); // ASSUME OK
					out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
					out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
					if (width >= 100) {
						out.write("Set-Cookie: frametime.");
						if (queryid == null) {
							if (index < 0) { out.write("grid"); out.write(Integer.toString(camera+1)); }
							else { out.write(Configuration.getCameraName(camera)); }
						}
						else out.write(queryid);
						out.write("=");
						out.write(URLEncoder.encode(frame.date, "UTF-8"));
						out.write("; path=/\r\n");
					}
					out.write("Content-length: " + frame.data.length + "\r\n");
					out.write("Content-type: " + frame.mimetype + "\r\n");
					out.write("Cache-Control: no-store, no-cache\r\n\r\n");
					out.flush();
					
					if (!head) {
						raw.write(frame.data);
						raw.flush();
					}
				}

			}
			return true;
		}
		catch (Exception e) {} // error return
		
		return false;
	}

	/**
	 * Streams live images as multipart/x-mixed-replace until the stream is stopped, writing fails
	 * or no frame comes back. The query is <fields>.<client>, fields being id*index*camera with
	 * optional width*height and frame period. The stream is registered under key/<client> and id
	 * so controlCameraStream can stop or switch it; the method always returns false.
	 */
	private boolean getCameraStream(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query) {
		
		SimpleDateFormat dateFormat = new SimpleDateFormat ("EEE, dd MMM yyyy HH:mm:ss zzz");
		
		/*===============================================================================*
		 *	AUTHORIZATION CHECK                                                          *
		 *===============================================================================*/
		
		String queryid = null;
		long index = 0;
		int camera = -1;
		int width = 0;
		int height = 0;
		long camid = Long.MIN_VALUE;
		int frameperiod = Configuration.CamerasRefreshMillis;
		
		// WEB USER FUNCTION ACCESS CHECK - RETURN ERROR MESSAGE IF ACCESS IS DENIED
		if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 2)) return false;
		
		/*===============================================================================*
		 *	PROCESS CAMERA STREAM REQUEST                                                *
		 *===============================================================================*/
		
		String[] qa = query.split("[\\.]");
		// Only 2 or 3 dot-separated parts are served; anything else returns false with no reply
		// and nothing registered.
		switch (qa.length) {
			case 3:
			case 2: String sessionid = getCookie(cookieheader, "key") + "/" + qa[1];
			query = qa[0];
			
			try {
				String[] sa = query.split("\\*");
				// Cases fall through: 6 fields read the period and then share the 5-field layout,
				// 4 fields read the period and then share the 3-field layout.
				switch (sa.length) {
					case 6: frameperiod = Integer.parseInt(sa[5]);
					case 5: queryid = sa[0];
					index = Long.parseLong(sa[1]);
					// camid is the 1-based camera number, negated for a grid (index below 0);
					// camera becomes the 0-based index used for lookups.
					camid = camera = Integer.parseInt(sa[2]);
					if (index < 0) camid = -camid;
					camera--;
					width = Integer.parseInt(sa[3]);
					height = Integer.parseInt(sa[4]); break;
					case 4: frameperiod = Integer.parseInt(sa[3]);
					case 3: queryid = sa[0];
					index = Long.parseLong(sa[1]);
					camid = camera = Integer.parseInt(sa[2]);
					if (index < 0) camid = -camid;
					camera--;
					break;
				}
				// The period can be lengthened beyond the configured refresh time but never
				// shortened below it.
				if (frameperiod < Configuration.CamerasRefreshMillis) frameperiod = Configuration.CamerasRefreshMillis;
			}
			catch (Exception e) { // error return
				index = 0;
				camera = -1;
				camid = Long.MIN_VALUE;
				width = 0;
				height = 0;
			}
			
			try {
				CameraFrame frame;
				if (index > 0) frame = null; // recorded frames are not streamed
				else if (index == 0) frame = SystemState.cameraGet(camera, width, height);
				else frame = SystemState.cameraGridGet(camera, width, height);
				if (frame == null) {
					StringBuffer so = new StringBuffer();
					so.append("<HTML>\r\n");
					so.append("<HEAD><TITLE>File Not Found</TITLE>\r\n");
					so.append("</HEAD>\r\n");
					so.append("<BODY>");
					so.append("<H1>HTTP Error 404: File Not Found</H1>\r\n");
					so.append("</BODY></HTML>\r\n");
					
					out.write(version); out.write(" 404 File Not Found\r\n"); // not found, return HTTP error
					out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
					out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
					out.write("Content-length: " + so.length() + "\r\n");
					out.write("Content-type: text/html\r\n\r\n");
					if (!head) {
						out.write(so.toString());
					}
					out.flush();
				}
				else {
					
					// INITIALIZE - MAKE CAMERA STREAM REQUEST
					SystemState.setVideoStreamStatus(sessionid, queryid, camid);
					long authtimestamp = System.currentTimeMillis();
					long frametimestamp = authtimestamp;
					
					out.write(version); out.write(" 200 OK\r\n");
					out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
					out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
					out.write("Connection: close\r\n");
					out.write("Content-type: multipart/x-mixed-replace; boundary=hsycoserverboundary\r\n\r\n");
					while (frame != null) {
						out.write("\r\n--hsycoserverboundary\r\n");
						out.write("Content-length: " + frame.data.length + "\r\n");
						out.write("Content-type: " + frame.mimetype + "\r\n\r\n");
						out.flush();
						
						raw.write(frame.data);
						raw.flush();
						long t = System.currentTimeMillis();
						// Fixed-rate pacing: with a 500 ms period, a frame sent 120 ms after its
						// slot sleeps 380 ms and the next slot is 500 ms later; a frame that took
						// 700 ms resets the schedule to now instead of sleeping.
						if (t < frametimestamp + frameperiod) {
							Thread.sleep(frametimestamp + frameperiod - t);
							frametimestamp = frametimestamp + frameperiod;
						}
						else frametimestamp = t;
						
						// Authorization is checked again at most once a minute, so a revoked key
						// ends the stream.
						if (t > authtimestamp + 60000) {
							if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 2)) return false;
							authtimestamp = t;
						}
						
						long currentcamid = SystemState.checkVideoStreamStatus(sessionid, queryid);
						// Long.MIN_VALUE means the stream was stopped; a different value switches
						// the camera, negative values selecting grid -value.
						if (currentcamid == Long.MIN_VALUE) frame = null;
						else {
							if (currentcamid != camid) {
								camid = currentcamid;
								if (currentcamid < 0) { index = -1; camera = (int) -currentcamid - 1; }
								else { index = 0; camera = (int) currentcamid - 1; }
							}
							if (index == 0) frame = SystemState.cameraGet(camera, width, height);
							else frame = SystemState.cameraGridGet(camera, width, height);
						}
					}
				}
			}
			catch (Exception e) {} // error return
			// The registration is removed however the stream ended, including after write errors.
			SystemState.deleteVideoStreamStatus(sessionid, queryid); // FINALIZE - TERMINATE CAMERA STREAM REQUEST(S)
		}
		return false;
	}

	// ==================================================================================================
	// Controls the status of an asynchronous video stream (stop or reset)
	// ==================================================================================================
	private boolean controlCameraStream(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query) {
		// Timestamp formatter
		SimpleDateFormat Fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");

		// Stream identifier
		String queryid = null;

		/*
		 * Authorization check
		 */
		if (authorizationCheck(out, addr, secure, cookieheader, version, head, 2) == false) return false;

		// Size format ?
		String[] qa = query.split("[\\.]");
		// Only 2 or 3 dot-separated parts are accepted, as in getCameraStream; other counts return
		// false without a reply.
		switch (qa.length) {
			case 2 :
			case 3 :
				query = qa[0];
				break;
			default :
				return false;
		}

		// Session key combined with the client stream suffix
		String sessionid = getCookie(cookieheader, "key") + "/" + qa[1];

		// Set the frame rate for flow control
		String text = "";
		try {
			String[] sa = query.split("\\*");
			// One field stops the stream with that id; three fields reset it with index and value.
			switch (sa.length) {
				case 1 :
					queryid = sa[0];
					// Stop asynchronous stream
					SystemState.stopVideoStreamStatus(sessionid, queryid);
					text = "ack";
					break;
				case 3 :
					queryid = sa[0];
					long index = Long.parseLong(sa[1]);
					// A negative index negates the rate value
					SystemState.resetVideoStreamStatus(sessionid, queryid, index < 0 ? -Integer.parseInt(sa[2]) : Integer.parseInt(sa[2]));
					text = "ack";
					break;
				default :
					// Any other field count answers err.
					text = "err";
					break;
			}
		} catch (Exception e) {
			text = "err";
		}
		try {
			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Date: " + Fmt.format(new Date()) + "\r\n");
			out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
			out.write("Content-length: " + text.length() + "\r\n");
			out.write("Content-type: " + "text/plain\r\n");
			out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			if (head == false) out.write(text);
			out.flush();
		} catch (Exception e1) {}
		// Returns false after replying, so the connection closes.
		return false;
	}

	// ==================================================================
	// Processor of remote camera image request
	// ==================================================================
	private boolean getCameraRemoteRequest(boolean secureConnection, OutputStream raw, Writer out, InetAddress addr, String version, boolean head, String filename, String query) {
		// Outcome flags of the password check: fail ends in a ten-second pause, sleep adds a
		// one-second pause for a host not seen before. The target is /x/camera/<name> or
		// /x/camera/gridN, with password= and an optional size=WxH in the query.
		boolean fail = true;
		boolean sleep = true;
		SimpleDateFormat Fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		String password = null;
		int camera = -1;
		int grid = -1;
		int sep, width = 0, height = 0;
		String name = "";

		// Size format ?
		if ((sep = query.indexOf('.')) > 0) query = query.substring(0, sep);

		try {
			// Get password
			int passwordpos = query.indexOf("password=");
			// The password runs from after password= to the next '&' or the end; the query was
			// already cut at its first '.', so a password containing '.' cannot match.
			if (passwordpos != -1) {
				sep = query.indexOf('&', passwordpos);
				password = sep == -1 ? query.substring(passwordpos + 9) : query.substring(passwordpos + 9, sep);
			}

			// Get camera index and password
			name = filename.substring(filename.lastIndexOf('/') + 1);
			// gridN selects camera grid N, read from the grid arrays at N-1; a name starting with
			// grid that is not followed by a number is treated as a camera name.
			if (name.startsWith("grid")) {
				try {
					grid = Integer.parseInt(name.substring(4));
				} catch (Exception e) {
					camera = Configuration.getCameraIndex(name);
				}
			} else {
				camera = Configuration.getCameraIndex(name);
			}
			String requestpassword = null;
			String trustedpassword = null;
			if (camera >= 0) {
				requestpassword = Configuration.CamerasRemoteRequestPassword.elementAt(camera);
				trustedpassword = Configuration.CamerasTrustedRequestPassword.elementAt(camera);
			} else if (grid >= 0) {
				requestpassword = Configuration.CameraGridRemoteRequestPassword[grid - 1];
				trustedpassword = Configuration.CameraGridTrustedRequestPassword[grid - 1];
			} else {
				// Unknown camera names are refused after ten seconds.
				Thread.sleep(10000);
				return false;
			}

			// The trusted password is tried first and, when set and matching, also requires a
			// trusted address; empty passwords never match.
			String host = addr.getHostAddress();

			// Check if trusted request
			if (trustedpassword.length() != 0 && trustedpassword.equals(password)) {
				// Check if trusted IP
				if (Access.isTrustedIP(addr) == false) {
					Thread.sleep(10000);
					return false;
				}

				// The trusted IP and password has been recognized
				synchronized (cameraRemoteRequestAuthorizedAddressSet) {
					if (cameraRemoteRequestAuthorizedAddressSet.contains(host)) {

						// The host has been already authorised
						fail = false;
						sleep = false;
					} else {

						// Store the host info
						cameraRemoteRequestAuthorizedAddressSet.add(host);
						fail = false;
						sleep = true;
					}
				}
			} else {

				// Check if secure or local connection
				if (secureConnection == false && Configuration.HTTPServerLowSecurityEnabled == false && addr.isLoopbackAddress() == false) {
					// The request password is honoured only over HTTPS, in low-security mode or
					// from loopback.
					Thread.sleep(10000);
					return false;
				}

				// Camera remote request processor
				synchronized (cameraRemoteRequestAuthorizedAddressSet) {
					// An empty request password never matches, so such a camera cannot be reached
					// through this branch.
					if (requestpassword.length() != 0 && requestpassword.equals(password)) {
						if (cameraRemoteRequestAuthorizedAddressSet.contains(host)) {

							// The host has been already authorised
							fail = false;
							sleep = false;
						} else {

							// Store the host info
							cameraRemoteRequestAuthorizedAddressSet.add(host);
							fail = false;
							sleep = true;
						}
					} else {

						// The password has changed or the host is not authorised
						cameraRemoteRequestAuthorizedAddressSet.remove(host);
					}
				}
			}

			// Check for authorization
			if (fail) {
				Thread.sleep(10000);
				return false;
			} else {

				// Wait a moment if accessing the camera for the first time
				if (sleep) Thread.sleep(1000);
			}
		} catch (Exception e) {
			try {
				Thread.sleep(10000);
			} catch (Exception e1) {}
			return false;
		}

		// Check for image size
		try {
			// Get size
			int sizepos = query.indexOf("size=");
			if (sizepos != -1) {
				sep = query.indexOf('&', sizepos);
				String size = sep == -1 ? query.substring(sizepos + 5).toLowerCase() : query.substring(sizepos + 5, sep).toLowerCase();
				// size=640x480 gives width 640 and height 480; a malformed size falls back to 0 by
				// 0.
				width = Integer.parseInt(size.substring(0, size.indexOf('x')));
				height = Integer.parseInt(size.substring(size.indexOf('x') + 1));
			}
		} catch (Exception e) {
			width = 0;
			height = 0;
		}

		try {
			// Get the camera image and extract the byte array
			CameraFrame frame = camera >= 0 ? SystemState.cameraGet(camera, width, height) : SystemState.cameraGridGet(grid - 1, width, height);
			if (frame == null) {

				// Send not found page
				StringBuffer so = new StringBuffer();
				so.append("<HTML>\r\n");
				so.append("<HEAD><TITLE>File Not Found</TITLE>\r\n");
				so.append("</HEAD>\r\n");
				so.append("<BODY>");
				so.append("<H1>HTTP Error 404: File Not Found</H1>\r\n");
				so.append("</BODY></HTML>\r\n");
				out.write(version);
				out.write(" 404 File Not Found\r\n");
				out.write("Date: " + Fmt.format(new Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-length: " + so.length() + "\r\n");
				out.write("Content-type: " + "text/html\r\n\r\n");
				if (head == false) out.write(so.toString());
				out.flush();
			} else {

				// Send headers
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + Fmt.format(new Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-length: " + frame.data.length + "\r\n");
				out.write("Content-type: " + frame.mimetype + "\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.flush();
				if (head == false) {
					raw.write(frame.data);
					raw.flush();
				}
			}
		} catch (Exception e) {
			try {
				Thread.sleep(10000);
			} catch (Exception e1) {}
			return false;
		}
		// True keeps the connection open for further images.
		return true;
	}

	// ==================================================================
	// Processor of the remote camera image request stream
	// ==================================================================
	private boolean getCameraStreamRemoteRequest(boolean secureConnection, OutputStream raw, Writer out, InetAddress addr, String version, boolean head, String filename, String query) {
		// Same password rules as getCameraRemoteRequest but without the known-host set: a trusted
		// password pauses 100 ms, a request password one second, and failures ten seconds. The
		// stream then runs until no frame comes back or writing fails, paced by period= in
		// milliseconds.
		SimpleDateFormat Fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		String password = null;
		int camera = -1;
		int grid = -1;
		int sep, width = 0, height = 0;
		String name = "";
		int frameperiod = Configuration.CamerasRefreshMillis;

		// Size format ?
		if ((sep = query.indexOf('.')) > 0) query = query.substring(0, sep);

		try {
			// Get password
			int passwordpos = query.indexOf("password=");
			if (passwordpos != -1) {
				sep = query.indexOf('&', passwordpos);
				password = sep == -1 ? query.substring(passwordpos + 9) : query.substring(passwordpos + 9, sep);
			}

			// Get camera index and password
			name = filename.substring(filename.lastIndexOf('/') + 1);
			if (name.startsWith("grid")) {
				try {
					grid = Integer.parseInt(name.substring(4));
				} catch (Exception e) {
					camera = Configuration.getCameraIndex(name);
				}
			} else {
				camera = Configuration.getCameraIndex(name);
			}
			String requestpassword = null;
			String trustedpassword = null;
			if (camera >= 0) {
				requestpassword = Configuration.CamerasRemoteRequestPassword.elementAt(camera);
				trustedpassword = Configuration.CamerasTrustedRequestPassword.elementAt(camera);
			} else if (grid >= 0) {
				requestpassword = Configuration.CameraGridRemoteRequestPassword[grid - 1];
				trustedpassword = Configuration.CameraGridTrustedRequestPassword[grid - 1];
			} else {
				Thread.sleep(10000);
				return false;
			}

			// Check if trusted request
			if (trustedpassword.length() != 0 && trustedpassword.equals(password)) {
				// Check if trusted IP
				if (Access.isTrustedIP(addr) == false) {
					Thread.sleep(10000);
					return false;
				}

				// The trusted IP and password has been recognized
				Thread.sleep(100);
			} else {

				// Check if secure or local connection
				if (secureConnection == false && Configuration.HTTPServerLowSecurityEnabled == false && addr.isLoopbackAddress() == false) {
					Thread.sleep(10000);
					return false;
				}

				// Camera remote request processor
				if (requestpassword.length() != 0 && requestpassword.equals(password)) {

					// Wait a moment before streaming
					Thread.sleep(1000);
				} else {
					Thread.sleep(10000);
					return false;
				}
			}
		} catch (Exception e) {
			try {
				Thread.sleep(10000);
			} catch (Exception e1) {}
			return false;
		}

		// Check for image size
		try {
			// Get size
			int sizepos = query.indexOf("size=");
			if (sizepos != -1) {
				sep = query.indexOf('&', sizepos);
				String size = sep == -1 ? query.substring(sizepos + 5).toLowerCase() : query.substring(sizepos + 5, sep).toLowerCase();
				width = Integer.parseInt(size.substring(0, size.indexOf('x')));
				height = Integer.parseInt(size.substring(size.indexOf('x') + 1));
			}
		} catch (Exception e) {
			width = 0;
			height = 0;
		}

		// Check for image period
		try {
			// Get period
			int periodpos = query.indexOf("period=");
			sep = query.indexOf('&', periodpos);
			String period = sep == -1 ? query.substring(periodpos + 7) : query.substring(periodpos + 7, sep);
			// A period that parses is raised to at least the configured refresh time; one that
			// does not parse leaves that default.
			frameperiod = Integer.parseInt(period);
			if (frameperiod < Configuration.CamerasRefreshMillis) frameperiod = Configuration.CamerasRefreshMillis;
		} catch (Exception e) {}

		try {
			// Get the camera image and extract the byte array
			CameraFrame frame = camera >= 0 ? SystemState.cameraGet(camera, width, height) : SystemState.cameraGridGet(grid - 1, width, height);
			if (frame == null) {

				// Send not found page
				StringBuffer so = new StringBuffer();
				so.append("<HTML>\r\n");
				so.append("<HEAD><TITLE>File Not Found</TITLE>\r\n");
				so.append("</HEAD>\r\n");
				so.append("<BODY>");
				so.append("<H1>HTTP Error 404: File Not Found</H1>\r\n");
				so.append("</BODY></HTML>\r\n");
				out.write(version);
				out.write(" 404 File Not Found\r\n");
				out.write("Date: " + Fmt.format(new Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-length: " + so.length() + "\r\n");
				out.write("Content-type: " + "text/html\r\n\r\n");
				if (head == false) out.write(so.toString());
				out.flush();
				return true;
			} else {

				// Send headers and image stream
				long frametimestamp = System.currentTimeMillis();
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + Fmt.format(new Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Connection: close\r\n");
				out.write("Content-type: " + "multipart/x-mixed-replace; boundary=hsycoserverboundary\r\n\r\n");

				// Send a stream of images separated by the boundary
				while (frame != null) {
					out.write("\r\n--hsycoserverboundary\r\n");
					out.write("Content-length: " + frame.data.length + "\r\n");
					out.write("Content-type: " + frame.mimetype + "\r\n\r\n");
					out.flush();
					raw.write(frame.data);
					raw.flush();

					// Wait for the next frame period and advance the frame timestamp
					long t = System.currentTimeMillis();
					// Same fixed-rate pacing as getCameraStream: the schedule advances by one
					// period, or resets to now when a frame was late.
					if (t < frametimestamp + frameperiod) {
						Thread.sleep(frametimestamp + frameperiod - t);
						frametimestamp += frameperiod;
					} else {
						frametimestamp = t;
					}

					// Get the camera image and extract the byte array
					frame = camera >= 0 ? SystemState.cameraGet(camera, width, height) : SystemState.cameraGridGet(grid - 1, width, height);
				}
			}
		} catch (Exception e) {
			try {
				Thread.sleep(10000);
			} catch (Exception e1) {}
			return false;
		}
		return true;
	}

	// ************************************************************************
	// Processor of the remote recording trigger request from cameras
	// ************************************************************************
	private boolean setCameraRecordingTrigger(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query) {
		// Handles /x/camerarec from cameras: camera=<name> ends at a ';' after it, else at a ':',
		// else at a '&', searched in that order; zone=<name> ends at ';' or the end. Example:
		// camera=front;zone=door triggers camera front for zone door. The reply is OK whether or
		// not the camera was found.
		String cameraName;
		String zoneName = null;
		int camera;

		// Get the camera name
		try {
			int cli = query.indexOf("camera=");
			if (cli >= 0) {
				int cri = query.indexOf(';', cli + 7);
				if (cri == -1) {
					cri = query.indexOf(':', cli + 7);
					if (cri == -1) {
						cri = query.indexOf('&', cli + 7);
					}
				}
				if (cri == -1) {
					cameraName = query.substring(cli + 7);
				} else {
					cameraName = query.substring(cli + 7, cri);
				}
				camera = Configuration.getCameraIndex(cameraName);

				// Get the zone name if provided
				int zli = query.indexOf("zone=");
				if (zli >= 0) {
					int zri = query.indexOf(';', zli + 5);
					if (zri == -1) {
						zoneName = query.substring(zli + 5);
					} else {
						zoneName = query.substring(zli + 5, zri);
					}
				}
			} else {
				cameraName = "";
				camera = -1;
			}
		} catch (Exception e) {
			cameraName = "";
			camera = -1;
		}

		// Trigger the recording if camera has been successfully got from the request
		if (camera >= 0) {
			// Recording runs for the configured motion trigger length in seconds.
			SystemState.cameraRecTrigger(cameraName, zoneName, camera, "HTTP Motion Notification", Configuration.CamerasRecordingMotionTriggerSeconds, false);
		} else {
			raldabex.errorLog("HTTP Server - setCameraRecordingTrigger - camera name error: [" + query + "]");
		}

		// Send acknowledgement
		try {
			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
			out.write("Content-length: 2\r\n");
			out.write("Content-type: " + "text/plain\r\n\r\n");
			if (head == false) out.write("OK");
			out.flush();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	// =============================================================
	// Call to web service to request ACL user list
	// =============================================================
	private boolean getUsers(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query) {
		// Returns the user list JSON from Access.getUsers for the key cookie after the standard
		// authorization.
		String json = "";
		SimpleDateFormat Fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");

		// Strip the suffix after the dot
		int sep;
		if ((sep = query.indexOf('.')) > 0) query = query.substring(0, sep);

		try {
			// ************************************
			// *** Authorization check for user ***
			// ************************************
			if (authorizationCheck(out, addr, secure, cookieheader, version, head, 0) == false) return false;

			// Protocol not accepted
			if (!version.startsWith("HTTP")) return false;

			// Get users
			json = Access.getUsers(getCookie(cookieheader, "key"));

			// Header with size of file that follow
			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Date: " + Fmt.format(new Date()) + "\r\n");
			out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");

			// GZIP ?
			if (gzip && json.length() > 500) {
				// GZIP output
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				GZIPOutputStream gzos = new GZIPOutputStream(baos);
				byte[] theData = json.getBytes();
				gzos.write(theData, 0, theData.length);
				gzos.close();

				// Get gzipped data
				theData = baos.toByteArray();

				// Send gzipped data
				out.write("Content-length: " + theData.length + "\r\n");
				out.write("Content-Encoding: gzip\r\n");
				out.write("Content-type: " + "text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.flush();
				if (head == false) {
					raw.write(theData);
					raw.flush();
				}
			} else {
				out.write("Content-length: " + json.length() + "\r\n");
				out.write("Content-type: " + "text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (head == false) out.write(json);
				out.flush();
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	// =============================================================
	// Call to web service to request network configuration
	// =============================================================
	private boolean getNetwork(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip) {
		// Returns the network configuration JSON, or the text null when editing is locked, the
		// caller is not an administrator, or the files cannot be read.
		String json = "";
		SimpleDateFormat Fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");

		try {
			// ************************************
			// *** Authorization check for user ***
			// ************************************
			if (authorizationCheck(out, addr, secure, cookieheader, version, head, 0) == false) return false;

			// Protocol not accepted
			if (!version.startsWith("HTTP")) return false;

			// Get session key
			String key = getCookie(cookieheader, "key");
			if (Configuration.WebAdminNetworkConfigurationLocked == false) {
				if (Access.checkAdmin(key)) {
					NetworkConfiguration net = new NetworkConfiguration();
					if (net.readNetworkConfigurationFiles()) {
						json = net.getJSON();
					} else {
						json = "null";
					}
				} else {
					json = "null";
				}
			} else {
				json = "null";
			}

			// Header with size of file that follow
			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Date: " + Fmt.format(new Date()) + "\r\n");
			out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
			out.write("Content-length: " + json.length() + "\r\n");
			out.write("Content-type: " + "text/plain\r\n");
			out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			if (head == false) out.write(json);
			out.flush();
		} catch (Exception e) {
			return false;
		}
		return true;
	}


    /**
     * Handles /x/saveadmin?<command>:<args>.<suffix> after URL-decoding: puk changes the caller's
     * own PUK, while delete, update, new, password and network require an administrator. The reply
     * is the result text, noself, error, or null for non-administrators. Only the last '.' is cut,
     * so dotted addresses need the suffix.
     */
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
            // puk:<a>:<b> is passed to Access.modifyUserPuk for the caller's own user id and needs
            // no administrator.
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
                            // update and new take a user id, two text fields, two flags and
                            // optionally a comma-separated page list; Boolean.valueOf reads only
                            // true, in any case, as true.
                            String[] pages = sa.length == 6 ? null : sa[6].split(",");
                            ret = Access.updateUser(sa[1], Boolean.valueOf(sa[4]), sa[2], sa[3], Boolean.valueOf(sa[5]), pages);
                            raldabex.messageLog("SECURITY ALERT: WEB ADMIN - USER [" + sa[1] + "] " + " UPDATE [" + ret + "]");
                        }
                    } else if (sa[0].equals("new") && (sa.length == 6 || sa.length == 7)) {
                        String[] pages = sa.length == 6 ? null : sa[6].split(",");
                        ret = Access.newUser(sa[1], Boolean.valueOf(sa[4]), sa[2], sa[3], Boolean.valueOf(sa[5]), pages);
                        raldabex.messageLog("SECURITY ALERT: WEB ADMIN - USER [" + sa[1] + "] " + " NEW [" + ret + "]");
                    } else if (sa[0].equals("password") && sa.length == 2) {
                        // The system password goes through setSysPwd, which accepts 8 to 16
                        // letters or digits.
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
                        // network takes eight addresses: IP, mask and router for two interfaces,
                        // then two DNS servers. Rollback data is written before any change, and
                        // getState deletes it on the next successful state poll.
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
                // The network is started again even when writing the files fails; that case is
                // logged as an error.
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

    /**
     * Handles /x/kill: an administrator's request sets SystemState.exitRequest and answers ack;
     * everyone else gets error. The text after the first '.' is kept in query but not used.
     */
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

    /**
     * Returns an administrator's skin style sheet: query pairs name=value are decoded into
     * Properties for util.fileParser, and the skin pair names the directory holding
     * code/style.css. Non-administrators get noaccess.
     */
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
                    // A skin name with a .. segment is refused, which gives the error reply.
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

    /**
     * Administrator-only: returns the dictionary.xml of the skin named by the query, rewritten by
     * the scanner below; a skin with a .. segment or a missing file gives error,
     * non-administrators noaccess.
     */
    private boolean getDictionary(OutputStream raw, Writer out, File documentRootDirectory, InetAddress addr,
            boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
        // Tags the scanner tracks, by index: 0 opens the objects section, 1 and 2 open and close a
        // comment, 3 starts an object id, 4 is an empty CDATA placeholder.
        String[] tagItems = {
         "<objects>",
         "<!--",
         "-->",
         "<obj id=\"",
         "<![CDATA[]]>"
            };
        // tagMatch marks which tags still match the bytes read so far, tagIndex is the position
        // within them, and tagBuffer holds those bytes so they can be written out if the match
        // fails.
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
                        // Outside an object id every byte is tested against each still-possible
                        // tag at position tagIndex; at tagIndex 0 every tag is a candidate.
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
                                        // Inside a comment only --> matters; any other complete
                                        // tag is dropped with the comment text.
                                        if (commentFlag) {
                                            if (x == 2) {
                                                commentFlag = false;
                                            }
                                            break;
                                        }
                                        switch (x) {
                                            case 0:
                                                {
                                                    // <objects> is copied through and turns on
                                                    // placeholder filling.
                                                    objectsFlag = true;
                                                    tagBuffer.append((char) b);
                                                    dataBuffer.append(tagBuffer);
                                                    tagBuffer = new StringBuffer();
                                                    break;
                                                }
                                            case 1:
                                                // A comment start discards the buffered <!- and
                                                // everything up to and including the closing -->.
                                                commentFlag = true;
                                                tagBuffer = new StringBuffer();
                                                break;
                                            case 2:
                                                commentFlag = false;
                                                tagBuffer = new StringBuffer();
                                                break;
                                            case 3:
                                                {
                                                    // The object id opener is copied through and
                                                    // switches to id collection until the closing quote.
                                                    objFlag = true;
                                                    tagBuffer.append((char) b);
                                                    dataBuffer.append(tagBuffer);
                                                    tagBuffer = new StringBuffer();
                                                    break;
                                                }
                                            case 4:
                                                {
                                                    // In the objects section the empty CDATA becomes a
                                                    // CDATA holding <skin>/<id>.hsc, left empty if that
                                                    // file is missing; outside it the placeholder is
                                                    // copied unchanged.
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
                            // No tag matches this byte: pending partial-tag bytes are flushed and
                            // the byte copied, except inside a comment where both are dropped.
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
                            // The collected id is remembered for the next placeholder and copied
                            // through with its quote.
                            objId = tagBuffer.toString();
                            dataBuffer.append(tagBuffer);
                            dataBuffer.append((char) b);
                            tagBuffer = new StringBuffer();
                        } else {
                            tagBuffer.append((char) b);
                        }
                    }
                    // Bytes were stored as chars by sign-extending casts; casting back to byte
                    // restores each original byte, so non-ASCII content survives. Example: byte
                    // 0xC3 became char FFC3 and returns as 0xC3.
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

    /**
     * True when no segment of the path, split on '/' or '\', is exactly ..; names like a..b or ..x
     * still pass. Example: a/../b is refused.
     */
    private static boolean staysInsideBase(String relative) {
        for (String part : relative.split("[/\\\\]")) {
            if (part.equals("..")) {
                return false;
            }
        }
        return true;
    }




//**********************************************************************************************
// fileServer()
//**********************************************************************************************
private boolean fileServer(OutputStream raw, Writer out, File documentRootDirectory, InetAddress addr, boolean secure, String cookieheader, String version, int method, boolean head, boolean gzip, byte[] postStream, String query)
{
	// Runs the file-manager commands of /x/files?<command>*<args>. Each command fills
	// responseBytes; the reply is then sent as text, as an attachment or inline according to
	// downloadMode, and null means error. Returns false on refusal, on error and on any exception.
	SimpleDateFormat	dateFormat		= new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
	
	// Reply body; null at the end means the command produced nothing and error is sent.
	byte[]				responseBytes	= null;
	// 0 = text reply, 1 = attachment download (g, ug), 2 = inline view (gv).
	int					downloadMode	= 0;
	String				charset			= null;
	String				downloadFileName= null;
	
	try
	{
		//
		//  check authorization
		//
		if (!authorizationCheck(out,addr,secure,cookieheader,version,head,0))
			return(false);
		
		String  key     =  getCookie(cookieheader,"key");

		
		//
		//  parse query
		//
		int  p = query.indexOf('*');
		String  command = (p > 0) ? query.substring(0,p) : query;
		int  sep;
		if ((sep = command.indexOf('.')) > 0)
			command = command.substring(0,sep);
		

		//
		//  check user access rights (only admins, except for the "uu", "ug" and "cu" commands)
		//
		if (!(Access.checkAdmin(key) || command.equals("uu") || command.equals("ug") || command.equals("cu")))
		{
			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Date: "+dateFormat.format(new Date())+"\r\n");
			out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
			out.write("Content-length: 8\r\n");
			out.write("Content-type: text/plain\r\n");
			out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			out.write("noaccess");
			out.flush();
			
			return(false);
		}
		
	
		//
		//  execute command
		//
		if (command.equals("ls"))									//  ls
		{
			// ls*<path>[*<levels>]: without arguments the path is empty, and without a level count
			// 0 is passed.
			int  p2 = query.indexOf('*',p+1);
		
			if (p2 == -1)
			{
				String  pathname = (p != -1) ? URLDecoder.decode(query.substring(p+1),"UTF-8") : "";
			
				responseBytes = FileServer.ls(pathname,0).getBytes();
			}
			else
			{
				String  pathname = URLDecoder.decode(query.substring(p+1,p2),"UTF-8");
				int  maxlevel = Integer.parseInt(query.substring(p2+1));
			
				responseBytes = FileServer.ls(pathname,maxlevel).getBytes();
			}
		}
		
		else if (command.equals("o"))								//  o
		{
			// o*<path>[*<mode>] opens a file as text; the reply is marked UTF-8.
			int  p2 = query.indexOf('*',p+1);
		
			if (p2 == -1)
			{
				String  pathname = URLDecoder.decode(query.substring(p+1),"UTF-8");
			
				responseBytes = FileServer.open(pathname,0).getBytes("UTF-8");
				
				charset = "UTF-8";
			}
			else
			{
				String  pathname = URLDecoder.decode(query.substring(p+1,p2),"UTF-8");
				int  filemode = Integer.parseInt(query.substring(p2+1));
			
				responseBytes = FileServer.open(pathname,filemode).getBytes("UTF-8");
				
				charset = "UTF-8";
			}
		}
		
		else if (command.equals("g"))								//  g
		{
			// g*<path> downloads a file, or a directory as a zip: the working directory itself is
			// named backup.zip, any other directory <name>.zip.
			downloadMode = 1;
			
			String  pathname = URLDecoder.decode(query.substring(p+1),"UTF-8");
			
			File  f = new File(pathname);
			if (f.isFile())
				downloadFileName = new File(pathname).getName();
			else if (f.getCanonicalPath().equals(new File(".").getCanonicalPath()))
				downloadFileName = "backup.zip";
			else
				downloadFileName = new File(pathname).getName()+".zip";
			
			responseBytes = FileServer.byteOpen(pathname);
		}

		else if (command.equals("ug"))								//  ug
		{
			downloadMode = 1;
			
			// ug*<path>*<id>*<client>: the user hooks decide which file to send. The limit of 4
			// keeps any further '*' inside the client field.
			String  parts[] = query.split("[*]",4);
			String  pathname	= URLDecoder.decode(parts[1],"UTF-8");

			String  ref     =  key+"/"+URLDecoder.decode(parts[3],"UTF-8");
			String  userid  =  Access.getUserId(key);
			String  id      =  URLDecoder.decode(parts[2],"UTF-8");
			
			// Same hook order as virtualRemote: plugins first, then user.userCommand by
			// userCommandMode, then userCode, whose answer is used when the first is empty. Modes
			// outside 1 to 4 leave value null.
			String  value = PluginsWrapper.interceptUserKeys(ref,userid,id,pathname,null);
			if (value == null)
			{
				switch (Configuration.userCommandMode)
				{
					case 1:		value = user.userCommand(id,pathname); 		break;
					case 2:		value = user.userCommand(userid,id,pathname); 		break;
					case 3:		value = user.userCommand(ref,userid,id,pathname); 		break;
					case 4:		value = user.userCommand(ref,userid,id,pathname); 		break;
				}
			
				String  value2 = userCode.userCommand(ref,userid,id,pathname);
			
				if ((value2 != null) && ((value == null) || (value.length() == 0)))
					value = value2;
			}
			
			// The hook's answer is a path: a file is sent by its name, a directory as <name>.zip;
			// anything else leaves the reply empty, which becomes error.
			if ((value != null) && (value.length() > 0))
			{
				File  f = new File(value);
				if (f.isFile())
				{
					downloadFileName = f.getName();
					responseBytes = FileServer.byteOpen(value);
				}
				else if (f.isDirectory())
				{
					downloadFileName = f.getName()+".zip";
					responseBytes = FileServer.byteOpen(value);
				}
			}
		}
		
		else if (command.equals("gv"))								//  gv
		{
			// gv*<path> shows a regular file inline with a content type guessed from its name;
			// directories give error.
			downloadMode = 2;
			
			String  pathname = URLDecoder.decode(query.substring(p+1),"UTF-8");
			
			File  f = new File(pathname);
			if (f.isFile())
			{
				downloadFileName = new File(pathname).getName();
				responseBytes = FileServer.byteOpen(pathname);
			}
		}
		
		else if (command.equals("gs"))								//  gs
		{
			String  pathname = URLDecoder.decode(query.substring(p+1),"UTF-8");
			
			// gs*<path> returns the zip size in bytes as decimal text.
			responseBytes = Long.toString(FileServer.zipSize(new File(pathname),null)).getBytes();
		}
		
		else if (command.equals("d"))								//  d
		{
			String  pathname = URLDecoder.decode(query.substring(p+1),"UTF-8");
			// d*<names>: the argument is decoded once as a whole, split on '*', and each name
			// decoded again, so a '*' inside a name must arrive double-encoded.
			String  pn[] = pathname.split("[*]");
			if (pn.length > 0)
			{
				for (int i=0; i<pn.length; i++)
					pn[i] = URLDecoder.decode(pn[i],"UTF-8");
			}
			else
				responseBytes = "error".getBytes();

			if (FileServer.delete(pn))
				responseBytes = "ack".getBytes();
			else
				responseBytes = "error".getBytes();
		}

		else if (command.equals("dr"))								//  dr
		{
			String  pathname = URLDecoder.decode(query.substring(p+1),"UTF-8");
			String  pn[] = pathname.split("[*]");
			if (pn.length > 0)
			{
				for (int i=0; i<pn.length; i++)
					pn[i] = URLDecoder.decode(pn[i],"UTF-8");
			}
			else
				responseBytes = "error".getBytes();

			// dr deletes like d but passes true as the second argument to FileServer.delete.
			if (FileServer.delete(pn,true))
				responseBytes = "ack".getBytes();
			else
				responseBytes = "error".getBytes();
		}

		else if (command.equals("md"))								//  md
		{
			String  pathname = URLDecoder.decode(query.substring(p+1),"UTF-8");
			
			if (FileServer.mkdir(pathname))
				responseBytes = "ack".getBytes();
			else
				responseBytes = "error".getBytes();
		}
		
		else if (command.equals("u"))								//  u
		{
			// u with GET: u*<path>*<data> writes the decoded data. With POST the body is written.
			// Success returns the file's new modification time in milliseconds.
			if (method == 1)
			{
				int     p2       = query.indexOf('*',p+1);
				String  pathname = URLDecoder.decode(query.substring(p+1,p2),"UTF-8");
				String  data     = URLDecoder.decode(query.substring(p2+1),"UTF-8");
			
				long  l = FileServer.upload(pathname,data);
				if (l != -1)
					responseBytes = Long.toString(new File(pathname).lastModified()).getBytes();
				else
					responseBytes = "error".getBytes();
			}
			else
			{
				// For POST the field after u is the transaction id used for progress, so the path
				// is the last field.
				int     p2       = query.lastIndexOf('*');
				String  pathname = URLDecoder.decode(query.substring(p2+1),"UTF-8");
			
				long  l = FileServer.upload(pathname,postStream,true,null,null,null);
				if (l != -1)
					responseBytes = Long.toString(new File(pathname).lastModified()).getBytes();
				else
					responseBytes = "error".getBytes();
			}
		}
		
		else if (command.equals("uu"))								//  uu
		{
			// uu*<transaction>*<id>*<client>, POST only: the target path is the UI attribute path
			// of id, looked up for the session first and then globally; GET produces error.
			if (method == 2)
			{
				String  parts[] = query.split("[*]",4);
				String  id		= URLDecoder.decode(parts[2],"UTF-8");

				String  ref     =  key+"/"+URLDecoder.decode(parts[3],"UTF-8");
				String  user    =  Access.getUserId(key);
			
				String  path = SystemState.uiGet(ref,id,"path");
				if (path == null)
					path = SystemState.uiGet(id,"path");
				
				if ((path == null) || (path.length() == 0))
					responseBytes = "error".getBytes();
				else if (FileServer.upload(path,postStream,false,ref,user,id) != -1)
					responseBytes = Long.toString(new File(path).lastModified()).getBytes();
				else
					responseBytes = "error".getBytes();
			}
		}
		
		else if (command.equals("cu"))								//  cu
		{
			String  transactionid;
			boolean sizedata;
			
			// cu*<transaction>[*s]: progress as a rounded percentage of the declared size, with s
			// also the size. Example: 3000 of 12000 bytes gives 25, or 25 12000 with s. An unknown
			// or purged transaction gives error.
			int  p2 = query.indexOf('*',p+1);
			if (p2 != -1)
			{
				transactionid = key+"_"+URLDecoder.decode(query.substring(p+1,p2),"UTF-8");
				sizedata      = "s".equals(URLDecoder.decode(query.substring(p2+1),"UTF-8"));
			}
			else
			{
				transactionid = key+"_"+URLDecoder.decode(query.substring(p+1),"UTF-8");
				sizedata      = false;
			}

			// Read under the progress table's lock, the one postStreamReader uses to update all
			// three tables, so progress and size belong together.
			synchronized (uploadTableProgress)
			{
				if (uploadTableProgress.containsKey(transactionid))
				{
					long  l = Math.round(uploadTableProgress.get(transactionid).doubleValue() * 100.0 / uploadTableSize.get(transactionid).doubleValue());
				
					if (sizedata)
						responseBytes = (l+" "+uploadTableSize.get(transactionid)).getBytes(); 
					else
						responseBytes = Long.toString(l).getBytes();
				}
				else
					responseBytes = "error".getBytes();
			}
		}
		
		else if (command.equals("r"))								//  r
		{
			int  p2 = query.indexOf('*',p+1);
		
			if (p2 != -1)
			{
				String  fromname = URLDecoder.decode(query.substring(p+1,p2),"UTF-8");
				String  toname   = URLDecoder.decode(query.substring(p2+1),"UTF-8");
			
				// r refuses to replace an existing target with error:exists; ro renames without
				// that test.
				if (new File(toname).exists())
					responseBytes = "error:exists".getBytes();
				else if (FileServer.rename(fromname,toname))
					responseBytes = "ack".getBytes();
				else
					responseBytes = "error".getBytes();
			}
			else
				responseBytes = "error".getBytes();
		}
		
		else if (command.equals("ro"))								//  ro
		{
			int  p2 = query.indexOf('*',p+1);
		
			if (p2 != -1)
			{
				String  fromname = URLDecoder.decode(query.substring(p+1,p2),"UTF-8");
				String  toname   = URLDecoder.decode(query.substring(p2+1),"UTF-8");
			
				if (FileServer.rename(fromname,toname))
					responseBytes = "ack".getBytes();
				else
					responseBytes = "error".getBytes();
			}
			else
				responseBytes = "error".getBytes();
		}
		
		else if (command.equals("cp") || command.equals("cpo"))		//  cp and cpo
		{
			// cp*<src>*...*<dest>: every middle field is a source and the last the destination;
			// cpo passes true to FileServer.copy. Results: 0 error, -1 error:exists, -2
			// error:same, -3 error:size, anything else ack.
			String  parts[]  = query.split("[*]");
		
			if (parts.length > 2)
			{
				String  params[] = new String[parts.length-2];
				
				String  toname = URLDecoder.decode(parts[parts.length-1],"UTF-8");
				
				for (int i=0; i<params.length; i++)
					params[i] = URLDecoder.decode(parts[i+1],"UTF-8");
				
				switch (FileServer.copy(params,toname,command.equals("cpo")))
				{
					case 0 :	responseBytes = "error".getBytes();					break;
					default :	responseBytes = "ack".getBytes();					break;
					case -1 :	responseBytes = "error:exists".getBytes();			break;
					case -2 :	responseBytes = "error:same".getBytes();			break;
					case -3 :	responseBytes = "error:size".getBytes();			break;
				}
			}
			else
				responseBytes = "error".getBytes();
		}

		else if (command.equals("mv") || command.equals("mvo"))		//  mv and mvo
		{
			// mv and mvo use the same layout and codes as cp, without the size code.
			String  parts[]  = query.split("[*]");
		
			if (parts.length > 2)
			{
				String  params[] = new String[parts.length-2];
				
				String  toname = URLDecoder.decode(parts[parts.length-1],"UTF-8");
				
				for (int i=0; i<params.length; i++)
					params[i] = URLDecoder.decode(parts[i+1],"UTF-8");
				
				switch (FileServer.move(params,toname,command.equals("mvo")))
				{
					case 0 :	responseBytes = "error".getBytes();					break;
					default :	responseBytes = "ack".getBytes();					break;
					case -1 :	responseBytes = "error:exists".getBytes();			break;
					case -2 :	responseBytes = "error:same".getBytes();			break;
				}
			}
			else
				responseBytes = "error".getBytes();
		}

		else if (command.equals("dup"))								//  dup
		{
			// dup needs exactly one source and one destination.
			String  parts[]  = query.split("[*]");
		
			if (parts.length == 3)
			{
				String  params = URLDecoder.decode(parts[1],"UTF-8");
				String  toname = URLDecoder.decode(parts[2],"UTF-8");
			
				switch (FileServer.duplicate(params,toname))
				{
					case 0 :	responseBytes = "error".getBytes();					break;
					default :	responseBytes = "ack".getBytes();					break;
					case -1 :	responseBytes = "error:exists".getBytes();			break;
					case -2 :	responseBytes = "error:same".getBytes();			break;
					case -3 :	responseBytes = "error:size".getBytes();			break;
				}
			}
			else
				responseBytes = "error".getBytes();
		}

		else if (command.equals("ts"))								//  ts
		{
			// ts*<path>*<stamp>*...: pairs of path and known timestamp; a single path gets -1.
			// Runs of '*' collapse, so empty fields vanish.
			String  params[] = query.substring(p+1).split("[*]+");
			
			String  pathname[];
			long    timestamp[];

			if (params.length != 1)
			{
				pathname  = new String[params.length/2];
				timestamp = new long[params.length/2];
				
				for (int i=0; i<pathname.length; i++)
				{
					pathname[i] = URLDecoder.decode(params[i*2],"UTF-8");
					timestamp[i] = Long.parseLong(params[i*2+1]);
				}
			}
			else
			{
				pathname = new String[1];
				pathname[0] = URLDecoder.decode(params[0],"UTF-8");
				
				timestamp = new long[1];
				timestamp[0] = -1;
			}

			String  r= FileServer.modified(pathname,timestamp);
			responseBytes = (r != null) ? r.getBytes() : "error".getBytes();
		}


		//
		//  send result
		//
		if (responseBytes != null)
		{
			//
			//  compress with GZIP if requested and data length > 500
			//
			if (gzip && (responseBytes.length > 500))
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				GZIPOutputStream gzos = new GZIPOutputStream(baos);
				gzos.write(responseBytes,0,responseBytes.length);
				gzos.close();
				responseBytes = baos.toByteArray();
			}
			else
				gzip = false;

			
			//
			//  write header
			//
			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Date: "+dateFormat.format(new Date())+"\r\n");
			out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
			out.write("Content-length: "+responseBytes.length+"\r\n");
			if (gzip)
				out.write("Content-Encoding: gzip\r\n");
			
			// downloadMode decides the content headers: plain text, attachment, or an inline type
			// guessed from the file name.
			switch (downloadMode)
			{
				case 0 :																				//  normal request
							out.write("Content-type: text/plain");									//  send response as plain text
							if (charset != null)
							{
								out.write("; charset=");
								out.write(charset);
							}
							out.write("\r\nCache-Control: no-store, no-cache\r\n\r\n");				 
							out.flush();
							
							if (!head)
							{
								raw.write(responseBytes);
								raw.flush();
							}
							break;
				
				case 1 :																				//  "g" and "ug" interface (file download)
							out.write("Content-disposition: attachment; filename="+downloadFileName+"\r\n");
							out.write("Content-type: application/octet-stream\r\n");
							out.write("Cache-Control: no-store, no-cache\r\n\r\n");
							out.flush();
							
							if (!head)
							{
								raw.write(responseBytes);
								raw.flush();
							}
							break;

				case 2 :																				//  "gv" interface (inline view)
							out.write("Content-type: "+util.guessContentTypeFromName(downloadFileName)+"\r\n");
							out.write("Cache-Control: no-store, no-cache\r\n\r\n");				 
							out.flush();
							
							if (!head)
							{
								raw.write(responseBytes);
								raw.flush();
							}
							break;
			}
		}
		else
		{
			// No reply data: error, and false closes the connection.
			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Date: "+dateFormat.format(new Date())+"\r\n");
			out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
			out.write("Content-length: 5\r\n");
			out.write("Content-type: text/plain\r\n");
			out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			out.write("error");
			out.flush();

			return(false);
		}
	}
	catch (Exception e)
	{
		return(false);
	}

	return(true);
}

    

    // GET SYSTEM STATE

    private boolean getState(OutputStream raw, Writer out,InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query) {
        // dot separated query: timestamp, then optionally client id, page (two parts), scope and filter
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
        String json="";
        String clientid=null, page=null, scope=null, filter=null;
        String[] qa = query.split("[\\.]");
        // Cases fall through: 7 parts add a decoded filter, 6 a scope, and 5 or more a client id
        // and a page built from parts 3 and 4. One or two parts give only the timestamp; 3, 4 or
        // more than 7 parts are refused without reply. Example: 0.c1.home.main.x gives timestamp
        // 0, client c1 and page home/main.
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
        // A timestamp that does not parse becomes 0.
        try { ts = Long.parseLong (qa[0]); } catch (Exception ex) { ts=0; }

        try {
            if (!version.startsWith("HTTP")) {
                return false;
            }
            
            String key = getCookie(cookieheader, "key");
            int check = Access.checkFilesRequest(key, null, addr, secure, 1);
            // Only -5 gets state; ts below -1 asks for state since -ts with the last flag false,
            // any other ts is passed as is with true.
            if (check == -5) {
                if (ts < -1)
                    json = SystemState.JSONStateGet(key, clientid, page, scope, filter, -ts, addr, false);
                else
                    json = SystemState.JSONStateGet(key, clientid, page, scope, filter, ts, addr, true);
                // A successful state poll removes the network rollback data that saveAdmin writes
                // before changing addresses.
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
                // Refused callers get authenticate, after one second when the check gave -1 or ts
                // is -1; the reply still returns true, keeping the connection.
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
        // Administrator-only variable dump: one dot-separated part gives all variables, two parts
        // filter by the decoded first part, more are refused without a reply; non-administrators
        // get noaccess.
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
        // Administrator-only UI state for the decoded first part; a third part supplies the client
        // id. Other part counts are refused without a reply.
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
        // Administrator-only I/O state: a single part is a timestamp, two parts a decoded name
        // filter, anything else uses timestamp 0.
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
            // Returns the system topology built by util.topoParser after authorization, or error
            // when it yields null.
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
        // Returns SystemState.JSONConfigGet with its line breaks removed, joined into one line,
        // after authorization.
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
        // Returns the audio server queue since the timestamp before the first '.', 0 when
        // unparsable; only checkFilesRequest -5 is served.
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


	/**
	 * Serves the temporary audio file __webaudio_<ts>.wav. The timestamp must parse as a long, so
	 * the name cannot carry path separators. A missing or unreadable file gets a random pause and
	 * no reply.
	 */
	private boolean getAudioServerFile(OutputStream raw, Writer out, InetAddress addr, boolean secure, 
			String cookieheader, String version, boolean head, boolean gzip, String query) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		
		int sep;
		
		if ((sep = query.indexOf('.')) > 0)
			query = query.substring(0, sep);
		
		long ts;
		
		try {
			ts = Long.parseLong(query);
		} catch (Exception e) {
			return false;
		}
		
		try {	
			if (!version.startsWith("HTTP"))
				return false;
		
			File audioFile = new File(raldabex.TMPDIR, "__webaudio_"+ts+".wav");
			
			if (!audioFile.canRead()) {
				Thread.sleep((long)(Math.random()*5000));
				return false;
			}
		
			String contentType = util.guessContentTypeFromName(".wav");
		
			RaldabexFile theFile = new RaldabexFile(raldabex.TMPDIR, "__webaudio_"+ts+".wav");
		
			byte[] theData = theFile.getBytes();
		
			if (theData != null) {
				
				// Compression applies only when the guessed type starts with text.
				if (gzip && theData.length > 500 && contentType.startsWith("text")) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
					GZIPOutputStream gzos = new GZIPOutputStream(baos);
				
					gzos.write(theData, 0, theData.length);
				
					gzos.close();
				
					theData = baos.toByteArray();
				} else gzip = false;

				if (version.startsWith("HTTP")) { /* send HTTP headers */
					out.write(version);
					out.write(" 200 OK\r\n");			
					out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
					out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
					out.write("Content-length: " + theData.length + "\r\n");
					if (gzip) {
						out.write("Content-Encoding: gzip\r\n");
					}
					out.write("Content-type: " + contentType + "\r\n\r\n");
					out.flush();
				}
			
				if (!head) {
					raw.write(theData);
					raw.flush();
				}
			} else {
				StringBuffer so = new StringBuffer();
				so.append("<HTML>\r\n");
				so.append("<HEAD><TITLE>File Not Found</TITLE>\r\n");
				so.append("</HEAD>\r\n");
				so.append("<BODY>");
				so.append("<H1>HTTP Error 404: File Not Found</H1>\r\n");
				so.append("</BODY></HTML>\r\n");

				if (version.startsWith("HTTP")) { // send HTTP Headers
					out.write(version);
					out.write(" 404 File Not Found\r\n");
					out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
					out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
					out.write("Content-length: " + so.length() + "\r\n");
					out.write("Content-type: text/html\r\n\r\n");
				}
				out.write(so.toString());
				out.flush();
			}
			return true;
		} catch (Exception e) {
			return false;
		}	

	}
	
	/**
	 * Renders a graphic: the query is <width>*<height>*<spec>, split with limit 3 so the decoded
	 * spec may contain '*', and the format comes from the path. Only checkFilesRequest -5 is
	 * served; others pause and close.
	 */
	private boolean drawGraphic(OutputStream raw, Writer out, InetAddress addr, boolean secure, 
			String cookieheader, String version, boolean head, String format, String query) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");

		byte[] theData;
		
		try {	

			if (!version.startsWith("HTTP"))
				return false;
			
			int check = Access.checkFilesRequest(getCookie(cookieheader, "key"), null, addr, secure, 1);
			
			if (check != -5) { // not logged
				Thread.sleep((long)(Math.random()*5000));
				return false;
			}
			
			String[] sa = query.split("[*]", 3);
			
			theData = Graphics.draw2D(Integer.parseInt(sa[0]), Integer.parseInt(sa[1]), 
				URLDecoder.decode(sa[2], "UTF-8"), format);
			
			if (theData != null) {

				if (version.startsWith("HTTP")) { /* send HTTP headers */
					out.write(version);
					out.write(" 200 OK\r\n");			
					out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
					out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
					out.write("Content-length: " + theData.length + "\r\n");
					out.write("Content-type: " + util.guessContentTypeFromName("."+format) + "\r\n\r\n");
					out.flush();
				}
			
				if (!head) {
					raw.write(theData);
					raw.flush();
				}
			} else {
				StringBuffer so = new StringBuffer();
				so.append("<HTML>\r\n");
				so.append("<HEAD><TITLE>File Not Found</TITLE>\r\n");
				so.append("</HEAD>\r\n");
				so.append("<BODY>");
				so.append("<H1>HTTP Error 404: File Not Found</H1>\r\n");
				so.append("</BODY></HTML>\r\n");

				if (version.startsWith("HTTP")) { // send HTTP Headers
					out.write(version);
					out.write(" 404 File Not Found\r\n");
					out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
					out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
					out.write("Content-length: " + so.length() + "\r\n");
					out.write("Content-type: text/html\r\n\r\n");
				}
				out.write(so.toString());
				out.flush();
			} 
			return true;
		} catch (Exception e) {
			return false;
		}	

	}
	
	/**
	 * Returns SystemTime.reqCurrentLocalTime to callers with checkFilesRequest -5.
	 */
	private boolean getSystemTime(OutputStream raw, Writer out, InetAddress addr, boolean secure, 
			String cookieheader, String version, boolean head, boolean gzip, String query) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");

		try {	

			if (!version.startsWith("HTTP"))
				return false;
			
			int check = Access.checkFilesRequest(getCookie(cookieheader, "key"), null, addr, secure, 1);
			
			if (check != -5) { // not logged
				Thread.sleep((long)(Math.random()*5000));
				return false;
			}
			
			String json = SystemTime.reqCurrentLocalTime();
			
			out.write(version);
			out.write(" 200 OK\r\n");			
			out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
			out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
			if (gzip && json.length() > 500) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
				GZIPOutputStream gzos = new GZIPOutputStream(baos);
				
				byte[] theData = json.getBytes();
				
				gzos.write(theData, 0, theData.length);
				
				gzos.close();
				
				theData = baos.toByteArray();
				
				out.write("Content-length: "+theData.length+"\r\n");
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
				if (!head)
					out.write(json);
				out.flush();
			}
			return true;
		} catch (Exception e) {
			return false;
		}	

	}
	
	/**
	 * Administrator-only clock setting: auto runs SystemTime.execNtpdate; five '*' fields are
	 * passed as numbers to execDate with 0 seconds; anything else replies error. The log shows the
	 * fields as a/b/c d:e.
	 */
	private boolean setSystemTime(OutputStream raw, Writer out, InetAddress addr, boolean secure, 
			String cookieheader, String version, boolean head, boolean gzip, String query) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");

		int sep;
		
		if ((sep = query.indexOf('.')) > 0)
			query = query.substring(0, sep);

		String[] sa = query.split("[*]");
		
		try {	

			if (!version.startsWith("HTTP"))
				return false;
			
			if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0))
				return false;
			
			boolean admin = Access.checkAdmin(getCookie(cookieheader, "key"));
			
			if (!admin){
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
			}	
			boolean error = false;
			
			if (query.equals("auto")) {
				SystemTime.execNtpdate();
				raldabex.messageLog("SECURITY ALERT: WEB ADMIN - DATE/TIME CHANGE: AUTO");
			} else {
				if (sa.length == 5) {
					if (SystemTime.execDate(Integer.parseInt(sa[0]), Integer.parseInt(sa[1]), Integer.parseInt(sa[2]),
							Integer.parseInt(sa[3]), Integer.parseInt(sa[4]), 0)) {
						raldabex.messageLog("SECURITY ALERT: WEB ADMIN - DATE/TIME CHANGE: "+sa[0]+"/"+sa[1]+"/"+
							sa[2]+" "+sa[3]+":"+sa[4]);
					} else error = true;
				} else error = true;
			}

			out.write(version);
			out.write(" 200 OK\r\n");			
			out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
			out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
			out.write("Content-length: "+(error ? 5 : 3)+"\r\n");
			out.write("Content-type: text/plain\r\n");
			out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			out.write(error ? "error" : "ack");
			out.flush();
			return true;
		} catch (Exception e) {
			return false;
		}	

	}	

	/* Remote Access Methods */
	
	private boolean rioGet(OutputStream raw, Writer out, InetAddress addr, boolean secure, 
			String cookieheader, String version, boolean head, boolean gzip, String query) {
		// Remote I/O read: query <short>*<long>*<password>, accepted only over HTTPS with the
		// configured password and, when an address list is set, from a listed address. A refusal
		// waits ten seconds and closes without a reply.
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		
		String json = "";
		
		try { 
			String[] sa = query.trim().split("[*]", 3);

			if (secure && sa.length == 3 && sa[2].equals(Configuration.RemoteServerPassword) && 
					(Configuration.RemoteServerAddress == null || Configuration.RemoteServerAddress.contains(addr))) {
				
				json = SystemState.JSONRIOGet(Long.parseLong(sa[1]), Short.parseShort(sa[0]));
			
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
			
				// The JSON is encoded first so the length counts bytes, not characters.
				OutputStreamWriter osw = new OutputStreamWriter(bos, "UTF-8");
			
				osw.write(json);
			
				osw.flush();
			
				out.write(version);
				out.write(" 200 OK\r\n");			
				out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-length: "+bos.size()+"\r\n");
				out.write("Content-type: text/plain; charset=UTF-8\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.flush();
				raw.write(bos.toByteArray());
				raw.flush();
				return true;
			}
		} catch (Exception e) { }
		
		try { Thread.sleep(10000); } catch (Exception e) { }
		
		return false;
	}		

	/**
	 * Remote I/O write, needing remote control enabled plus the rioGet checks:
	 * io*<key>*<value>*<pwd> sets an I/O point whose name before its first '.' passes the filter,
	 * so the key must contain a '.'; key*<name>*<value>*<pwd> runs virtualRemote as a RIO command
	 * with value@name.
	 */
	private boolean rioSet(OutputStream raw, Writer out, InetAddress addr, boolean secure, 
			String cookieheader, String version, boolean head, boolean gzip, String query) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		
		try { 
			String[] sa = query.trim().split("[*]", 4);

			if (Configuration.RemoteServerControl && secure && sa.length == 4 && sa[3].equals(Configuration.RemoteServerPassword) && 
					(Configuration.RemoteServerAddress == null || Configuration.RemoteServerAddress.contains(addr))) {
				
				if (sa[0].equals("io")) {
					String key = URLDecoder.decode(sa[1], "UTF-8");
					if (Configuration.RemoteServerIOFilter == null ||
							Configuration.RemoteServerIOFilter.contains(key.substring(0, key.indexOf('.')))) {
						String value = URLDecoder.decode(sa[2], "UTF-8");
						SystemState.ioSet(key, value);
						out.write(version);
						out.write(" 200 OK\r\n");			
						out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
						out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
						out.write("Content-length: 3\r\n");
						out.write("Content-type: text/plain\r\n");
						out.write("Cache-Control: no-store, no-cache\r\n\r\n");
						
						if (!head)
							out.write("ack");
						
						out.flush();
					} else return false;
				} else if (sa[0].equals("key")) {
					virtualRemote(out, addr, secure, null, version, head, sa[2]+"@"+sa[1], true);
				} else return false;
				
				return true;
			}
		} catch (Exception e) { }
		
		try { Thread.sleep(10000); } catch (Exception e) { }
		
		return false;
	}	

	
	/**
	 * Data logger read for remote servers, with the same checks as rioGet:
	 * <name>*<timestamp>*<password>.
	 */
	private boolean rioDataLoggerGet(OutputStream raw, Writer out, InetAddress addr, boolean secure, 
			String cookieheader, String version, boolean head, boolean gzip, String query) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		
		String json = "";
		
		try { 
			String[] sa = query.trim().split("[*]", 3);

			if (secure && sa.length == 3 && sa[2].equals(Configuration.RemoteServerPassword) && 
					(Configuration.RemoteServerAddress == null || Configuration.RemoteServerAddress.contains(addr))) {
				
				json = DataLogger.JSONRIOGet(Long.parseLong(sa[1]), sa[0]);
				
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
			
				OutputStreamWriter osw = new OutputStreamWriter(bos, "UTF-8");
			
				osw.write(json);
			
				osw.flush();
			
				out.write(version);
				out.write(" 200 OK\r\n");			
				out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-length: "+bos.size()+"\r\n");
				out.write("Content-type: text/plain; charset=UTF-8\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.flush();
				raw.write(bos.toByteArray());
				raw.flush();
				return true;
			}
		} catch (Exception e) { }
		
		try { Thread.sleep(10000); } catch (Exception e) { }
		
		return false;
	}		
	
	/* Util methods */
	
	private boolean getPem(OutputStream raw, Writer out, InetAddress addr, boolean secure, 
			String cookieheader, String version, String useragent, boolean head, boolean gzip, String filename) {
		// Sends the self-signed certificate as raldabex.pem. /x/raldabex.pem needs authorization
		// unless user code provides a root redirect; /<urlkey>/raldabex.pem needs a valid URL key.
		// Failures wait five seconds and close.
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");

		try {
			if (filename.equals("/x/raldabex.pem")) {
				if (userCode.WebRootRequestEvent(addr, secure, (useragent==null) ? "" : useragent) == null) {
					if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0)) {
						throw new Exception();
					}
				}
			} else {
				// Only /<urlkey>/raldabex.pem, three parts after split, is accepted.
				String[] sa = filename.split("/");
		
				if (sa.length != 3)
					throw new Exception();
		
				if (!Access.keyCheck(sa[1], Access.urlKey))
					throw new Exception();
			}				
		
			String pem = X509Certificates.getSelfSignedPem();
			
			if (pem != null) {
				out.write(version);
				out.write(" 200 OK\r\n");			
				out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-disposition: attachment; filename=raldabex.pem\r\n");
				out.write("Content-length: " + pem.length() + "\r\n");
				out.write("Content-type: application/x-pem-file\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (!head) {
					out.write(pem);
				}
				out.flush();
			} else {
				out.write(version);
				out.write(" 200 OK\r\n");			
				out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-length: 5\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (!head)
					out.write("error");
				out.flush();
			}
			return true;
		} catch (Exception e) {  
			try { Thread.sleep(5000); } catch (Exception e1) { }
			return false;
		}

	}


	/**
	 * Administrator log view: <lines>*<stamp> before any '.', defaulting to 10 lines and stamp 0
	 * when it does not parse.
	 */
	private boolean getLog(OutputStream streamOut, Writer out, InetAddress ia, boolean secure, String cookieheader,
			String version, boolean headWrite, boolean gzipEnabled, String path) {
		final SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		int dotIndex;
		byte[] dataReal;
		if ((dotIndex = path.indexOf('.')) > 0)
			path = path.substring(0, dotIndex);
		int lines = 0;
		long stamp = 0;
		String datas = "";
		try {
			dotIndex = path.indexOf('*');
			lines = Integer.parseInt(path.substring(0, dotIndex));
			stamp = Long.parseLong(path.substring(dotIndex + 1));
		} catch (Exception ne) {
			stamp = 0;
			lines = 10;
		}
		try {
			if (!version.startsWith("HTTP"))
				return false;

			if (!authorizationCheck(out, ia, secure, cookieheader, version, headWrite, 0))
				return false;

			String key = getCookie(cookieheader, "key");

			if (!Access.checkAdmin(key)) {
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + fmt.format(new java.util.Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-length: 8\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.write("noaccess");

				out.flush();
				return false;
			}

			datas = raldabex.xLogJSONGet(lines, stamp);

			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Date: " + fmt.format(new java.util.Date()) + "\r\n");
			out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");

			if (gzipEnabled && datas.length() > 500) {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				final GZIPOutputStream gzos = new GZIPOutputStream(baos);

				final byte[] theData = datas.getBytes();
				gzos.write(theData, 0, theData.length);
				gzos.close();

				dataReal = baos.toByteArray();

				out.write("Content-length: " + dataReal.length + "\r\n");
				out.write("Content-Encoding: gzip\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.flush();
				if (!headWrite) {
					streamOut.write(dataReal);
					streamOut.flush();
				}
			} else {
				out.write("Content-length: " + datas.length() + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (!headWrite)
					out.write(datas);
				out.flush();
			}
			return true;
		} catch (final Exception e) {
			return false;
		}
	}

	/**
	 * Administrator switch for a log category: <type>*<0|1> with type verbose, events or user;
	 * each change records the request time.
	 */
	private boolean setLog(OutputStream streamOut, Writer out, InetAddress ia, boolean secure, String cookieheader,
			String version, boolean headWrite, boolean gzipEnabled, String path) {
		final SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		int dotIndex;
		if ((dotIndex = path.indexOf('.')) > 0)
			path = path.substring(0, dotIndex);
		boolean error = false;
		String type = null;
		boolean mode = false;
		try {
			dotIndex = path.indexOf('*');
			type = path.substring(0, dotIndex);
			mode = path.substring(dotIndex + 1).equals("1");
		} catch (Exception ne) {
			return false;
		}
		try {
			if (!version.startsWith("HTTP"))
				return false;

			if (!authorizationCheck(out, ia, secure, cookieheader, version, headWrite, 0))
				return false;
			String key = getCookie(cookieheader, "key");

			if (!Access.checkAdmin(key)) {
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + fmt.format(new java.util.Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-length: 8\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.write("noaccess");

				out.flush();
				return false;
			}

			if (type.equalsIgnoreCase("verbose")) {
				Configuration.verboseLog = mode;
				Configuration.xLogRequestTime = System.currentTimeMillis();
				raldabex.messageLog("Log Viewer mode: verbose " + ((mode) ? "enabled" : "disabled"));
			} else if (type.equalsIgnoreCase("events")) {
				Configuration.eventsLog = mode;
				Configuration.xLogRequestTime = System.currentTimeMillis();
				raldabex.messageLog("Log Viewer mode: events " + ((mode) ? "enabled" : "disabled"));
			} else if (type.equalsIgnoreCase("user")) {
				Configuration.userLog = mode;
				Configuration.xLogRequestTime = System.currentTimeMillis();
				raldabex.messageLog("Log Viewer mode: user " + ((mode) ? "enabled" : "disabled"));
			} else
				error = true;

			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Date: " + fmt.format(new java.util.Date()) + "\r\n");
			out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
			out.write("Content-length: " + ((error) ? 5 : 3) + "\r\n");
			out.write("Content-type: text/plain\r\n");
			out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			out.write((error) ? "error" : "ack");

			out.flush();
			return true;
		} catch (final Exception e) {
			return false;
		}
	}

	/**
	 * Administrator view of event errors, optionally filtered by a decoded type.
	 */
	private boolean getEventsErrors(OutputStream streamOut, Writer out, InetAddress ia, boolean secure,
			String cookieheader, String version, boolean headWrite, boolean gzipEnabled, String path) {
		final SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		byte[] dataReal;
		String data = "";
		try {
			if (!version.startsWith("HTTP"))
				return false;

			if (!authorizationCheck(out, ia, secure, cookieheader, version, headWrite, 0))
				return false;

			String key = getCookie(cookieheader, "key");

			if (!Access.checkAdmin(key)) {
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + fmt.format(new java.util.Date()) + "\r\n");
				out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
				out.write("Content-length: 8\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.write("noaccess");

				out.flush();
				return false;
			}

			final String type = (path != null) ? URLDecoder.decode(path, "UTF-8") : null;
			data = events.eventsErrorsJSONGet(type);

			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Date: " + fmt.format(new java.util.Date()) + "\r\n");
			out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");

			if (gzipEnabled && data.length() > 500) {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				final GZIPOutputStream gzos = new GZIPOutputStream(baos);

				final byte[] theData = data.getBytes();
				gzos.write(theData, 0, theData.length);
				gzos.close();

				dataReal = baos.toByteArray();

				out.write("Content-length: " + dataReal.length + "\r\n");
				out.write("Content-Encoding: gzip\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.flush();
				if (!headWrite) {
					streamOut.write(dataReal);
					streamOut.flush();
				}
			} else {
				out.write("Content-length: " + data.length() + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (!headWrite)
					out.write(data);
				out.flush();
			}
			return true;
		} catch (final Exception e) {
			return false;
		}
	}

	/**
	 * Data logger state for the user; a client id after the first '.' following the last '*' forms
	 * session key/<client>. Example: a*b.c1 gives session key/c1 and path a*b.
	 */
	private boolean getDatalogger(OutputStream streamOut, Writer out, InetAddress ia, boolean secure,
			String cookieheader, String version, boolean headWrite, boolean gzipEnabled, String path) {
		final SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		byte[] dataReal;
		String data = "";
		try {
			if (!version.startsWith("HTTP"))
				return false;

			if (!authorizationCheck(out, ia, secure, cookieheader, version, headWrite, 0))
				return false;

			String key = getCookie(cookieheader, "key");
			String user = Access.getUserId(key);
			String session = null;
			int indexClientId = path.indexOf('.', path.lastIndexOf('*'));
			if (indexClientId == -1)
				session = null;
			else {
				session = key + "/" + path.substring(indexClientId + 1);
				path = path.substring(0, indexClientId);
			}

			data = DataLogger.JSONStateGet(session, user, path);

			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Date: " + fmt.format(new java.util.Date()) + "\r\n");
			out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");

			if (gzipEnabled && data.length() > 500) {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				final GZIPOutputStream gzos = new GZIPOutputStream(baos);

				final byte[] theData = data.getBytes();
				gzos.write(theData, 0, theData.length);
				gzos.close();

				dataReal = baos.toByteArray();

				out.write("Content-length: " + dataReal.length + "\r\n");
				out.write("Content-Encoding: gzip\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.flush();
				if (!headWrite) {
					streamOut.write(dataReal);
					streamOut.flush();
				}
			} else {
				out.write("Content-length: " + data.length() + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (!headWrite)
					out.write(data);
				out.flush();
			}
			return true;
		} catch (final Exception e) {
			return false;
		}
	}

	/**
	 * Scheduler calendar read since the timestamp before the first '.', 0 when unparsable.
	 */
	private boolean getSchedulerCalendar(OutputStream streamOut, Writer out, InetAddress ia, boolean secure,
			String cookieheader, String version, boolean headWrite, boolean gzipEnabled, String path) {
		final SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		int dotIndex;
		byte[] dataReal;
		String data = "";
		if ((dotIndex = path.indexOf('.')) > 0)
			path = path.substring(0, dotIndex);
		long stamp = 0;
		try {
			stamp = Long.parseLong(path);
		} catch (Exception ne) {
			stamp = 0;
		}
		try {
			if (!version.startsWith("HTTP"))
				return false;

			if (!authorizationCheck(out, ia, secure, cookieheader, version, headWrite, 0))
				return false;

			data = UserScheduler.read(stamp);

			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Date: " + fmt.format(new java.util.Date()) + "\r\n");
			out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");

			if (gzipEnabled && data.length() > 500) {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				final GZIPOutputStream gzos = new GZIPOutputStream(baos);

				final byte[] theData = data.getBytes();
				gzos.write(theData, 0, theData.length);
				gzos.close();

				dataReal = baos.toByteArray();

				out.write("Content-length: " + dataReal.length + "\r\n");
				out.write("Content-Encoding: gzip\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.flush();
				if (!headWrite) {
					streamOut.write(dataReal);
					streamOut.flush();
				}
			} else {
				out.write("Content-length: " + data.length() + "\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (!headWrite)
					out.write(data);
				out.flush();
			}
			return true;
		} catch (final Exception e) {
			return false;
		}
	}

	/**
	 * Scheduler calendar write of one comma-separated line; the suffix is cut at the first '.'
	 * after the last comma, and the ACL uses field 3 as timer name and field 1 as value.
	 */
	private boolean setSchedulerCalendar(OutputStream streamOut, Writer out, InetAddress ia, boolean secure,
			String cookieheader, String version, boolean headWrite, boolean gzipEnabled, String path) {
		final SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		int dotIndex;
		String data = "";
		if ((dotIndex = path.indexOf('.', path.lastIndexOf(','))) > 0)
			path = path.substring(0, dotIndex);
		try {
			if (!version.startsWith("HTTP"))
				return false;

			if (!authorizationCheck(out, ia, secure, cookieheader, version, headWrite, 0))
				return false;

			final String[] lineArray = path.split("[,]");

			if (!aclCheckAndResponse("timer", lineArray[3] + "=" + lineArray[1], out, cookieheader, version, ia))
				return true;

			data = UserScheduler.write(path);

			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Date: " + fmt.format(new java.util.Date()) + "\r\n");
			out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
			out.write("Content-length: " + data.length() + "\r\n");
			out.write("Content-type: text/plain\r\n");
			out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			if (!headWrite)
				out.write(data);
			out.flush();
			return true;
		} catch (final Exception e) {
			return false;
		}
	}

	private boolean fxpXt(OutputStream streamOut, Writer out, InetAddress ia, boolean secure, String cookieheader,
			String version, boolean headWrite, boolean gzipEnabled, String path, int type) {
		final SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		byte[] data = null;
		boolean dominoFound = false;
		try {

			if (secure) {
				final String[] pl = path.trim().split("[&]", 3);

				if (pl.length == 3) {
					final String key = URLDecoder.decode(pl[0], "UTF-8");
					final String serviceName = pl[1];
					final byte[] fxb = Base64.decodeBase64(pl[2]);

					if (type == 0) {
						Domino ds = HTTPServer.DominoHook.get(serviceName + ":" + key);

						if (ds != null) {
							dominoFound = true;
							data = ds.writeRawMessage(fxb);
						} else
							dominoFound = false;

					} else if (type == 1) {
						Contatto hs = HTTPServer.ContattoHook.get(serviceName + ":" + key);
						if (hs != null) {
							dominoFound = true;
							data = hs.writeRawMessage(fxb);
						} else
							dominoFound = false;
					} else if (type == 2) {
						Driver hs = (Driver) HTTPServer.DueluxFxpXtHook.get(serviceName + ":" + key);
						if (hs != null) {
							dominoFound = true;
							data = hs.writeRawMessage(fxb);
						} else
							dominoFound = false;
					}

					if (dominoFound) {
						if (data != null) {

							final String data64 = Base64.encodeBase64URLSafeString(data);

							out.write(version);
							out.write(" 200 OK\r\n");
							out.write("Date: " + fmt.format(new java.util.Date()) + "\r\n");
							out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
							out.write("Content-length: " + data64.length() + "\r\n");
							out.write("Content-type: text/plain; charset=UTF-8\r\n");
							out.write("Cache-Control: no-store, no-cache\r\n\r\n");
							out.write(data64);

							out.flush();
							return true;
						}
						Thread.sleep(10000);
						// No response from the service
						final StringBuffer so = new StringBuffer();
						so.append("<HTML>\r\n");
						so.append("<HEAD><TITLE>Service Unavailable</TITLE>\r\n");
						so.append("</HEAD>\r\n");
						so.append("<BODY>");
						so.append("<H1>HTTP Error 503: Service Unavailable</H1>\r\n");
						so.append("</BODY></HTML>\r\n");

						out.write(version);
						out.write(" 503 Service Unavailable\r\n");
						out.write("Date: " + fmt.format(new java.util.Date()) + "\r\n");
						out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");

						out.write("Content-length: " + so.length() + "\r\n");
						out.write("Content-type: text/html\r\n\r\n");
						out.write(so.toString());
						out.flush();
						return false;
					}

				}
			}
		} catch (Exception e) {
			// Ignored
		}
		try {
			Thread.sleep(10000);
		} catch (Exception ee) {
			// Ignored
		}
		return false;
	}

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
              server = HTTPServer.DominoHook.get(servername + ":" + password);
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
            if ( !p.equals(r) && !p.startsWith(r.endsWith(File.separator) ? r : r + File.separator) ) {
                throw new SecurityException("Security Exception: WWW Path Sanity Check Violation");
            }
        }
    }
}
