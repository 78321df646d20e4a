package com.raldabex;

// Fires the program timers set by events (PROGRAMTIMER name = SET|REPEAT|RESET ...):
// each expired timer calls userCode.programTimerEvent and raises PROGRAMTIMER<name>.
public class ProgramTimer extends Thread {

	public ProgramTimer(){
		setName("ProgramTimer");
	}

	public void run(){
		for(;;){
			try{
				String[] due=SystemState.programTimerDue();
				if(due!=null)for(int i=0;i<due.length;i++){
					if(Configuration.verboseLog)raldabex.messageLog("Program timer ["+due[i]+"] expired");
					try{
						userCode.programTimerEvent(due[i]);
					}catch(Exception e){
						raldabex.errorLog("Exception in user event call: programTimerEvent("+due[i]+") - "+e);
					}
					events.eventsExec("PROGRAMTIMER"+due[i],0,0,null);
				}
				Thread.sleep(250);
			}catch(InterruptedException e){
				return;
			}catch(Exception e){
				raldabex.errorLog("Device Timer - exception: "+e);
				try{Thread.sleep(1000);}catch(InterruptedException ie){return;}
			}
		}
	}
}
