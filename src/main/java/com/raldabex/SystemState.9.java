package com.raldabex;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
	
class SystemState {
	
	private static final Executor exec = Executors.newCachedThreadPool();
	
	private static Connection raldabexDatabaseConnection = null;
	private static Object raldabexDatabaseSyncMonitor = new Object();
	
	private static Integer raldabexDatabaseBackupTimeSeconds = null;
	private static long raldabexDatabaseBackupTimestampMillis = 0;
	private static Integer raldabexDatabaseBackupConsolidationTimeSeconds = null;
	private static long raldabexDatabaseBackupConsolidationTimestampMillis = 0;
	private static String raldabexDatabaseBackupConsolidationExitStatus = null;
	private static Integer raldabexDatabaseDefragTimeSeconds = null;
	private static long raldabexDatabaseDefragTimestampMillis = 0;

	private static CAMObject[] camerasStatus;

	private static Hashtable<String, Long> programTimerList = new Hashtable<>();
	private static Hashtable<String, Integer> programTimerRepeat = new Hashtable<>();

	private static boolean raldabexDatabaseHousekeepingInProgress = false;
	private static boolean raldabexDatabaseCheckpointInProgress = false;
	
    public static boolean exitRequest = false;
    private static boolean databaseRecoveryFailed = false;
		
	static void raldabexDatabaseHousekeeping(){
		if (raldabexDatabaseConnection != null) {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					StringBuffer sb = new StringBuffer ("RALDABEX Database: ");
					boolean backupcompleted = false;
					synchronized (raldabexDatabaseSyncMonitor) {
						raldabexDatabaseHousekeepingInProgress = true;
						raldabexDatabaseCheckpointInProgress = true;
						try {
							raldabexDatabaseConnection.createStatement().execute("checkpoint");
						} catch (Exception e) {
							// Do nothing 
						}
						raldabexDatabaseCheckpointInProgress = false;
						if (Configuration.DatabaseCompactDay == null) {
							try {
								long defragtime = System.currentTimeMillis();
								raldabexDatabaseConnection.createStatement().execute("checkpoint defrag");
								long now = System.currentTimeMillis();
								raldabexDatabaseDefragTimeSeconds = (int) ((now - defragtime)/1000);
								raldabexDatabaseDefragTimestampMillis = now;
								sb.append("Defrag in " + raldabexDatabaseDefragTimeSeconds + "s. ");
							} catch (Exception e) {
								raldabexDatabaseDefragTimeSeconds = -1;
								sb.append("Defrag FAILED. ");
								if (! databaseRecoveryFailed) {
									// request a restart when recovery from backups is possible
									if (Configuration.raldabexDatabaseRecovery) {
										if (Configuration.raldabexDatabaseBackup) {
											raldabex.messageLog("RALDABEX Database: Possible corruption detected. RALDABEX will restart shortly...");
				            				exitRequest = true;	       						
										}
									}
		    					}
							}
						}
		    		}
		     		if (Configuration.raldabexDatabaseBackup) {
		    			try {
		    				String temppath = new File (".").getCanonicalPath() + "/.__data_backup/";
		    				String realpath = new File (".").getCanonicalPath() + "/data_backup/";
		    				long backuptime = System.currentTimeMillis();
		    				if (Configuration.raldabexDatabaseBackupConsolidation) {
	    						File[] files = new File(realpath).listFiles();
	    						if (files != null){
	    							for (int i = 0; i < files.length; i++) {
	    								if (! files[i].getName().endsWith(".zip")) {
		    								files[i].delete();
	    								}
	    							}
	    						}
	    						raldabexDatabaseConnection.createStatement().execute("backup database to '" + realpath + "' not blocking as files");
		    				} else {
		    					FileServer.delete(temppath, true);
		    					raldabexDatabaseConnection.createStatement().execute("backup database to '" + temppath + "' not blocking as files");
			    				FileServer.delete(realpath, true);
			    				FileServer.rename(temppath, realpath);
		    				}
			    			long now = System.currentTimeMillis();
			    			raldabexDatabaseBackupTimeSeconds = (int) ((now - backuptime)/1000);
			    			raldabexDatabaseBackupTimestampMillis = now;
			    			sb.append("Backup in " + raldabexDatabaseBackupTimeSeconds + "s");
	    					backupcompleted = true;
		    			} catch (Exception e) {
		    				raldabexDatabaseBackupTimeSeconds = -1;
		    				sb.append("Backup FAILED (Exception: " + e.getMessage() + ")");
		    			}
			    	}
		    		if ((Configuration.DatabaseCompactDay == null) || Configuration.raldabexDatabaseBackup) {
	        			raldabex.messageLog(sb.toString());
	        		}
		    		raldabexDatabaseHousekeepingInProgress = false;
			    	if (backupcompleted && Configuration.raldabexDatabaseBackupConsolidation) {
			    		boolean corrupted = raldabexDatabaseBackupConsolidationController();
	    				if (corrupted && Configuration.raldabexDatabaseRecovery) {
							raldabex.messageLog("RALDABEX Database: Possible corruption detected. RALDABEX will restart shortly...");
	        				exitRequest = true;	       						
	    				}
			    	}
				}
			};
			if (! raldabexDatabaseHousekeepingInProgress) {
				exec.execute(task);
			} else {
				raldabex.errorLog("RALDABEX Database: Defrag/Backup SKIPPED");
			}
		}
	}
	
	static boolean raldabexDatabaseHousekeepingInProgress() {
		return raldabexDatabaseHousekeepingInProgress;
	}

	static int raldabexDatabaseBackupConsolidationExecutor (String directory, String database, String user, String password) {
        // Returns 0 on success, 1 on exception, 2 if the data file is missing, 3 if there is not enough space
        int FILEBUFFER = 4096;
 		byte[] data = new byte[FILEBUFFER];
		
		try {
			String jdbcpath = new File (".").getCanonicalPath() + "/" + directory;
			String jdbcfile = jdbcpath + "/" + database;
	
			raldabex.messageLog("EXEC DATABASE CONSO: STARTING... [" + jdbcfile  + "]");
			
			File dbdatafile = new File(jdbcfile + ".data");
			if (dbdatafile.exists()) {
				if (dbdatafile.getUsableSpace() > dbdatafile.length() * 1.3) {
					
					// Open the backup database on the filesystem as is
		        	Connection conn = DriverManager.getConnection ("jdbc:hsqldb:file:" + jdbcfile + ";hsqldb.write_delay_millis=100;hsqldb.lock_file=false", user, password);

		        	// Defrag the database
		        	conn.createStatement().execute("checkpoint defrag");
			    		        	
		        	// Shutdown the database
		        	conn.createStatement().execute("shutdown script");
		        	conn.close();

		            // Archive onto a zip file
		            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(jdbcfile + ".zip"));
		            
		            for (int i = 0; i < 2; i++) {
		            	String name = database + ((i == 0) ? ".properties" : ".script");
		            	int counter = 0;
		            	BufferedInputStream source = new BufferedInputStream(new FileInputStream (jdbcpath + "/" + name), FILEBUFFER);
		            	zos.putNextEntry(new ZipEntry(name));
		            	while ((counter = source.read(data, 0, FILEBUFFER)) != -1) {
		            		zos.write(data, 0, counter);
		            	}
		            	source.close();
		            }
		            zos.close();

		            // Clean up files
		            (new File(jdbcfile + ".properties")).delete();
		            (new File(jdbcfile + ".script")).delete();
		            
		            raldabex.messageLog("EXEC DATABASE CONSO: DONE");
		            
		            return 0; 
				} else {
					raldabex.errorLog("EXEC DATABASE CONSO: NOT ENOUGH SPACE AVAILABLE");
					return 3;
				}
			} else {
				raldabex.errorLog("EXEC DATABASE CONSO: BACKUP FILE NOT FOUND");
				return 2;
			}
        } catch (Exception e) {
        	raldabex.errorLog("EXEC DATABASE CONSO: EXCEPTION: " + e);
            return 1;
        }		
	}
	
	static boolean raldabexDatabaseBackupConsolidationController() {
		String DB_DIR = "data_backup";
		String DB_NAME = "raldabex";
		String DB_USER = "raldabex";
		String DB_PASSWORD = "<DB_PASSWORD>";

		final int STALL_COUNTER_TICKS_LIMIT = 3600; // each tick is about one second, i.e. the amount of time before marking as stalled

		final String[] cmd = {"java", "-Djava.library.path=.", "-cp", (new File (".raldabex.jar").exists())?".raldabex.jar:.":"raldabex.jar:.", "com.raldabex.raldabex", "exec", "dbconso", DB_DIR, DB_NAME, DB_USER, DB_PASSWORD};
		
		boolean abort = false;
		boolean corrupted = false;
		int state = -1;
		int newstate = 0;
		int stallcounter = 0;
		long originaldatafilesize = -1;
		long newdatafilesize = -1;
		long newscriptfilesize = -1;
		long newzipfilesize = -1;
		
		try {
			long starttime = System.nanoTime();
			
			String jdbcpath = new File (".").getCanonicalPath() + "/" + DB_DIR;
			String jdbcfileroot = jdbcpath + "/" + DB_NAME;
			File jdbcpathfile = new File(jdbcpath);
			File dbdatafile = new File(jdbcfileroot + ".data");
			File dbnewdatafile = new File(jdbcfileroot + ".data.new");
			File dbscriptfile = new File(jdbcfileroot + ".script");
			File dbnewscriptfile = new File(jdbcfileroot + ".script.new");
			File dbzipfile = new File(jdbcfileroot + ".zip");
			long dbzipfileoriginaltime = dbzipfile.lastModified();

			Runtime rt = Runtime.getRuntime();
			Process proc = rt.exec(cmd);

			BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			
			while (proc.isAlive()) {
				if (newstate != state) {
					state = newstate;
					raldabex.messageLog("RALDABEX Database: Backup consolidation in progress (" + state + ")");
				}
				while (brout.ready()) {
					brout.read();
				}
				while (brerr.ready()) {
					brerr.read();
				}
				if (abort) {
					// Kill the consolidation process
					proc.destroy();
				} else {
					// Check for sufficient disk available space to mitigate 
					// the risk of loosing a partially already consoldidated 
					// database (.data, .script, etc.)
					if (jdbcpathfile.getUsableSpace() > (jdbcpathfile.getTotalSpace() * 0.1)) {
						if (dbdatafile.exists()) {
							if (originaldatafilesize < 0) {
								// Keep note of original data file size
								originaldatafilesize = dbdatafile.length();
							}
							// STATES:
							//   - 1 = pre-consolidation backup db data running...
							//   - 2 = scripting in progress...
							//   - 3 = post-consolidation packing...
							if (dbnewscriptfile.exists()) {
								newstate = 2; // scripting underway
								long size = dbnewscriptfile.length();
								if (size > newscriptfilesize) {
									newscriptfilesize = size;
									stallcounter = 0;
									if ((size > 10*1000000) & (originaldatafilesize != 0) & (size > originaldatafilesize*2)) {
										abort = true;
										corrupted = true;
										raldabexDatabaseBackupConsolidationExitStatus = "runaway";
										raldabex.errorLog("RALDABEX Database: Backup consolidation aborted due to runaway script file");
									}									
								} else {
									if (stallcounter > STALL_COUNTER_TICKS_LIMIT) {
										abort = true;
										corrupted = true;
										raldabexDatabaseBackupConsolidationExitStatus = "stalled.scripting";
										raldabex.errorLog("RALDABEX Database: Backup consolidation aborted due to stalled script file (scripting)");
									} else {
										stallcounter++;
									}
								}
							} else {
								if (state != 1) {
									newstate = 1;
									stallcounter = 0;
								} else {
									long size = dbnewdatafile.length();
									if (size != 0 && size > newdatafilesize) {
										newdatafilesize = size;
										stallcounter = 0;
										if ((size > 10*1000000) & (originaldatafilesize != 0) & (size > originaldatafilesize*2)) {
											abort = true;
											corrupted = true;
											raldabexDatabaseBackupConsolidationExitStatus = "runaway";
											raldabex.errorLog("RALDABEX Database: Backup consolidation aborted due to runaway data file");
										}									
									} else {
										if (stallcounter > STALL_COUNTER_TICKS_LIMIT) {
											abort = true;
											corrupted = true;
											raldabexDatabaseBackupConsolidationExitStatus = "stalled.pre";
											raldabex.errorLog("RALDABEX Database: Backup consolidation aborted due to stalled script file (pre)");
										} else {
											stallcounter++;
										}
									}
								}
							}
						} else if (dbscriptfile.exists() && ! dbnewscriptfile.exists()) {
							if (state != 3) {
								newstate = 3;
								stallcounter = 0;
							} else {
								if (dbzipfile.exists() && dbzipfile.lastModified() > dbzipfileoriginaltime) {
									long size = dbzipfile.length();
									if (size > newzipfilesize) {
										newzipfilesize = size;
										stallcounter = 0;
										if (size > newscriptfilesize) {
											abort = true;
											corrupted = true;
											raldabexDatabaseBackupConsolidationExitStatus = "runaway.zip";
											raldabex.errorLog("RALDABEX Database: Backup consolidation aborted due to runaway zip file");
										}
									} else {
										if (stallcounter > STALL_COUNTER_TICKS_LIMIT) {
											abort = true;
											corrupted = true;
											raldabexDatabaseBackupConsolidationExitStatus = "stalled.zip";
											raldabex.errorLog("RALDABEX Database: Backup consolidation aborted due to stalled zip file");
										} else {
											stallcounter++;
										}
									}
								} else {
									if (stallcounter > STALL_COUNTER_TICKS_LIMIT) {
										abort = true;
										corrupted = true;
										raldabexDatabaseBackupConsolidationExitStatus = "stalled.post";
										raldabex.errorLog("RALDABEX Database: Backup consolidation aborted due to stalled script file (post)");
									} else {
										stallcounter++;
									}
								}
							}
						}
					} else {
						abort = true;
						raldabexDatabaseBackupConsolidationExitStatus = "nospace";
						raldabex.errorLog("RALDABEX Database: Backup consolidation aborted due to insufficient space");
					}
				}
				Thread.sleep(1000);
			}
			if (abort) {
				// Once aborted, remove the pending .script.new file
				dbnewscriptfile.delete();				
				raldabexDatabaseBackupConsolidationTimeSeconds = -1;
				return corrupted;
			}
			int e = proc.exitValue();
			if (e == 0) {
				raldabexDatabaseBackupConsolidationTimeSeconds = (int) ((System.nanoTime() - starttime)/1000000000);
				raldabexDatabaseBackupConsolidationTimestampMillis = System.currentTimeMillis();
				raldabexDatabaseBackupConsolidationExitStatus = "done";
				raldabex.messageLog("RALDABEX Database: Backup consolidation completed in " + raldabexDatabaseBackupConsolidationTimeSeconds + "s");
			} else {
				raldabexDatabaseBackupConsolidationTimeSeconds = -1;
				raldabexDatabaseBackupConsolidationExitStatus = "error=" + Math.abs(e);
				raldabex.messageLog("RALDABEX Database: Backup consolidation error (" + e + ")");
				if (e == 1) { // Treat exit status 1 as corruption
					corrupted = true;
				}
			}
        } catch (Exception e) {
    		raldabexDatabaseBackupConsolidationTimeSeconds = -1;
    		raldabexDatabaseBackupConsolidationExitStatus = "exception";
            raldabex.errorLog("RALDABEX Database: Backup consolidation exception: " + e); 
        }
		
		return corrupted;
	}
	
	
    /**
     * programTimerSet
     *
     * Set a program timer.
     * Programs can use timers for multi-purpose operations, such as blocking,
     * creating watchdogs etc. Only one program timer with the same name is allowed
     *
     * @param name     name of the timer
     * @param seconds  expiry time in seconds
     */
	public static void programTimerSet(String name, int seconds) {
		if ((seconds < 0) || (name == null)) {
			return;
		}
		String key = name.toUpperCase();
		synchronized(programTimerList) {
			if (programTimerList.containsKey(key)) {
				return; // Timer already exists for formatted name
			}
			programTimerList.put(key, System.nanoTime()/1000000 + (seconds * 1000)); // milliseconds
		}
	}

    /**
     * programTimerClear
     *
     * Clear a program timer.
     *
     * @param name   name of the timer
     */
	public static void programTimerClear(String name) {
		if (name == null) {
			return;
		}
		String key = name.toUpperCase();
		synchronized(programTimerList) {
			programTimerList.remove(key);
			programTimerRepeat.remove(key);
		}
	}

    /**
     * programTimerReset
     *
     * Reset a program timer.
     *
     * @param name     name of the timer
     * @param seconds  expiry time in seconds
     */
	public static void programTimerReset(String name, int seconds) {
		if ((seconds < 0) || (name == null)) {
			return;
		}
		String key = name.toUpperCase();
		synchronized(programTimerList) {
			programTimerList.put(key, System.nanoTime()/1000000 + (seconds * 1000)); // milliseconds
		}
	}

    /**
     * programTimerRepeat
     *
     * Create a repeatable program timer. A repeatable timer is similar to
     * a program timer but is automatically re-set by the timer facility.
     * Only one repeatable timer with the same name is allowed.
     *
     * @param name     name of the timer
     * @param seconds  expiry and re-expiry time in seconds
     */
	public static void programTimerRepeat(String name, int seconds) {
		if ((seconds < 0) || (name == null)) {
			return;
		}
		String key = name.toUpperCase();
		synchronized(programTimerList) {
			programTimerList.put(key, System.nanoTime()/1000000 + (seconds * 1000)); // milliseconds
			programTimerRepeat.put(key, seconds); 
		}
	}

    /**
     * programTimerRepeatResetAll
     *
     * Reset all the repeat timers.
     */
	public static void programTimerRepeatResetAll() {
		synchronized(programTimerList) {
			int size = programTimerList.size();
			if (size > 0) {
				long now = System.nanoTime()/1000000;
				Enumeration<String> names = programTimerList.keys();
				while (names.hasMoreElements()) {
					String key = names.nextElement();
					Integer repeat = programTimerRepeat.get(key);
					if (repeat != null) {
						programTimerList.put(key, now + (repeat.intValue() * 1000)); // milliseconds
					}
				}
			}
		}
	}

	/**
     * programTimerDue
     *
     * Return a list of the expired program timers (cleared upon query,
     * repeatable timers are re-armed).
     *
     * @return an array of string containing the list of the expired timers.
     */
	public static String[] programTimerDue() {
		synchronized(programTimerList) {
			int size = programTimerList.size();
			if (size <= 0) {
				return null;
			}
			long now = System.nanoTime()/1000000; // milliseconds
			ArrayList<String>al = new ArrayList<String>();
			Enumeration<String> names = programTimerList.keys();
			while (names.hasMoreElements()) {
				String key = names.nextElement();
				long duetime = programTimerList.get(key).longValue();
				if (key.startsWith("$")) {
					varSet(key, Long.toString((duetime <= now)?0:((duetime - now)/1000))); // Publish the remaining seconds of "$" timers
				}
				if (duetime <= now) {
					al.add(key);
					Integer repeat = programTimerRepeat.get(key);
					if (repeat != null) {
						programTimerList.put(key, duetime + (repeat.intValue() * 1000)); // milliseconds
					} else {
						programTimerList.remove(key);
					}
				}
			}
			if (al.size() > 0) {
				String[] ra = new String[al.size()];
				for (int i=0; i<ra.length; i++) {
					ra[i] = al.get(i);
				}
				return ra;
			} else {
				return null;
			}
		}
	}

    // CAM controller interface
    public static CAMObject camoGet(int camid) {
    	try {
    		return camerasStatus[camid];
    	} catch (Exception e) {
    		return null;
    	}
    }

}
