/*
 * Loads plugin classes from a plugins directory and a jar, binds their public methods by name and
 * exact signature into per-event caches, and sends each host event to three kinds of handler:
 * those plugins, the matching static method on user, and a script callback when its event code is
 * flagged. The order of the handlers and the way their results merge differ per event.
 * Notification events mostly run plugins first, while value-returning events mostly ask user first
 * and let later handlers fill in only an undecided result. Until register runs, the caches are
 * empty.
 */
package com.raldabex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Holds only static members: the event codes, the script flags, one Vector of bound plugin methods
 * per handler name, and the dispatchers that read them.
 */
public class userCode 
	{
	/**
	 * Event codes index registeredScriptCallbacks and are passed to events.scriptFunctionExec to
	 * choose the script function. They run from 1 to 37, so the 38-slot flag array has no constant
	 * for slot 0.
	 */
	static final int STARTUPEVENT=1;
	static final int HAACTIVEEVENT=2;
	static final int DMXSTARTUPEVENT=3;
	static final int IOSTARTUPEVENT=4;
	static final int TIMEEVENT=5;
	static final int SUNPOSITIONEVENT=6;
	static final int POWEREVENT=7;
	static final int DMXEVENT=8;
	static final int IOEVENT=9;
	static final int VAREVENT=10;
	static final int SLIMPOWEREVENT=11;
	static final int CAMERAMOTIONEVENT=12;
	static final int CAMERAVIEWEVENT=13;
	static final int CAMERACOMMANDEVENT=14;
	static final int LOCATIONEVENT=15;
	static final int SLIMSTATUSEVENT=16;
	static final int SLIMVOLUMEEVENT=17;
	static final int IREVENT=18;
	static final int USERTIMEREVENT=19;
	static final int PBXCALLEVENT=20;
	static final int WEBROOTREQUESTEVENT=21;
	static final int DAYLIGHTEVENT=22;
	static final int PROGRAMTIMEREVENT=23;
	static final int SCHEDULEREVENT=24;
	/**
	 * DMXFILTER, USERCOMMAND and USERSUBMIT share the event numbering, so their script flags live
	 * in the same array as the event flags.
	 */
	static final int DMXFILTER=25;
	static final int USERCOMMAND=26;
	static final int MODBUSEVENT=27;
	static final int UICLEAREVENT=28;
	static final int USERSUBMIT=29;
	static final int PAGEEVENT=30;
	static final int HTTPCALLEVENT=31;
	static final int SYSLOGEVENT=32;
	static final int LOCATIONBEACONEVENT=33;
	static final int LOGINEVENT=34;
	static final int LOGOUTEVENT=35;
	static final int LOCATIONGEOEVENT=36;
	static final int HTTPRAWEVENT=37;

	/**
	 * Binds one plugin method to the instance it must be invoked on. classname is kept only to
	 * name the plugin in error logs.
	 */
	static private class userMethod 
		{
		Object instance;
		Method method;
		String classname;

		userMethod(Object i, Method m, String c)
			{ instance=i; method=m; classname=c; }

		/**
		 * Method.invoke wraps an exception thrown inside the plugin in InvocationTargetException
		 * and unboxes arguments to the declared primitive types. Callers pass (Object[])null for
		 * no-argument methods, which Method.invoke accepts as an empty argument list.
		 */
		Object invoke(Object... param) throws Exception
			{ return(method.invoke(instance,param)); }
		}

	/**
	 * Holds one flag per event code, set by registerEventsCallbackScript and cleared together by
	 * unregisterEventsCallbackScript. A dispatcher calls the script only when the flag for its
	 * code is true.
	 */
	private static boolean[] registeredScriptCallbacks = new boolean[38];

	/**
	 * Each cache lists the plugin methods bound for one handler name, in discovery order.
	 * registerClassFile appends without checking for duplicates, so registering the same class
	 * twice makes its handlers run twice. Vector synchronizes each call, and the dispatch loops
	 * re-read size() on every pass.
	 */
	private static Vector<userMethod> getUserVersionCache=new Vector<userMethod>();
	private static Vector<userMethod> getMagicCache=new Vector<userMethod>();
	private static Vector<userMethod> StartupEventCache=new Vector<userMethod>();
	private static Vector<userMethod> HAActiveEventCache=new Vector<userMethod>();
	private static Vector<userMethod> DmxStartupEventCache=new Vector<userMethod>();
	private static Vector<userMethod> IOStartupEventCache=new Vector<userMethod>();
	private static Vector<userMethod> TimeEventCache=new Vector<userMethod>();
	private static Vector<userMethod> SunPositionEventCache=new Vector<userMethod>();
	private static Vector<userMethod> PowerEventCache=new Vector<userMethod>();
	private static Vector<userMethod> DmxEventCache=new Vector<userMethod>();
	private static Vector<userMethod> IOEventCache=new Vector<userMethod>();
	private static Vector<userMethod> varEventCache=new Vector<userMethod>();
	private static Vector<userMethod> SlimPowerEventCache=new Vector<userMethod>();
	private static Vector<userMethod> CameraMotionEventCache=new Vector<userMethod>();
	private static Vector<userMethod> CameraViewEventCache=new Vector<userMethod>();
	private static Vector<userMethod> CameraCommandEventCache=new Vector<userMethod>();
	private static Vector<userMethod> LocationEventCache=new Vector<userMethod>();
	private static Vector<userMethod> LocationBeaconEventCache=new Vector<userMethod>();
	private static Vector<userMethod> LocationGeoEventCache=new Vector<userMethod>();
	private static Vector<userMethod> SlimStatusEventCache=new Vector<userMethod>();
	private static Vector<userMethod> SlimVolumeEventCache=new Vector<userMethod>();
	private static Vector<userMethod> IREventCache=new Vector<userMethod>();
	private static Vector<userMethod> UserTimerEventCache=new Vector<userMethod>();
	private static Vector<userMethod> PBXCallEventCache=new Vector<userMethod>();
	private static Vector<userMethod> WebRootRequestEventCache=new Vector<userMethod>();
	private static Vector<userMethod> DaylightEventCache=new Vector<userMethod>();
	private static Vector<userMethod> programTimerEventCache=new Vector<userMethod>();
	private static Vector<userMethod> SchedulerEventCache=new Vector<userMethod>();
	private static Vector<userMethod> DmxFilterCache=new Vector<userMethod>();
	private static Vector<userMethod> userCommandCache=new Vector<userMethod>();
	private static Vector<userMethod> ModbusEventCache=new Vector<userMethod>();
	private static Vector<userMethod> uiClearEventCache=new Vector<userMethod>();
	private static Vector<userMethod> userSubmitCache=new Vector<userMethod>();
	private static Vector<userMethod> pageEventCache=new Vector<userMethod>();
	private static Vector<userMethod> loginEventCache=new Vector<userMethod>();
	private static Vector<userMethod> logoutEventCache=new Vector<userMethod>();
	private static Vector<userMethod> httpCallEventCache=new Vector<userMethod>();
	private static Vector<userMethod> SysLogEventCache=new Vector<userMethod>();
	private static Vector<userMethod> httpRawEventCache=new Vector<userMethod>();

	/**
	 * Precondition: function must be between 0 and 37. The array is never resized, so any other
	 * value throws ArrayIndexOutOfBoundsException.
	 */
	static void registerEventsCallbackScript(int function)
		{ registeredScriptCallbacks[function]=true; }

	/**
	 * Clears every flag, so script callbacks stop for all events until they are registered again.
	 * The plugin caches are left as they are.
	 */
	static void unregisterEventsCallbackScript()
		{ for(int i=0; i<registeredScriptCallbacks.length; i++) registeredScriptCallbacks[i]=false; }

	/**
	 * Scans plugins/<dir>/ on disk first, then the jar. A class that fails on disk is logged and
	 * skipped. An exception from the directory walk itself ends the rest of the disk scan, but the
	 * jar is still read. For example, listFiles returns null on an I/O error and the loop then
	 * throws NullPointerException.
	 */
	static void register()
		{
		// Holds the plugin directories that had at least one loose .class file on disk; their jar
		// entries are skipped so a class is not registered twice. A directory is added before its
		// class is tried, so a failed disk registration also suppresses the jar copy.
		HashSet<String> pluginDirs = new HashSet<String>();

		try	{
			// Declared outside the try so the catch can name the directory being scanned when the
			// walk failed. It is still null if the failure came before the first subdirectory.
			String dirname=null;
			try	{
				File f=new File("plugins");
				if(f.isDirectory())
					{
					File[] fa=f.listFiles();
					for(int i=0; i<fa.length; i++)
						if(fa[i].isDirectory())
							{
							dirname=fa[i].getName();
							File[] fp=fa[i].listFiles();
							for(int k=0; k<fp.length; k++)
								{
								String filename=fp[k].getName();
								// Only a subdirectory named exactly www is treated as web content.
								// Other subdirectories are ignored, and only regular files ending
								// in .class are loaded.
								if(fp[k].isDirectory() && filename.equals("www"))
									{
									File[] fw=fp[k].listFiles();
									for(int w=0; w<fw.length; w++)
										if(fw[w].isDirectory())
											{ RaldabexFile.registerWwwDir(fw[w].getName(),dirname);
											// Each directory under www is registered as a web
											// directory tied to its plugin. If it contains
											// index.hsm, that page goes to util.pageParser
											// immediately, during registration.
											File hsm=new File(fw[w],"index.hsm");
											if(hsm.isFile())
												  util.pageParser(new RaldabexFile(hsm,null),null,fw[w].getName(),null,true,false); }
									}
								else if(fp[k].isFile() && filename.endsWith(".class"))
									{ pluginDirs.add(dirname);
									// The class name comes from the path: plugins/foo/Bar.class
									// gives plugins.foo.Bar. lastIndexOf('.') strips only the
									// extension, so a file a.b.class gives plugins.foo.a.b.
									try	{ registerClassFile("plugins."+dirname+"."+filename.substring(0,filename.lastIndexOf('.'))); }
										catch(Exception e) { raldabex.errorLog("Plugin ["+dirname+"] registration failed"); } }
								}
							}
					}
				} catch(Exception e) { raldabex.errorLog("Plugin ["+dirname+"] registration failed"); }

			// Opens the jar read-only without signature verification. If the jar is missing or
			// unreadable, the constructor throws, the outer catch logs a general failure, and the
			// registrations already made from disk stay in place.
			JarFile jar=new JarFile(new File("raldabex.jar"),false,JarFile.OPEN_READ);
			Enumeration<JarEntry> entries=jar.entries();
			while(entries.hasMoreElements())
				{
				String entry=entries.nextElement().getName();
				// Splits on runs of forward or back slashes. Directory entries such as
				// plugins/foo/ give only two parts, because split drops the trailing empty string.
				String[] entrya=entry.split("[/\\\\]+");
				// Only entries of exactly three parts, plugins/<dir>/<name>.class, qualify, so
				// plugins/foo/sub/X.class with four parts is ignored. No per-entry catch exists
				// here: a Class.forName failure ends the whole jar scan through the outer catch.
				if(entrya.length==3 && entrya[0].equals("plugins") &&
						entrya[2].endsWith(".class") && !pluginDirs.contains(entrya[1]))
					registerClassFile("plugins."+entrya[1]+"."+entrya[2].substring(0,entrya[2].lastIndexOf('.')));
				}
			jar.close();
			} catch(Exception e) { raldabex.errorLog("Plugins registration failed"); }
		}

	/**
	 * Repeats only the www part of register and loads no classes. Every exception is caught and
	 * logged here, so nothing reaches the caller despite the throws clause.
	 */
	static void registerWWW() throws Exception
		{
		try	{
			File f=new File("plugins");
			// If listFiles returns null on an I/O error, the resulting NullPointerException lands
			// in the catch below and ends the scan.
			if(f.isDirectory())
				{
				File[] fa=f.listFiles();
				for(int i=0; i<fa.length; i++)
					if(fa[i].isDirectory())
						{
						String dirname=fa[i].getName();
						File[] fp=fa[i].listFiles();
						for(int k=0; k<fp.length; k++)
							{
							String filename=fp[k].getName();
							if(fp[k].isDirectory() && filename.equals("www"))
								{
								File[] fw=fp[k].listFiles();
								for(int w=0; w<fw.length; w++)
									if(fw[w].isDirectory())
										{ RaldabexFile.registerWwwDir(fw[w].getName(),dirname);
										File hsm=new File(fw[w],"index.hsm");
										if(hsm.isFile())
											util.pageParser(new RaldabexFile(hsm,null),null,fw[w].getName(),null,true,false); }
								}
							}
						}
				}
			} catch(Exception e) { raldabex.errorLog("Plugins registration failed"); }
		}

	/**
	 * Only a Class.forName failure reaches the caller. Everything after it is swallowed by the
	 * empty catch at the end, including a failing constructor, a failing lid() call or an
	 * unreadable license file. A class can therefore end up unregistered or partly registered
	 * without a log line.
	 */
	private static void registerClassFile(String cname) throws Exception
		{
		Class<?> c=Class.forName(cname);
		try	{
			// Class.newInstance needs an accessible no-argument constructor. That one instance is
			// shared by every handler the class registers.
			Object oo=c.newInstance();
			// Classes that are not userBase instances are constructed but otherwise ignored.
			if(oo instanceof userBase)
				{
				// getMethods returns public methods, including inherited ones. The declaring-class
				// test keeps only methods declared in the plugin class itself, so handlers
				// inherited from a superclass are not bound.
				Method[] methods=c.getMethods();
				for(int j=0; j<methods.length; j++)
					{
					Method m=methods[j];
					String name=m.getName();
					if(m.getDeclaringClass().equals(c))
						{
						Type rettype=m.getGenericReturnType();
						Type[] paramtypes=m.getGenericParameterTypes();

						// This license pass finishes before any method is bound, so a refused
						// class registers nothing. Only a class that declares a no-argument lid()
						// returning String is checked; classes without one skip the check.
						if(name.equals("lid") && rettype.equals(String.class) && paramtypes.length==0)
							{
							// Example: lid() returns "abc", giving id "PLUGABC". A limits value of
							// "plugabc,plugxyz" upper-cases to contain it, so the class passes. A
							// null from lid() throws here, and the outer empty catch swallows it.
							String id="PLUG"+((String)m.invoke(oo,(Object[])null)).toUpperCase();
							File f=new File("license.txt");
							Properties plic = new Properties();
							// If license.txt is missing or unreadable, plic stays empty and limits
							// defaults to an empty string. Every class that declares lid() is then
							// refused.
							if(f.canRead())
								{
								FileInputStream fis=new FileInputStream(f);
								plic.load(fis);
								fis.close();
								}
							// The comparison is case-insensitive and looks for the id anywhere in
							// limits. A refused class is logged, and the return skips the binding
							// pass.
							if(!plic.getProperty("limits","").toUpperCase().contains(id))
								{ raldabex.errorLog("License error: "+c.getName()+" not authorized"); return; }
							}
						}
					}
					
				// registered records the outcome for the verbose log. It is 0 for methods not
				// declared here or with unknown names, 1 when bound, and -1 when the name is known
				// but the signature differs.
				for(int j=0; j<methods.length; j++)
					{
					int registered=0;
					Method m=methods[j];
					String name=m.getName();
					if(m.getDeclaringClass().equals(c))
						{
						registered=-1;
						Type rettype=m.getGenericReturnType();
						Type[] paramtypes=m.getGenericParameterTypes();

						// Each overload of a known name is tested on its own. A class can bind the
						// one overload that matches and have the others logged as not registered.
						if(name.equals("getUserVersion"))
							{
							if(rettype.equals(String.class) && paramtypes.length==0)
								{ getUserVersionCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("getMagic"))
							{
							if(rettype.equals(Object.class) && paramtypes.length==0)
								{ getMagicCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("StartupEvent"))
							{
							if(rettype.equals(void.class) && paramtypes.length==0)
								{ StartupEventCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("haActiveEvent"))
							{
							if(rettype.equals(void.class) && paramtypes.length==1 && paramtypes[0].equals(boolean.class))
								{ HAActiveEventCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("DmxStartupEvent"))
							{
							if(rettype.equals(void.class) && paramtypes.length==1 && paramtypes[0].equals(int.class))
								{ DmxStartupEventCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("IOStartupEvent"))
							{
							if(rettype.equals(void.class) && paramtypes.length==1 && paramtypes[0].equals(int.class))
								{ IOStartupEventCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("TimeEvent"))
							{
							if(rettype.equals(void.class) && paramtypes.length==1 && paramtypes[0].equals(long.class))
								{ TimeEventCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("SunPositionEvent"))
							{
							if(rettype.equals(void.class) && paramtypes.length==2 && paramtypes[0].equals(int.class) && paramtypes[1].equals(int.class))
								{ SunPositionEventCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("PowerEvent"))
							{
							// A PowerEvent plugin must return int. The dispatcher treats -1 from
							// it as no decision.
							if(rettype.equals(int.class) && paramtypes.length==1 && paramtypes[0].equals(int.class))
								{ PowerEventCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("DmxEvent"))
							{
							if(rettype.equals(void.class) && paramtypes.length==2 && paramtypes[0].equals(int.class) && paramtypes[1].equals(int.class))
								{ DmxEventCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("IOEvent"))
							{
							if(rettype.equals(void.class) && paramtypes.length==2 && paramtypes[0].equals(String.class) && paramtypes[1].equals(String.class))
								{ IOEventCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("varEvent"))
							{
							if(rettype.equals(void.class) && paramtypes.length==2 && paramtypes[0].equals(String.class) && paramtypes[1].equals(String.class))
								{ varEventCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("SlimPowerEvent"))
							{
							if(rettype.equals(void.class) && paramtypes.length==2 && paramtypes[0].equals(int.class) && paramtypes[1].equals(int.class))
								{ SlimPowerEventCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("CameraMotionEvent"))
							{
							if(rettype.equals(void.class) && paramtypes.length==2 && paramtypes[0].equals(String.class) && paramtypes[1].equals(long.class))
								{ CameraMotionEventCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("CameraViewEvent"))
							{
							if(rettype.equals(void.class) && paramtypes.length==2 && paramtypes[0].equals(String.class) && paramtypes[1].equals(boolean.class))
								{ CameraViewEventCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("CameraCommandEvent"))
							{
							// CameraCommandEvent plugins return int and follow the same -1 rule as
							// PowerEvent.
							if(rettype.equals(int.class) && paramtypes.length==3 && paramtypes[0].equals(String.class) && paramtypes[1].equals(String.class)  && paramtypes[2].equals(String.class))
								{ CameraCommandEventCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("LocationEvent"))
							{
							if(rettype.equals(void.class) && paramtypes.length==3 && paramtypes[0].equals(long.class) && paramtypes[1].equals(InetAddress.class)  && paramtypes[2].equals(int.class))
								{ LocationEventCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("LocationBeaconEvent"))
							{
							// The plugin form takes five Strings then a boolean, the same order in
							// which LocationBeaconEvent builds its argument array.
							if(rettype.equals(void.class) && paramtypes.length==6 && paramtypes[0].equals(String.class) && paramtypes[1].equals(String.class) &&
									paramtypes[2].equals(String.class) && paramtypes[3].equals(String.class) && paramtypes[4].equals(String.class) && paramtypes[5].equals(boolean.class))
								{ LocationBeaconEventCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("LocationGeoEvent"))
							{
							// All thirteen parameters must match in order, with the nine middle
							// ones as primitive double. A single Double or a reordered parameter
							// leaves the method unbound and logged as not registered.
							if(rettype.equals(void.class) && paramtypes.length==13 && paramtypes[0].equals(String.class) && paramtypes[1].equals(String.class) &&
									paramtypes[2].equals(String.class) && paramtypes[3].equals(double.class) && paramtypes[4].equals(double.class) && paramtypes[5].equals(double.class) &&
									paramtypes[6].equals(double.class) && paramtypes[7].equals(double.class) && paramtypes[8].equals(double.class) && paramtypes[9].equals(double.class) &&
									paramtypes[10].equals(double.class) && paramtypes[11].equals(double.class) && paramtypes[12].equals(boolean.class))
								{ LocationGeoEventCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("SlimStatusEvent"))
							{
							if(rettype.equals(void.class) && paramtypes.length==2 && paramtypes[0].equals(int.class) && paramtypes[1].equals(int.class))
								{ SlimStatusEventCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("SlimVolumeEvent"))
							{
							if(rettype.equals(void.class) && paramtypes.length==2 && paramtypes[0].equals(int.class) && paramtypes[1].equals(int.class))
								{ SlimVolumeEventCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("IREvent"))
							{
							if(rettype.equals(void.class) && paramtypes.length==3 && paramtypes[0].equals(boolean.class) && paramtypes[1].equals(int.class) && paramtypes[2].equals(String.class))
								{ IREventCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("UserTimerEvent"))
							{
							if(rettype.equals(boolean.class) && paramtypes.length==2 && paramtypes[0].equals(String.class) && paramtypes[1].equals(boolean.class))
								{ UserTimerEventCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("PBXCallEvent"))
							{
							if(rettype.equals(boolean.class) && paramtypes.length==3 && paramtypes[0].equals(String.class) && paramtypes[1].equals(String.class)  && paramtypes[2].equals(String.class))
								{ PBXCallEventCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("WebRootRequestEvent"))
							{
							if(rettype.equals(String.class) && paramtypes.length==3 && paramtypes[0].equals(InetAddress.class) && paramtypes[1].equals(boolean.class)  && paramtypes[2].equals(String.class))
								{ WebRootRequestEventCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("DaylightEvent"))
							{
							if(rettype.equals(void.class) && paramtypes.length==1 && paramtypes[0].equals(boolean.class))
								{ DaylightEventCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("programTimerEvent"))
							{
							if(rettype.equals(void.class) && paramtypes.length==1 && paramtypes[0].equals(String.class))
								{ programTimerEventCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("SchedulerEvent"))
							{
							if(rettype.equals(void.class) && paramtypes.length==2 && paramtypes[0].equals(String.class) && paramtypes[1].equals(String.class))
								{ SchedulerEventCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("DmxFilter"))
							{
							if(rettype.equals(int.class) && paramtypes.length==3 && paramtypes[0].equals(int.class) && paramtypes[1].equals(int.class) && paramtypes[2].equals(boolean.class))
								{ DmxFilterCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("userCommand"))
							{
							if(rettype.equals(String.class) && paramtypes.length==4 && paramtypes[0].equals(String.class) && paramtypes[1].equals(String.class)  && 
									paramtypes[2].equals(String.class) && paramtypes[3].equals(String.class))
								{ userCommandCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("userSubmit"))
							{
							// The fourth parameter must be declared exactly as
							// HashMap<String,String>. A raw HashMap yields a plain Class rather
							// than a ParameterizedType and is rejected, as are Map or other type
							// arguments.
							if(rettype.equals(String.class) && paramtypes.length==4 && paramtypes[0].equals(String.class) && paramtypes[1].equals(String.class)  && 
									paramtypes[2].equals(String.class) && paramtypes[3] instanceof ParameterizedType && ((ParameterizedType)paramtypes[3]).getRawType().equals(HashMap.class)  && 
									((ParameterizedType)paramtypes[3]).getActualTypeArguments().length==2 &&
									((ParameterizedType)paramtypes[3]).getActualTypeArguments()[0].equals(String.class) &&
									((ParameterizedType)paramtypes[3]).getActualTypeArguments()[1].equals(String.class))
								{ userSubmitCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("ModbusEvent"))
							{
							// The plugin form receives the request PDU as bytes and must return
							// bytes; a null return lets the next handler answer.
							if(rettype.equals(byte[].class) && paramtypes.length==4 && paramtypes[0].equals(String.class) && paramtypes[1].equals(InetAddress.class)  && 
									paramtypes[2].equals(int.class) && paramtypes[3].equals(byte[].class))
								{ ModbusEventCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("uiClearEvent"))
							{
							if(rettype.equals(void.class) && paramtypes.length==1 && paramtypes[0].equals(String.class))
								{ uiClearEventCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("pageEvent"))
							{
							if(rettype.equals(void.class) && paramtypes.length==5 && paramtypes[0].equals(String.class) && paramtypes[1].equals(String.class) &&
									paramtypes[2].equals(String.class) && paramtypes[3].equals(String.class) && paramtypes[4].equals(String.class))
								{ pageEventCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("loginEvent"))
							{
							if(rettype.equals(void.class) && paramtypes.length==3 && paramtypes[0].equals(String.class) && paramtypes[1].equals(String.class) && paramtypes[2].equals(String.class))
								{ loginEventCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("logoutEvent"))
							{
							if(rettype.equals(void.class) && paramtypes.length==4 && paramtypes[0].equals(String.class) && paramtypes[1].equals(String.class) && paramtypes[2].equals(String.class) && paramtypes[3].equals(boolean.class))
								{ logoutEventCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("httpCallEvent"))
							{
							if(rettype.equals(String.class) && paramtypes.length==3 && paramtypes[0].equals(String.class) && paramtypes[1].equals(boolean.class) && paramtypes[2].equals(String.class))
								{ httpCallEventCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("SysLogEvent"))
							{
							if(rettype.equals(void.class) && paramtypes.length==2 && paramtypes[0].equals(String.class) && paramtypes[1].equals(String.class))
								{ SysLogEventCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else if(name.equals("httpRawEvent"))
							{
							// The plugin form gets the output and input streams as its last two
							// parameters, matching what httpRawEvent passes. The script form gets
							// a decoded body instead.
							if(rettype.equals(void.class) && paramtypes.length==11 && paramtypes[0].equals(String.class) && paramtypes[1].equals(boolean.class) && paramtypes[2].equals(String.class)
									&& paramtypes[3].equals(String.class) && paramtypes[4].equals(boolean.class) && paramtypes[5].equals(String.class) && paramtypes[6].equals(String.class)
									&& paramtypes[7].equals(String.class) && paramtypes[8].equals(String.class) && paramtypes[9].equals(BufferedOutputStream.class)
									&& paramtypes[10].equals(BufferedInputStream.class))
								{ httpRawEventCache.add(new userMethod(oo,m,c.getName())); registered=1; }
							}
						else registered=0;
						}
					// Logging happens only when Configuration.verboseLog is set, and only for
					// outcomes 1 and -1. Unknown names, outcome 0, stay silent.
					if(Configuration.verboseLog)
						switch(registered)
							{
							case -1: raldabex.messageLog("Plugin method "+name+"() in class "+c.getName()+" not registered");
								break;
							case 1: raldabex.messageLog("Plugin method "+name+"() in class "+c.getName()+" registered");
								break;
							}
					}
				}
			} catch(Exception e) {}
		}

	/**
	 * Sums the positive values returned by every getMagic plugin. Zero, negative, null or failing
	 * results are skipped. Example: returns of 3, -1 and 5 give 8, and no plugins give 0. The sum
	 * is plain int addition, so it wraps on overflow.
	 */
	public static int getMagic()
		{
		int magic=0;
		for(int i=0; i<getMagicCache.size(); i++)
			{ userMethod method=getMagicCache.elementAt(i);
			try 
				{ int n=(Integer) method.invoke((Object[])null);
				if(n>0) magic+=n; } catch(Exception e) {}
			}
		return(magic);
		}

	/**
	 * Starts with user.getUserVersion(), then appends "; " and each plugin's version in
	 * registration order, or "---" when a call throws. Example: user "1.0", one plugin "2.1" and
	 * one failing plugin give "1.0; 2.1; ---". A null plugin result appends the text null.
	 */
	public static String getUserVersion()
		{
		StringBuffer sb = new StringBuffer();
		sb.append(user.getUserVersion());
		for(int i=0; i<getUserVersionCache.size(); i++)
			{
			userMethod method=getUserVersionCache.elementAt(i);
			sb.append("; ");
			try	{ sb.append((String) method.invoke((Object[])null)); }
				catch(Exception e) { sb.append("---"); }
			}
		return sb.toString();
		}	

	/**
	 * Plugins run first, then user, then the script with no arguments. Exceptions from user or the
	 * script propagate to the caller after the finally block restores the thread name.
	 */
	public static void StartupEvent() throws Exception
		{
		// The thread name carries an event suffix while handlers run. finally puts the original
		// name back even when a handler throws, so the calling thread keeps its own name
		// afterwards.
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-startupevent");
		// Each plugin call has its own try, so a failing plugin is logged with its method and
		// class name, and the remaining plugins, user and the script still run.
		for(int i=0; i<StartupEventCache.size(); i++)
			{ userMethod method=StartupEventCache.elementAt(i);
			try	{ method.invoke((Object[])null); } catch(Exception e) {raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		user.StartupEvent();
		if(registeredScriptCallbacks[STARTUPEVENT])
			events.scriptFunctionExec(STARTUPEVENT,false,null,null);
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * Same plugin, user, script order as StartupEvent. The boolean is autoboxed into the argument
	 * arrays, and Method.invoke unboxes it for the plugins' boolean parameter.
	 */
	public static void haActiveEvent(boolean active) throws Exception 
		{
		Object[] params = {active};
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-haactiveevent");
		for(int i=0; i<HAActiveEventCache.size(); i++)
			{ userMethod method=HAActiveEventCache.elementAt(i);
			try	{ method.invoke(params); } catch(Exception e) 
				{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		user.haActiveEvent(active);
		if(registeredScriptCallbacks[HAACTIVEEVENT])
			{ Object[] p = {active};
			events.scriptFunctionExec(HAACTIVEEVENT,false,null,p); }
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * Same order as the other startup events. The server index reaches plugins and the script as a
	 * boxed Integer.
	 */
	public static void DmxStartupEvent(int serverIndex) throws Exception
		{
		Object[] params = {serverIndex};
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-dmxstartupevent");
		for(int i=0; i<DmxStartupEventCache.size(); i++)
			{ userMethod method=DmxStartupEventCache.elementAt(i);
			try	{ method.invoke(params); } catch(Exception e) 
				{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		user.DmxStartupEvent(serverIndex);
		if(registeredScriptCallbacks[DMXSTARTUPEVENT])
			{ Object[] p = {serverIndex};
			events.scriptFunctionExec(DMXSTARTUPEVENT,false,null,p); }
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * Plugins and user get the numeric server index. The script instead gets the server's name
	 * from Configuration.ioServersGetName.
	 */
	public static void IOStartupEvent(int serverIndex) throws Exception
		{
		Object[] params = {serverIndex};
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-iostartupevent");
		for(int i=0; i<IOStartupEventCache.size(); i++)
			{ userMethod method=IOStartupEventCache.elementAt(i);
			try	{ method.invoke(params); } catch(Exception e) 
				{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		user.IOStartupEvent(serverIndex);
		if(registeredScriptCallbacks[IOSTARTUPEVENT])
			{ Object[] p = {Configuration.ioServersGetName(serverIndex)};
			events.scriptFunctionExec(IOSTARTUPEVENT,false,null,p); }
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * The time value reaches plugins and the script unchanged, as a boxed Long.
	 */
	public static void TimeEvent(long time) throws Exception
		{
		Object[] params = {time};
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-timeevent");
		for(int i=0; i<TimeEventCache.size(); i++)
			{ userMethod method=TimeEventCache.elementAt(i);
			try	{ method.invoke(params); } catch(Exception e) 
				{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		user.TimeEvent(time);
		if(registeredScriptCallbacks[TIMEEVENT])
			{ Object[] p = {time};
			events.scriptFunctionExec(TIMEEVENT,false,null,p); }
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * Both angles are passed in the same order to all three handler kinds.
	 */
	public static void SunPositionEvent(int azimuth, int elevation) throws Exception
		{
		Object[] params = {azimuth,elevation};
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-sunpositionevent");
		for(int i=0; i<SunPositionEventCache.size(); i++)
			{ userMethod method=SunPositionEventCache.elementAt(i);
			try	{ method.invoke(params); } catch(Exception e) 
				{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		user.SunPositionEvent(azimuth,elevation);
		if(registeredScriptCallbacks[SUNPOSITIONEVENT])
			{ Object[] p = {azimuth,elevation};
			events.scriptFunctionExec(SUNPOSITIONEVENT,false,null,p); }
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * Asks user first and treats -1 as undecided: the first later handler to return something else
	 * supplies the result, though every plugin is still invoked. Example: user -1, plugin A -1,
	 * plugin B 50 and script 30 give 50; if every handler returns -1, the result is -1. Plugin and
	 * script failures are logged or swallowed, so only user can throw out of this method.
	 */
	public static int PowerEvent(int power)
		{
		Object[] params = {power};
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-powerevent");
		int rpower=user.PowerEvent(power);
		for(int i=0; i<PowerEventCache.size(); i++)
			{ userMethod method=PowerEventCache.elementAt(i);
			try	{ int ppower=(Integer)method.invoke(params);
				if(rpower==-1) rpower=ppower; } catch(Exception e) 
					{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		if(registeredScriptCallbacks[POWEREVENT])
			{ Object[] p = {power};
			// The script result must be a Double. A null or non-Double result throws inside this
			// try and leaves rpower unchanged.
			try { Double ret = (Double) events.scriptFunctionExec(POWEREVENT,false,null,p);
				if(rpower==-1) rpower = ret.intValue(); } catch(Exception e) {} }
				return(rpower);
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * channel and state reach plugins and the script as boxed Integers. An exception from user or
	 * the script propagates.
	 */
	public static void DmxEvent(int channel, int state) throws Exception
		{
		Object[] params = {channel,state};
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-dmxevent");
		for(int i=0; i<DmxEventCache.size(); i++)
			{ userMethod method=DmxEventCache.elementAt(i);
			try	{ method.invoke(params); } catch(Exception e) 
				{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		user.DmxEvent(channel,state);
		if(registeredScriptCallbacks[DMXEVENT])
			{ Object[] p = {channel,state};
			events.scriptFunctionExec(DMXEVENT,false,null,p); }
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * Plugins are notified before user. The script receives a separate array with the same two
	 * values.
	 */
	public static void IOEvent(String name, String value) throws Exception
		{
		Object[] params = {name,value};
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-ioevent");
		for(int i=0; i<IOEventCache.size(); i++)
			{ userMethod method=IOEventCache.elementAt(i);
			try	{ method.invoke(params); } catch(Exception e) 
				{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		user.IOEvent(name,value);
		if(registeredScriptCallbacks[IOEVENT])
			{ Object[] p = {name,value};
			events.scriptFunctionExec(IOEVENT,false,null,p); }
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * Same order and argument handling as IOEvent.
	 */
	public static void varEvent(String name, String value) throws Exception
		{
		Object[] params = {name,value};
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-varevent");
		for(int i=0; i<varEventCache.size(); i++)
			{ userMethod method=varEventCache.elementAt(i);
			try	{ method.invoke(params); } catch(Exception e) 
				{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		user.varEvent(name,value);
		if(registeredScriptCallbacks[VAREVENT])
			{ Object[] p = {name,value};
			events.scriptFunctionExec(VAREVENT,false,null,p); }
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * Plugins first, then user, then the script with index and power.
	 */
	public static void SlimPowerEvent(int index, int power) throws Exception
		{
		Object[] params = {index,power};
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-slimpowerevent");
		for(int i=0; i<SlimPowerEventCache.size(); i++)
			{ userMethod method=SlimPowerEventCache.elementAt(i);
			try	{ method.invoke(params); } catch(Exception e) 
				{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		user.SlimPowerEvent(index,power);
		if(registeredScriptCallbacks[SLIMPOWEREVENT])
			{ Object[] p = {index,power};
			events.scriptFunctionExec(SLIMPOWEREVENT,false,null,p); }
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * The remote timestamp is passed to every handler as a boxed Long.
	 */
	public static void CameraMotionEvent(String eventName, long remoteTime) throws Exception
		{
		Object[] params = {eventName,remoteTime};
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-cameramotionevent");
		for(int i=0; i<CameraMotionEventCache.size(); i++)
			{ userMethod method=CameraMotionEventCache.elementAt(i);
			try	{ method.invoke(params); } catch(Exception e) 
				{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		user.CameraMotionEvent(eventName,remoteTime);
		if(registeredScriptCallbacks[CAMERAMOTIONEVENT])
			{ Object[] p = {eventName,remoteTime};
			events.scriptFunctionExec(CAMERAMOTIONEVENT,false,null,p); }
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * Plugins first, then user, then the script with the camera name and the flag.
	 */
	public static void CameraViewEvent(String camera, boolean active) throws Exception
		{
		Object[] params = {camera,active};
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-cameraviewevent");
		for(int i=0; i<CameraViewEventCache.size(); i++)
			{ userMethod method=CameraViewEventCache.elementAt(i);
			try	{ method.invoke(params); } catch(Exception e) 
				{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		user.CameraViewEvent(camera,active);
		if(registeredScriptCallbacks[CAMERAVIEWEVENT])
			{ Object[] p = {camera,active};
			events.scriptFunctionExec(CAMERAVIEWEVENT,false,null,p); }
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * Same -1 rule as PowerEvent: user's result stands unless it is -1. In that case the first
	 * plugin, then the script, to return something other than -1 decides. Script failures are
	 * ignored.
	 */
	public static int CameraCommandEvent(String function, String action, String camera) throws Exception
		{
		Object[] params = {function,action,camera};
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-cameracommandevent");
		int rptz = user.CameraCommandEvent(function,action,camera);
		for(int i=0; i<CameraCommandEventCache.size(); i++)
			{ userMethod method=CameraCommandEventCache.elementAt(i);
			try	{ int pptz=((Integer)method.invoke(params)).intValue();
				if(rptz==-1) rptz = pptz; } catch(Exception e) 
					{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		if(registeredScriptCallbacks[CAMERACOMMANDEVENT])
			{ Object[] p = {function,action,camera};
			try { Double ret = (Double) events.scriptFunctionExec(CAMERACOMMANDEVENT,false,null,p);
				if(rptz==-1) rptz = ret.intValue(); } catch(Exception e) {} }
				return rptz;
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * Plugins and user get the InetAddress itself. The script gets its textual address from
	 * getHostAddress, or null when address is null.
	 */
	public static void LocationEvent(long MAC, InetAddress address, int zoneId) throws Exception
		{
		Object[] params = {MAC,address,zoneId};
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-locationevent");
		for(int i=0; i<LocationEventCache.size(); i++)
			{ userMethod method=LocationEventCache.elementAt(i);
			try	{ method.invoke(params); } catch(Exception e) 
				{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		user.LocationEvent(MAC,address,zoneId);
		if(registeredScriptCallbacks[LOCATIONEVENT])
			{ Object[] p = {MAC,(address==null?null:address.getHostAddress()),zoneId};
			events.scriptFunctionExec(LOCATIONEVENT,false,null,p); }
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * All three location dispatchers use the same -locationevent thread suffix. The script
	 * receives the very array the plugins were given.
	 */
	public static void LocationBeaconEvent(String session, String address, String userid, String zone, String distance, boolean background) throws Exception
		{
		Object[] params = {session,address,userid,zone,distance,background};
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-locationevent");
		for(int i=0; i<LocationBeaconEventCache.size(); i++)
			{ userMethod method=LocationBeaconEventCache.elementAt(i);
			try	{ method.invoke(params); } catch(Exception e) 
				{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		user.LocationBeaconEvent(session,address,userid,zone,distance,background);
		if(registeredScriptCallbacks[LOCATIONBEACONEVENT])
			events.scriptFunctionExec(LOCATIONBEACONEVENT,false,null,params);
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * The thirteen arguments go to plugins and the script in declaration order, with the doubles
	 * boxed. Only plugin methods whose parameter list matched exactly were bound by
	 * registerClassFile.
	 */
	public static void LocationGeoEvent(String session, String address, String userid, double lat, double lon, double alt, double speed, double course, double ah, double av, double as, double ac, boolean background) throws Exception
		{
		Object[] params = {session,address,userid,lat,lon,alt,speed,course,ah,av,as,ac,background};
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-locationevent");
		for(int i=0; i<LocationGeoEventCache.size(); i++)
			{ userMethod method=LocationGeoEventCache.elementAt(i);
			try	{ method.invoke(params); } catch(Exception e) 
				{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		user.LocationGeoEvent(session,address,userid,lat,lon,alt,speed,course,ah,av,as,ac,background);
		if(registeredScriptCallbacks[LOCATIONGEOEVENT])
			events.scriptFunctionExec(LOCATIONGEOEVENT,false,null,params);
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * Same plugin, user, script order, with index and status boxed.
	 */
	public static void SlimStatusEvent(int index, int status) throws Exception
		{
		Object[] params = {index,status};
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-slimstatusevent");
		for(int i=0; i<SlimStatusEventCache.size(); i++)
			{ userMethod method=SlimStatusEventCache.elementAt(i);
			try	{ method.invoke(params); } catch(Exception e) 
				{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		user.SlimStatusEvent(index,status);
		if(registeredScriptCallbacks[SLIMSTATUSEVENT])
			{ Object[] p = {index,status};
			events.scriptFunctionExec(SLIMSTATUSEVENT,false,null,p); }
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * Same plugin, user, script order, with index and volume boxed.
	 */
	public static void SlimVolumeEvent(int index, int volume) throws Exception
		{
		Object[] params = {index,volume};
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-slimvolumeevent");
		for(int i=0; i<SlimVolumeEventCache.size(); i++)
			{ userMethod method=SlimVolumeEventCache.elementAt(i);
			try	{ method.invoke(params); } catch(Exception e) 
				{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		user.SlimVolumeEvent(index,volume);
		if(registeredScriptCallbacks[SLIMVOLUMEEVENT])
			{ Object[] p = {index,volume};
			events.scriptFunctionExec(SLIMVOLUMEEVENT,false,null,p); }
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * Plugins and the script see every IR event, but user is called only when received is true.
	 */
	public static void IREvent(boolean received, int irtransid, String event) throws Exception
		{
		Object[] params = {received,irtransid,event};
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-irevent");
			
		for(int i=0; i<IREventCache.size(); i++)
			{ userMethod method=IREventCache.elementAt(i);
			try	{ method.invoke(params); } catch(Exception e) 
				{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		if(received) user.IREvent(received,irtransid,event);
		if(registeredScriptCallbacks[IREVENT])
			{ Object[] p = {received,irtransid,event};
			events.scriptFunctionExec(IREVENT,false,null,p); }
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * Starts from user's answer and can only turn true into false. While ract is true, each plugin
	 * result replaces it; once it is false, no later result restores true, though the remaining
	 * plugins still run. Example: user true, plugin A false, plugin B true give false. A null
	 * Boolean from the script throws on unboxing inside the try and is ignored.
	 */
	public static boolean UserTimerEvent(String name, boolean active) throws Exception
		{
		Object[] params = {name,active};
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-usertimerevent");
		boolean ract=user.UserTimerEvent(name,active);
		for(int i=0; i<UserTimerEventCache.size(); i++)
			{ userMethod method=UserTimerEventCache.elementAt(i);
			try	{ boolean pact=(Boolean)method.invoke(params);
				if(ract) ract=pact; } catch(Exception e) 
					{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		if(registeredScriptCallbacks[USERTIMEREVENT])
			{ Object[] p = {name,active};
			try { Boolean ret = (Boolean) events.scriptFunctionExec(USERTIMEREVENT,false,null,p);
				if(ract) ract = ret; } catch(Exception e) {} }
				return(ract);
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * The first non-null answer wins, in the order user, plugins, script. Later plugins still run,
	 * but their results are dropped. If every handler returns null, the result is null.
	 */
	public static String httpCallEvent(String host, boolean secure, String query) throws Exception
		{
		Object[] params = {host,secure,query};
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-httpcallevent");
		String ract=user.httpCallEvent(host,secure,query);
		for(int i=0; i<httpCallEventCache.size(); i++)
			{ userMethod method=httpCallEventCache.elementAt(i);
			try	{ String pact=(String)method.invoke(params);
				if(ract==null) ract=pact; } catch(Exception e) 
					{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		if(registeredScriptCallbacks[HTTPCALLEVENT])
			{ Object[] p = {host,secure,query};
			try	{ String ret = (String) events.scriptFunctionExec(HTTPCALLEVENT,false,null,p);
				if(ract==null) ract = ret; } catch(Exception e) {} }
				return(ract);
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * user and then each plugin get the raw streams, so each sees whatever input the previous
	 * handlers left unread. When the script callback is flagged, the rest of in is then read fully
	 * into memory.
	 */
	public static void httpRawEvent(String host, boolean secure, String version, String httpmethod, boolean gzip, String contenttype, String query, String session, String userid, BufferedOutputStream out, BufferedInputStream in) throws Exception
		{
		Object[] params = {host,secure,version,httpmethod,gzip,contenttype,query,session,userid,out,in};
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-httprawevent");
		user.httpRawEvent(host,secure,version,httpmethod,gzip,contenttype,query,session,userid,out,in);
		for(int i=0; i<httpRawEventCache.size(); i++)
			{ userMethod method=httpRawEventCache.elementAt(i);
			try	{ method.invoke(params); } catch(Exception e) 
				{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		if(registeredScriptCallbacks[HTTPRAWEVENT])
			{ 
			byte bb[] = new byte[1024];
			int i=0;
			ByteArrayOutputStream bos=new ByteArrayOutputStream();
			// The remaining input is read in 1024-byte chunks. A read failure here is outside the
			// inner try and propagates, and a null in gives the script an empty body.
			if(in!=null)
				while((i=in.read(bb))!=-1)
					bos.write(bb,0,i);
			// The body is decoded as UTF-8 and passed in place of the two streams.
			Object[] p = {host,secure,version,httpmethod,gzip,contenttype,query,session,userid,bos.toString("UTF-8")};
			try	{ String ret = (String) events.scriptFunctionExec(HTTPRAWEVENT,false,null,p);
				// A non-null script result is written to out as UTF-8 and flushed. A write
				// failure, or a null out, is caught and ignored.
				if(ret!=null) { out.write(ret.getBytes("UTF-8")); out.flush(); } } catch(Exception e) {} }
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * Unlike most notification events, user runs before the plugins here. Script failures are
	 * swallowed, so only user can throw.
	 */
	public static void SysLogEvent(String host, String log) throws Exception
		{
		Object[] params = {host,log};
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-syslogevent");
		user.SysLogEvent(host,log);
		for(int i=0; i<SysLogEventCache.size(); i++)
			{ userMethod method=SysLogEventCache.elementAt(i);
			try	{ method.invoke(params); } catch(Exception e) 
				{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		if(registeredScriptCallbacks[SYSLOGEVENT])
			{ Object[] p = {host,log};
			try { events.scriptFunctionExec(SYSLOGEVENT,false,null,p); } catch(Exception e) {} }
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * Same true-to-false merging as UserTimerEvent. Example: user true, a plugin false and the
	 * script true give false.
	 */
	public static boolean PBXCallEvent(String host, String caller, String called) throws Exception
		{
		Object[] params = {host,caller,called};
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-pbxcallevent");
		boolean ract=user.PBXCallEvent(host,caller,called);
		for(int i=0; i<PBXCallEventCache.size(); i++)
			{ userMethod method=PBXCallEventCache.elementAt(i);
			try	{ boolean pact=(Boolean)method.invoke(params);
				if(ract) ract=pact; } catch(Exception e) 
					{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		if(registeredScriptCallbacks[PBXCALLEVENT])
			{ Object[] p = {host,caller,called};
			try { Boolean ret = (Boolean) events.scriptFunctionExec(PBXCALLEVENT,false,null,p);
				if(ract) ract = ret; } catch(Exception e) {} }
				return(ract);
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * The first non-null answer from user, plugins and script becomes the redirect. addr must be
	 * non-null when the script callback is flagged, because getHostAddress is called outside any
	 * try.
	 */
	public static String WebRootRequestEvent(InetAddress addr, boolean secure, String useragent) throws Exception
		{
		Object[] params = {addr,secure,useragent};
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-webrootrequestevent");
		String rredir=user.WebRootRequestEvent(addr,secure,useragent);
		for(int i=0; i<WebRootRequestEventCache.size(); i++)
			{ userMethod method=WebRootRequestEventCache.elementAt(i);
			try	{ String predir=(String)method.invoke(params);
				if(rredir==null) rredir=predir; } catch(Exception e) 
					{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		if(registeredScriptCallbacks[WEBROOTREQUESTEVENT])
			{ Object[] p = {addr.getHostAddress(),secure,useragent};
			try	{ String ret = (String) events.scriptFunctionExec(WEBROOTREQUESTEVENT,false,null,p);
				if(rredir==null) rredir = ret; } catch(Exception e) {} }
				// A null or empty result falls back to Configuration.HTTPRootRedirect when that is
				// non-empty. Example: user returns "", and no plugin can replace it because only
				// null counts as undecided. With HTTPRootRedirect "/home", the method returns
				// "/home".
				if((rredir == null || rredir.length()==0) && Configuration.HTTPRootRedirect!=null && Configuration.HTTPRootRedirect.length() > 0)
					return(Configuration.HTTPRootRedirect);
				else
					return(rredir);
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * Plugins first, then user, then the script with the day flag.
	 */
	public static void DaylightEvent(boolean day) throws Exception
		{
		Object[] params = {day};
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-daylightevent");
		for(int i=0; i<DaylightEventCache.size(); i++)
			{ userMethod method=DaylightEventCache.elementAt(i);
			try	{ method.invoke(params); } catch(Exception e) 
				{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		user.DaylightEvent(day);
		if(registeredScriptCallbacks[DAYLIGHTEVENT])
			{ Object[] p = {day};
			events.scriptFunctionExec(DAYLIGHTEVENT,false,null,p); }
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * No user method is called; only plugins and the script answer. The first non-null result is
	 * taken, but an empty string can still be replaced. Example: plugin A "" then plugin B "ok"
	 * give "ok", while "ok" then "x" keep "ok". If every handler returns null, the result is null.
	 */
	public static String userCommand(String session, String userid, String rem, String id) throws Exception
		{
		Object[] params = {session,userid,rem,id};
		String ret=null;
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-usercommand");
		for(int i=0; i<userCommandCache.size(); i++)
			{ userMethod method=userCommandCache.elementAt(i);
			try	{ String pret=(String)method.invoke(params);
				if(pret!=null && (ret==null || ret.length()==0)) ret=pret; } catch(Exception e) 
					{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		if(registeredScriptCallbacks[USERCOMMAND])
			{ Object[] p = {session,userid,rem,id};
			try
				{
				String pret=(String)events.scriptFunctionExec(USERCOMMAND,false,null,p);
				if(pret!=null && (ret==null || ret.length()==0)) ret=pret;
				} catch(Exception e) {} }
				return(ret);
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * Merges results the same way as userCommand. fields is the same HashMap object for every
	 * plugin and for the script, so a change one handler makes is visible to the next.
	 */
	public static String userSubmit(String session, String userid, String name, HashMap<String,String> fields) throws Exception
		{
		Object[] params = {session,userid,name,fields};
		String ret=null;
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-usersubmit");
		for(int i=0; i<userSubmitCache.size(); i++)
			{ userMethod method=userSubmitCache.elementAt(i);
			try	{ String pret=(String)method.invoke(params);
				if(pret!=null && (ret==null || ret.length()==0)) ret=pret; } catch(Exception e) 
					{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		if(registeredScriptCallbacks[USERSUBMIT])
			{ Object[] p = {session,userid,name,fields};
			try
				{
				String pret=(String)events.scriptFunctionExec(USERSUBMIT,false,null,p);
				if(pret!=null && (ret==null || ret.length()==0)) ret=pret;
				} catch(Exception e) {} }
				return(ret);
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * Plugins first, then user, then the script with the timer name.
	 */
	public static void programTimerEvent(String name) throws Exception
		{
		Object[] params = {name};
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-programtimerevent");
		for(int i=0; i<programTimerEventCache.size(); i++)
			{ userMethod method=programTimerEventCache.elementAt(i);
			try	{ method.invoke(params); } catch(Exception e) 
				{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		user.programTimerEvent(name);
		if(registeredScriptCallbacks[PROGRAMTIMEREVENT])
			{ Object[] p = {name};
			events.scriptFunctionExec(PROGRAMTIMEREVENT,false,null,p); }
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * Plugins first, then user, then the script with the group and schedule names.
	 */
	public static void SchedulerEvent(String groupname, String schedulename) throws Exception
		{
		Object[] params = {groupname,schedulename};
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-schedulerevent");
		for(int i=0; i<SchedulerEventCache.size(); i++)
			{ userMethod method=SchedulerEventCache.elementAt(i);
			try	{ method.invoke(params); } catch(Exception e) 
				{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		user.SchedulerEvent(groupname,schedulename);
		if(registeredScriptCallbacks[SCHEDULEREVENT])
			{ Object[] p = {groupname,schedulename};
			events.scriptFunctionExec(SCHEDULEREVENT,false,null,p); }
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * Stops at the first non-null answer. user runs first, then plugins in order until one returns
	 * a byte array, so later plugins are not called. The script is consulted only if every earlier
	 * handler returned null.
	 */
	public static byte[] ModbusEvent(String name, InetAddress addr, int unitid, byte[] pdu) throws Exception
		{
		Object[] params = {name,addr,unitid,pdu};
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-modbusevent");
		byte[] rstate=user.ModbusEvent(name,addr,unitid,pdu);
		for(int i=0; rstate==null && i<ModbusEventCache.size(); i++)
			{ userMethod method=ModbusEventCache.elementAt(i);
			try	{ rstate=(byte[])method.invoke(params); } catch(Exception e) 
				{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		if(rstate == null && registeredScriptCallbacks[MODBUSEVENT])
			{ Object[] p = {name,addr.getHostAddress(),unitid,util.decodeHex(pdu)};
			// An exception from the script itself is not caught here and propagates to the caller.
			String ret = (String) events.scriptFunctionExec(MODBUSEVENT,false,null,p);
			try {
				// The reply is read as hex pairs: "0A1F" gives the bytes 0x0A and 0x1F. An odd
				// length drops the last character, so "ABC" gives only 0xAB. A null reply or a
				// non-hex pair throws inside this try and makes the result null.
				rstate = new byte[ret.length()/2];
				for(int i=0; i<rstate.length; i++)
					rstate[i]=(byte)Integer.parseInt(ret.substring(i*2,(i+1)*2),16);
				} catch(Exception e) { rstate=null; } }
				return(rstate);
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * Plugins first, then user, then the script with the session.
	 */
	public static void uiClearEvent(String session) throws Exception
		{
		Object[] params = {session};
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-uiclearevent");
		for(int i=0; i<uiClearEventCache.size(); i++)
			{ userMethod method=uiClearEventCache.elementAt(i);
			try	{ method.invoke(params); } catch(Exception e) 
				{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		user.uiClearEvent(session);
		if(registeredScriptCallbacks[UICLEAREVENT])
			{ Object[] p = {session};
			events.scriptFunctionExec(UICLEAREVENT,false,null,p); }
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * The script receives the same argument array as the plugins.
	 */
	public static void pageEvent(String address, String session, String userid, String project, String page) throws Exception
		{
		Object[] params = {address,session,userid,project,page};
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-pageevent");
		for(int i=0; i<pageEventCache.size(); i++)
			{ userMethod method=pageEventCache.elementAt(i);
			try	{ method.invoke(params); } catch(Exception e) 
				{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		user.pageEvent(address,session,userid,project,page);
		if(registeredScriptCallbacks[PAGEEVENT])
			events.scriptFunctionExec(PAGEEVENT,false,null,params);
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * Plugins first, then user, then the script with the same array.
	 */
	public static void loginEvent(String address, String session, String userid) throws Exception
		{
		Object[] params = {address,session,userid};
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-loginevent");
		for(int i=0; i<loginEventCache.size(); i++)
			{ userMethod method=loginEventCache.elementAt(i);
			try	{ method.invoke(params); } catch(Exception e) 
				{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		user.loginEvent(address,session,userid);
		if(registeredScriptCallbacks[LOGINEVENT])
			events.scriptFunctionExec(LOGINEVENT,false,null,params);
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * Same as loginEvent, with reset as the fourth argument.
	 */
	public static void logoutEvent(String address, String session, String userid, boolean reset) throws Exception
		{
		Object[] params = {address,session,userid,reset};
		Thread currentThread=Thread.currentThread();
		String currentThreadName=currentThread.getName();
		try	{
		currentThread.setName(currentThreadName+"-logoutevent");
		for(int i=0; i<logoutEventCache.size(); i++)
			{ userMethod method=logoutEventCache.elementAt(i);
			try	{ method.invoke(params); } catch(Exception e) 
				{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		user.logoutEvent(address,session,userid,reset);
		if(registeredScriptCallbacks[LOGOUTEVENT])
			events.scriptFunctionExec(LOGOUTEVENT,false,null,params);
			}
			finally { currentThread.setName(currentThreadName); }
		}

	/**
	 * Runs without a thread-name suffix and without a throws clause. The first handler to change
	 * state fixes the result: user first, then plugins only while the result still equals the
	 * input, then the script under the same test. Example: state 100, user 100, plugin A 100 and
	 * plugin B 80 give 80, and plugin C and the script are skipped.
	 */
	public static int DmxFilter(int channel, int state, boolean reverse)
		{
		Object[] params = {channel,state,reverse};
		int rstate=user.DmxFilter(channel,state,reverse);
		for(int i=0; i<DmxFilterCache.size(); i++)
			if(rstate==state) // userCode will accept only if no previous userCode modify the value
				{ userMethod method=DmxFilterCache.elementAt(i);
				try	{ rstate=(Integer)method.invoke(params); } catch(Exception e) 
					{ raldabex.errorLog("Plugin exception in method "+method.method.getName()+" of class "+method.classname); } }
		if(rstate==state && registeredScriptCallbacks[DMXFILTER]) // the script callback runs only if no previous code modified the value
			{ Object[] p = {channel,state,reverse};
			// The script's Double is truncated by intValue. A null result or any failure is
			// ignored, and the previous value stands.
			try { rstate = ((Double) events.scriptFunctionExec(DMXFILTER,false,null,p)).intValue(); } catch(Exception e) {} }
			return(rstate);
		}
	}
