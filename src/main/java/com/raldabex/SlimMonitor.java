/*
 * Keeps one long-lived CLI connection for notifications and opens a short separate connection for
 * each query when a notification does not carry its value. The heartbeat field is refreshed on
 * every loop pass, including passes after a read timeout. User-event failures do not stop the
 * status-refresh marking.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

// Listens to the Squeezebox server CLI (slimServerName:slimServerPort, "listen 1"): each
// notification "<playerid> <command> ..." of a configured player calls SlimPowerEvent /
// SlimVolumeEvent where it applies and marks the player (and those synced with it) for a status
// refresh, which MusicPlayersPolling does through raldabex.slimSetStatus.
public class SlimMonitor extends Thread {

	long slimtHeartbeat=System.currentTimeMillis();
	Socket slimMonitorSocket=new Socket();

	public SlimMonitor(){
		setName("SlimMonitor");
	}

	public void run(){
		try{
			slimMonitorSocket.connect(new InetSocketAddress(Configuration.slimServerName,
				Configuration.slimServerPort),6000);
			// A 60 s read timeout does not end the loop: it sends "version ?" and keeps reading,
			// so a quiet server still refreshes the heartbeat about once a minute.
			slimMonitorSocket.setSoTimeout(60000);
			PrintWriter out=new PrintWriter(slimMonitorSocket.getOutputStream(),true);
			BufferedReader in=new BufferedReader(new InputStreamReader(
				slimMonitorSocket.getInputStream(),"UTF-8"));
			out.println("listen 1");
			raldabex.messageLog("SlimServer Monitor connected");
			for(;;){
				slimtHeartbeat=System.currentTimeMillis();
				String line;
				try{
					line=in.readLine();
				}catch(SocketTimeoutException e){
					out.println("version ?"); // keeps the connection checked
					continue;
				}
				// readLine gives null when the server closes the connection; the loop ends, the
				// socket is closed below and the thread finishes without reconnecting.
				if(line==null)break;
				notification(line.trim());
			}
			raldabex.errorLog("SlimServer Monitor - connection closed");
		}catch(Exception e){
			raldabex.errorLog("SlimServer Monitor - exception: "+e.getMessage());
		}
		try{slimMonitorSocket.close();}catch(Exception e){}
	}

	private static void notification(String line){
		String[] sa=line.split(" ");
		// Lines without a command word, and lines of players getSlimPlayerIndexById does not know
		// (negative index), are ignored.
		if(sa.length<2)return;
		int index=Configuration.getSlimPlayerIndexById(sa[0]);
		if(index<0)return;
		if(Configuration.verboseLog)raldabex.messageLog("SlimServer Monitor: "+line);
		try{
			if(sa[1].equals("power")){
				// Uses the value in the line when it is 0 or 1, otherwise asks the server; "id
				// power 1" gives 1 with no query, while "id power" sends "id power ?".
				int power=(sa.length>2&&sa[2].matches("[01]"))?Integer.parseInt(sa[2]):
					Integer.parseInt(query(sa[0],"power"));
				userCode.SlimPowerEvent(index,power);
			}else if(sa[1].equals("mixer")&&sa.length>2&&sa[2].equals("volume")){
				// A decimal volume is truncated, so "id mixer volume 37.5" gives 37. A value such
				// as "+5" fails the pattern, and the current volume is queried instead.
				int volume=(sa.length>3&&sa[3].matches("[0-9.]+"))?(int)Float.parseFloat(sa[3]):
					(int)Float.parseFloat(query(sa[0],"mixer volume"));
				userCode.SlimVolumeEvent(index,volume);
			}
		}catch(Exception e){
			raldabex.errorLog("SlimServer Monitor - exception in user event for player "+index+": "+e);
		}
		// Runs even when the user event threw: the player and every player in its sync list are
		// marked through musicPlayerSetCommandTime.
		try{
			SystemState.musicPlayerSetCommandTime(index);
			Vector<Integer> sync=SystemState.musicPlayerGetSync(index);
			if(sync!=null)for(int i=0;i<sync.size();i++)
				SystemState.musicPlayerSetCommandTime(sync.elementAt(i).intValue());
		}catch(Exception e){}
	}

	// the value the CLI returns for "<playerid> <what> ?"
	private static String query(String playerId,String what) throws Exception{
		Socket s=new Socket();
		try{
			s.connect(new InetSocketAddress(Configuration.slimServerName,
				Configuration.slimServerPort),6000);
			s.setSoTimeout(6000);
			PrintWriter out=new PrintWriter(s.getOutputStream(),true);
			BufferedReader in=new BufferedReader(new InputStreamReader(s.getInputStream(),"UTF-8"));
			out.println(playerId+" "+what+" ?");
			String r=in.readLine();
			// Takes the text after "<what> " in the reply; the reply "id mixer volume 40" for what
			// "mixer volume" yields "40".
			return r.substring(r.indexOf(what)+what.length()+1).trim();
		}finally{
			s.close();
		}
	}
}
