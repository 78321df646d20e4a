/*
 * Queues audio requests and has one worker thread play them in arrival order. `file` and `voice`
 * put a four-slot array (target, file, voice, text) on a bounded queue, and `run` takes each one
 * and passes it to `process`. `process` maps the target to a code, gets a WAV file (the given one,
 * or a temporary one made by `tts`) and hands it to the sender for that target. Web and io targets
 * get a timestamped copy through `webFile`, and `webQueue` lists the web copies. `housekeeping`
 * runs after each poll and ages out old queue entries and old copies, reporting queue changes to
 * `SystemState`.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

// Plays audio files and spoken text (events AUDIO target = file f | voice[:name] text; SIP IVR
// through raldabex.tts) on these targets, one request at a time:
//   speaker          this machine's sound card (aplay, afplay on macOS)
//   web...           browsers: .tmp/__webaudio_<ts>.wav, listed by /x/getaudioqueue as
//                    "<target>:<ts>" and served by /x/getaudio?<ts>
//   io@<point>       the I/O point gets https://<this server>/x/getaudioforio/<ts>/file.wav
//                    (http:// with HTTPServerLowSecurityEnabled, as plain HTTP is refused otherwise)
//   axis@<camera|host[:port]>  Axis audio transmit (HTTP POST of 8 kHz mu-law)
//   rovio@<host[:port]>        Rovio GetAudio.cgi (HTTP POST of 8 kHz 16 bit PCM)
//   snom@<host>:<port>         RTP stream (RTPServer, as an "exec rtp" child process)
// Text to speech uses espeak-ng (the engines AudioServerTTS names are not available here);
// AudioServerVolume sets its amplitude (0-200) and AudioServerSpeed its words per minute.
public class AudioServer extends Thread {

	/**
	 * `targetCode` never returns SIP; `tts` still counts SIP as a narrow 8 kHz target.
	 */
	static final int SPEAKER=0, WEB=1, AXIS=2, IO=3, SIP=4, SNOM=5, ROVIO=6;
	/**
	 * Indexed by `Configuration.language`, clamped into range: language 9 gives index 7 "da", and
	 * -1 gives index 0 "en".
	 */
	private static final String[] LANGUAGES={"en","it","fr","cmn","de","sl","pl","da"};
	/**
	 * Holds at most 100 requests; `offer` never blocks the caller, so a request that arrives while
	 * the queue is full is logged and dropped.
	 */
	private static final LinkedBlockingQueue<String[]> requests=new LinkedBlockingQueue<String[]>(100);
	/**
	 * Each entry is "<ts>@<target>:<ts>". `housekeeping` reads the part before '@' as the entry's
	 * age, and the rest is what the state listing shows.
	 */
	private static final Vector<String> webQueue=new Vector<String>();
	/**
	 * Lets `webFile` hand out strictly increasing timestamps: two copies in the same millisecond
	 * 1000 get 1000 and 1001.
	 */
	private static long lastWebTs=0;
	private static boolean engineWarned=false;

	/**
	 * Refreshed on each loop pass, so at least every 10 s while idle; a long playback or the 120 s
	 * `drain` limit can hold it back.
	 */
	long heartbeat=System.currentTimeMillis();

	public AudioServer(){
		setName("AudioServer");
	}

	static void file(String target,String file){
		request(new String[]{target,file,null,null});
	}

	static void voice(String target,String voice,String text){
		request(new String[]{target,null,voice,text});
	}

	/**
	 * A null `r[1]` marks a spoken-text request, and `process` tests for that.
	 */
	private static void request(String[] r){
		if(!requests.offer(r))raldabex.errorLog("Audio Server - queue full, request dropped: "+r[0]);
	}

	public void run(){
		for(;;){
			heartbeat=System.currentTimeMillis();
			try{
				// The 10 s poll time-out lets `housekeeping` run even when no request arrives. An
				// interrupt ends the thread; other exceptions are logged and the loop goes on.
				String[] r=requests.poll(10,TimeUnit.SECONDS);
				housekeeping();
				if(r!=null)process(r);
			}catch(InterruptedException e){
				return;
			}catch(Exception e){
				raldabex.errorLog("Audio Server - exception: "+e);
			}
		}
	}

	private void process(String[] r){
		String target=r[0];
		int code=targetCode(target);
		File f=null;
		// Only files made by `tts` are deleted in the `finally` block. Web and io targets have
		// already copied the file through `webFile`, so the delete cannot pull it from under them.
		boolean temp=(r[1]==null);
		try{
			if(code<0)throw new Exception("unknown target");
			if(temp){
				f=new File(raldabex.TMPDIR,"__audio_"+System.nanoTime()+".wav");
				tts(r[2],r[3],f.getPath(),code);
			}else{
				f=new File(r[1]);
				if(!f.canRead())throw new Exception("file not found: "+r[1]);
			}
			raldabex.messageLog("AUDIO: "+target+" > "+(temp?"voice: "+r[3]:"file: "+r[1]));
			switch(code){
				case SPEAKER: speaker(f); break;
				case WEB:
					long ts=webFile(f);
					webQueue.add(ts+"@"+target+":"+ts);
					SystemState.AudioServerWebQueueSet(webQueue);
					break;
				case IO:
					// The fixed `substring` offsets strip the prefixes "io@" (3), "axis@" (5),
					// "rovio@" (6) and "snom@" (5) that `targetCode` matched.
					SystemState.ioSet(target.substring(3),serverURL()+"/x/getaudioforio/"+webFile(f)+"/file.wav");
					break;
				case AXIS: axis(target.substring(5),f); break;
				case ROVIO: rovio(target.substring(6),f); break;
				case SNOM: snom(target.substring(5),f); break;
			}
		}catch(Exception e){
			raldabex.errorLog("Audio Server - ["+target+"] failed: "+e.getMessage());
		}finally{
			if(temp&&f!=null)f.delete();
		}
	}

	private static int targetCode(String target){
		if(target.equals("speaker"))return SPEAKER;
		// A prefix test, so "web", "web2" and "webkitchen" all count as web targets.
		if(target.startsWith("web"))return WEB;
		if(target.startsWith("io@"))return IO;
		if(target.startsWith("axis@"))return AXIS;
		if(target.startsWith("rovio@"))return ROVIO;
		if(target.startsWith("snom@"))return SNOM;
		return -1;
	}

	// speaks text into a WAV file: engine format for speaker/web/io, 8 kHz mono PCM for the others
	void tts(String voice,String text,String filename,int target) throws Exception{
		if(Configuration.AudioServerTTS!=0&&!engineWarned){
			engineWarned=true;
			raldabex.messageLog("Audio Server - AudioServerTTS engine not available, espeak-ng used");
		}
		if(!raldabex.TMPDIR.isDirectory())raldabex.TMPDIR.mkdir();
		// Narrow targets first get espeak-ng output in a separate temporary file, which is then
		// converted to 8 kHz signed PCM into the requested file.
		boolean narrow=(target==AXIS||target==SIP||target==SNOM||target==ROVIO);
		File out=new File(filename);
		File wav=narrow?new File(raldabex.TMPDIR,"__tts_"+System.nanoTime()+".wav"):out;
		List<String> cmd=new ArrayList<String>();
		cmd.add("espeak-ng");
		cmd.add("-w");
		cmd.add(wav.getPath());
		cmd.add("-v");
		// A null or empty voice falls back to the configured language code.
		cmd.add((voice!=null&&voice.length()>0)?voice:
			LANGUAGES[Math.max(0,Math.min(Configuration.language,LANGUAGES.length-1))]);
		if(Configuration.AudioServerVolume>0){cmd.add("-a"); cmd.add(Integer.toString(Configuration.AudioServerVolume));}
		if(Configuration.AudioServerSpeed>0){cmd.add("-s"); cmd.add(Integer.toString(Configuration.AudioServerSpeed));}
		cmd.add("--stdin");
		try{
			Process p=new ProcessBuilder(cmd).redirectErrorStream(true).start();
			// The text goes in as UTF-8 on stdin, and closing the writer tells espeak-ng the input
			// has ended.
			Writer w=new OutputStreamWriter(p.getOutputStream(),"UTF-8");
			w.write(text);
			w.close();
			String output=drain(p);
			// Both a non-zero exit and a missing output file count as failure; the message carries
			// espeak-ng's combined output.
			if(p.exitValue()!=0||!wav.canRead())throw new Exception("espeak-ng failed: "+output);
			if(narrow){
				AudioInputStream in=RTPServer.convert(AudioSystem.getAudioInputStream(wav),
					AudioFormat.Encoding.PCM_SIGNED,8000f);
				AudioSystem.write(in,AudioFileFormat.Type.WAVE,out);
				in.close();
			}
		}finally{
			if(narrow)wav.delete();
		}
	}

	/**
	 * Reads the child's merged stdout/stderr on a daemon thread so a full pipe cannot stall the
	 * child. It waits up to 120 s, then destroys the child and throws, and gives the reader 5 s
	 * more to finish. The output lines come back joined by spaces.
	 */
	private static String drain(Process p) throws Exception{
		StringBuffer sb=new StringBuffer();
		BufferedReader in=new BufferedReader(new InputStreamReader(p.getInputStream()));
		Thread t=new Thread(()->{
			try{
				for(String line=in.readLine();line!=null;line=in.readLine())sb.append(line).append(' ');
			}catch(Exception e){
			}finally{
				try{in.close();}catch(Exception e){}
			}
		});
		t.setDaemon(true);
		t.start();
		if(!p.waitFor(120,TimeUnit.SECONDS)){
			p.destroy();
			throw new Exception("time-out");
		}
		t.join(5000);
		return sb.toString().trim();
	}

	private static String onPath(String name){
		// Searches each PATH directory in order and returns the first executable match;
		// "/usr/bin:/bin" is used when PATH is unset.
		for(String dir:System.getenv().getOrDefault("PATH","/usr/bin:/bin").split(File.pathSeparator)){
			File f=new File(dir,name);
			if(f.canExecute())return f.getPath();
		}
		return null;
	}

	private static void speaker(File f) throws Exception{
		// OS code 2 selects afplay, and any other code selects aplay with -q.
		String player=onPath(raldabex.OS==2?"afplay":"aplay");
		if(player==null)throw new Exception("no audio player (aplay) installed");
		Process p=(raldabex.OS==2)?new ProcessBuilder(player,f.getPath()).redirectErrorStream(true).start():
			new ProcessBuilder(player,"-q",f.getPath()).redirectErrorStream(true).start();
		// Closing stdin means the player cannot wait for input.
		p.getOutputStream().close();
		String output=drain(p);
		if(p.exitValue()!=0)throw new Exception(output);
	}

	// copies the file to .tmp/__webaudio_<ts>.wav and returns ts
	private static synchronized long webFile(File f) throws Exception{
		long ts=Math.max(System.currentTimeMillis(),lastWebTs+1);
		lastWebTs=ts;
		if(!raldabex.TMPDIR.isDirectory())raldabex.TMPDIR.mkdir();
		Files.copy(f.toPath(),new File(raldabex.TMPDIR,"__webaudio_"+ts+".wav").toPath(),
			StandardCopyOption.REPLACE_EXISTING);
		return ts;
	}

	// web queue entries live 5 minutes, their files 10 minutes
	private static void housekeeping(){
		long now=System.currentTimeMillis();
		boolean changed=false;
		// Entries are added in timestamp order, so the loop can stop at the first entry younger
		// than 300000 ms. With now at 301001, an entry stamped 1000 is removed.
		while(webQueue.size()>0&&Long.parseLong(webQueue.elementAt(0).split("@")[0])<now-300000){
			webQueue.remove(0);
			changed=true;
		}
		if(changed)SystemState.AudioServerWebQueueSet(webQueue);
		// `listFiles` returns null when the directory does not exist, so that case is skipped.
		File[] fa=raldabex.TMPDIR.listFiles();
		if(fa!=null)for(int i=0;i<fa.length;i++){
			if(fa[i].getName().startsWith("__webaudio_")&&fa[i].lastModified()<now-600000)fa[i].delete();
		}
	}

	private static String serverURL() throws Exception{
		InetAddress a=NetworkConfiguration.getFirstLocalInetAddress();
		String host=(a==null)?InetAddress.getLocalHost().getHostAddress():a.getHostAddress();
		// Uses plain HTTP only when an HTTP port is set and low security is on; otherwise it uses
		// the SSL port.
		if(Configuration.HTTPServerPort>0&&Configuration.HTTPServerLowSecurityEnabled)return "http://"+host+":"+Configuration.HTTPServerPort;
		return "https://"+host+":"+Configuration.HTTPSSLServerPort;
	}

	/**
	 * Converts to 8 kHz with the given encoding and reads the whole stream into memory for a
	 * single POST.
	 */
	private static byte[] encode(File f,AudioFormat.Encoding encoding) throws Exception{
		AudioInputStream in=RTPServer.convert(AudioSystem.getAudioInputStream(f),encoding,8000f);
		try{
			return in.readAllBytes();
		}finally{
			in.close();
		}
	}

	private static void post(String url,String auth,String contentType,byte[] data) throws Exception{
		HttpURLConnection c=(HttpURLConnection)new URL(url).openConnection();
		c.setConnectTimeout(6000);
		c.setReadTimeout(60000);
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type",contentType);
		if(auth!=null)c.setRequestProperty("Authorization",auth);
		// The fixed length matches `data`, so the body is streamed without extra buffering; any
		// non-2xx status throws.
		c.setFixedLengthStreamingMode(data.length);
		OutputStream out=c.getOutputStream();
		out.write(data);
		out.close();
		int code=c.getResponseCode();
		c.disconnect();
		if(code<200||code>299)throw new Exception("HTTP "+code+" from "+url);
	}

	private static void axis(String name,File f) throws Exception{
		String host=name, auth=null;
		// A configured camera name gives the host, port and auth from the camera list; any other
		// name is used directly as the host.
		int i=Configuration.getCameraIndex(name);
		if(i>=0){
			URL u=Configuration.CamerasURL.elementAt(i);
			host=u.getHost()+(u.getPort()>0?":"+u.getPort():"");
			auth=Configuration.CamerasAuth.elementAt(i);
		}
		post("http://"+host+"/axis-cgi/audio/transmit.cgi",auth,"audio/basic",
			encode(f,AudioFormat.Encoding.ULAW));
	}

	private static void rovio(String host,File f) throws Exception{
		byte[] pcm=encode(f,AudioFormat.Encoding.PCM_SIGNED);
		post("http://"+host+"/GetAudio.cgi",null,"application/octet-stream",pcm);
	}

	// RTP to host:port: through an "exec rtp" child when raldabex.jar is here, else in this thread
	private static void snom(String hostport,File f) throws Exception{
		int sep=hostport.lastIndexOf(':');
		String host=hostport.substring(0,sep);
		int port=Integer.parseInt(hostport.substring(sep+1));
		String path=f.getAbsolutePath();
		String jar=new File(".raldabex.jar").exists()?".raldabex.jar":"raldabex.jar";
		// The child gets host, port and path on one space-separated line, so a path with a space
		// is played in this thread instead.
		if(!new File(jar).canRead()||path.indexOf(' ')>=0){
			new RTPServer().play(host,port,"file:"+path);
			return;
		}
		// Starts the running JVM's own java binary with the jar plus the working directory on the
		// classpath.
		Process p=new ProcessBuilder(System.getProperty("java.home")+File.separator+"bin"+
			File.separator+"java","-cp",jar+File.pathSeparator+".","com.raldabex.raldabex","exec","rtp")
			.redirectErrorStream(true).start();
		Writer w=new OutputStreamWriter(p.getOutputStream());
		w.write(host+" "+port+" "+path+"\n");
		w.close();
		// Waits for the child through `drain`, so the 120 s limit applies to the stream too.
		drain(p);
		if(p.exitValue()!=0)throw new Exception("RTP stream failed");
	}
}
