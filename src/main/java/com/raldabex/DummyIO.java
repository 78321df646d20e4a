/*
 * Simulates an I/O server that has no hardware behind it. monitor() reads the comma-separated
 * options for its server index, optionally mirrors point states in a database table, seeds
 * discovered lights, dimmers and automations, then loops polling the transmit queue. Each queued
 * command becomes a state chosen by the point-name prefix (dimmer, autom, otherwise light).
 * Automations are stopped 30 seconds after a move, and an optional HTTP heartbeat drives the
 * connection point online or offline. ioWritePersistent is the path the loop and seeding use to
 * write states, persisting them first when storage is on, while keypad handles temperature keypad
 * actions separately.
 */
package com.raldabex;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DummyIO {
	
    public static final String WebObjects[] = new String[] { "3button","button","buttonicon","buttonimage","dimmer" };
	
	/**
	 * Type codes passed to SystemState.deviceSet to class a point as a light, an automation or a
	 * dimmer.
	 */
	private static final int LIGHT = 1;
	private static final int AUTOM = 2;
	private static final int DIMMER = 11;
	
	private String serverName;
	private ArrayBlockingQueue<String> ioqtx = null;
	private boolean discovery = true;
	private boolean cmdstate = false;
	private boolean persistent = false;
	private int lights = 0;
	private int dimmers =0;
	private int automations = 0;
	/**
	 * Zero disables the heartbeat timeout, and the connection point is then set online at startup.
	 */
	private int httpcalltimeoutmillis = 0;
	private long httpcalltimestampmillis = 0;
	/**
	 * Null means not yet known, so the first timeout or heartbeat always writes the connection
	 * point.
	 */
	private Boolean httpcallonline = null;
	/**
	 * Last nonzero level per dimmer name without the server prefix, restored when the dimmer is
	 * switched "on".
	 */
	private Hashtable<String,Integer> dimmerStates = new Hashtable<String,Integer>();
	/**
	 * Deadline in epoch millis after which the automation is sent "stop".
	 */
	private Hashtable<String,Long> automTimestamp = new Hashtable<String,Long>();
	/**
	 * Names known to have a database row, used to choose between insert and update.
	 */
	private HashSet<String> persistentDataPointExists = new HashSet<String>();
	private Connection raldabexDatabaseConnection = null;
	private PreparedStatement persistentInsertStatement = null;
	private PreparedStatement persistentUpdateStatement = null;
	/**
	 * Set on the first SQL failure; it ends the monitor loop.
	 */
	private boolean dbErrorFlag = false;

	int ioIndex;
	boolean isMonitorThread;
	
	void monitor( int ioIndex, ioMonitor thread ) {
		SystemState.ioServersInitializedSet(ioIndex,false);
		serverName = Configuration.ioServersName.elementAt(ioIndex);
		ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
		thread.dispatcher = false;
		SystemState.ioServersSocket[ioIndex] = null;
		raldabex.messageLog("ioMonitor - started ["+serverName+"]");
		// Options are "param=value" or a bare "param" meaning true, with values lowercased; for
		// example "discovery=false,lights=4" turns discovery off and seeds four lights. A bad
		// option is logged and skipped without affecting the others.
		String[] sa = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
		for ( int i=0; i<sa.length; i++ ) {
			try {
				String[] sb = sa[i].split("=");
				String param = sb[0].trim().toLowerCase();
				String value = ( sb.length == 1 )?"true":sb[1].trim().toLowerCase();
				if ( param.equals("discovery") )
					discovery = value.equals("true");
				else if ( param.equals("commandstate") )
					cmdstate = value.equals("true");
				else if ( param.equals("persistent") )
					persistent = value.equals("true");
				else if ( param.equalsIgnoreCase("lights") ) {
					int n = Integer.parseInt(value);
					if ( n>=0 && n<10000 )
						lights = n;
				} else if ( param.equalsIgnoreCase("dimmers") ) {
					int n = Integer.parseInt(value);
					if ( n>=0 && n<10000 )
						dimmers = n;
				} else if ( param.equalsIgnoreCase("automations") ) {
					int n = Integer.parseInt(value);
					if ( n>=0 && n<10000 )
						automations = n;
				} else if ( param.equalsIgnoreCase("httpcallpassword") ) {
					// Uses sb[1] directly, so the password keeps its case; a bare
					// "httpcallpassword" throws and is logged as a format error.
					HTTPServer.registerDummyHook(serverName,sb[1].trim());
				} else if ( param.equalsIgnoreCase("httpcalltimeoutseconds") ) {
					int n = Integer.parseInt(value);
					// Seconds to millis, for example 30 gives 30000; zero or negative leaves the
					// timeout disabled.
					if ( n>0 )
						httpcalltimeoutmillis = n*1000;
				}
			} catch ( Exception e ) {
				raldabex.errorLog("ioMonitor - ioServersOption format error ["+serverName+"] - ignored");
			}
		}
		if ( persistent ) {
			try {
				raldabexDatabaseConnection = SystemState.getRaldabexDBConnection();
				Statement stmt = raldabexDatabaseConnection.createStatement();
	    		try {
	    			// Failures creating the table or index are ignored, so existing ones are
	    			// reused.
	    			stmt.execute("create cached table dummyiostate (drivername varchar(1024), name varchar(1024), value varchar(65536))");
	    		} catch ( Exception e ) {
	    		}
	    		try {
			        stmt.execute("create unique index dummyiostate_key on dummyiostate (drivername, name)");
					stmt.close();
	    		} catch ( Exception e ) {
	    		}
		        persistentInsertStatement = raldabexDatabaseConnection.prepareStatement("insert into dummyiostate (drivername, name, value) values (?, ?, ?)");
		        persistentUpdateStatement = raldabexDatabaseConnection.prepareStatement("update dummyiostate set value=? where drivername=? and name=?");
		        // Loading stored rows first fills persistentDataPointExists, so the insert-only
		        // discovery seeding below leaves stored values untouched.
		        ioWritePersistentFromStorage();
			} catch ( Exception e ) {
				dbErrorFlag = true;
				raldabex.errorLog("ioMonitor - Exception while enabling persistent storage ["+serverName+"] - "+e.getLocalizedMessage());
			}
		}
		if ( discovery ) {
			Configuration.systemtopoDiscovery = true;
			// Seeds names such as "<server>.light.1"; without persistence insertOnly has no effect
			// and the default is always written.
			for ( int i=1; i<=lights; i++ ) {
				String fullname = serverName+".light."+i;
				ioWritePersistent(fullname,"0",false,true,"DUMMY");
			}
			for ( int i=1; i<=dimmers; i++ ) {
				String fullname = serverName+".dimmer."+i;
				ioWritePersistent(fullname,"off",false,true,"DUMMY");
			}
			for ( int i=1; i<=automations; i++ ) {
				String fullname = serverName+".autom."+i;
				ioWritePersistent(fullname,"unknown",false,true,"DUMMY");
			}
		}
		PluginsWrapper.register(serverName, 23, this);
		try {
			userCode.IOStartupEvent(ioIndex);
		} catch ( Exception e ) {
			raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent("+ioIndex+") - "+e);
		}
		// Index 0 fires plain "IOSTART", others "IOSTART<n>"; the per-name event fires in both
		// cases.
		if ( ioIndex > 0 )
			events.eventsExec("IOSTART"+ioIndex,0,0,null);
		else
			events.eventsExec("IOSTART",0,0,null);
		events.eventsExec("IOSTART"+serverName,0,0,null);
		if ( httpcalltimeoutmillis == 0 )
			SystemState.ioWrite(serverName+".connection","online");
		SystemState.ioServersInitializedSet(ioIndex,true);
		thread.dispatcher = true;
		// The heartbeat timeout is measured from startup.
		thread.heartbeat = httpcalltimestampmillis = System.currentTimeMillis();
		while ( ! thread.quit && ! dbErrorFlag )
			try {
				// The one-second poll keeps quit, timeout and automation deadlines checked even
				// with no traffic.
				String item = ioqtx.poll(1,TimeUnit.SECONDS);
				thread.heartbeat = System.currentTimeMillis();
				// Writes offline once per transition: httpcallonline false blocks repeats until a
				// heartbeat sets it true again.
				if ( httpcalltimeoutmillis != 0 && (thread.heartbeat - httpcalltimestampmillis) > httpcalltimeoutmillis && ( httpcallonline == null || httpcallonline ) ) {
					httpcallonline = false;
					SystemState.ioWrite(serverName+".connection","offline");
				}
				if ( item != null ) {
					// Any queued item resets the timeout, but only a heartbeat item sets the
					// connection online.
					httpcalltimestampmillis = thread.heartbeat;
					// Items are "name=value"; an item without '=' makes substring throw, which the
					// catch below treats as fatal.
					int equalidx = item.indexOf('=');
					String name = item.substring(0,equalidx);
					String fullname = serverName+"."+name;
					String value = item.substring(equalidx+1).toLowerCase();
					// In commandstate mode "x.state" items are processed as states for "x", and
					// other items are only echoed to "<server>.x.cmd" unless already ending in
					// ".cmd"; for example "light.3=on" writes "<server>.light.3.cmd" while
					// "light.3.state=on" sets "<server>.light.3" to "1".
					if ( cmdstate && ! name.equals("__httpcall__") ) {
						if ( name.toLowerCase().endsWith(".state") ) {
							// Six characters is the length of ".state".
							name = name.substring(0,name.length()-6);
							fullname = serverName+"."+name;
						} else {
							if ( ! name.toLowerCase().endsWith(".cmd") )
								SystemState.ioWriteForced(fullname+".cmd",value);
							continue;
						}
					}
					if ( name.startsWith("dimmer") ) {
						if ( value.equals("off") )
							ioWritePersistent(fullname,"0",true,false,null);
						else if ( value.equals("on") || value.equals("1") ) {
							// Example: "40%" stores 40, "off" writes "0", then "on" writes "40%";
							// with no stored level "on" gives "100%".
							Integer level = dimmerStates.get(name);
							if ( level == null || level == 0 )
								ioWritePersistent(fullname,"100%",true,false,null);
							else
								ioWritePersistent(fullname,level+"%",true,false,null);
						} else
							try {
								// Accepts "40" or "40%"; a non-numeric value is ignored without
								// writing anything.
								int level = Integer.parseInt(value.endsWith("%")?value.substring(0,value.length()-1):value);
								if ( level == 0 )
									ioWritePersistent(fullname,"0",true,false,null);
								else {
									dimmerStates.put(name,level);
									ioWritePersistent(fullname,level+"%",true,false,null);
								}
							} catch ( Exception e ) {
							}
					} else if ( name.startsWith("autom") ) {
						// Stopping a moving automation records its last direction; a stop in any
						// other state changes nothing.
						if ( value.equals("stop") || value.equals("off") ) {
							String state = SystemState.ioGet(fullname);
							if ( "up".equals(state) ) {
								ioWritePersistent(fullname,"offup",true,false,null);
								automTimestamp.remove(name);
							} else if ( "down".equals(state) ) {
								ioWritePersistent(fullname,"offdown",true,false,null);
								automTimestamp.remove(name);
							}
						} else {
							ioWritePersistent(fullname,value,true,false,null);
							// Any other value, such as "up", is written as the state and armed to
							// stop 30 seconds later.
							automTimestamp.put(name,System.currentTimeMillis()+30000l);
						}
					} else if ( name.equals("__httpcall__") && value.equals("heartbeat") ) {
						if ( httpcalltimeoutmillis != 0 ) {
							if ( httpcallonline == null || ! httpcallonline ) {
								httpcallonline = true;
								SystemState.ioWrite(serverName+".connection","online");
							}
							httpcalltimestampmillis = thread.heartbeat;
						}
					} else
						// light
						if ( value.equals("off") )
							ioWritePersistent(fullname,"0",true,false,null);
						else if ( value.equals("on") )
							ioWritePersistent(fullname,"1",true,false,null);
						else
							ioWritePersistent(fullname,value,true,false,null);
				}
				// Each pass requests "stop" through SystemState.ioSet for automations whose
				// deadline has passed and drops their deadline.
				Enumeration<?> e = automTimestamp.keys();
				while ( e.hasMoreElements() ) {
					String key = e.nextElement().toString();
					if ( thread.heartbeat > automTimestamp.get(key) ) {
						SystemState.ioSet(serverName+"."+key,"stop");
						automTimestamp.remove(key);
					}
				}
			} catch ( Exception e ) {
				raldabex.errorLog("ioMonitor - Exception in thread loop ["+serverName+"] - "+e.getLocalizedMessage());
				// Any exception ends the monitor rather than retrying.
				thread.quit = true;
			}
		// Without persistence these statements are null, and the resulting exception is ignored.
		try {
			persistentInsertStatement.close();
		} catch ( Exception e ) {
		}
		try {
			persistentUpdateStatement.close();
		} catch ( Exception e ) {
		}
		SystemState.ioServersInitializedSet(ioIndex,false);
		raldabex.errorLog("ioMonitor - quit ["+serverName+"]");
		SystemState.ioWrite(serverName+".connection","offline");
	}
	
	/**
	 * Example: "temp.command.eco" sets "<server>.temp.command" to "eco" (text after the
	 * 13-character prefix), "temp.z1.setpoint.temp.21" sets the zone setpoint to "21", and
	 * "temp.z1.setpoint.mode" cycles the zone mode. Missing parts or states end in the caught
	 * exception, and the result is always "".
	 */
	public String keypad( String id ) {
		String key = id.toLowerCase();
		try {
			String sa[] = key.split("[.]+");
			if ( sa[0].equals("temp") ) { // 0
				if ( sa[1].equals("command") ) { // 1
					SystemState.ioSet(serverName+".temp.command",key.substring(13));
				} else if ( sa[2].equals("setpoint") ) { // 2
					if ( sa[3].equals("temp") ) { // 3
						SystemState.ioSet(serverName+".temp."+sa[1]+".setpoint",sa[4]);
					} else if ( sa[3].equals("mode") ) { // 3
						// Cycle: man goes to protection if the global mode is man, else auto; auto
						// goes to protection; protection goes to off; off goes to the current
						// temperature if the global mode is off or protection, else auto.
						String mode = SystemState.ioGet(serverName+".temp."+sa[1]+".setpoint.mode");
						String cumode = SystemState.ioGet(serverName+".temp.setpoint.mode");
						if ( mode.equals("man") ) {
							if ( cumode.equals("man") )
								SystemState.ioSet(serverName+".temp."+sa[1]+".setpoint","protection");
							else
								SystemState.ioSet(serverName+".temp."+sa[1]+".setpoint","auto");
						} else if ( mode.equals("auto") )
							SystemState.ioSet(serverName+".temp."+sa[1]+".setpoint","protection");
						else if ( mode.equals("protection") )
							SystemState.ioSet(serverName+".temp."+sa[1]+".setpoint","off");
						else if ( mode.equals("off") )
							if ( cumode.equals("off") || cumode.equals("protection") ) {
								// Rounds down to a multiple of 5, for example 217 becomes 215.
								int temp = Integer.parseInt(SystemState.ioGet(serverName+".temp."+sa[1]+".temp"))/5*5;
								SystemState.ioSet(serverName+".temp."+sa[1]+".setpoint",Integer.toString(temp));
							} else
								SystemState.ioSet(serverName+".temp."+sa[1]+".setpoint","auto");
					}
				}
			}
		} catch ( Exception e ) {
		}
		return "";
	}
	
	/**
	 * A known name is updated unless insertOnly; an unknown name is inserted and marked known
	 * before the insert runs. SystemState is written only when a row was written or persistence is
	 * off, so insertOnly on a known name does nothing. A SQL failure is logged once and sets
	 * dbErrorFlag, which stops the monitor loop.
	 */
	private void ioWritePersistent( String name, String value, boolean events, boolean insertOnly, String comment ) {
		boolean updated = false;
		try {
			if ( persistent ) {
				if ( persistentDataPointExists.contains(name) ) {
					if ( ! insertOnly ) {
						persistentUpdateStatement.setString(1,value);
						persistentUpdateStatement.setString(2,serverName);
						persistentUpdateStatement.setString(3,name);
						persistentUpdateStatement.execute();
						updated = true;
					}
				} else {
					persistentDataPointExists.add(name);
					persistentInsertStatement.setString(1,serverName);
					persistentInsertStatement.setString(2,name);
					persistentInsertStatement.setString(3,value);
					persistentInsertStatement.execute();
					updated = true;
				}
			} else
				updated = true;
			if ( updated ) {
				if ( events )
					SystemState.ioWrite(name,value);
				else
					SystemState.ioWriteNoEvents(name,value);
				// The device class comes from the name prefix, defaulting to light.
				if ( name.startsWith(serverName+".dimmer.") )
					SystemState.deviceSet(false,DIMMER,name,value,comment);
				else if ( name.startsWith(serverName+".autom.") )
					SystemState.deviceSet(false,AUTOM,name,value,comment);
				else
					SystemState.deviceSet(false,LIGHT,name,value,comment);
			}
		} catch ( SQLException e ) {
			if ( ! dbErrorFlag ) {
				dbErrorFlag = true;
				raldabex.errorLog("ioMonitor - Exception writing to persistent storage ["+serverName+"] - "+e.getLocalizedMessage());
			}
		}
	}
	
	/**
	 * Loads every row for this server, marks it known and writes it with events; devices get a
	 * type comment only when discovery is on. A failure is logged once and sets dbErrorFlag.
	 */
	private void ioWritePersistentFromStorage() {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = raldabexDatabaseConnection.prepareStatement("select name, value from dummyiostate where drivername = ?");
			pstmt.setString(1,serverName);
			rs = pstmt.executeQuery();
			while ( rs.next() ) {
				String name = rs.getString(1);
				String value = rs.getString(2);
				persistentDataPointExists.add(name);
				SystemState.ioWrite(name,value);
				if ( name.startsWith(serverName+".dimmer.") )
	    			SystemState.deviceSet(false,DIMMER,name,value,discovery?"DIMMER":null);
				else if ( name.startsWith(serverName+".autom.") )
	    			SystemState.deviceSet(false,AUTOM,name,value,discovery?"AUTOM":null);
	    		else
	    			SystemState.deviceSet(false,LIGHT,name,value,discovery?"LIGHT":null);
			}
		} catch ( SQLException e ) {
			if ( ! dbErrorFlag ) {
				dbErrorFlag = true;
				raldabex.errorLog("ioMonitor - Exception reading from persistent storage ["+serverName+"] - "+e.getLocalizedMessage());
			}
		} finally {
			// rs or pstmt is null if preparing or executing failed, and the resulting exception is
			// ignored.
			try {
				rs.close();
			} catch ( Exception e ) {
			}
			try {
				pstmt.close();
			} catch ( Exception e ) {
			}
		}
	}

}
