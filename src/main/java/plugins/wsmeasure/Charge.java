/*
 * Keeps the charge state of one sensor and sends each priority, state and error change to UI
 * fields named with the sensor id through user.uiSet, so the record and the UI stay in step.
 */
package plugins.wsmeasure;

/**
 *
 *	A charge object contains all the variables to manage a charge activity.
 */
class Charge{
	long chargeid=0;
	long plugintime;
	boolean managed=true;
	/**
	 * The constructor creates ichg with three entries.
	 */
	int ichg[],imax,imaxchg,ihyst,mgcq,mwt,sensorid,plug;
	int phase;
	boolean priority;
	String state,erorrs;
	int chargesteps;
	long statetime,throttletime,chargeqtime,endtime;
	long chargeauthorizationtime,chargeskiptime,errorskiptime;
	int throttle,errorcounter;
	long chargeq;
	Charge(int sid){
		sensorid=sid;
		state=null;
		erorrs=null;
		chargesteps=0;
		ichg=new int[3];
	}
	void setPriority(boolean pri){
		priority=pri;
		user.uiSet("xpri.s"+sensorid,"text",Boolean.toString(pri));
	}
	/**
	 * Each call stamps statetime. Every "charge" adds one to chargesteps, while "available" and
	 * "idle" reset it to zero; other strings update no UI field.
	 */
	void setState(String s){
		state=new String(s);
		statetime=System.currentTimeMillis();
		if("charge".equals(s)){
			chargesteps++;
			user.uiSet("xchg.s"+sensorid,"text","c");
		}
		else if("wait".equals(s)){
			user.uiSet("xchg.s"+sensorid,"text","w");
		}
		else if("available".equals(s)){
			chargesteps=0;
			user.uiSet("xchg.s"+sensorid,"text","a");
		}
		else if("idle".equals(s)){
			chargesteps=0;
			user.uiSet("xchg.s"+sensorid,"text","");
		}
	}
	/**
	 * Stores "1" or "0" and sets the matching error flag.
	 */
	void setStateErrors(boolean b){
		erorrs=b?"1":"0";
		if(b){
			erorrs="1";
			user.uiSet("xerrs.s"+sensorid,"flag","true");
		}
		else{
			erorrs="0";
			user.uiSet("xerrs.s"+sensorid,"flag","false");
		}
	}
}
