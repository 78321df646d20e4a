package com.raldabex;

import java.io.File;
import java.util.Calendar;

// Minute clock: at the start of each minute it calls userCode.TimeEvent and raises the TIME
// event, raises SUNAZIMUTH/SUNELEVATION (and SunPositionEvent) when the sun position changed,
// and runs the timed housekeeping: root backup (RootBackupDay/Hour/Minute), database compaction
// (DatabaseCompact...: leaves .dbcompact and asks for a restart, done by raldabex.databaseCompact
// at the next start), a database checkpoint every hour and the database housekeeping (defrag,
// backup) every day at 03:00.
public class RaldabexTimerServer extends Thread {

	long heartbeat=System.currentTimeMillis();
	private static int lastAzimuth=Integer.MIN_VALUE, lastElevation=Integer.MIN_VALUE;
	private static volatile boolean rootBackupRunning=false;

	public RaldabexTimerServer(){
		setName("RaldabexTimerServer");
	}

	public void run(){
		long lastMinute=System.currentTimeMillis()/60000;
		for(;;){
			try{
				heartbeat=System.currentTimeMillis();
				long minute=heartbeat/60000;
				if(minute!=lastMinute){
					lastMinute=minute;
					final long time=heartbeat;
					Thread t=new Thread("RaldabexTimerServer-time"){
						public void run(){timeEvents(time);}
					};
					t.setDaemon(true);
					t.start();
					t=new Thread("RaldabexTimerServer-housekeeping"){
						public void run(){housekeeping(time);}
					};
					t.setDaemon(true);
					t.start();
				}
				long toNext=60000-(System.currentTimeMillis()%60000);
				Thread.sleep(Math.min(toNext+50,10000));
			}catch(InterruptedException e){
				return;
			}catch(Exception e){
				raldabex.errorLog("Timer Server - exception: "+e);
			}
		}
	}

	private static synchronized void sunPosition(){
		int az=SystemState.sunAzimuthGet();
		int el=SystemState.sunElevationGet();
		boolean first=(lastAzimuth==Integer.MIN_VALUE);
		if(!first&&(az!=lastAzimuth||el!=lastElevation)){
			try{
				userCode.SunPositionEvent(az,el);
			}catch(Exception e){
				raldabex.errorLog("Exception in user event call: SunPositionEvent() - "+e);
			}
			if(az!=lastAzimuth)events.eventsExec("SUNAZIMUTH",az,lastAzimuth,null);
			if(el!=lastElevation)events.eventsExec("SUNELEVATION",el,lastElevation,null);
		}
		lastAzimuth=az;
		lastElevation=el;
	}

	private static void timeEvents(long time){
		try{
			userCode.TimeEvent(time);
		}catch(Exception e){
			raldabex.errorLog("Exception in user event call: TimeEvent() - "+e);
		}
		events.eventsExec("TIME",0,0,null);
		sunPosition();
	}

	private static void housekeeping(long time){
		Calendar c=Calendar.getInstance();
		c.setTimeInMillis(time);
		int hour=c.get(Calendar.HOUR_OF_DAY), minute=c.get(Calendar.MINUTE);
		// the first pass comes at the first minute change after a start: the restart asked for here
		// does not see its compact minute again
		if(Configuration.DatabaseCompactDay!=null&&raldabex.databaseCompactTimeCheck()){
			try{
				new File(".dbcompact").createNewFile();
				raldabex.messageLog("RALDABEX Database: optimization scheduled, RALDABEX will restart now...");
				SystemState.exitRequest=true;
			}catch(Exception e){
				raldabex.errorLog("RALDABEX Database: optimization not scheduled: "+e);
			}
		}else if(hour==3&&minute==0){
			SystemState.raldabexDatabaseHousekeeping();
		}else if(minute==0){
			SystemState.raldabexDatabaseCheckPoint();
		}
		if(Configuration.RootBackupDay!=null&&Configuration.RootBackupDestinations!=null&&
				!rootBackupRunning&&raldabex.rootBackupTimeCheck()){
			rootBackupRunning=true;
			try{
				raldabex.messageLog("Root backup started");
				raldabex.rootBackup();
				raldabex.messageLog("Root backup completed");
			}finally{
				rootBackupRunning=false;
			}
		}
	}
}
