package com.raldabex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.URL;
import java.net.URLConnection;

// High availability between a master (haMode 1) and a slave (haMode -1).
// Master: sends "HA MASTER BEACON" datagrams to the slave's SysLog port; while inactive it asks
// the slave to step down (/x/haslaverelease) and becomes active once the slave acks or can't be
// reached. A forced-inactive master (HAACTIVE = false) stops its beacons and steps down.
// Slave: becomes active when the master's beacons (SysLogServer -> haBeaconTimeSet) have been
// missing for haTimeoutSeconds and steps down on the master's release request or when the beacons
// come back. Files and variables follow the master through the main loop (haFilesSync/haVarsSync)
// and the master's change notices.
// The active node holds haActiveIP (if set) as an alias through NetworkConfiguration.
public class HighAvailabilityMonitor extends Thread {

	long heartbeat=System.currentTimeMillis();
	boolean quit=false;
	private static boolean aliasHeld=false, releaseAcked=false;
	private static String lastRelease=null;

	public HighAvailabilityMonitor(){
		setName("HighAvailabilityMonitor");
	}

	public void run(){
		long period=Math.max(500,Configuration.haTimeoutMillis/4);
		raldabex.messageLog("HA: monitor started ("+(Configuration.haMode==1?"master":"slave")+")");
		while(!quit){
			heartbeat=System.currentTimeMillis();
			try{
				if(Configuration.haMode==1)master();
				else if(Configuration.haMode==-1)slave();
				else break;
			}catch(Exception e){
				raldabex.errorLog("HA: monitor exception: "+e);
			}
			try{
				// main stops a monitor silent for haTimeoutMillis/2
				for(long end=System.currentTimeMillis()+period;!quit&&System.currentTimeMillis()<end;){
					Thread.sleep(100);
					heartbeat=System.currentTimeMillis();
				}
			}catch(InterruptedException e){break;}
		}
		raldabex.messageLog("HA: monitor stopped");
	}

	private void master() throws Exception{
		boolean active=SystemState.haActiveStateGet();
		if(SystemState.haForceInactiveStateGet()){
			releaseAcked=false;
			if(active){
				raldabex.messageLog("HA: MASTER FORCED INACTIVE");
				SystemState.haActiveStateSet(false);
			}
			alias(false);
			return;
		}
		send("HA MASTER BEACON");
		if(active){
			alias(true);
			return;
		}
		if(releaseAcked){
			// the slave stepped down one period ago: take over
			releaseAcked=false;
			raldabex.messageLog("HA: MASTER ACTIVE");
			SystemState.haActiveStateSet(true);
			alias(true);
			return;
		}
		String r=slaveRelease();
		if(r==null||r.equals("ack")){
			releaseAcked=true;
			lastRelease=null;
		}
	}

	private void slave(){
		boolean active=SystemState.haActiveStateGet();
		long silent=System.currentTimeMillis()-SystemState.haBeaconTimeGet();
		if(!active){
			if(silent>Configuration.haTimeoutMillis){
				raldabex.messageLog("HA: MASTER SILENT FOR "+silent/1000+"s - SLAVE ACTIVE");
				SystemState.haActiveStateSet(true);
				alias(true);
			}else alias(false);
		}else if(silent<=Configuration.haTimeoutMillis){
			raldabex.messageLog("HA: MASTER BEACONS BACK - SLAVE INACTIVE");
			SystemState.haActiveStateSet(false);
			alias(false);
		}else alias(true);
	}

	// "ack"/"error" from the slave, null when it can't be reached
	private static String slaveRelease(){
		String r;
		int timeout=Math.max(200,Configuration.haTimeoutMillis/5);
		BufferedReader in=null;
		try{
			URL u=new URL("http",Configuration.haSlaveIP.getHostAddress(),
				Configuration.HTTPServerPort,"/x/haslaverelease");
			URLConnection uc=u.openConnection();
			uc.setConnectTimeout(timeout);
			uc.setReadTimeout(timeout);
			in=new BufferedReader(new InputStreamReader(uc.getInputStream()));
			String line=in.readLine();
			r=(line==null)?"error":line.trim();
		}catch(Exception e){
			r=null;
		}finally{
			try{if(in!=null)in.close();}catch(Exception e){}
		}
		String log=(r==null)?"not reachable":r;
		if(!log.equals(lastRelease))raldabex.messageLog("HA: SLAVE RELEASE REQUEST: "+log);
		lastRelease=log;
		return r;
	}

	private static void send(String message){
		DatagramSocket socket=null;
		try{
			byte[] buf=message.getBytes();
			socket=new DatagramSocket();
			socket.send(new DatagramPacket(buf,buf.length,Configuration.haSlaveIP,
				Configuration.SysLogServerPort));
		}catch(Exception e){}
		try{socket.close();}catch(Exception e){}
	}

	private static synchronized void alias(boolean up){
		if(Configuration.haActiveIP==null||aliasHeld==up)return;
		String address=Configuration.haActiveIP.getHostAddress();
		NetworkConfiguration net=new NetworkConfiguration();
		if(up){
			if(net.aliasUp(address)){
				NetworkConfiguration.arpingBroadcast(address);
				raldabex.messageLog("HA: active address "+address+" up");
			}else raldabex.errorLog("HA: active address "+address+" not set");
		}else{
			if(net.aliasDown(address))raldabex.messageLog("HA: active address "+address+" down");
			else raldabex.errorLog("HA: active address "+address+" not removed");
		}
		aliasHeld=up;
	}
}
