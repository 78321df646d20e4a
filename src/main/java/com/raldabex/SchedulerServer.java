/*
 * Rereads its group's schedule table whenever Configuration.schedulerGroupsRefresh changes,
 * copying it under the schedulerGroups lock so that later edits do not disturb a pass. Each pass
 * then walks the copy and calls every schedule that has no next time or whose time has come. The
 * thread then sleeps until the nearest next time, at most one second and at least 10 ms.
 */
package com.raldabex;

import java.util.Enumeration;
import java.util.Hashtable;

// Runs the schedules of one Configuration.schedulerGroups group: each schedule calls
// userCode.SchedulerEvent(group, schedule) at once, then again "interval" milliseconds after
// its previous call ended. The thread ends when its group has no schedules left.
public class SchedulerServer extends Thread {

	long heartbeat=System.currentTimeMillis();
	private String group;
	/**
	 * Holds the next due time per schedule name. A name missing here runs at once, and names whose
	 * schedule left the group are dropped on refresh.
	 */
	private Hashtable<String,Long> nextRun=new Hashtable<String,Long>();

	public SchedulerServer(String group){
		this.group=group;
		setName("SchedulerServer-"+group);
	}

	public void run(){
		long refresh=-1;
		Hashtable<String,Integer> schedules=new Hashtable<String,Integer>();
		raldabex.messageLog("Scheduler Server ["+group+"] started");
		try{
			for(;;){
				heartbeat=System.currentTimeMillis();
				synchronized(Configuration.schedulerGroups){
					if(refresh!=Configuration.schedulerGroupsRefresh){
						refresh=Configuration.schedulerGroupsRefresh;
						Hashtable<String,Integer> g=Configuration.schedulerGroups.get(group);
						schedules=(g==null)?new Hashtable<String,Integer>():
							new Hashtable<String,Integer>(g);
						nextRun.keySet().retainAll(schedules.keySet());
					}
				}
				if(schedules.isEmpty())break;
				long wait=1000;
				Enumeration<String> e=schedules.keys();
				while(e.hasMoreElements()){
					String name=e.nextElement();
					Long next=nextRun.get(name);
					long now=System.currentTimeMillis();
					if(next==null||now>=next.longValue()){
						heartbeat=now;
						try{
							userCode.SchedulerEvent(group,name);
						}catch(Exception ex){
							raldabex.errorLog("Exception in user event call: SchedulerEvent("+
								group+","+name+") - "+ex);
						}
						int interval=schedules.get(name).intValue();
						// The next time counts from when the call returned, so a 500 ms schedule
						// whose call takes 200 ms runs about every 700 ms.
						nextRun.put(name,System.currentTimeMillis()+interval);
						wait=Math.min(wait,interval);
					}else wait=Math.min(wait,next.longValue()-now);
				}
				Thread.sleep(Math.max(wait,10));
			}
		}catch(InterruptedException e){}
		raldabex.messageLog("Scheduler Server ["+group+"] stopped");
	}
}
