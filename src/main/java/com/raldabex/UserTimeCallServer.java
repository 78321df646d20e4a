package com.raldabex;

import java.util.Calendar;
import java.util.Vector;

// Switches the user timers (timers.data, /x/timers) on and off: a timer whose window
// (start time + duration on its days) has come becomes active, one outside it becomes
// inactive; each change calls userCode.UserTimerEvent and raises the TIMER<name> event.
public class UserTimeCallServer extends Thread {

	public UserTimeCallServer(){
		setName("UserTimeCallServer");
	}

	public void run(){
		for(;;){
			try{
				Calendar c=Calendar.getInstance();
				int dow=c.get(Calendar.DAY_OF_WEEK);
				int hour=c.get(Calendar.HOUR_OF_DAY);
				int minute=c.get(Calendar.MINUTE);
				change(SystemState.userTimersPastDue(dow,hour,minute),false);
				change(SystemState.userTimersDue(dow,hour,minute),true);
				Thread.sleep(5000);
			}catch(InterruptedException e){
				return;
			}catch(Exception e){
				raldabex.errorLog("User Time Callback Server - exception: "+e);
				try{Thread.sleep(5000);}catch(InterruptedException ie){return;}
			}
		}
	}

	private void change(Vector<String> timers,boolean active){
		if(timers==null)return;
		for(int i=0;i<timers.size();i++){
			String name=timers.elementAt(i);
			SystemState.userTimerSetState(name,active);
			if(Configuration.verboseLog)raldabex.messageLog("User timer ["+name+"] "+
				(active?"ON":"OFF"));
			try{
				userCode.UserTimerEvent(name,active);
			}catch(Exception e){
				raldabex.errorLog("Exception in user event call: UserTimerEvent("+name+") - "+e);
			}
			events.eventsExec("TIMER"+name,active?1:0,0,null);
		}
	}
}
