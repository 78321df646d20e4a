package com.raldabex;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

//Automatic house status - data structures

class SystemState
{
	private static final Executor exec=Executors.newCachedThreadPool();

	private static Object timeStampMonitor = new Object();	
	private static Object variablesSyncMonitor = new Object();
	private static Connection raldabexDatabaseConnection = null;
	private static Object raldabexDatabaseSyncMonitor = new Object();
	private static int raldabexDatabaseCheckpointErrorCounter = 0;

	private static PreparedStatement variablesUpdateStatement = null;
	private static PreparedStatement variablesInsertStatement = null;
		
	public static long timeStamp = 0;
	private static Hashtable<String, UIObject> uiObjects = new Hashtable<String, UIObject>();
	private static Hashtable<String, Hashtable<String, UIObject>> uiSessionObjects = new Hashtable<String, Hashtable<String, UIObject>>();
	private static Hashtable<String, Long> uiSessionTime = new Hashtable<String, Long>();
	private static Hashtable<String, String> variables = new Hashtable<String, String>();
	private static Hashtable<String, Long> variablesTime = new Hashtable<String, Long>();
	private static boolean raldabexDatabaseHousekeepingInProgress = false;
	private static boolean raldabexDatabaseCheckpointInProgress = false;
	public static boolean exitRequest = false;
	private static boolean databaseRecoveryFailed = false;
	
	public static boolean uiSet(String session, String id, String attr, String value) // Session specific UI objects
	{
		try{
			if(session==null || session.length()<1 || id.length()<1 || attr.length()<1)
				return(false);
		}catch(Exception e) { return(false); }
		synchronized(timeStampMonitor)
		{
			try{
				Hashtable<String, UIObject> sessiondata = uiSessionObjects.get(session);
				if(sessiondata==null) // New session
				{
					sessiondata = new Hashtable<String, UIObject>();
					uiSessionObjects.put(session, sessiondata);
					uiSessionTime.put(session, session.endsWith("!")?Long.MAX_VALUE:System.currentTimeMillis());
				}
				String key = id+"."+attr;
				timeStamp = currentTimeUnique();
				if(sessiondata.containsKey(key))
				{
					UIObject o = sessiondata.get(key);
					if(value!=null)
					{
						o.value = new String(value);
						o.time = timeStamp;
					}
					else
					{
						if(!uiObjects.containsKey(key)) // Replies to Unknown UI Objects are ignored
							return(false);
						o.value = null;
						o.time = timeStamp;
					}
				}
				else
				{
					if(value==null) // Replies to Unknown UI Objects are ignored
						return(false);
					else sessiondata.put(key, new UIObject(value, timeStamp));
				}
				timeStampMonitor.notifyAll();
				return(true);
			}catch(Exception e) {}
			return(false);
		}
	}

	public static boolean uiSet(String id, String attr, String value) // Common UI objects
	{
		try{
			if(id.length()<1 || attr.length()<1)
				return(false);
		}catch(Exception e) { return(false); }
		synchronized(timeStampMonitor)
		{
			try{
				String key = id+"."+attr;
				timeStamp = currentTimeUnique();
				if(uiObjects.containsKey(key)) // Common Objects
				{
					UIObject o = (UIObject)uiObjects.get(key);
					o.value = new String(value);
					o.time = timeStamp;
				}
				else
				{
					uiObjects.put(key, new UIObject(value, timeStamp)); // Creates Common Objects for system use
				}
				timeStampMonitor.notifyAll();
				return(true);
			}catch(Exception e) {}
			return(false);
		}
	}

	public static boolean uiSet(String name, String value) // Similar to above but without 'attr'
	{
		try{
			if(name.length()<3)
				return(false);
		}catch(Exception e) { return(false); }
		synchronized(timeStampMonitor)
		{
			try{
				timeStamp = currentTimeUnique();
				if(uiObjects.containsKey(name)) // Common Objects
				{
					UIObject o = (UIObject)uiObjects.get(name);
					o.value = new String(value);
					o.time = timeStamp;
				}
				else
				{
					uiObjects.put(name, new UIObject(value, timeStamp));
				}
				timeStampMonitor.notifyAll();
				return(true);
			}catch(Exception e) {}
			return(false);
		}
	}

	public static String uiGet(String session, String id, String attr)
	{
		try{
			return(uiSessionObjects.get(session).get(id+"."+attr).value);
		}catch(Exception e) {}
		return(null);
	}
	
	public static String uiGet(String id, String attr)
	{
		try{
			return(uiObjects.get(id+"."+attr).value);
		}catch(Exception e) {}
		return(null);
	}

	static void varSyncPersistent() throws Exception // Loads the persistent variables from the database
	{
		String id;
		synchronized(raldabexDatabaseSyncMonitor) { getRaldabexDBConnection(); } 
		Statement stmt = raldabexDatabaseConnection.createStatement();
		try{ stmt.execute("create cached table variables (id varchar(255) not null unique, value varchar(65536))"); }catch(Exception e) {}
		try{ stmt.execute("set table variables new space"); }catch(Exception e) {}
		stmt.close();
		PreparedStatement selectAll = raldabexDatabaseConnection.prepareStatement("select id, value from variables");
		variablesInsertStatement = raldabexDatabaseConnection.prepareStatement("insert into variables values (?, ?)");
		variablesUpdateStatement = raldabexDatabaseConnection.prepareStatement("update variables set value=? where id=?");
		ResultSet rs = selectAll.executeQuery();
		while(rs.next())
		{
			id = rs.getString(1);
			variables.put(id, rs.getString(2));
			variablesTime.put(id, 1L);
		}
		rs.close();
	}
	
	private static void varSetInternal(final Hashtable<String, String> alternateSpace, final String name, final String value, boolean insert) // Called by all varSet functions
	{
		try{
			if(alternateSpace==null)
			{
				variables.put(name, value);
				final String n=name, v=value; // name must be final to be sent to an anonymous subclass
				Runnable task=new Runnable(){
					public void run()
					{
						try{ userCode.varEvent(n, v); }catch(Exception e){ raldabex.errorLog("Exception in user event call: varEvent(name, value) - "+e); }
						events.eventsExec(n, 0, 0, v);
					}
				};
				exec.execute(task);
				if(name.endsWith("!")) // Persistent variable
				{
					varSetPersistent(name, value, insert);
					variablesTime.put(name, currentTimeUnique());
					haVarsChangeNotify();
				}
			}
			else alternateSpace.put(name, value);
		}catch(Exception e) {}
	}
	
	static void varCommit(Hashtable<String, String> space) // Copies the changed values of an alternate space into the variables
	{
		String name, oldvalue, value;
		Enumeration<String> names = space.keys();
		while(names.hasMoreElements())
		{
			name = names.nextElement();
			value = space.get(name);
			oldvalue = varGet(name);
			if(oldvalue==null || !oldvalue.equals(value)) varSetInternal(null, name.toUpperCase(), value, oldvalue==null);
		}
	}

	public static void varSet(String name, String value)
	{
		varSet((Hashtable<String, String>)null, name, value);
	}
	
	public static void varSet(Hashtable<String, String> alternateSpace, String name, String value)
	{
		synchronized(variablesSyncMonitor)
		{
			try{
				String oldvalue=varGet(alternateSpace, name);
				if(oldvalue==null || !oldvalue.equals(value)) varSetInternal(alternateSpace, name.toUpperCase(), value, oldvalue==null);
			}catch(Exception e) {}
		}
	}
	
	public static void varSet(String name, String operand, String operator)
	{
		varSet(null, name, operand, operator);
	}
	
	public static void varSet(Hashtable<String, String> alternateSpace, String name, String operand, String operator)
	{
		String oldvalue, newvalue=null;
		
		synchronized(variablesSyncMonitor)
		{
			try{
				oldvalue=varGet(alternateSpace, name);
				if(operator.equalsIgnoreCase("format"))
				{
					if(operand.length()>3 && operand.charAt(2)==':') // Language prefix in the operand
					{
						String basevalue;
						newvalue = util.DecimalFormat(operand.substring(0, 2), operand.substring(3), basevalue=oldvalue==null?"0":oldvalue);
					}
					else
					{
						String basevalue, locale;
						switch(Configuration.language)
						{
							case 0:
								locale="en";
								break;
							case 1:
								locale="it";
								break;
							case 2:
								locale="fr";
								break;
							case 3:
								locale="zh_CN";
								break;
							default:
								locale=null;
								break;  
						}
						newvalue = util.DecimalFormat(locale, operand, basevalue=oldvalue==null?"0":oldvalue);
					}
				}
				else
				{
					boolean operandpercent = operand!=null && operand.endsWith("%");
					boolean basevaluepercent = oldvalue!=null && oldvalue.endsWith("%");
					Double doperand, dbase;
					String basevalue;
					try{
						if(operandpercent)
							if(basevaluepercent) doperand = Double.parseDouble(operand.substring(0, operand.length()-1).trim());
							else doperand = Double.parseDouble(operand.substring(0, operand.length()-1).trim())/100;
						else doperand = Double.parseDouble(operand);
						basevalue=oldvalue==null?"0":oldvalue;
					}catch(Exception e)
					{
						doperand=null;
						basevalue=oldvalue==null?"":oldvalue;
						operandpercent=false;
					}
					try{
						if(basevaluepercent)
							if(operandpercent) dbase=Double.parseDouble(basevalue.substring(0, basevalue.length()-1).trim()); // The same type is used, does not transform to %
							else dbase=Double.parseDouble(basevalue.substring(0, basevalue.length()-1).trim())/100; // operand is not a %, base to be transformed
						else dbase = Double.parseDouble(basevalue);
					}catch(Exception e)
					{
						dbase=null;
						basevaluepercent=false;
					}
					if(doperand!=null && dbase!=null) // Numeric operation
					{
						switch(operator.charAt(0))
						{
							case '+':
								dbase+=doperand;
								break;
							case '-':
								dbase-=doperand;
								break;
							case '*':
								dbase*=doperand;
								break;
							case '/':
								dbase/=doperand;
								break;
							case '%':
								dbase%=doperand;
								break;
							default:
								if(operator.equalsIgnoreCase("round"))
								{
									double scale = Math.pow(10.0, doperand);
									dbase = ((int)Math.round(dbase*scale))/scale; 
								}
								break;
						}
						newvalue = Double.toString(dbase);
						if(newvalue.endsWith(".0")) newvalue = newvalue.substring(0, newvalue.length()-2);
						if(operandpercent&&basevaluepercent) newvalue += "%"; // If one of them was not percent, does not append %.
					}
					else // String operation
					{
						switch(operator.charAt(0))
						{
							case '+':
							case '.':
								newvalue = basevalue+operand;
								break;
							default:
								newvalue = basevalue;
								break; 
						}
					}
				}
				if(oldvalue==null || !oldvalue.equals(newvalue)) varSetInternal(alternateSpace, name.toUpperCase(), newvalue, oldvalue==null);
			}catch(Exception e) {}
		}
	}

	public static String varGet(String id) // "*" returns the comma separated list of all variable names
	{
		if("*".equals(id))
		{
			StringBuffer sb = new StringBuffer();
			Set<String> variables = varListAll();
			Iterator<String> i = variables.iterator();
			while(i.hasNext())
			{
				if(sb.length()>0) sb.append(',');
				sb.append(((String)i.next()).toUpperCase());
			}
			return(sb.toString());
		}
		return(varGet(null, id));
	}
	
	public static String varGet(Hashtable<String, String> alternateSpace, String id)
	{
		String value, ID = id.toUpperCase();
		synchronized(variablesSyncMonitor)
		{
			try{
				if(id.endsWith("!"))
				{
					if(alternateSpace==null) return(variables.get(ID));
					else if((value=alternateSpace.get(ID))!=null) return(value);
					else return(variables.get(ID));
				}
				else if(id.endsWith("$")) // Computed system variables
				{
					if(ID.startsWith("$TIME"))
					{
						if(ID.equals("$TIME$"))
						{
							return(Long.toString(System.currentTimeMillis()/1000));
						}
						else if(ID.charAt(5)==':' && ID.length()>7)
						{
							Calendar cal = Calendar.getInstance();
							int field;	
							StringBuffer sb = new StringBuffer();
							char c;
							for(int i=6; i<ID.length()-1; i++)
							{
								switch(c=ID.charAt(i))
								{
									case 'S':
										field = cal.get(Calendar.SECOND);
										if(field<10) sb.append('0');
										sb.append(field);
										break;
									case 'M':
										field = cal.get(Calendar.MINUTE);
										if(field<10) sb.append('0');
										sb.append(field);
										break;
									case 'H':
										field = cal.get(Calendar.HOUR_OF_DAY);
										if(field<10) sb.append('0');
										sb.append(field);
										break;
									default:
										sb.append(c);
										break;
								}
							}
							return(sb.toString());
						}
						else return(null);
					}
					else if(ID.startsWith("$DATE:"))
					{
						if(ID.equals("$DATE:DOW$")) // Monday is 1, Sunday is 7
						{
							switch(Calendar.getInstance().get(Calendar.DAY_OF_WEEK))
							{
								case 1:
									return("7");
								case 2:
									return("1");
								case 3:
									return("2");
								case 4:
									return("3");
								case 5:
									return("4");
								case 6:
									return("5");
								case 7:
									return("6");
								default:
									return("0");
							}
						}
						else if(id.length()>7)
						{
							Calendar cal = Calendar.getInstance();
							int field;	
							StringBuffer sb = new StringBuffer();
							char c;
							for(int i=6; i<ID.length()-1; i++)
							{
								switch(c=ID.charAt(i))
								{
									case 'Y':
										sb.append(cal.get(Calendar.YEAR));
										break;
									case 'M':
										field = cal.get(Calendar.MONTH)+1;
										if(field<10) sb.append('0');
										sb.append(field);
										break;
									case 'D':
										field=cal.get(Calendar.DAY_OF_MONTH);
										if(field<10) sb.append('0');
										sb.append(field);
										break;
									default:
										sb.append(c);
										break;
								}
							}
							return(sb.toString());
						}
						else return(null);
					}
					else if(ID.startsWith("$SUNSET"))
					{
						if(ID.equals("$SUNSET$"))
						{
							return(Long.toString(util.getNextSunset(System.currentTimeMillis(), false)/1000));
						}
						else if(ID.charAt(7)==':' && ID.length()>9)
						{							
							Calendar cal = Calendar.getInstance();
							cal.setTimeInMillis(util.getNextSunset(System.currentTimeMillis(), false));
							int field;	
							StringBuffer sb = new StringBuffer();
							char c;
							for(int i=8; i<ID.length()-1; i++)
							{
								switch(c=ID.charAt(i))
								{
									case 'S':
										field = cal.get(Calendar.SECOND);
										if(field<10) sb.append('0');
										sb.append(field);
										break;
									case 'M':
										field = cal.get(Calendar.MINUTE);
										if(field<10) sb.append('0');
										sb.append(field);
										break;
									case 'H':
										field = cal.get(Calendar.HOUR_OF_DAY);
										if(field<10) sb.append('0');
										sb.append(field);
										break;
									default:
										sb.append(c);
										break;
								}
							}
							return(sb.toString());
						}
						else return(null);
					}
					else if(ID.startsWith("$SUNRISE"))
					{
						if(ID.equals("$SUNRISE$"))
						{
							return(Long.toString(util.getNextSunrise(System.currentTimeMillis(), false)/1000));
						}
						else if(ID.charAt(8)==':' && ID.length()>10)
						{							
							Calendar cal = Calendar.getInstance();
							cal.setTimeInMillis(util.getNextSunrise(System.currentTimeMillis(), false));
							int field;	
							StringBuffer sb = new StringBuffer();
							char c;
							for(int i=9; i<ID.length()-1; i++)
							{
								switch(c=ID.charAt(i))
								{
									case 'S':
										field = cal.get(Calendar.SECOND);
										if(field<10) sb.append('0');
										sb.append(field);
										break;
									case 'M':
										field = cal.get(Calendar.MINUTE);
										if(field<10) sb.append('0');
										sb.append(field);
										break;
									case 'H':
										field = cal.get(Calendar.HOUR_OF_DAY);
										if(field<10) sb.append('0');
										sb.append(field);
										break;
									default:
										sb.append(c);
										break;
								}
							}
							return(sb.toString());
						}
						else return(null);
					}
					else if(ID.equals("$POWER$"))
					{
						return(Long.toString(powerGet()));
					}
					else if(ID.equals("$SUNAZIMUTH$"))
					{
						return(Integer.toString(sunAzimuthGet()));
					}
					else if(ID.equals("$SUNELEVATION$"))
					{
						return(Integer.toString(sunElevationGet()));
					}
					else if(ID.equals("$HAMASTER$"))
					{
						return(Configuration.haMode==-1?"0":"1");
					}
					else return(null);
				}
				else
				{
					if(alternateSpace==null) return(variables.get(ID)); // No Session
					else if((value=alternateSpace.get(ID))!=null) return(value);
					else return(variables.get(ID));
					
				}
			}catch(Exception e){ return(null); }
		}
	}

	private static void varSetPersistent(String id, String value, boolean insert) // Called by varSetInternal
	{	
		try{
			if(insert)
			{
				synchronized(variablesInsertStatement)
				{
					variablesInsertStatement.setString(1, id);
					variablesInsertStatement.setString(2, value);
					variablesInsertStatement.execute();
				}
			}
			else
			{
				synchronized(variablesUpdateStatement)
				{
					variablesUpdateStatement.setString(2, id);
					variablesUpdateStatement.setString(1, value);
					variablesUpdateStatement.execute();
				}
			}
		}catch(Exception e) {}
	}
	
	public static Set<String> varListAll()
	{
		HashSet<String> s = new HashSet<String>();
		Enumeration<String> e = variables.keys();
		while(e.hasMoreElements())
			s.add(e.nextElement().toUpperCase());
		return(s);
	}
	
	public static Set<String> varListByNamePrefix(String prefix, boolean persistent)
	{
		HashSet<String> s = new HashSet<String>();
		String key, PREFIX=prefix.toUpperCase();
		boolean ispersistent;
		Enumeration<String> e = variables.keys();
		while(e.hasMoreElements())
		{
			key = e.nextElement().toUpperCase();
			ispersistent = key.endsWith("!");
			if(key.startsWith(PREFIX) && ispersistent==persistent) s.add(key);
		}
		return(s);
	}
	
	static void raldabexDatabaseCheckPoint()
	{
		if(raldabexDatabaseConnection!=null && !raldabexDatabaseCheckpointInProgress)
		{
			synchronized(raldabexDatabaseSyncMonitor)
			{
				if(!raldabexDatabaseHousekeepingInProgress)
				{
					raldabexDatabaseCheckpointInProgress = true;
					try{ raldabexDatabaseConnection.createStatement().execute("checkpoint"); } // Flushes database files to disk
					catch(Exception e)
					{
						if(raldabexDatabaseCheckpointErrorCounter>=5)
						{
							if(!databaseRecoveryFailed && Configuration.raldabexDatabaseRecovery && Configuration.raldabexDatabaseBackup)
							{
								raldabex.messageLog("RALDABEX Database: Possible corruption detected. RALDABEX will restart shortly...");
								exitRequest = true;
							}
						}
						else raldabexDatabaseCheckpointErrorCounter++;
					}
					raldabexDatabaseCheckpointInProgress = false;
				}
			}
		}
	}
	
	static void raldabexDatabaseTransactionLog(boolean enable)
	{
		if(raldabexDatabaseConnection!=null)
		{
			try{ raldabexDatabaseConnection.createStatement().execute("set files log "+(enable?"true":"false")); }catch(Exception e) {}
		}
	}
}
