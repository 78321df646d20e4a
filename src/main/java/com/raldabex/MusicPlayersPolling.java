package com.raldabex;

import java.util.Vector;

// Keeps the music players' state (SystemState.musicPlayer*) current: reads a player's status
// (raldabex.slimSetStatus) when it was marked by a command or a SlimMonitor notification, once
// more when its screen saver time has passed since then, and every minute for all players.
public class MusicPlayersPolling extends Thread {

	private static boolean initialized=false;

	public MusicPlayersPolling(){
		setName("MusicPlayersPolling");
		synchronized(MusicPlayersPolling.class){
			if(!initialized){
				SystemState.musicInitialize();
				initialized=true;
			}
		}
	}

	public void run(){
		long lastFull=0;
		for(;;){
			try{
				long now=System.currentTimeMillis();
				if(now-lastFull>=60000){
					lastFull=now;
					for(int i=0;i<Configuration.getSlimPlayersNumber();i++)
						raldabex.slimSetStatus(i);
				}
				Vector<Integer> list=SystemState.musicPlayerRefreshList();
				for(int j=0;j<list.size();j++){
					int v=list.elementAt(j).intValue();
					boolean command=v>0;
					if(v==0){
						// player 0: marked again it is listed only if its screen saver time has passed
						SystemState.musicPlayerMarkCommandTime(0);
						command=!SystemState.musicPlayerRefreshList().contains(Integer.valueOf(0));
					}
					refresh(Math.abs(v),command);
				}
				Thread.sleep(1000);
			}catch(InterruptedException e){
				return;
			}catch(Exception e){
				raldabex.errorLog("Music Players Status Polling - exception: "+e);
				try{Thread.sleep(5000);}catch(InterruptedException ie){return;}
			}
		}
	}

	// command: refresh after a command (then watch the screen saver time), else a last refresh
	private static void refresh(int index,boolean command){
		if(raldabex.slimSetStatus(index)){
			if(command)SystemState.musicPlayerMarkCommandTime(index);
			else SystemState.musicPlayerResetCommandTime(index);
		}else{
			SystemState.musicPlayerSetCommandTime(index);
			if(Configuration.verboseLog)raldabex.errorLog("Music Players Status Polling - error reading player status: "+index);
		}
	}
}
