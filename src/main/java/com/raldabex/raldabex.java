package com.raldabex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class raldabex {

	public final static int VERSION_MAJOR=3;
	public final static int VERSION_MINOR=9;
	public final static int VERSION_PATCH=0;
	public final static String VERSION_BUILD="BETA Build 0139 DEV 23";
	/**
	 * Built from the constants above, so VERSION reads "3.9.0 BETA Build 0139 DEV 23"; it goes
	 * into the startup log, the license.txt header comment and the license request.
	 */
	public final static String VERSION = 	VERSION_MAJOR+"."+VERSION_MINOR+
		"."+VERSION_PATCH+" "+VERSION_BUILD;
	/**
	 * Set once in main from os.name: 0 when nothing matches, 1 for Linux, 2 for OS X, 3 for
	 * Windows. A value of 1 makes hardwareIds read /sys/class/net, and only 1 or 2 start the audio
	 * server.
	 */
	public static int OS=0;
	/**
	 * Major Java release number as parsed by getJavaVersion, set once at startup.
	 */
	public static int JAVA_VERSION=0;
	/**
	 * Filled in main from userCode.getUserVersion after the database step, then logged and sent in
	 * licenseRequest.
	 */
	public static String USER_CODE="";
	/**
	 * First hardware address that hardwareIds meets with a nonzero byte, written as two lowercase
	 * hex digits per byte with no separators, for example "001a2b3c4d5e". It stays null until
	 * hardwareIds has run and is sent as macaddr in licenseRequest.
	 */
	private static String MAC_ADDR=null;
	/**
	 * Monotonic milliseconds taken from System.nanoTime at the start of each main-loop pass; the
	 * file-system probe schedules itself from it, so wall-clock changes do not shift that
	 * schedule.
	 */
	public static long mainLoopTimestamp=0;
	/**
	 * Relative to the working directory; rootBackup creates it on demand and builds its temporary
	 * zip there.
	 */
	public final static File TMPDIR=new File(".tmp");

	/**
	 * Per-category limits parsed by hardwareIds from the license "limits" property, indexed in the
	 * order SCS, CAM, DMX, SEC, IOS, COM, IRT, SQU, DOMINO, CONTATTO, KNX, PLUGNUT, PLUGHOT,
	 * PLUGACC. An unlisted category holds -1 and a bare name with no count holds 999. It stays
	 * null when no limits string was parsed, which ioLimitsReservationRequest(int) treats as
	 * unlimited.
	 */
	private static int[] licenseLimits=null;
	/**
	 * Units in use per category, in the same index order as licenseLimits. main seeds it from
	 * Configuration.llllc before the loop, and ioLimitsReservationRequest grows index 4 (IOS).
	 * licenseVerify compares it against licenseLimits.
	 */
	private static int[] limitsReserved=new int[Configuration.llllc.length];
	
	/**
	 * Flag "-" in the message log; nothing is written to the file when quietLog is set, but the
	 * line still enters the ring buffer.
	 */
	public static void messageLog(String s){
		xLog (false, Configuration.quietLog, "-", s);
	}

	/**
	 * Same path as messageLog with the flag "*".
	 */
	public static void webLog(String s){
		xLog (false, Configuration.quietLog, "*", s);
	}

	/**
	 * Same path as messageLog with the flag "+".
	 */
	public static void errorLog(String s){
		xLog (false, Configuration.quietLog, "+", s);
	}

	/**
	 * Passes quiet=false, so the file write ignores quietLog; xLog also keeps these lines out of
	 * the ring buffer.
	 */
	public static void securityLog(String s){
		xLog (true, false, "-", s);
	}

	/**
	 * Serialises file appends and ring updates, and is also the object that xLogJSONGet waits on
	 * and xLog notifies.
	 */
	private static Object logMonitor=new Object();
	/**
	 * Circular buffer of the last 1000 formatted log lines. A slot's timestamp stays 0 until the
	 * slot is first written.
	 */
	private static String logRing[]=new String[1000];
	private static long logRingTimestamp[]=new long[logRing.length];
	/**
	 * Index of the next slot to write, which is one past the newest entry; it wraps from 999 back
	 * to 0.
	 */
	private static int logRingPointer=0;

	/**
	 * Formats one line as "yyyy.MM.dd HH:mm:ss.SSS <flag> <text>" with CRLF, appends it to a
	 * per-year file under logs, then stores it in the ring. Security lines go to a separate file,
	 * daily or single depending on securityLogDailyFiles; all other lines go to a daily
	 * "MMdd-message.log".
	 */
	private static void xLog (boolean security, boolean quiet, String flag, String s){
		Calendar calNow = Calendar.getInstance();
		long now = calNow.getTimeInMillis();
		// New SimpleDateFormat objects are built on every call because that class is not
		// thread-safe and xLog is called from many threads.
		DateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");
		DateFormat dfmmdd = new SimpleDateFormat("MMdd");
		String message=df.format(now)+" "+flag+" "+s+"\r\n";
		try{
			synchronized(logMonitor){
				if(security||!quiet){
					// The year is taken from the same Calendar as the timestamp, so a line and its
					// folder always agree, even at midnight on New Year's Eve.
					File path=new File("logs",Integer.toString(calNow.get(Calendar.YEAR)));
					if(!path.isDirectory()){
						path.mkdirs();
						path.setWritable(true, false);
					}
					File pathname;
					if(security){
						if(Configuration.securityLogDailyFiles)
							pathname=new File(path,dfmmdd.format(now)+"-security.log");
						else pathname=new File(path,"security.log");
					}else pathname=new File(path,dfmmdd.format(now)+"-message.log");
					// Opened in append mode. The writer is closed inside the try to flush its
					// UTF-8 buffer, and the finally block still closes the underlying stream if
					// the write throws.
					FileOutputStream fos=new FileOutputStream(pathname,true);
					try{
						OutputStreamWriter osw=new OutputStreamWriter(fos,"UTF-8");
						osw.write(message);
						osw.close();
					}finally{
						fos.close();
					}
					// Makes the file writable by every user, so processes running as other
					// accounts can keep appending.
					pathname.setWritable(true, false);
				}

				//security events and log polling requests stay out of the ring buffer
				if(security||message.contains("GET: /x/getlog?"))return;

				// The line is stored together with its timestamp; xLogJSONGet relies on the
				// timestamps to return only lines newer than a client's last one.
				logRing[logRingPointer]=message;
				logRingTimestamp[logRingPointer]=now;
				logRingPointer=(logRingPointer==(logRing.length-1))?0
						:(logRingPointer+1);
				// Wakes any xLogJSONGet caller parked in wait, so a long-poll request returns as
				// soon as a new line is logged.
				logMonitor.notifyAll();
			}
		}catch(Exception e){
			// Only a "too many open files" failure is acted on: it prints to stderr, waits five
			// seconds and exits with status 1. Every other logging exception is dropped, so
			// logging never throws to its callers.
			if(e.getMessage().toLowerCase().indexOf("too many open files")!=-1){
				System.err.print("Exception writing to log file ("+
						e.getLocalizedMessage()+
						") - RALDABEX SERVER will restart in 5 seconds - "+
						message);
				try{	
					Thread.sleep(5000);
				}catch(Exception ex){}
				System.exit(1);
			}
		}
	}

	/**
	 * Long-poll reader for the web log view. It returns JSON shaped like
	 * {"mode":{"verbose":..,"events":..,"user":..},"log":{"timestamp":T,"lines":[...]}}, where T
	 * is the newest returned timestamp, and the client passes T back on its next call. When
	 * nothing is newer it waits up to 10 s on logMonitor, which releases the lock, and then
	 * returns an empty log object without rescanning. Any exception makes it return null.
	 */
	public static String xLogJSONGet (int lines, long timestamp){
		StringBuffer retJSON=new StringBuffer();
		boolean empty=true;
		try{
			synchronized(logMonitor){
				// Recording the request time lets the main loop put the original log flags back
				// once 60 s pass with no poll.
				Configuration.xLogRequestTime=System.currentTimeMillis();
				int pointer=logRingPointer;
				retJSON.append("\r\n{\"mode\":{\"verbose\":");
				retJSON.append(Configuration.verboseLog?"1":"0");
				retJSON.append(",\"events\":");
				retJSON.append(Configuration.eventsLog?"1":"0");
				retJSON.append(",\"user\":");
				retJSON.append(Configuration.userLog?"1":"0");
				retJSON.append("},\"log\":{");
				//from latest to older
				for(int n=1;n<=(lines>logRing.length?logRing.length:lines);n++){
					int i=pointer-n;
					if(i<0)i+=logRing.length;
					// Stops at the first line the client already has, because entries only get
					// older going backwards.
					if(logRingTimestamp[i]<=timestamp)break;
					if(empty){ 
						empty=false;
						retJSON.append("\"timestamp\":");
						retJSON.append(logRingTimestamp[i]);
						retJSON.append(",\"lines\":[");
					}else retJSON.append(',');
					retJSON.append('"');
					// URL encoding escapes quotes, backslashes and CR/LF, so the text is safe
					// inside a JSON string; '+' is turned back into a space so the output stays
					// readable.
					retJSON.append(URLEncoder.encode(logRing[i],"UTF-8")
						.replace('+',' '));
					retJSON.append('"');
				}
				if(!empty)retJSON.append("]");
				else try{
					// Reached only when there was nothing new; the 10 s bound keeps a poll from
					// hanging indefinitely when no one logs.
					logMonitor.wait(10000);
				}catch(InterruptedException e){}
				retJSON.append("}}");
				return retJSON.toString();
			}
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * Reduces java.version to its major number: "1.8.0_202" loses its "1." prefix and becomes 8,
	 * "11.0.2" becomes 11, "17-ea" becomes 17, and "21" is parsed whole.
	 */
	private static int getJavaVersion(){
		String version=System.getProperty("java.version");
		if(version.startsWith("1.")){
			version=version.substring(2);
		}
		int dotPos=version.indexOf('.');
		int dashPos=version.indexOf('-');
		return Integer.parseInt(version.substring(0,dotPos>-1?dotPos:
				dashPos>-1?dashPos:version.length()));
    }

	/**
	 * Deletes files under logs whose last-modified time is older than logMaxAgeMillis; directories
	 * are visited but never removed. It does nothing when the age is 0 or less, and every error is
	 * swallowed.
	 */
	private static void logFilesDelete(File f){
		if(Configuration.logMaxAgeMillis>0){
			long timeLimit=System.currentTimeMillis()-
				Configuration.logMaxAgeMillis;
			try{
				// A null argument means "start at the logs root"; main calls it this way once a
				// day.
				if(f==null)logFilesDelete(new File("logs"));
				else if(f.isDirectory()){
					File[] files=f.listFiles();
					for(int i=0;i<files.length;i++)logFilesDelete(files[i]);
				}else if(f.isFile()&&f.lastModified()<timeLimit){
					try{
						if(f.delete())messageLog("Log file too old - deleted: "+
						    f.getPath());
					}catch(Exception e){}
				}
			}catch(Exception e){}
		}
	}

	/**
	 * These user-management entry points hand straight to Access and return its result string
	 * unchanged.
	 */
	public static String newUser(String id, boolean admin, String pin, 
			String puk, boolean enabled, String[] pages){
		return Access.newUser(id, admin, pin, puk, enabled, pages);
	}

	public static String updateUser(String id, boolean admin, String pin, 
			String puk, boolean enabled, String[] pages){
		return Access.updateUser(id, admin, pin, puk, enabled, pages);
	}

	public static String modifyUserPuk(String id, String oldPuk, String newPuk){
		return Access.modifyUserPuk(id, oldPuk, newPuk);
	}

	public static String deleteUser(String id){return Access.deleteUser(id);}

	/**
	 * Passes null to Access.getUsers.
	 */
	public static String getUsers(){return Access.getUsers(null);}


	/**
	 * Returns false on any exception, including the case where audioServer is still null because
	 * main has not started it, as on operating systems other than Linux and OS X.
	 */
	public static boolean tts(String voice, String text, String filename,
			int target){
		try{
			audioServer.tts(voice,text,filename,target);
			return true;
		}catch(Exception e){
			return false;
		}
	}

	/**
	 * Same as the three-argument form without the high-availability check.
	 */
	public static int irtransCommand(String irId, String command) {
		return irtransCommand(irId,command,false);
	}

	public static int irtransCommand(String irId, String command, 
			boolean haStateCheck) {
		DatagramSocket IRclient = null;
		boolean fastMode=false;
		int ret=1;
		// When haStateCheck is requested and high availability has disabled event commands, it
		// returns 1 without sending anything.
		if(haStateCheck&&SystemState.haEventCommandsDisabled())return 1;
		try {
			IRclient=new DatagramSocket();
			InetSocketAddress IRaddress=new InetSocketAddress(
					Configuration.getIRTransIP(irId),Configuration.IRTransPort);
			messageLog("IRTRANS COMMAND: "+irId+"> "+command);
			// Splitting on runs of spaces and semicolons lets commands and delays be mixed freely
			// in one string.
			String[] sa=command.split("[ ;]+");
			for(int i=0;i<sa.length;i++){
				// A delay token that is negative or not numeric is silently ignored.
				if(sa[i].startsWith("@")){
					try{
						int sleep=Integer.parseInt(sa[i].substring(1));
						if(sleep>0)Thread.sleep(sleep);
						else if(sleep==0)fastMode=true;
					}catch(Exception e){}
				}else{
					// The pause comes before each send, including the first one.
					try{Thread.sleep(fastMode?1:500);}catch(Exception e){}
					String[] rca=sa[i].split("[.,]");
					if(rca.length==2){
						String hex=Configuration.IRHexStore.getHexData(
								rca[0],rca[1]);
						String remcomm=rca[0]+","+rca[1];
						byte[] data;
						// A stored CCF hex code for this remote and command takes precedence and
						// is sent with "sndccf"; without one, the unit is asked to send the named
						// command.
						if(hex==null)data=("snd "+remcomm).getBytes();
						else data=("sndccf "+hex).getBytes();
						DatagramPacket IRout=new DatagramPacket(data,data.length,
								IRaddress);
						IRclient.send(IRout);
						int index=Configuration.getIRTransIndex(irId);
						// The user-code IR event fires only when irId maps to a configured IRTrans
						// index.
						if(index>=0)userCode.IREvent(false,index,remcomm);
					}else{
						errorLog("irtransCommand = Command error for IRTrans ["+
								irId+"] - "+sa[i]);
						ret=0;
					}
				}
			}
		}catch(UnknownHostException e){
			errorLog("irtransCommand - UnknownHostException resolving: "+
					irId);
			ret=0;
		}catch(IOException e){
			errorLog("irtransCommand - Couldn't get I/O for IRTrans ["+
					irId+"] - "+e.getLocalizedMessage());
			ret=0;
		}catch(Exception e){
			errorLog("irtransCommand = Generic exception for IRTrans ["+
					irId+"] - "+e.getLocalizedMessage());
			ret=0;
		}
		// Kept in its own try because IRclient is still null if the socket could not be created.
		try{IRclient.close();}catch(Exception e){}
		return ret;
	}

	/**
	 * Polls one SlimServer player over a single TCP connection with 6 s connect and read timeouts,
	 * sending "<id> <query> ?" lines. Each reply repeats the query, so the value sits after the
	 * keyword and one separator character. status ends as 0 for powered off, 3 for play, 2 for
	 * pause and 1 for any other mode; -2 means it was never determined. The parsed values go to
	 * SystemState.musicPlayerSet and the screen-saver time to Configuration. Returns false if any
	 * reply is missing or any parse fails.
	 */
	static boolean slimSetStatus(int playerIndex){
		Socket slimServerSocket=null;
		InetSocketAddress slimServerInetAddress=null;
		PrintWriter outSlim=null;
		BufferedReader inSlim=null;
		String inSlimPower=null;
		String inSlimMode=null;
		String inSlimRemote=null;
		String inSlimTimeout=null;
		String inSlimAlbum=null;
		String inSlimCurrentTitle=null;
		String inSlimDisplay=null;
		String inSlimSleep=null;
		String inSlimShuffle=null;
		String inSlimRepeat=null;
		String inSlimVolume=null;
		String inSlimSync=null;
		// -2 marks "not determined" and only survives when the power or mode query fails.
		int status=-2;
		String album=null;
		String display=null;
		String sync=null;
		boolean error=false;
		try{
			String playerId=Configuration.getSlimPlayerId(playerIndex);
			slimServerInetAddress=new InetSocketAddress(
					Configuration.slimServerName, Configuration.slimServerPort);
			slimServerSocket=new Socket();
			slimServerSocket.connect(slimServerInetAddress,6000);
			slimServerSocket.setSoTimeout(6000);
			outSlim=new PrintWriter(slimServerSocket.getOutputStream(),true);
			inSlim=new BufferedReader(new InputStreamReader(
					slimServerSocket.getInputStream()));
			// Power is queried first because a powered-off player only needs the sync query; every
			// other query is skipped when status is 0.
			outSlim.println(playerId+" power ?");
			inSlimPower=inSlim.readLine();
			if(inSlimPower==null){
				error=true;
				if(Configuration.verboseLog){
					errorLog("slimSetStatus - handshake error: power");
				}
			}
			outSlim.println(playerId+" mode ?");
			inSlimMode=inSlim.readLine();
			if(inSlimMode==null){
				error=true;
				if(Configuration.verboseLog){
					errorLog("slimSetStatus - handshake error: mode");
				}
			}else if(Integer.parseInt(inSlimPower.substring(
					inSlimPower.indexOf("power")+6))==1){
				// The offset 5 skips "mode" plus the following space, so a reply of "<id> mode
				// play" yields "play".
				inSlimMode=inSlimMode.substring(inSlimMode.indexOf("mode")+5);
				if(inSlimMode.equals("play"))status=3;
				else if(inSlimMode.equals("pause"))status=2;
				else status=1;
			}else status=0;
			if(!error){
				outSlim.println(playerId+" sync ?");
				inSlimSync=inSlim.readLine();
				if(inSlimSync==null){
					error=true;
					if(Configuration.verboseLog){
						errorLog("slimSetStatus - handshake error: sync");
					}
				}else{
					// The reply is "-" when the player is not synced; otherwise it holds
					// comma-separated player ids escaped as %2C. Each id is mapped to its
					// configured index and the indexes are joined with ';', dropping ids that are
					// not configured. For example "aa%2Cbb", with aa at index 0 and bb at index 2,
					// becomes "0;2".
					sync=inSlimSync.substring(inSlimSync.indexOf("sync")+5);
					if(!sync.equals("-")){
						String[] sa=sync.split("%2C");
						StringBuffer sb=new StringBuffer();
						for(int i=0;i<sa.length;i++){
							int id=Configuration.getSlimPlayerIndexById(sa[i]);
							if(id!=-1){
								if(sb.length()>0)sb.append(';');
								sb.append(id);
							}
						}
						sync=sb.toString();
					}else sync=null;
				}
			}
			// The remaining queries run only for a powered player; any one of them returning null
			// marks the whole poll as failed.
			if(!error&&status!=0){
				outSlim.println(playerId+" remote ?");
				inSlimRemote=inSlim.readLine();
				if(inSlimRemote==null){
					error=true;
					if(Configuration.verboseLog){
						errorLog("slimSetStatus - handshake error: remote");
					}
				}
				// Album and title lines are decoded and re-encoded with URLEncoder, so the
				// separating spaces become '+'. That is still one character, so the later "+6" and
				// "+14" offsets still land on the value.
				outSlim.println(playerId+" album ?");
				inSlimAlbum=inSlim.readLine();
				if(inSlimAlbum==null){
					error=true;
					if(Configuration.verboseLog){
						errorLog("slimSetStatus - handshake error: album");
					}
				}else inSlimAlbum=URLEncoder.encode(
						URLDecoder.decode(inSlimAlbum,"UTF-8"),"UTF-8");
				outSlim.println(playerId+" current_title ?");
				inSlimCurrentTitle=inSlim.readLine();
				if(inSlimCurrentTitle==null){
					error=true;
					if(Configuration.verboseLog){
						errorLog(
							"slimSetStatus - handshake error: current_title");
					}
				}else inSlimCurrentTitle=URLEncoder.encode(
						URLDecoder.decode(inSlimCurrentTitle,"UTF-8"),"UTF-8");
				// Unlike the other replies, this one is used raw, and the later offset of 19 skips
				// "screensavertimeout" plus one space.
				outSlim.println(playerId+" playerpref screensavertimeout ?");
				inSlimTimeout=inSlim.readLine();
				if(inSlimTimeout==null){
					error=true;
					if(Configuration.verboseLog){
						errorLog("slimSetStatus - handshake error: "
								+"screensavertimeout");
					}
				}
				outSlim.println(playerId+" sleep ?");
				inSlimSleep=inSlim.readLine();
				if(inSlimSleep==null){
					error=true;
					if(Configuration.verboseLog){
						errorLog("slimSetStatus - handshake error: sleep");
					}
				}
				outSlim.println(playerId+" playlist shuffle ?");
				inSlimShuffle=inSlim.readLine();
				if(inSlimShuffle==null){
					error=true;
					if(Configuration.verboseLog){
						errorLog("slimSetStatus - handshake error: shuffle");
					}
				}
				outSlim.println(playerId+" playlist repeat ?");
				inSlimRepeat=inSlim.readLine();
				if(inSlimRepeat==null){
					error=true;
					if(Configuration.verboseLog){
						errorLog("slimSetStatus - handshake error: repeat");
					}
				}
				outSlim.println(playerId+" mixer volume ?");
				inSlimVolume=inSlim.readLine();
				if(inSlimVolume==null){
					error=true;
					if(Configuration.verboseLog){
						errorLog("slimSetStatus - handshake error: volume");
					}
				}
				outSlim.println(playerId+" display ? ?");
				inSlimDisplay=inSlim.readLine();
				if(inSlimDisplay==null){
					error=true;
					if(Configuration.verboseLog){
						errorLog("slimSetStatus - handshake error: display");
					}
				}
			}
		}catch(UnknownHostException e){
			if(Configuration.verboseLog){
				errorLog("slimSetStatus - UnknownHostException resolving: "+
					Configuration.slimServerName);
			}
			error=true;
		}catch(IOException e){
			if(Configuration.verboseLog){
				errorLog("slimSetStatus - Couldn't get I/O for SlimServer");
			}
			error=true;
		}catch(Exception e){
			if(Configuration.verboseLog){
				errorLog("slimSetStatus - Generic exception for SlimServer: "+e);
			}
			error=true;
		}
		// These closes run after the try so the socket is released even on failure; a null stream
		// here turns into an exception that also marks the poll as failed.
		try{
			outSlim.close();
			inSlim.close();
		}catch(Exception e){error=true;}
		try{slimServerSocket.close();}catch(Exception e){error=true;}
		if(!error)try{
			// A powered-off player is recorded with no album, no display and -1 for sleep,
			// shuffle, repeat and volume, but its sync group is kept.
			if(status==0){
				SystemState.musicPlayerSet(playerIndex, status, null, null, 
					-1, -1, -1, -1, sync);
				return true;
			}
			// The text after "display " is split on spaces. One or two fields are used as the
			// player's own display lines, each re-encoded.
			String[] sa=inSlimDisplay.substring(
					inSlimDisplay.indexOf("display")+8).split(" ");
			StringBuffer sb=new StringBuffer();
			switch(sa.length){
				case 1:
					sb.append(URLEncoder.encode(URLDecoder.decode(sa[0],"UTF-8"),
						"UTF-8"));
				break;
				case 2:
					sb.append(URLEncoder.encode(URLDecoder.decode(sa[0],"UTF-8"),
						"UTF-8"));
					sb.append(" ");
					sb.append(URLEncoder.encode(URLDecoder.decode(sa[1],"UTF-8"),
						"UTF-8"));
				break;
				// With three or more fields the display text is built from the mode and the album
				// and title, for example "Now%20Playing Album%20-%20Title". If everything is
				// empty, a single space is used, so the display is never an empty string.
				default:
					if(inSlimMode.equals("pause"))sb.append("Paused");
					else if(inSlimMode.equals("play"))sb.append("Now%20Playing");
					String albumText=inSlimAlbum.substring(
						inSlimAlbum.indexOf("album")+6);
					String titleText=inSlimCurrentTitle.substring(
						inSlimCurrentTitle.indexOf("current_title")+14);
					if(sb.length()>0&&(albumText.length()>0||titleText.length()>0))
						sb.append(" ");
					sb.append(albumText);
					if(albumText.length()>0&&titleText.length()>0)
						sb.append("%20-%20");
					sb.append(titleText);
					if(sb.length()==0)sb.append(" ");
				break;
			}
			display=sb.toString();
			try{
				// When remote reports 1, the current title is stored in the album slot; a parse
				// failure leaves album empty rather than failing the poll.
				int remote=Integer.parseInt(
					inSlimRemote.substring(inSlimRemote.indexOf("remote")+7));
				if(remote==1)album=inSlimCurrentTitle.substring(
						inSlimCurrentTitle.indexOf("current_title")+14);
				else album=inSlimAlbum.substring(inSlimAlbum.indexOf("album")+6);
			}catch(Exception e){album="";}
			int screensavertimeout=Integer.parseInt(
					inSlimTimeout.substring(
					inSlimTimeout.indexOf("screensavertimeout")+19));
			// Sleep is parsed as a float and truncated, so a value such as "29.5" becomes 29.
			int sleep=(int)Float.parseFloat(
					inSlimSleep.substring(inSlimSleep.indexOf("sleep")+6));
			int shuffle=Integer.parseInt(
					inSlimShuffle.substring(inSlimShuffle.indexOf("shuffle")+8));
			int repeat=Integer.parseInt(
					inSlimRepeat.substring(inSlimRepeat.indexOf("repeat")+7));
			// The offset is the length of "mixer volume" plus one for the space; the float value
			// is truncated to an int.
			int volume=Float.valueOf(inSlimVolume.substring(
					inSlimVolume.indexOf("mixer volume")+"mixer volume".length()
					+1)).intValue();
			SystemState.musicPlayerSet(playerIndex, status, album, display, sleep, 
				shuffle, repeat, volume, sync);
			Configuration.setSlimPlayerScreenSaverTime(
				playerIndex, screensavertimeout);
		}catch(Exception e){
			error=true;
			if(Configuration.verboseLog){
				errorLog("slimSetStatus - Generic exception parsing data: "+e);
			}
		}
		return !error;
	}

	/**
	 * Resolves the player name to its configured index and delegates.
	 */
	public static int slimButton(String playerName, String button){
		return slimButton(Configuration.getSlimPlayerIndex(playerName),button);
	}

	/**
	 * Turns a ';'-separated list of button tokens into SlimServer command lines, joins them with
	 * ';' and sends them in one slimCommand call, which opens a single connection. Returns 1 when
	 * the final reply line is non-empty, and 0 otherwise. A null reply, as when unlicensed or on a
	 * connection failure, throws in the length check and also returns 0.
	 */
	public static int slimButton(int index, String button){
		StringBuffer command=new StringBuffer();
		try{
			// A run of semicolons counts as a single separator, so "a;;b" gives two tokens.
			String[] sa=button.split("[;]+");
			for(int i=0;i<sa.length;i++){
				if(i>0)command.append(';');
				// The tests are startsWith and run in order, so any token beginning with a listed
				// prefix is caught by the first match; for example, anything starting with "play"
				// gets the fixed play mapping.
				if(sa[i].startsWith("x_volupx"))
					command.append("mixer volume +"+
					Integer.parseInt(sa[i].substring("x_volupx".length())));
				else if(sa[i].startsWith("x_voldnx"))
					command.append("mixer volume -"+
					Integer.parseInt(sa[i].substring("x_voldnx".length())));
				else if(sa[i].startsWith("x_poweron"))command.append("power 1");
				else if(sa[i].startsWith("x_poweroff"))command.append("power 0");
				else if(sa[i].startsWith("x_pauseon"))command.append("pause 1");
				else if(sa[i].startsWith("x_pauseoff"))command.append("pause 0");
				else if(sa[i].startsWith("add")){
					// These three tokens map to fixed IR and button strings that are sent as they
					// are.
					command.append("ir 7689609f 4097682.374");
				}else if(sa[i].startsWith("play")){
					command.append("ir 768910ef 888179.1");
				}else if(sa[i].startsWith("now_playing")){
					command.append("button arrow_left;ir 76897887 3305753.524");
				}else if(sa[i].startsWith("unsync")){
					// Unsync powers the player off with a separate slimCommand call before the
					// "sync -" line is queued.
					slimCommand(index,"power 0");
					command.append("sync -");
				}else if(sa[i].startsWith("sync")){
					// The digits after "sync" are the index of the target player. Both players are
					// powered on first if their known status is 0 or less, and the target's
					// configured id is URL-decoded because the CLI expects the raw id.
					int tid=Integer.parseInt(sa[i].substring("sync".length()));
					// Syncing a player to itself adds nothing, but the ';' for this position was
					// already written, which leaves an empty segment.
					if(tid!=index){
						if(SystemState.musicPlayerGetStatus(index)<=0)
							slimCommand(index,"power 1");
						if(SystemState.musicPlayerGetStatus(tid)<=0)
							slimCommand(tid,"power 1");
						command.append("sync "+
						URLDecoder.decode(Configuration.getSlimPlayerId(tid),"UTF-8"));
					}
				}else{
					// Any other token is passed on as a "button <token>" command.
					command.append("button ");
					command.append(sa[i]);
				}
			}
			// The reply checked here is only the line read for the last segment.
			String ret=slimCommand(index, command.toString());
			return (ret.length()>0)?1:0;
		}catch(Exception e){
			return 0;
		}
	}

	public static String slimCommand(String playerName, String command) {
		return slimCommand(Configuration.getSlimPlayerIndex(playerName),command);
	}

	/**
	 * Sends each ';' segment prefixed with the player id (no prefix when the id is null) and reads
	 * one reply line per segment. It returns the last reply, or null on error or when unlicensed.
	 * Afterwards it always re-polls the player through slimSetStatus on a second connection, so
	 * SystemState reflects the command's effect before this connection closes.
	 */
	public static String slimCommand(int index, String command) {
		Socket slimServerSocket=null;
		InetSocketAddress slimServerInetAddress=null;
		PrintWriter outSlim=null;
		BufferedReader inSlim=null;
		String inSlimLine=null;
		// Player control is refused until licenseVerify has succeeded in the main loop.
		if(!licensed)return null;
		try{
			String playerId=Configuration.getSlimPlayerId(index);
			slimServerInetAddress=new InetSocketAddress(
					Configuration.slimServerName,Configuration.slimServerPort);
			slimServerSocket=new Socket();
			slimServerSocket.connect(slimServerInetAddress, 6000);
			slimServerSocket.setSoTimeout(6000);
			outSlim=new PrintWriter(slimServerSocket.getOutputStream(),true);
			inSlim=new BufferedReader(new InputStreamReader(
					slimServerSocket.getInputStream()));
			String[] sa=command.split("[;]+");
			for(int i=0;i<sa.length;i++){
				// A missing reply is logged but does not stop the remaining segments from being
				// sent.
				outSlim.println((playerId==null?"":playerId+" ")+sa[i]);
				inSlimLine=inSlim.readLine();
				if(inSlimLine==null){
					errorLog(
						"slimCommand - Error sending command to SlimServer: "+sa[i]);
				}
			}
		}catch(UnknownHostException e){
			errorLog("slimCommand - UnknownHostException resolving: "+
					Configuration.slimServerName);
			inSlimLine=null;
		}catch(IOException e){
			errorLog("slimCommand - Couldn't get I/O for SlimServer");
			inSlimLine=null;
		}catch(Exception e){
			errorLog("slimCommand - Generic exception for SlimServer");
			inSlimLine=null;
		}
		// On a successful poll the command time is marked; on failure musicPlayerSetCommandTime is
		// used and the error is logged.
		if(slimSetStatus(index))SystemState.musicPlayerMarkCommandTime(index);
		else{
			SystemState.musicPlayerSetCommandTime(index);
			errorLog("slimCommand - Error reading player status: "+index);
		}
		// The streams and socket are closed after the status poll; if any of them is null the
		// catch still returns the reply.
		try{
			outSlim.close();
			inSlim.close();
			slimServerSocket.close();
			return inSlimLine;
		}catch(Exception e){
			return inSlimLine;
		}
	}

	/**
	 * Returns -1 when the camera name is not in Configuration.Cameras.
	 */
	public static int cameraCommand(String function, String action, String camera){
		int cameraindex=Configuration.Cameras.indexOf(camera);
		if(cameraindex==-1)return -1;
		else return cameraCommand(function, action, camera, cameraindex);
	}

	/**
	 * Returns -1 when the index is out of range, because elementAt throws and the exception is
	 * caught.
	 */
	public static int cameraCommand(String function, String action, int cameraindex){
		try{
			return cameraCommand(function, action, 
				Configuration.Cameras.elementAt(cameraindex), cameraindex);
		}catch(Exception e){return -1;}
	}

	/**
	 * Offers the command first to user code and then to the "CAMERACOMMAND<camera>" event. Only
	 * when user code returns -1 and the event does not return 1 is the command stored on the
	 * CAMObject for the camera's own dispatcher to act on. Returns 1 whether or not it was stored,
	 * and -1 for a camera of type -1 or on any exception.
	 */
	private static int cameraCommand(String function, String action, 
			String camera, int cameraindex){
		try{
			CAMObject camo=SystemState.camoGet(cameraindex);
			if(camo.type==-1)return -1;
			// A leading '-' requests single-step mode and is removed, so "-left" becomes "left"
			// with single_step set. A bare "-" is left unchanged because its length is 1.
			if(action.length()>1&&action.charAt(0)=='-'){
				camo.single_step=true;
				action=action.substring(1);
			}else camo.single_step=false;
			int retjava=userCode.CameraCommandEvent(function, action, camera);
			int retevent=events.eventsExec("CAMERACOMMAND"+camera, 0, 0, 
				function+action);
			// For type 0 cameras the store time is also stamped.
			if(retjava==-1&&retevent!=1){
				camo.command=function;
				camo.value=action;
				if(camo.type==0)camo.time=System.currentTimeMillis();
			}
		}catch(Exception e){return -1;}
		return 1;
	}

	/**
	 * Parses hex bytes, ignoring ':' and '-' separators and letter case: "00:1A-2b" yields {0x00,
	 * 0x1A, 0x2B}. Any other character, or a null input, gives null. With an odd number of digits
	 * the last unpaired digit is dropped.
	 */
	private static byte[] parseBytes(String s){
		ByteArrayOutputStream bout=new ByteArrayOutputStream();
		int b=0;
		try{
			String u=s.trim().replaceAll("[:-]","").toUpperCase();
			for(int i=0;i<u.length();i++){
				char c=u.charAt(i);
				if(c>='0'&&c<='9')b+=c-'0';
				else if(c>='A'&&c<='F')b+=(c-'A')+10;
				else return null;
				// An even-position digit is the high nibble and is shifted up by multiplying by
				// 16; the following digit is added as the low nibble and the byte is then emitted.
				if(i%2==0)b*=0x10;
				else{
					// Values 0x80 and above are written as their signed equivalent; write keeps
					// only the low eight bits, so the stored byte is the same either way.
					if(b<0x80)bout.write(b);
					else bout.write(b-0x100);
					b=0;
				}
			}
			return bout.toByteArray();
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * Returns true when the current minute matches the configured compaction schedule. If
	 * DatabaseCompactEnable names a variable, that variable must equal "1". A day above 31 means
	 * 1000 plus a Calendar day of week, 1 to 31 means a day of the month, and 0 or less means
	 * every day. A negative hour or minute matches any value. For example, day 1002, hour 3,
	 * minute -1 is true during every minute from 03:00 to 03:59 on Mondays, since Calendar.MONDAY
	 * is 2.
	 */
	static boolean databaseCompactTimeCheck (){
		try{
			if(Configuration.DatabaseCompactEnable!=null&&
					!"1".equals(SystemState.varGet(Configuration.DatabaseCompactEnable)))
				return false;
			Calendar now = Calendar.getInstance();
			if(Configuration.DatabaseCompactDay.intValue()>31){
				if((Configuration.DatabaseCompactDay.intValue()-1000)!=
						now.get(Calendar.DAY_OF_WEEK))return false;
			}else if(Configuration.DatabaseCompactDay.intValue()>0){
				if(Configuration.DatabaseCompactDay.intValue()!=
						now.get(Calendar.DAY_OF_MONTH))return false;
			}
			if(Configuration.DatabaseCompactHour.intValue()>=0){
				if(Configuration.DatabaseCompactHour.intValue()!=
						now.get(Calendar.HOUR_OF_DAY))return false;
			}
			if(Configuration.DatabaseCompactMinute.intValue()>=0){
				if(Configuration.DatabaseCompactMinute.intValue()!=
						now.get(Calendar.MINUTE))return false;
			}
			return true;
		}catch(Exception e){
			return false;
		}
	}

	/**
	 * Runs only when a writable .dbcompact file exists in the working directory. The marker is
	 * deleted before the work starts, so the restart that follows does not compact again. Success
	 * and failure both end with exit status 0, leaving the restart to whatever supervises the
	 * process.
	 */
	private static void databaseCompact (){
		long now=System.currentTimeMillis();
		try{
			File f=new File(".dbcompact");
			if(f.canWrite()){
				f.delete();
				messageLog("RALDABEX Database: Optimization procedure in progress...");
				// The statement runs on the live connection and shuts the database down, so the
				// process must exit afterwards rather than carry on.
				SystemState.getRaldabexDBConnection().createStatement().execute(
					"shutdown script");
				messageLog("RALDABEX Database: Optimization procedure completed in "+
					(System.currentTimeMillis()-now)/1000+"s. RALDABEX will restart now...");
				System.exit(0);
			}
		}catch(Exception e){
			errorLog("RALDABEX Database: Optimization procedure failed. RALDABEX will restart now...");
			System.exit(0);
		}
	}

	/**
	 * Same matching rules as databaseCompactTimeCheck, applied to the RootBackup day, hour and
	 * minute, without an enable variable.
	 */
	static boolean rootBackupTimeCheck(){
		try{
			Calendar now = Calendar.getInstance();
			if(Configuration.RootBackupDay.intValue()>31){
				if((Configuration.RootBackupDay.intValue()-1000)!=
						now.get(Calendar.DAY_OF_WEEK))return false;
			}else if(Configuration.RootBackupDay.intValue()>0){
				if(Configuration.RootBackupDay.intValue()!=
						now.get(Calendar.DAY_OF_MONTH))return false;
			}
			if(Configuration.RootBackupHour.intValue()>=0){
				if(Configuration.RootBackupHour.intValue()!=
						now.get(Calendar.HOUR_OF_DAY))return false;
			}
			if(Configuration.RootBackupMinute.intValue()>=0){
				if(Configuration.RootBackupMinute.intValue()!=
						now.get(Calendar.MINUTE))return false;
			}
			return true;
		}catch(Exception e){
			return false;
		}
	}

	/**
	 * Zips the working directory into .tmp/rootbackup.zip, then copies it to each configured
	 * destination in turn. A failed destination is logged and the others still run. The temporary
	 * zip is deleted in the finally block whatever happens.
	 */
	static void rootBackup(){
		long now=System.currentTimeMillis();
		File backup=null;
		FileOutputStream fos=null;
		ZipOutputStream zout=null;
		File root=new File(".");
		try{
			if(!TMPDIR.isDirectory()){
				TMPDIR.mkdir();
				TMPDIR.setWritable(true, false);
			}
			backup=new File(TMPDIR,"rootbackup.zip");
			fos=new FileOutputStream(backup);
			zout=new ZipOutputStream(new BufferedOutputStream(fos));
			// logs and motion are the default exclusions; a configured RootBackupExclude replaces
			// this list entirely.
			String[] exclude=new String[]{"./logs","./motion"};
			FileServer.zip(zout,root,root.getParentFile(),
				(Configuration.RootBackupExclude==null)?exclude:
				Configuration.RootBackupExclude);
			zout.close();
			for(int i=0;i<Configuration.RootBackupDestinations.length;i++){
				String dest=Configuration.RootBackupDestinations[i];
				// Placeholders are filled from the backup start time: %date as yyyyMMddHHmm, %day
				// as dd, %dow as the locale's short weekday in lower case, and %hour as HH. For
				// example "/mnt/bk/root-%dow.zip" becomes "/mnt/bk/root-mon.zip" on a Monday with
				// an English locale, which keeps a rotating set of seven copies.
				if(dest.contains("%date")){
					DateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
					dest=dest.replace("%date",df.format(now));
				}
				if(dest.contains("%day")){
					DateFormat df = new SimpleDateFormat("dd");
					dest=dest.replace("%day",df.format(now));
				}				
				if(dest.contains("%dow")){
					DateFormat df = new SimpleDateFormat("E");
					dest=dest.replace("%dow",df.format(now).toLowerCase());
				}				
				if(dest.contains("%hour")){
					DateFormat df = new SimpleDateFormat("HH");
					dest=dest.replace("%hour",df.format(now));
				}				
				// For "scp:u:p@h:2222:/b.zip" the text before '@' splits into [scp, u, p] and the
				// text after it into [h, 2222, /b.zip]. Without the port field there are two parts
				// and port 22 is used.
				if(dest.startsWith("scp:")){
					//scp:user:pass@host:path or scp:user:pass@host:port:path
					String host=null;
					String path=null;
					try{
						int atindex=dest.indexOf('@');
						String[] left=dest.substring(0,atindex).split("[:]");
						String user=left[1];
						String password=left[2];
						String[] right=dest.substring(atindex+1).split("[:]");
						host=right[0];
						int port;
						if(right.length==2){
							port=22;
							path=right[1];
						}else{
							port=Integer.parseInt(right[1]);
							path=right[2];
						}
						SSHutil ssh=new SSHutil();
						ssh.connect(host,port,user,password);
						boolean put_ok=ssh.put(backup.getAbsolutePath(),path);
						ssh.disconnect();
						if(!put_ok)errorLog("rootBackup - failed to create remote backup file: "+
							path+" on server: "+host);
					}catch(Exception e){
						errorLog("rootBackup - failed to create remote backup file: "+
							path+" on server: "+host);
					}
				}else{
					// Any other destination is treated as a local path; a copy result of 0 or less
					// counts as a failure.
					File to=new File(dest);
					if(FileServer.copy(backup,to)<=0){
						errorLog("rootBackup - failed to create backup file: "+dest);
					}
				}
			}
		}catch(OutOfMemoryError e){
			errorLog("rootBackup - Out of memory error");
		}catch(Exception e){
			errorLog("rootBackup - Generic exception: "+e.getLocalizedMessage());
		}
		finally{
			// Closing the zip again here covers the case where an exception struck before the
			// normal close.
			try{zout.close();}catch(Exception e){}
			try{backup.delete();}catch(Exception e){}
		}
	}


	//using lgen functionality
	private static boolean licenseFileCheck(){
		// Prepares license.txt for licensing and tells the main loop whether to poll for a
		// generated license. With no readable file it writes one holding only a hwid and returns
		// licenseRequest's result. With a hwid shorter than 16 characters it rewrites the hwid and
		// likewise returns the request result. With a key present it returns false, and with a
		// full hwid but no key it returns true. Any exception gives false.
		try{
			File f=new File("license.txt");
			if(!f.canRead()){
				Properties plic=new Properties();
				// With an empty limits string and "" as the interface name, the first ID from
				// hardwareIds comes from the first usable interface found.
				plic.setProperty("hwid",hardwareIds("","")[0]);
				FileOutputStream fos=new FileOutputStream("license.txt");
				plic.store(fos,"Generated by RALDABEX SERVER "+VERSION);
				f.setWritable(true, false);
				fos.close();
				//using lgen functionality
				return licenseRequest();
			}
			Properties plic=new Properties();
			FileInputStream fis=new FileInputStream(f);
			plic.load(fis);
			fis.close();
			// A short hwid value is passed as the preferred interface name when the ID is
			// regenerated, so writing an interface name such as "eth0" as the hwid selects which
			// adapter the ID is derived from.
			String hwid=plic.getProperty("hwid","");
			if(hwid.length()<16){
				plic.setProperty("hwid",
					hardwareIds(plic.getProperty("limits",""),hwid)[0]);
				FileOutputStream fos=new FileOutputStream("license.txt");
				plic.store(fos,"Generated by RALDABEX SERVER "+VERSION);
				f.setWritable(true, false);
				fos.close();
				//using lgen functionality
				return licenseRequest();
			}else if(plic.getProperty("key","").length()!=0)return false;
		}catch(Exception e){return false;}
		// Reached when the hwid is full length but no key is stored yet, which means a license may
		// already be waiting to be polled.
		return true;
	}

	/**
	 * Derives one hardware ID string from six address bytes. The license type codes are folded
	 * into a single offset using a fixed weight per category, and the user-code magic number is
	 * added. Each byte then gets (position+1) times that offset, and the decimal strings are
	 * digested with SHA. Returns null for an all-zero address or on error.
	 */
	private static String hardwareId(int[] id, int[] type){
		int prime=0;
		//ignore all-zero hardware addresses
		if(id[0]==0&&id[1]==0&&id[2]==0&&id[3]==0&&id[4]==0&&id[5]==0)return null;
		// A type code of -1 means the category is absent. Some categories still add a fixed amount
		// when absent, and 1 or -1 add nothing for others, so the license type changes the
		// resulting ID.
		switch(type[0]){
			case -1: prime+=233; break;
			case 1: break;
			default: prime+=type[0]*233; break;
		}
		switch(type[1]){
			case -1: break;
			case 1: prime+=8053; break;
			case 4: prime+=8269; break;
			default: prime+=type[1]*127; break;
		}
		switch(type[2]){
			case -1: break;
			case 1: prime+=18311; break;
			default: prime+=type[2]*103; break;
		}
		switch(type[3]){
			case -1: prime+=353; break;
			case 1: break;
			default: prime+=type[3]*353; break;
		}
		switch(type[4]){
			case -1: prime+=467; break;
			case 1: break;
			default: prime+=type[4]*467; break;
		}
		switch(type[5]){
			case -1: prime+=607; break;
			case 1: break;
			default: prime+=type[5]*607; break;
		}
		switch(type[6]){
			case -1: prime+=487; break;
			case 1: break;
			default: prime+=type[6]*487; break;
		}
		switch(type[7]){
			case -1: break;
			default: prime+=type[7]*491; break;
		}
		switch(type[8]){
			case -1: break;
			default: prime+=type[8]*2089; break;
		}
		switch(type[9]){
			case -1: break;
			default: prime+=type[9]*2417; break;
		}
		switch(type[10]){
			case -1: break;
			default: prime+=type[10]*3089; break;
		}
		switch(type[11]){
			case -1: break; 
			default: prime+=type[11]*3229; break; 
		}		
		switch(type[12]){
			case -1: break; 
			default: prime+=type[12]*3863; break; 
		}		
		switch(type[13]){
			case -1: break; 
			default: prime+=type[13]*5167; break; 
		}		
		// Including the user-code magic ties the ID to the installed user code as well as to the
		// hardware.
		prime+=Math.abs(userCode.getMagic());
		try{
			MessageDigest md = MessageDigest.getInstance("SHA");
			for(int i=0;i<id.length;i++){
				// The caller's array is modified in place, so the same array must not be hashed
				// twice expecting the same result.
				id[i]+=(i+1)*prime;
				md.update((Integer.toString(id[i])).getBytes());
			}
			StringBuffer sb=new StringBuffer();
			byte[] digest=md.digest();
			for (int i=0;i<digest.length;i++){
				// Bytes are not zero-padded, so 0x0a becomes "a" and the ID is at most 40
				// characters long, often fewer.
				sb.append(Integer.toHexString(digest[i]&0xFF));
			}
			return sb.toString();
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * Returns candidate hardware IDs: one per accepted network interface, followed by a final one
	 * built from the per-position byte sums of every accepted address. Entries can be null when a
	 * hardwareId call returns null. On any exception it returns null. Along the way it sets
	 * MAC_ADDR and, when a type string is given, licenseLimits.
	 */
	private static String[] hardwareIds(String type, 
			String preferredInterfaceName){
		Enumeration<NetworkInterface> e;
		Vector<String> v=new Vector<String>();
		int[] typecode=new int[14];
		int[] id1=new int[6];
		int[] ids=new int[6];
		try{
			//type string parsing
			String typeup=type.toUpperCase();
			// A type list such as "4SCS, CAM, 16IOS" gives typecode[0]=4, typecode[1]=999 and
			// typecode[4]=16, with every other slot -1. An empty string leaves all codes 0 and
			// does not touch licenseLimits.
			if(typeup.length()>0){
				String[] ta=typeup.split(",");
				for(int i=0;i<typecode.length;i++)typecode[i]=-1;
				for(int i=0;i<ta.length;i++){
					String item=ta[i].trim();
					if(item.endsWith("SCS")){
						// The number before the suffix is the licensed count; a suffix on its own
						// means 999. A non-numeric prefix throws, and the whole call then returns
						// null.
						typecode[0]=(item.length()==3)?999:Integer.parseInt(
							item.substring(0,item.length()-3));
					}else if(item.endsWith("CAM")){
						typecode[1]=(item.length()==3)?999:Integer.parseInt(
							item.substring(0,item.length()-3));
					}else if(item.endsWith("DMX")){
						typecode[2]=(item.length()==3)?999:Integer.parseInt(
							item.substring(0,item.length()-3));
					}else if(item.endsWith("SEC")){
						typecode[3]=(item.length()==3)?999:Integer.parseInt(
							item.substring(0,item.length()-3));
					}else if(item.endsWith("IOS")){
						typecode[4]=(item.length()==3)?999:Integer.parseInt(
							item.substring(0,item.length()-3));
					}else if(item.endsWith("COM")){
						typecode[5]=(item.length()==3)?999:Integer.parseInt(
							item.substring(0,item.length()-3));
					}else if(item.endsWith("IRT")){
						typecode[6]=(item.length()==3)?999:Integer.parseInt(
							item.substring(0,item.length()-3));
					}else if(item.endsWith("SQU")){
						typecode[7]=(item.length()==3)?999:Integer.parseInt(
							item.substring(0,item.length()-3));
					}else if(item.endsWith("DOMINO")){
						typecode[8]=(item.length()==6)?999:Integer.parseInt(
							item.substring(0,item.length()-6));
					}else if(item.endsWith("CONTATTO")){
						typecode[9]=(item.length()==8)?999:Integer.parseInt(
							item.substring(0,item.length()-8));
					}else if(item.endsWith("KNX")){
						typecode[10]=(item.length()==3)?999:Integer.parseInt(
							item.substring(0,item.length()-3));
					}else if(item.equals("PLUGNUT")){
						typecode[11]=1;
					}else if(item.equals("PLUGHOT")){
						typecode[12]=1;
					}else if(item.equals("PLUGACC")){
						typecode[13]=1;
					}
				}
				// The same array is shared as the limits that licenseVerify and
				// ioLimitsReservationRequest read.
				licenseLimits=typecode;
			}
			// Stays true if the Linux read fails or the OS is not Linux, which sends the scan to
			// the Java interface list instead.
			boolean alternateGetNetworkInterfaces=true;
			if(OS==1){
				//on Linux read the hardware addresses from /sys/class/net
				try{
					// Every entry under /sys/class/net is read, including loopback. An all-zero
					// address sets no byte as nonzero, so skip keeps it from producing its own ID.
					String[] interfaces=(new File("/sys/class/net")).list();
					for(int i=0;i<interfaces.length;i++){
						boolean skip=true;
						File addressFile=new File(
							"/sys/class/net/"+interfaces[i]+"/address");
						if(addressFile.canRead()){
							FileReader reader=new FileReader(
								"/sys/class/net/"+
								interfaces[i]+"/address");
							BufferedReader in =
								new BufferedReader (reader);
							// Lines that parseBytes rejects return null and that interface is
							// ignored.
							byte[] hw=parseBytes(in.readLine());
							in.close();
							reader.close();
							// A null or empty preferred name accepts every interface; otherwise
							// only the name that matches, ignoring case, is used.
							if(hw!=null&&(preferredInterfaceName==null||
									preferredInterfaceName.length()==0||
									preferredInterfaceName.equalsIgnoreCase(
										interfaces[i]))){
								// id1 is overwritten byte by byte for this interface, while ids
								// accumulates per position across interfaces for the final
								// combined ID.
								for(int j=0; j<hw.length; j++){
									int b=hw[j]&0xff;
									id1[j%6]=b;
									ids[j%6]+=b;
									if(b!=0)skip=false;
								}
								if(MAC_ADDR==null){
									StringBuffer sb=new StringBuffer();
									boolean zero=true;
									for(int j=0;j<hw.length;j++){
										int b=hw[j]&0xff;
										if(b>0)zero=false;
										String s=Integer.toHexString(b);
										if(s.length()<2)sb.append('0');
										sb.append(s);
									}
									if(!zero)MAC_ADDR=sb.toString();
								}
								if(Configuration.verboseLog&&
										preferredInterfaceName!=null){
									StringBuffer sb=new StringBuffer();
									sb.append(interfaces[i]);
									sb.append(": ");
									for(int j=0;j<hw.length;j++){
										String s=Integer.toHexString(
											hw[j]&0xff);
										if(s.length()<2)sb.append('0');
										sb.append(s);
									}
									System.out.println(sb.toString());
								}
								// Requires at least one nonzero byte, so all-zero interfaces add
								// nothing to the list.
								if(!skip)v.add(hardwareId(id1,typecode));
							}
						}
					}
					// Reached only after every entry has been read without an exception.
					alternateGetNetworkInterfaces=false;
				}catch(Exception e1){
					// Partial sums from a failed Linux scan are discarded so the fallback starts
					// from zero.
					ids=new int[6];
				}
			}
			if(alternateGetNetworkInterfaces){
				//fallback through the Java network interfaces list
				e=NetworkInterface.getNetworkInterfaces();
				// Loopback interfaces and those without a hardware address are skipped. Unlike the
				// Linux path, all-zero addresses are still passed on, and hardwareId turns them
				// into null entries.
				while(e.hasMoreElements()){
					NetworkInterface ni=e.nextElement();
					byte[] hw=ni.getHardwareAddress();
					if(!ni.isLoopback()&&hw!=null){
						if(preferredInterfaceName!=null&&
								preferredInterfaceName.length()>0)
							messageLog("Detected network interface: "+
								ni.getName()+" - "+ni.getDisplayName());
						// When a preferred interface name is given, every other interface is
						// skipped after being logged.
						if(preferredInterfaceName!=null&&
								preferredInterfaceName.length()!=0&&
								!preferredInterfaceName.equalsIgnoreCase(
							ni.getName()))continue;
						for(int i=0; i<hw.length; i++){
							int b=hw[i]&0xff;
							id1[i%6]=b;
							ids[i%6]+=b;
						}
						if(MAC_ADDR==null){
							StringBuffer sb=new StringBuffer();
							boolean zero=true;
							for(int i=0;i<hw.length;i++){
								int b=hw[i]&0xff;
								if(b>0)zero=false;
								String s=Integer.toHexString(b);
								if(s.length()<2)sb.append('0');
								sb.append(s);
							}
							if(!zero)MAC_ADDR=sb.toString();
						}
						if(Configuration.verboseLog&&
								preferredInterfaceName!=null){
							StringBuffer sb=new StringBuffer();
							sb.append(ni.getName());
							sb.append(": ");
							for(int i=0;i<hw.length;i++){
								String s=Integer.toHexString(hw[i]&0xff);
								if(s.length()<2)sb.append('0');
								sb.append(s);
							}
							System.out.println(sb.toString());
						}
						v.add(hardwareId(id1,typecode));
					}
				}
			}
			// The combined ID from the byte sums is always appended last.
			v.add(hardwareId(ids,typecode));
			return v.toArray(new String[v.size()]);
		}catch(Exception e2){
			return null;
		}
	}
	
	/**
	 * Checks license.txt against the hardware IDs and a signature in raldabex.jar. The stored hwid
	 * must equal one of the computed IDs, the stored key must be a valid SHA1withDSA signature
	 * over the hwid bytes under the "raldabex" certificate, and every reserved count must fit its
	 * licensed limit. Returns true only when all of these hold and false otherwise, logging the
	 * reason where one is known.
	 */
	private static boolean licenseVerify(){
		//limit names for error messages
		String[] names={"SCS","CAM","DMX","SEC","IOS","COM","IRT","SQU","DOMINO",
			"CONTATTO","KNX","PLUGNUT","PLUGHOT","PLUGACC"};
		// The jar is looked up in the working directory, not on the class path.
		File jf=new File ("raldabex.jar");
		Properties plic=new Properties();
		try{
			if(!jf.canRead()){
				errorLog("License error: file raldabex.jar not found");
				return false;
			}
			JarFile jar=new JarFile(jf,false,JarFile.OPEN_READ);
			JarEntry e=jar.getJarEntry("hsycol.keys");
			if(e==null){
				errorLog("License error: keystore not found");
				jar.close();
				return false;
			}
			InputStream keystoreStream=jar.getInputStream(e);
			FileInputStream fis=new FileInputStream(new File("license.txt"));
			plic.load(fis);
			fis.close();
			// The limits property is passed to hardwareIds, so the type codes that shape the IDs
			// and the licenseLimits array both come from this file.
			String phwid=plic.getProperty("hwid","");
			String pkey=plic.getProperty("key","");
			String ptype=plic.getProperty("limits","");
			if(pkey.length()==0){
				errorLog("License error: license key not found");
				jar.close();
				return false;
			}
			String[] hwids=hardwareIds(ptype,null);
			if(hwids==null||hwids.length==0){
				errorLog("License error: unable to generate hardware ID");
				jar.close();
				return false;
			}
			// The hwid is compared as a string with each candidate; the key is checked only for a
			// matching candidate.
			for(int i=0;i<hwids.length;i++){
				if(phwid.equals(hwids[i])){
					KeyStore keystore=KeyStore.getInstance(
						KeyStore.getDefaultType());
					keystore.load(new BufferedInputStream(keystoreStream),"hsycopass".toCharArray());
					//convert license string hex to byte array
					byte[] license=parseBytes(pkey);
					// The signature covers the hwid text bytes in the platform default charset,
					// not the parsed limits.
					byte[] id=phwid.getBytes();
					Certificate cert=keystore.getCertificate("raldabex");
					PublicKey pubkey=cert.getPublicKey();
					Signature sig=Signature.getInstance("SHA1withDSA");
					sig.initVerify(pubkey);
					sig.update(id);
					boolean verified=sig.verify(license);
					jar.close();
					if(verified){
						if(licenseLimits!=null){
							for(int x=0;x<limitsReserved.length;x++){
								if(limitsReserved[x]>0){
									// A category that is not in the limits list holds -1, so any
									// positive reservation for it fails. For example, limits
									// "16IOS" with 20 I/O points reserved fails on IOS.
									if(limitsReserved[x]>licenseLimits[x]){
										errorLog("License error: limits mismatch on: "+names[x]);
										return false;
									}
								} 
							}
							return true;
						}else return true;
					}
				}
			}
			// Also reached when a candidate matched but the signature did not verify.
			errorLog("License error: hardware ID mismatch");
			return false;
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * Reserves n I/O points (category IOS, index 4). With limits set it grants all n if enough
	 * remain, otherwise whatever is left, otherwise 0. For example, with a limit of 16 and 12
	 * used, asking for 3 returns 3, then asking for 5 returns 1, then anything returns 0. Without
	 * limits every request is granted and recorded. n of 0 queries the remaining count, and a
	 * negative n returns 0.
	 */
	protected static int ioLimitsReservationRequest(int n){
		if(n>0){
			if(licenseLimits!=null){
				synchronized(licenseLimits){
					// Synchronized on the limits array so concurrent reservations cannot
					// over-grant.
					int availableio=licenseLimits[4]-limitsReserved[4];
					if(availableio>=n){
						limitsReserved[4]+=n;
						return n;
					}else if(availableio>0){
						limitsReserved[4]=licenseLimits[4];
						return availableio;
					}else return 0;
				}
			}else{
				limitsReserved[4]+=n;
				return n;
			}
		}else if(n==0){
			// Reports Integer.MAX_VALUE remaining when no limits are set.
			return (licenseLimits!=null)?
				licenseLimits[4]-limitsReserved[4]:Integer.MAX_VALUE;
		}
		else return 0;
	}

	/**
	 * Returns licenseLimits[4] minus what is reserved; it reads licenseLimits directly, with no
	 * unlimited case.
	 */
	public static int ioLimitsReservationRequest(){
		return licenseLimits[4]-limitsReserved[4];
	}
	
	/**
	 * Captured in main before the JVM-wide HTTPS defaults are replaced, so usePlatformTrust can
	 * give license connections the platform's own certificate and host name checks.
	 */
	private static SSLSocketFactory platformSSLSocketFactory=null;
	private static HostnameVerifier platformHostnameVerifier=null;

	/**
	 * Only HTTPS connections are changed, and only once main has stored the platform objects.
	 */
	private static void usePlatformTrust(HttpURLConnection connection){
		if(connection instanceof HttpsURLConnection){
			HttpsURLConnection https=(HttpsURLConnection)connection;
			if(platformSSLSocketFactory!=null)
				https.setSSLSocketFactory(platformSSLSocketFactory);
			if(platformHostnameVerifier!=null)
				https.setHostnameVerifier(platformHostnameVerifier);
		}
	}
	
	/**
	 * Registers this installation with the license generator. The call path carries
	 * comma-separated key=value pairs: the file header, hwid, limits, name, MAC address, magic,
	 * user-code version, server version, Java and OS details. Connect and read timeouts are 1 s
	 * and 2 s. Returns true only when the response is 200 and the body is exactly one line reading
	 * "ack".
	 */
	private static boolean licenseRequest(){
		StringBuffer urlfile=new StringBuffer("/x/vcall/lgen/");
		HttpURLConnection connection=null;
		int lines=0;
		boolean ackResponse=false;
		try{
			File f=new File("license.txt");
			Properties plic=new Properties();
			FileInputStream fis=new FileInputStream(f);
			plic.load(fis);
			fis.close();
			BufferedReader in=new BufferedReader(new FileReader(f));
			// The first line of license.txt is the comment that Properties.store wrote; dropping
			// its first character removes the leading '#'.
			String header=in.readLine().substring(1);
			in.close();
			urlfile.append("header=");
			urlfile.append(URLEncoder.encode(header,"UTF-8"));
			urlfile.append(",hwid=");
			urlfile.append(plic.getProperty("hwid"));
			if(plic.getProperty("limits")!=null){
				// Commas in the limits become '-' so they cannot be confused with the pair
				// separator in the path.
				urlfile.append(",limits=");
				urlfile.append(URLEncoder.encode(
					plic.getProperty("limits").replace(',','-'),
						"UTF-8"));
			}
			// Commas in the name are pre-escaped to %2C before the whole value is encoded, which
			// sends them as %252C.
			if(plic.getProperty("name")!=null){
				urlfile.append(",name=");
				urlfile.append(URLEncoder.encode(
					plic.getProperty("name").replace(",","%2C"),
						"UTF-8"));
			}
			// MAC_ADDR is appended as it is, so the value is the text "null" if no address has
			// been found.
			urlfile.append(",macaddr=");
			urlfile.append(MAC_ADDR);
			urlfile.append(",magic=");
			urlfile.append(userCode.getMagic());
			urlfile.append(",usercode=");
			urlfile.append(URLEncoder.encode(USER_CODE,"UTF-8"));
			urlfile.append(",raldabex=");
			urlfile.append(URLEncoder.encode(VERSION,"UTF-8"));
			urlfile.append(",java=");
			urlfile.append(URLEncoder.encode(
					System.getProperty("java.vendor")+
					" "+System.getProperty("java.version")+
					" ("+System.getProperty("java.home")+")","UTF-8"));
			urlfile.append(",os=");
			urlfile.append(URLEncoder.encode(
					System.getProperty("os.name")+
					" "+System.getProperty("os.version")+
					" "+System.getProperty("os.arch"),"UTF-8"));
			URL url=new URL("https","license.vendor.example",4444,urlfile.toString());
			connection=(HttpURLConnection)url.openConnection();
			usePlatformTrust(connection);
			// Short timeouts keep an unreachable license server from stalling the main loop, which
			// calls this while unlicensed.
			connection.setConnectTimeout(1000);
			connection.setReadTimeout(2000);
			int responseCode=connection.getResponseCode();
			if(responseCode==200){
				String line;
				in=new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
				while(true){
					line=in.readLine();
					if(line==null)break;
					else{
						lines++;
						if("ack".equals(line))ackResponse=true;
					}
				}
				in.close();
				// A body with extra lines does not count as an acknowledgement, even if it
				// contains "ack".
				return ackResponse&&lines==1;
			}else return false;
		}catch(Exception e){
			return false;
		}finally{
			try{connection.disconnect();}catch(Exception e){}
		}
	}
	
	/**
	 * Fetches the generated license for the stored hwid and, if its "hwid=" line matches, replaces
	 * license.txt with the response verbatim; on Linux it then sounds a beep. A mismatched hwid
	 * deletes license.txt so the next pass starts over. Returns true only when the file was
	 * rewritten, and the main loop verifies it on its next pass.
	 */
	private static boolean licensePoll(){
		String line;
		HttpURLConnection connection=null;
		Vector<String> responseLines=new Vector<String>();
		String hwid=null;
		try{
			File f=new File("license.txt");
			Properties plic=new Properties();
			FileInputStream fis=new FileInputStream(f);
			plic.load(fis);
			fis.close();
			String filedHwid=plic.getProperty("hwid");
			URL url=new URL("https","license.vendor.example",4444,
				"/lgen/"+filedHwid+".txt");
			connection=(HttpURLConnection)url.openConnection();
			usePlatformTrust(connection);
			connection.setConnectTimeout(1000);
			connection.setReadTimeout(2000);
			int responseCode=connection.getResponseCode();
			if(responseCode==200){
				BufferedReader in=new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
				while(true){
					line=in.readLine();
					if(line==null)break;
					else{
						responseLines.add(line);
						// The last "hwid=" line wins if there are several.
						if(line.startsWith("hwid="))hwid=line.substring(5);
					}
				}
				in.close();
				if(hwid==null)return false;
				else if(!hwid.equals(filedHwid)){
					f.delete();
					return false;
				}else{
					// Lines are written back as received, so the server's response becomes the
					// whole license file including its key and limits.
					PrintStream out=new PrintStream(f);
					for(int i=0;i<responseLines.size();i++){
						out.println(responseLines.get(i));
					}
					out.close();
					//audible signal on Linux
					String[] cmda={"beep","-l","3000","-f","2000","-e","/dev/input/by-path/platform-pcspkr-event-spkr"};
					if(System.getProperty("os.name").toLowerCase().indexOf("linux")!=-1){
						Runtime rt=Runtime.getRuntime();
						Process proc=rt.exec(cmda);
						BufferedReader brerr=new BufferedReader(
							new InputStreamReader(proc.getErrorStream()));
						BufferedReader brout=new BufferedReader(
							new InputStreamReader(proc.getInputStream()));
						// Standard output is drained, then standard error, before the process is
						// destroyed.
						while((line=brout.readLine())!=null){}
						while((line=brerr.readLine())!=null){}
						proc.destroy();
						brerr.close();
						brout.close();
					}
					return true;
				}
			}else return false;
		}catch(Exception e){
			return false;
		}finally{
			try{connection.disconnect();}catch(Exception e){}
		}
	}
	
	/**
	 * A single driver object that receives a heartbeat after each main-loop sleep, as long as the
	 * file-system probe has not failed.
	 */
	private static Object mainLoopHeatbeatHook=null;
	
	static void registerMainLoopHeatbeatHook(Object driver){
		mainLoopHeatbeatHook=driver;
	}
	
	/**
	 * Clears the hook only if the same driver is still registered, so a later registration is not
	 * removed by an earlier driver.
	 */
	static void unregisterMainLoopHeatbeatHook(Object driver){
		if(driver.equals(mainLoopHeatbeatHook))mainLoopHeatbeatHook=null;
	}
	
	/**
	 * Stays null until the main loop starts it on Linux or OS X; tts depends on it.
	 */
	private static AudioServer audioServer=null;
	
	/**
	 * Set by licenseVerify on a main-loop pass and never reset, so once true the license is not
	 * checked again while the process runs.
	 */
	private static boolean licensed=false;
	
	/**
	 * With arguments it runs a single task and exits; without arguments it prepares the process
	 * and enters the supervisory loop, which only ends by System.exit.
	 */
	public static void main(String args[]){
		Thread httpserver=null, httpsslserver=null, usertime=null, 
			timer=null, musicp=null;
		RaldabexTimerServer htimer=null;
		HighAvailabilityMonitor ha=null;
		dmxCommandDispatcher[] dmxt=null;
		dmxMonitor[] dmxmt=null;
		ioCommandDispatcher[] iot=null;
		ioCommWriter[] iocwt=null;
		ioMonitor[] iomt=null;
		CamerasClient camp[]=null, camt[]=null;
		CamerasStatusClient cams[]=null;
		CamerasCommandDispatcher[] camc=null;
		IRTransMonitor irt[]=null;
		IRTransUDPServer irtudpserver=null;
		SlimMonitor slimt=null;
		SysLogServer syslogserver=null;
		Hashtable<String,SchedulerServer> schedservers=null;
		long sunriseTimeMillis=0, sunsetTimeMillis=0;
		double sunTimeLongitude=0, sunTimeLatitude=0;
		boolean fileSystemError=false;
		long fileSystemErrorCheckTime=0;
		boolean systemtopoUpdate=false,	systemtopoUpdateHold=false,
			hsycostarteventcalled=false, pollLicenseGenerator=false;
		int dataloggerLastRefreshHour=-1, NtpLastSynch=-1, 
			logFilesLastDeleteDay=-1;
		// "exec rtp" reads "host port file" from one line of stdin and plays the file over RTP;
		// "exec dbconso" passes four more arguments to the backup consolidation routine. Missing
		// arguments are logged and end in exit status 0.
		if(args.length>0){
			int ret=0;
			try{
				if("exec".equalsIgnoreCase(args[0])){
					if("rtp".equalsIgnoreCase(args[1])){
						RTPServer rtps=new RTPServer();
						BufferedReader in=new BufferedReader(
							new InputStreamReader(System.in));
						String[] rtpArgs=in.readLine().trim().split("[ ]+");
						rtps.play(rtpArgs[0],Integer.parseInt(rtpArgs[1]),
							"file:"+rtpArgs[2]);
					}else if("dbconso".equalsIgnoreCase(args[1])){
						ret=SystemState.raldabexDatabaseBackupConsolidationExecutor(
							args[2],args[3],args[4],args[5]);
					}
				}
			}catch(Exception e){
				errorLog("EXEC: EXCEPTION: "+e);
			}
			System.exit(ret);
		}
		// Short DNS cache lifetimes of 60 s, and 10 s for failed lookups, let changed addresses of
		// devices and servers be picked up while the process keeps running.
		Security.setProperty("networkaddress.cache.ttl","60");
		Security.setProperty("networkaddress.cache.negative.ttl","10");
		// Headless mode and an ImageIO cache switched off let image code run without a display and
		// without temporary cache files.
		System.setProperty("java.awt.headless","true");
		ImageIO.setUseCache(false);
		String os=System.getProperty("os.name").toLowerCase();
		// Checked in this order, so an os.name containing more than one of these strings takes the
		// first match.
		if(os.indexOf("linux")!=-1)OS=1;
		else if(os.indexOf("os x")!=-1)OS=2;
		else if(os.indexOf("windows")!=-1)OS=3;
		JAVA_VERSION=getJavaVersion();
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
		// Runs before configuration loads and exits at once if a compaction was requested through
		// .dbcompact.
		databaseCompact();
		//the license server connections keep the platform certificate and host name checks
		platformSSLSocketFactory=HttpsURLConnection.getDefaultSSLSocketFactory();
		platformHostnameVerifier=HttpsURLConnection.getDefaultHostnameVerifier();
		//accept any server certificate and host name on HTTPS connections
		TrustManager[] trustAllCerts=new TrustManager[]{
			new X509TrustManager(){
				public java.security.cert.X509Certificate[] getAcceptedIssuers(){return null;}
				public void checkClientTrusted(X509Certificate[] certs, String authType){}
				public void checkServerTrusted(X509Certificate[] certs, String authType){}
			}
		};
		try{
			// Installed as the JVM-wide default, so this applies to every HttpsURLConnection
			// created from here on unless a connection is given its own factory and verifier; if
			// the context cannot be built, the platform defaults stay in place.
			SSLContext sc=SSLContext.getInstance("TLS");
			sc.init(null,trustAllCerts,new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
				public boolean verify(String hostname, SSLSession session) {return true;}
			});
		}catch(Exception e){}
		messageLog("RALDABEX Ver. "+VERSION+" started");
		messageLog("RALDABEX Java Version: "+
			System.getProperty("java.vendor")+
			" "+System.getProperty("java.version")+
			" ("+System.getProperty("java.home")+")");
		messageLog("RALDABEX OS Version: "+
			System.getProperty("os.name")+
			" "+System.getProperty("os.version")+
			" "+System.getProperty("os.arch"));
		try{
			//if exists, restore consolidated database backup files
			File dataRestoreFile=new File("data_restore_now");
			if(dataRestoreFile.isDirectory()){
				File dataBackupConsolidatedFile=new File(dataRestoreFile,"raldabex.zip");
				if(dataBackupConsolidatedFile.isFile()){
					byte[] buffer=new byte[4096];
					FileInputStream ins=new FileInputStream(dataBackupConsolidatedFile);
					ZipInputStream zin=new ZipInputStream(ins);
					ZipEntry entry;
					int len;
					// Entries are written by name directly under data_restore_now; each one is
					// read to the end into a new file.
					while((entry=zin.getNextEntry())!=null){
						File to=new File(dataRestoreFile,entry.getName());
						// On Windows the old file is removed first so the new one can replace it.
						if(FileServer.isWindows)to.delete();
						FileOutputStream outs=new FileOutputStream(to);
						while((len=zin.read(buffer))>0)outs.write(buffer,0,len);
						outs.close();
						to.setWritable(true,false);
						to.getAbsoluteFile().getParentFile().
							setLastModified(System.currentTimeMillis());
						zin.closeEntry();
					}
					zin.close();
					dataBackupConsolidatedFile.delete();
				}
				// The current data directory is moved aside before the restore directory takes its
				// name. Any earlier pre-restore copy is first renamed with a millisecond suffix,
				// so it is not overwritten.
				File dataFile=new File("data");
				if(dataFile.isDirectory()){
					File dataBackupFile=new File("data_backup_before_restore");
					if(dataBackupFile.isDirectory()){
						dataBackupFile.renameTo(new File(
							"data_backup_before_restore_"+
							System.currentTimeMillis()));
					}
					dataFile.renameTo(dataBackupFile);
				}
				dataRestoreFile.renameTo(dataFile);
			}
		}catch(Exception e){}
		// If configuration cannot be loaded, main returns without entering the loop.
		if(!Configuration.initialize())return;
		boolean dberror=true;
		// varSyncPersistent is the first database access. If it fails and recovery reports a fix,
		// exitRequest makes the first loop pass exit so the process can restart; if recovery does
		// not help, startup continues with the database logged as unrecoverable.
		try{
			SystemState.varSyncPersistent();
			dberror=false;
		}catch(Exception e){
			try{
				if(SystemState.attemptRaldabexDBRecovery()){
					messageLog("RALDABEX Database: Possible corruption detected. RALDABEX will restart shortly...");
					SystemState.exitRequest=true;
				}
			}catch(Exception ex){}
		}
		if(dberror)errorLog("RALDABEX Database unrecoverable error - not started");
		else messageLog("RALDABEX Database started");
		SystemState.
			raldabexDatabaseTransactionLog(Configuration.raldabexDatabaseTransactionLog);
		userCode.register();
		USER_CODE=userCode.getUserVersion();
		messageLog("RALDABEX USER CODE Ver. "+USER_CODE);
		// Starts the reservation counts from the configured per-category counts; later I/O
		// reservations add to index 4.
		for(int i=0;i<limitsReserved.length;i++)
			limitsReserved[i]=Configuration.llllc[i];
		// If the access configuration cannot be initialized, main returns before the loop.
		if(!Access.initialize())return;
		long now=System.currentTimeMillis();
		SystemState.startTimeStampSet(now);
		// The www files timestamp recorded here is the baseline the loop compares against to
		// detect changed web files.
		SystemState.runTimeStampSet(SystemState.wwwFilesTimestamp());
		SystemState.dmxInitialize();
		SystemState.ioInitialize();
		SystemState.cameraInitialize();
		SystemState.haInitialize();
		util.topoFunctionParser();
		NLPEngine.load();
		SystemState.haFilesSync(true);
		SystemState.haFilesChangeNotify();
		SystemState.haVarsSync(true);
		SystemState.haVarsChangeNotify();
		events.eventsFileCheckLoad();
		acl.aclFileCheckLoad();
		SystemState.jarIndexFilesScanner();
		// The per-server thread arrays are sized once from the counts configured at startup.
		dmxt=new dmxCommandDispatcher[Configuration.dmxServers.size()];
		dmxmt=new dmxMonitor[Configuration.dmxServers.size()];
		iot=new ioCommandDispatcher[Configuration.ioServers.size()];
		iocwt=new ioCommWriter[Configuration.ioServers.size()];
		iomt=new ioMonitor[Configuration.ioServers.size()];
		irt=new IRTransMonitor[Configuration.IRTrans.size()];
		camp=new CamerasClient[Configuration.CamerasURL.size()];
		camt=new CamerasClient[Configuration.CamerasURL.size()];
		cams=new CamerasStatusClient[Configuration.CamerasURL.size()];
		camc=new CamerasCommandDispatcher[Configuration.CamerasURL.size()];
		schedservers=new Hashtable<String,SchedulerServer>();
		for(;;){
			if(Configuration.verboseLog)messageLog("RALDABEX Main Loop: cycling");
			// Each pass while unlicensed prepares license.txt and tries to verify it. A poll for a
			// generated license is made only when the file check says one may be waiting.
			if(!licensed){
				//using lgen functionality
				pollLicenseGenerator=licenseFileCheck();
				licensed=licenseVerify();
				//using lgen functionality
				if(!licensed&&pollLicenseGenerator)licensePoll();
			}
			mainLoopTimestamp=System.nanoTime()/1000000;
			now=System.currentTimeMillis();
			Calendar calNow=Calendar.getInstance();
			// Next sunrise and sunset are recomputed when both have passed or the coordinates
			// changed. For example, at 22:00 with the next sunrise at 06:00 and the next sunset at
			// 20:00 tomorrow, sunrise comes first and it is night. At 07:00 the same values show
			// day, and by 20:30 both have passed and new times are computed.
			if((now>sunriseTimeMillis&&now>sunsetTimeMillis)||
					sunTimeLongitude!=Configuration.Longitude||
					sunTimeLatitude!=Configuration.Latitude){
				sunTimeLongitude=Configuration.Longitude;
				sunTimeLatitude=Configuration.Latitude;
				sunriseTimeMillis=util.getNextSunrise(now, true);
				sunsetTimeMillis=util.getNextSunset(now, true);
			}
			// If the next sunrise comes before the next sunset, it is daylight only between them;
			// otherwise the sun is already up and it is daylight until sunset.
			if(sunriseTimeMillis<sunsetTimeMillis)SystemState.daylightSet(
				(now>sunriseTimeMillis&&now<sunsetTimeMillis));
			else SystemState.daylightSet(now<sunsetTimeMillis);
			SunPosition pos=new SunPosition(Configuration.Latitude, 
				Configuration.Longitude);
			SystemState.sunPositionSet(pos.getAzimuth(),pos.getElevation());
			// SystemState.exit runs before System.exit so shutdown work is done; in verbose mode a
			// 5 s pause follows.
			if(SystemState.exitRequest||Configuration.autoKillFilesCheck()){
				if(Configuration.verboseLog)
					messageLog("RALDABEX Main Loop: exit request or auto " +
						"kill files changed, preparing to exit...");
				SystemState.exit();
				if(Configuration.verboseLog){
					messageLog("RALDABEX Main Loop: exiting");
					try{Thread.sleep(5000);}catch(Exception e){}
				}
				System.exit(0);
			}
			long t=SystemState.wwwFilesTimestamp();
			// A timestamp of 0 marks a file-system error. The flag is never cleared, so heartbeats
			// to the driver hook stop for the rest of the run.
			if(t==0)fileSystemError=true;
			else if(t!=SystemState.runTimeStampGet()){
				SystemState.haFilesChangeNotify();
				messageLog("ALERT: www files changed");
				SystemState.runTimeStampSet(t);
			}
			//HTTP Server check and start
			try{
				// The web servers are started regardless of the license, and a dead one is
				// restarted on the next pass.
				if(Configuration.HTTPServerPort>0&&
						(httpserver==null||!httpserver.isAlive())){
					messageLog("Starting HTTP Server");
					httpserver=new HTTPServer ("www", 
							Configuration.HTTPServerPort,false,
							Configuration.HTTPServerThreads);
					httpserver.setDaemon(true);
					httpserver.start();
				}
			}catch (Exception e){
				errorLog("HTTP server not started because of: "+
						e.getClass()+" - "+e.getLocalizedMessage());
			}
			//HTTPS SSL Server check and start
			try{
				if(Configuration.HTTPSSLServerPort>0&&
						(httpsslserver==null||!httpsslserver.isAlive())){
					messageLog("Starting HTTPS SSL Server");
					//if a public server name is set, import or generate its certificate
					if(Configuration.publicServerName.length()>0){
						//import certificates
						switch(X509Certificates.importCert(Configuration.publicServerName)){
							case -2:
								errorLog("Error importing certificate for server name:["+
									Configuration.publicServerName+"]");
							break;
							case -1:
								errorLog("Exception importing certificate for server name:["+
									Configuration.publicServerName+"]");
							break;
							case 1:
								messageLog("Successfully imported SSL certificate for server name:["+
									Configuration.publicServerName+"]");
							default:break;
						}
						// A self-signed certificate is generated only when no valid certificate is
						// found for the public server name after the import attempt.
						if(!X509Certificates.checkCert(Configuration.publicServerName)){
							//create self-signed cert
							messageLog(
								"Generate self-signed SSL certificate for server name:["+Configuration.publicServerName+"]");
							X509Certificates.generateSelfSignedCert(Configuration.publicServerName);
						}
					}
					httpsslserver=new HTTPServer ("www", 
							Configuration.HTTPSSLServerPort,true,
								Configuration.HTTPServerThreads);
					httpsslserver.setDaemon(true);
					httpsslserver.start();
				}
			}catch (Exception e){
				errorLog("HTTPS SSL server not started because of: "+
						e.getClass()+" - "+e.getLocalizedMessage());
			}
			if(licensed){
				// The startup hooks run once, on the first licensed pass, and before any device
				// threads start.
				if(!hsycostarteventcalled){
					hsycostarteventcalled=true;
					try{
						userCode.StartupEvent();
					}catch(Exception e){errorLog("Exception in user event " +
						"call: StartupEvent()"+e);}
					events.eventsExec("HSYCOSTART", 0, 0, null);
				}
				//DMX Dispatcher check and start
				CHECK_MULTIPLE_DMX:
				for(int i=0;i<dmxt.length;i++){
					// DMX threads run only on the active high-availability node; on an inactive
					// node both are asked to quit.
					if(SystemState.haActiveStateGet()){
						try{
							if(dmxt[i]==null||!dmxt[i].isAlive()){
								messageLog("Starting DMX Dispatcher ["+
									Configuration.getDMXName(i)+"]");
								dmxt[i]=new dmxCommandDispatcher(i);
								// Setting the heartbeat to Long.MAX_VALUE at start makes now minus
								// heartbeat negative, so a new thread cannot be timed out before
								// it reports its first heartbeat.
								dmxt[i].heartbeat=Long.MAX_VALUE;
								dmxt[i].setDaemon(true);
								dmxt[i].start();
							}else if(now-dmxt[i].heartbeat>60000){
								// A heartbeat older than 60 s sets quit, and a later pass restarts
								// the thread once it has died.
								errorLog("Time-out interrupt to DMX Command " +
										"Dispatcher ["+
										Configuration.getDMXName(i)+"]");
								dmxt[i].quit=true;
							}
						}catch (Exception e){
							errorLog("DMX Command Dispatcher ["+
									Configuration.getDMXName(i)+
									"] not started because of: "+
									e.getMessage());
						}
						//DMX Monitor check and start 
						try{
							// The DMX monitor is started only after its dispatcher has
							// initialized.
							if(dmxt[i]==null||!dmxt[i].initialized){
								if(dmxmt[i]!=null&&!dmxmt[i].isAlive()){
									dmxmt[i].quit=true;
								}
								continue CHECK_MULTIPLE_DMX;
							}
							if(dmxmt[i]==null||!dmxmt[i].isAlive()){
								messageLog("Starting DMX Monitor ["+
									Configuration.getDMXName(i)+"]");
								dmxmt[i]=new dmxMonitor(i);
								dmxmt[i].heartbeat=Long.MAX_VALUE;
								dmxmt[i].setDaemon(true);
								dmxmt[i].start();
							}else if(now-dmxmt[i].heartbeat>60000){
								errorLog("Time-out interrupt to DMX " +
										"Monitor ["+
										Configuration.getDMXName(i)+"]");
								dmxmt[i].quit=true;
							}
						}catch (Exception e){
							errorLog("DMX Monitor ["+
									Configuration.getDMXName(i)+
									"] not started because of: "+
									e.getMessage());
						}
					}else{
						if(dmxt[i]!=null&&dmxt[i].isAlive())dmxt[i].quit=true;
						if(dmxmt[i]!=null&&dmxmt[i].isAlive())dmxmt[i].quit=true;
					}
				}
				//I/O Dispatcher and Monitor check and start
				synchronized(Configuration.ioServers){
				CHECK_MULTIPLE_IO_SERVERS:
				for(int i=0;i<iot.length;i++){
					int type;
					// ioServersControl per server: 1 asks for a stop, 2 for a restart (quit now,
					// then started again on a later pass), and 0 is normal. It is reset to 0
					// whenever a monitor or dispatcher is started.
					Integer ctrl=Configuration.ioServersControl.elementAt(i);
					type=Configuration.ioServersType.elementAt(i).intValue();
					//type 0: inactive
					if(type>0){
						// On an inactive high-availability node, servers marked for shutdown are
						// flagged uninitialized and their threads are asked to quit.
						if(!SystemState.haActiveStateGet()&&
								Configuration.ioServersShutdownWhenInactive.
								elementAt(i).booleanValue()){
							SystemState.ioServersInitializedSet(i,false);
							if(iot[i]!=null&&iot[i].isAlive())iot[i].quit=true;
							if(iomt[i]!=null&&iomt[i].isAlive())iomt[i].quit=true;
							continue CHECK_MULTIPLE_IO_SERVERS;
						}
						try{
							if(iomt[i]==null||!iomt[i].isAlive()){
								if(ctrl.intValue()!=1){
									messageLog("Starting I/O Monitor ["+
										Configuration.ioServersGetName(i)+"]");
									iomt[i]=new ioMonitor(i);
									iomt[i].heartbeat=Long.MAX_VALUE;
									iomt[i].setDaemon(true);
									iomt[i].start();
									Configuration.ioServersControl.setElementAt(0,i);
									// Starting a monitor of one of these types requests a system
									// topology update.
									if(type==100||
										type==8||
										type==16||
										type==9||
										type==48||
										type==18||
										type==19||
										type==22||
										type==23||
										type==31)systemtopoUpdate=true;
								}
							}else{
								if(now-iomt[i].heartbeat>60000){
									errorLog("Time-out interrupt to I/O " +
										"Monitor ["+
										Configuration.ioServersGetName(i)+"]");
									iomt[i].quit=true;
								}else if(ctrl.intValue()==1){
									messageLog("Stop I/O Monitor ["+
										Configuration.ioServersGetName(i)+"]");
									iomt[i].quit=true;
								}else if(ctrl.intValue()==2){
									messageLog("Restart I/O Monitor ["+
										Configuration.ioServersGetName(i)+"]");
									iomt[i].quit=true;
								}
							}
							// While any server is still uninitialized, the topology update is held
							// back for a pass.
							if(!SystemState.ioServersInitializedGet(i))
								systemtopoUpdateHold=true;
						}catch (Exception e){
							errorLog("I/O Monitor ["+
									Configuration.ioServersGetName(i)+
									"] not started because of: "+
									e.getMessage());
						}
						try{
							// The command dispatcher starts only once the monitor reports
							// dispatcher support and the server socket exists; the comm writer
							// below follows the same rule with the comm flag.
							if(iomt[i]!=null&&iomt[i].dispatcher&&
									SystemState.ioServersSocket[i]!=null){
								if(iot[i]==null||!iot[i].isAlive()){
									if(ctrl.intValue()!=1){
										messageLog("Starting I/O Command Dispatcher [" +
											Configuration.ioServersGetName(i)+"]");
										iot[i]=new ioCommandDispatcher(i);
										iot[i].heartbeat=Long.MAX_VALUE;
										iot[i].setDaemon(true);
										iot[i].start();
										Configuration.ioServersControl.setElementAt(0,i);
									}
								}else if(now-iot[i].heartbeat>60000){
									errorLog("Time-out interrupt to I/O " +
										"Command Dispatcher ["+
										Configuration.ioServersGetName(i)+"]");
									iot[i].quit=true;
								}else if(ctrl.intValue()==1){
									messageLog("Stop I/O Command Dispatcher ["+
										Configuration.ioServersGetName(i)+"]");
									iot[i].quit=true;
								}else if(ctrl.intValue()==2){
									messageLog("Restart I/O Command Dispatcher ["+
										Configuration.ioServersGetName(i)+"]");
									iot[i].quit=true;
								}
							}
						}catch (Exception e){
							errorLog("I/O Command Dispatcher ["+
									Configuration.ioServersGetName(i)+
									"] not started because of: "+
									e.getMessage());
						}
						try{
							if(iomt[i]!=null&&iomt[i].comm&&
									SystemState.ioServersSocket[i]!=null){
								if(iocwt[i]==null||!iocwt[i].isAlive()){
									messageLog("Starting I/O Comm Writer ["+
										Configuration.ioServersGetName(i)+"]");
									iocwt[i]=new ioCommWriter(i);
									iocwt[i].heartbeat=Long.MAX_VALUE;
									iocwt[i].setDaemon(true);
									iocwt[i].start();
								}else if(now-iocwt[i].heartbeat>60000){
									errorLog("Time-out interrupt to I/O " +
										"Comm Writer ["+
										Configuration.ioServersGetName(i)+"]");
									iocwt[i].quit=true;
								}
							}
						}catch (Exception e){
							errorLog("I/O Comm Writer ["+
									Configuration.ioServersGetName(i)+
									"] not started because of: "+
									e.getMessage());
						}
					}
				}
			}
				//Scheduler Server check and start
				synchronized(Configuration.schedulerGroups){
				// One scheduler thread per group with at least one entry. These threads are only
				// restarted when dead; no heartbeat timeout is checked for them.
				Enumeration<String> esched=Configuration.schedulerGroups.keys();
				while(esched.hasMoreElements()){
					try{
						String groupname=esched.nextElement();
						SchedulerServer server=schedservers.get(groupname);
						if(server==null||!server.isAlive()){
							if(Configuration.schedulerGroups.get(groupname).size()>0){
								messageLog("Starting Scheduler Server ["+
									groupname+"]");
								server=new SchedulerServer(groupname);
								schedservers.put(groupname,server);
								server.heartbeat=Long.MAX_VALUE;
								server.setDaemon(true);
								server.start();
							}
						}
					}catch (Exception e){}
				}
				}
				//Cameras Client and Status Client check and start
				for(int i=0;i<camp.length;i++){
					try{
						// Each camera can have up to four threads: the main client, a thumbnail
						// client when a thumb URL is set, a status client for models 4, 7 and 8,
						// and a command dispatcher when the camera has one. Clients time out after
						// 180 s and the dispatcher after 60 s, and each failure marks a camera
						// error.
						if(camp[i]==null||!camp[i].isAlive()){
							messageLog("Starting Cameras Client ["+
								Configuration.getCameraName(i)+"]");
							camp[i]=new CamerasClient(i,false);
							camp[i].heartbeat=Long.MAX_VALUE;
							camp[i].setDaemon(true);
							camp[i].start();
						}else if(now-camp[i].heartbeat>180000){
							SystemState.cameraError(i);
							errorLog("Time-out interrupt to Cameras Client ["+
								Configuration.getCameraName(i)+"]");
							camp[i].quit=true;
						}
					}catch (Exception e){
						SystemState.cameraError(i);
						errorLog("Cameras Client ["+Configuration.getCameraName(i)+
								"] not started because of: "+e.getMessage());
					}
					try{
						if(Configuration.CamerasThumbURL.elementAt(i)!=null){
							if(camt[i]==null||!camt[i].isAlive()){
								messageLog("Starting Cameras Client ["+
									Configuration.getCameraName(i)+"]");
								camt[i]=new CamerasClient(i,true);
								camt[i].heartbeat=Long.MAX_VALUE;
								camt[i].setDaemon(true);
								camt[i].start();
							}else if(now-camt[i].heartbeat>180000){
								SystemState.cameraError(i);
								errorLog("Time-out interrupt to Cameras Client ["+
									Configuration.getCameraName(i)+"]");
								camt[i].quit=true;
							}
						}
					}catch (Exception e){
						SystemState.cameraError(i);
						errorLog("Cameras Client ["+Configuration.getCameraName(i)+
								"] not started because of: "+e.getMessage());
					}
					try{
						int model=SystemState.camoGet(i).model;
						if(model==4||model==7||model==8){
							if(cams[i]==null||!cams[i].isAlive()){
								messageLog("Starting Cameras Status Client [" +
									Configuration.getCameraName(i)+"]");
								cams[i]=new CamerasStatusClient(i);
								cams[i].heartbeat=Long.MAX_VALUE;
								cams[i].setDaemon(true);
								cams[i].start();
							}else if(now-cams[i].heartbeat>180000){
								SystemState.cameraError(i);
								errorLog("Time-out interrupt to Cameras " +
									"Status Client ["+
									Configuration.getCameraName(i)+"]");
								cams[i].quit=true;
							}
						}
					}catch (Exception e){
						SystemState.cameraError(i);
						errorLog("Cameras Status Client ["+
								Configuration.getCameraName(i)+
								"] not started because of: "+e.getMessage());
					}
					try{
						if(SystemState.camoGet(i).command_dispatcher){
							if(camc[i]==null||!camc[i].isAlive()){
								messageLog("Starting Cameras Command Dispatcher ["+
									Configuration.getCameraName(i)+"]");
								camc[i]=new CamerasCommandDispatcher(i);
								camc[i].heartbeat=Long.MAX_VALUE;
								camc[i].setDaemon(true);
								camc[i].start();
							}else if(now-camc[i].heartbeat>60000){
								SystemState.cameraError(i);
								errorLog("Time-out interrupt to Cameras " +
									"Command Dispatcher ["+
									Configuration.getCameraName(i)+"]");
								camc[i].quit=true;
							}
						}
					}catch (Exception e){
						SystemState.cameraError(i);
						errorLog("Cameras Command Dispatcher ["+
								Configuration.getCameraName(i)+
								"] not started because of: "+e.getMessage());
					}
				}
				//UserTime Callback Server check and start
				try{
					if(usertime==null||!usertime.isAlive()){
						messageLog("Starting User Time Callback Server");
						usertime=new UserTimeCallServer();
						usertime.setDaemon(true);
						usertime.start();
					}
				}catch (Exception e){
					errorLog("User Time Callback Server not started because of: "+
							e.getMessage());
				}
				//Device Timer check and start
				try{
					if(timer==null||!timer.isAlive()){
						messageLog("Starting Device Timer");
						timer=new ProgramTimer();
						timer.setDaemon(true);
						timer.start();
					}
				}catch (Exception e){
					errorLog("Device Timer not started because of: "+
							e.getMessage());
				}
				//Timer Server check and start
				try{
					if(htimer==null||!htimer.isAlive()){
						messageLog("Starting Timer Server");
						htimer=new RaldabexTimerServer();
						htimer.setDaemon(true);
						htimer.start();
					}else if(now-htimer.heartbeat>180000){
						// Dropping the reference makes the next pass start a new timer server; the
						// old thread is not told to quit.
						errorLog("Time-out interrupt to Timer Server");
						htimer=null;
					}
				}catch (Exception e){
					errorLog("Timer Server not started because of: "+e.getMessage());
				}
				try{
					// The audio server runs only on Linux and OS X and is replaced after 20
					// minutes without a heartbeat.
					if((OS==1||OS==2)&&
							(audioServer==null||!audioServer.isAlive())){
						messageLog("Starting Audio Server");
						audioServer=new AudioServer();
						audioServer.setDaemon(true);
						audioServer.start();
					}else if(audioServer!=null&&
							now-audioServer.heartbeat>1200000){
						errorLog("Time-out interrupt to Audio Server");
						audioServer=null;
					}
				}catch (Exception e){
					errorLog("Audio Server not started because of: "+e.getMessage());
				}
				try{
					// The syslog and IRTrans UDP servers are also restarted when their socket is
					// null, which covers a bind that failed while the thread stayed alive.
					if(Configuration.SysLogServerPort>0&&
							(syslogserver==null||!syslogserver.isAlive()||
							syslogserver.socket==null)){
						messageLog("Starting SysLog UDP Server");
						syslogserver=new SysLogServer (
							Configuration.SysLogServerPort);
						syslogserver.setDaemon(true);
						syslogserver.start();
					}
				}catch (Exception e){
					errorLog("SysLog UDP server not started because " +
							"of: "+e.getMessage());
				}
				try{
					if(Configuration.slimServerName!=null&&
							(musicp==null||!musicp.isAlive())){
						messageLog("Starting Music Players Status Polling");
						musicp=new MusicPlayersPolling();
						musicp.setDaemon(true);
						musicp.start();
					}
				}catch (Exception e){
					errorLog("Music Players Status Polling not started " +
							"because of: "+e.getMessage());
				}
				//IRTrans Monitor check and start
				for(int i=0; i<irt.length; i++){
					try{
						// The IRTrans and SlimServer monitors are restarted on timeout by closing
						// their socket rather than setting quit.
						if(irt[i]==null||!irt[i].isAlive()){
							messageLog("Starting IRTrans Monitor ["+
								Configuration.getIRTransName(i)+"]");
							irt[i]=new IRTransMonitor(i);
							irt[i].heartbeat=Long.MAX_VALUE;
							irt[i].setDaemon(true);
							irt[i].start();
						}else if(now-irt[i].heartbeat>180000){
							errorLog("Time-out interrupt to IRTrans Monitor ["+
								Configuration.getIRTransName(i)+"]");
							//this will cause the socket exception for monitor to restart
							irt[i].irMonitorSocket.close();
						}
					}catch (Exception e){
						errorLog("IRTrans Monitor ["+
								Configuration.getIRTransName(i)+
								"] not started because of: "+e.getMessage());
					}
				}
				try{
					if(Configuration.CommPortsIRTrans&&
						(irtudpserver==null||!irtudpserver.isAlive()||
						irtudpserver.socket==null)){
						messageLog("Starting IRTrans UDP Server");
						irtudpserver=new IRTransUDPServer(
							Configuration.IRTransPort);
						irtudpserver.setDaemon(true);
						irtudpserver.start();
					}
				}catch (Exception e){
					errorLog("IRTrans UDP server not started because " +
						"of: "+e.getMessage());
				}
				//SlimServer Monitor check and start
				try{
					if(Configuration.slimServerName!=null){
						if(slimt==null||!slimt.isAlive()){
							messageLog("Starting SlimServer Monitor");
							slimt=new SlimMonitor();
							slimt.slimtHeartbeat=Long.MAX_VALUE;
							slimt.setDaemon(true);
							slimt.start();
						}else if(now-slimt.slimtHeartbeat>180000){
							errorLog("Time-out interrupt to SlimServer Monitor");
							//this will cause the socket exception for monitor to restart
							slimt.slimMonitorSocket.close();
						}
					}
				}catch(Exception e){
					errorLog("SlimServer Monitor not started because of: "+
							e.getMessage());
				}
				//Cluster High Availability Monitor
				if(Configuration.haMode!=0){
					try{
						if(ha==null||!ha.isAlive()){
							messageLog("Starting High Availability Monitor");
							ha=new HighAvailabilityMonitor();
							ha.heartbeat=Long.MAX_VALUE;
							ha.setDaemon(true);
							ha.start();
						}else if(now-ha.heartbeat>(Configuration.haTimeoutMillis/2)){
							// The monitor is asked to quit once its heartbeat is older than half
							// the configured high-availability timeout.
							ha.quit=true;
						}
					}catch(Exception e){
						errorLog("High Availability Monitor not started because " +
								"of: "+e.getMessage());
					}
				}
			}
			if(Configuration.verboseLog)messageLog("RALDABEX Main Loop: all " +
					"threads checked");
			// Result -1 means the access file could not be read and 1 means it was reloaded; case
			// 1 falls through to default.
			switch(Access.accessFileCheckLoad(false)){
				case -1: errorLog("RALDABEX error reading access.ini file"); break;
				case  1: messageLog("SECURITY ALERT: access.ini file reloaded"); 
				default: break;
			}
			Access.housekeeping();
			events.eventsFileCheckLoad();
			if(acl.aclFileCheckLoad()==1){
				SystemState.haFilesChangeNotify();
				messageLog("ALERT: acl.ini file reloaded");
			}
			NLPEngine.load();
			// Topology discovery is skipped when haMode is -1. A held update is postponed by
			// exactly one pass, and is retried until util.topoUpdate succeeds.
			if(Configuration.systemtopoDiscovery&&
					Configuration.haMode!=-1){
				if(systemtopoUpdate){
					if(!systemtopoUpdateHold){
						if(util.topoUpdate())systemtopoUpdate=false;
					}else systemtopoUpdateHold=false;
				}
			}
			if(Configuration.verboseLog)messageLog("RALDABEX Main Loop: deleting" +
					" expired files...");
			// The minute 00:00 spans several ten-second passes, so the day-of-month guard makes
			// the deletion run only once per day.
			if(calNow.get(Calendar.MINUTE)==0&&calNow.get(Calendar.HOUR_OF_DAY)==0
					&&calNow.get(Calendar.DAY_OF_MONTH)!=logFilesLastDeleteDay){
				logFilesDelete(null);
				logFilesLastDeleteDay=calNow.get(Calendar.DAY_OF_MONTH);
			}
			SystemState.cameraFlushAgedFrames();
			SystemState.cameraCacheClean();
			if(Configuration.verboseLog)messageLog("RALDABEX Main Loop: expired " +
					"files deleted");
			// Sixty seconds after the last log poll, the log flags go back to their configured
			// values.
			if(Configuration.xLogRequestTime!=0&&
					Configuration.xLogRequestTime+60000<now){
				Configuration.verboseLog=Configuration.verboseLogOriginal;
				Configuration.quietLog=Configuration.quietLogOriginal;
				Configuration.eventsLog=Configuration.eventsLogOriginal;
				Configuration.userLog=Configuration.userLogOriginal;
				Configuration.xLogRequestTime=0;
			}
			SystemState.haFilesSync(false);
			SystemState.haVarsSync(false);
			NetworkConfiguration net=new NetworkConfiguration();
			// When rollback data exists, the network is stopped, the original files are rewritten
			// and the network is started again whether the rewrite worked or not. The rollback
			// data is deleted only after a successful rewrite, so a failed rollback is tried again
			// on the next pass.
			if(net.readRollbackData()){
				net.stopNetwork();
				if(net.writeNetworkFiles()){
					NetworkConfiguration.deleteRollbackData();
					net.startNetwork();
					messageLog("SECURITY ALERT: WEB ADMIN - NETWORK " +
							"CONFIGURATION ROLLBACK TO ORIGINAL SETTINGS");
				}else{
					net.startNetwork();
					errorLog("SECURITY ALERT: WEB ADMIN - NETWORK " +
							"CONFIGURATION ROLLBACK ERROR");
				}
			}
			// Runs once per hour in minute 0; the hour guard stops repeats within that minute.
			if(calNow.get(Calendar.MINUTE)==0&&
					calNow.get(Calendar.HOUR_OF_DAY)!=dataloggerLastRefreshHour){
				try{
					dataloggerLastRefreshHour=calNow.get(Calendar.HOUR_OF_DAY);
					DataLogger.refresh();
				}catch(Exception e){}
			}
			// NTP synchronisation runs once per hour in minute 30 when automatic time update is
			// enabled.
			if(Configuration.timeAutoUpdate&&calNow.get(Calendar.MINUTE)==30&&
					calNow.get(Calendar.HOUR_OF_DAY)!=NtpLastSynch){
				NtpLastSynch=calNow.get(Calendar.HOUR_OF_DAY);
				SystemTime.execNtpdate();
			}
			SystemState.uiGarbageCollector();
			SystemState.locationBeaconHousekeeping();
			// This sleep sets the pace of the loop, so each full pass takes about ten seconds plus
			// its own work.
			try{Thread.sleep(10000);}catch(InterruptedException e){}
			if(mainLoopHeatbeatHook!=null){
				try{
					// The file-system probe runs at most once a minute and only while a heartbeat
					// hook is registered. If creating or deleting the probe file fails,
					// fileSystemError is set and heartbeats stop.
					if(fileSystemErrorCheckTime<mainLoopTimestamp){
						File f=new File(".~fscheckfile");
						f.createNewFile();
						f.delete();
						fileSystemErrorCheckTime=mainLoopTimestamp+60000;
					}
				}catch(Exception e){fileSystemError=true;}
				// Only these two driver types are recognised; a hook of any other type is kept but
				// never receives a heartbeat.
				if(!fileSystemError&&(mainLoopHeatbeatHook instanceof drivers.ionopimax.Driver)){
					drivers.ionopimax.Driver driver=
						(drivers.ionopimax.Driver)mainLoopHeatbeatHook;
					driver.hearbeat();
				}else if(!fileSystemError&&
						(mainLoopHeatbeatHook instanceof drivers.strato.Driver)){
					drivers.strato.Driver driver=
						(drivers.strato.Driver)mainLoopHeatbeatHook;
					driver.hearbeat();
				}
			}
		}
	}
}
