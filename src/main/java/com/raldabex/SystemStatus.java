/*
 * Runs as the "system" I/O server on an ioMonitor thread and reports on the machine and the
 * program. monitor marks the server uninitialized, fires the startup user call and IOSTART events,
 * and writes connection "online". It then loops until thread.quit, calling refresh on the first
 * pass and every REFRESH_MILLIS after that, and writing each returned key under the server name.
 * refresh gathers the readings from the JVM, from Linux /proc files, from console.log and from
 * dmesg into one table and copies them into the volatile statics. Commands sent to this server are
 * taken off its queue and dropped; on quit it writes "offline".
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The "system" I/O server: every REFRESH_MILLIS it reads the state of this machine and of the program into
 * the static fields below (read by the /x/getsystemstatus page; null until the first reading) and into the
 * I/O points <server name>.<name> (disk.free.percent, memory.used ..., and those of
 * SystemState.getSystemStatusInfo()). Memory values are the JVM's, in bytes; times are epoch milliseconds.
 */
public class SystemStatus {

	public static final String WebObjects[] = new String[] {};

	/**
	 * Thirty seconds between readings; the loop only wakes about once a second, so a reading can
	 * start up to about a second after it falls due.
	 */
	private static final long REFRESH_MILLIS = 30000;

	/**
	 * Each field is replaced whole by the monitor thread and read by other threads, so volatile
	 * makes a reader see either the previous reading or the new one.
	 */
	static volatile String diskFreePercent = null;
	static volatile String diskErrors;
	static volatile String memoryUsed;
	static volatile String memoryFree;
	static volatile String memoryMax;
	static volatile String loadAvg1;
	static volatile String loadAvg5;
	static volatile String cpuUsage;
	static volatile String bootTime;
	static volatile String startTime;
	static volatile String consoleErrors;
	static volatile String cameraErrors;
	static volatile String ioErrors;
	static volatile String messages;
	static volatile String internetConnection;

	void monitor(int ioIndex, ioMonitor thread) {
		String serverName = Configuration.ioServersName.elementAt(ioIndex);
		ArrayBlockingQueue<String> ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
		// The server is reset first so that nothing treats it as ready while the startup events
		// run.
		SystemState.ioServersInitializedSet(ioIndex, false);
		thread.dispatcher = false;
		SystemState.ioServersSocket[ioIndex] = null;
		raldabex.messageLog("ioMonitor - started [" + serverName + "]");
		try {
			userCode.IOStartupEvent(ioIndex);
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
		}
		// Index 0 raises "IOSTART" and, for example, index 2 raises "IOSTART2"; a second event
		// carries the server name.
		events.eventsExec(ioIndex > 0 ? "IOSTART" + ioIndex : "IOSTART", 0, 0, null);
		events.eventsExec("IOSTART" + serverName, 0, 0, null);
		SystemState.ioWrite(serverName + ".connection", "online");
		SystemState.ioServersInitializedSet(ioIndex, true);
		// Starting at 0 makes the first pass refresh at once.
		long next = 0;
		while (!thread.quit) {
			long now = System.currentTimeMillis();
			thread.heartbeat = now;
			if (now >= next) {
				next = now + REFRESH_MILLIS;
				try {
					// An exception stops the rest of this round; next is already set, so the retry
					// comes one full period later.
					for (Map.Entry<String, String> e : refresh().entrySet())
						SystemState.ioWrite(serverName + "." + e.getKey(), e.getValue());
				} catch (Exception e) {
					raldabex.errorLog("ioMonitor - system status error [" + serverName + "] - " + e);
				}
			}
			// The one-second timeout paces the loop and bounds how long a quit request waits; an
			// interrupt only ends the wait.
			try {
				// commands have no effect on this server: the queue is only emptied
				ioqtx.poll(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		}
		SystemState.ioWrite(serverName + ".connection", "offline");
		SystemState.ioServersInitializedSet(ioIndex, false);
		raldabex.messageLog("ioMonitor - stopped [" + serverName + "]");
	}

	private static Hashtable<String, String> refresh() throws Exception {
		// Keys from the shared status table are overwritten where the readings below use the same
		// name.
		Hashtable<String, String> status = SystemState.getSystemStatusInfo();
		File dir = new File(".");
		long total = dir.getTotalSpace();
		Runtime rt = Runtime.getRuntime();
		// memory.free is the room left up to the heap maximum, not Runtime.freeMemory: with max
		// 512 MB, total 256 and free 56, used is 200 and free is 312.
		long used = rt.totalMemory() - rt.freeMemory();
		// On Linux the first two fields are the 1- and 5-minute averages; the result is null where
		// the file cannot be read.
		String[] load = readFirstLine("/proc/loadavg");
		// getCpuLoad is negative when no value is available, which cpu.usage reports as "unknown";
		// 0.237 becomes "24".
		double cpu = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getCpuLoad();
		status.put("memory.used", Long.toString(used));
		status.put("memory.free", Long.toString(rt.maxMemory() - used));
		status.put("memory.max", Long.toString(rt.maxMemory()));
		status.put("load.avg.1", load != null ? load[0] : String.format("%.2f", ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage()));
		status.put("load.avg.5", load != null ? load[1] : "unknown");
		status.put("cpu.usage", cpu < 0 ? "unknown" : Long.toString(Math.round(cpu * 100)));
		status.put("boot.time", Long.toString(bootTime()));
		status.put("start.time", Long.toString(SystemState.startTimeStampGet()));
		status.put("console.errors", Integer.toString(consoleErrors()));
		kernelMessages(status);
		status.put("internet.connection", Boolean.toString(defaultRoute()));
		// Integer division truncates: 30 GB usable of 120 GB total gives "25".
		status.put("disk.free.percent", total > 0 ? Long.toString(dir.getUsableSpace() * 100 / total) : "unknown");
		if (!status.containsKey("camera.errors"))
			status.put("camera.errors", "0");
		if (!status.containsKey("io.errors"))
			status.put("io.errors", "0");
		// The statics are set only after the table is complete, so a failing reading leaves the
		// previous values in place.
		memoryUsed = status.get("memory.used");
		memoryFree = status.get("memory.free");
		memoryMax = status.get("memory.max");
		loadAvg1 = status.get("load.avg.1");
		loadAvg5 = status.get("load.avg.5");
		cpuUsage = status.get("cpu.usage");
		bootTime = status.get("boot.time");
		startTime = status.get("start.time");
		consoleErrors = status.get("console.errors");
		diskErrors = status.get("disk.errors");
		messages = status.get("messages");
		internetConnection = status.get("internet.connection");
		cameraErrors = status.get("camera.errors");
		ioErrors = status.get("io.errors");
		diskFreePercent = status.get("disk.free.percent");
		return status;
	}

	private static String[] readFirstLine(String file) {
		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			// An empty file makes readLine return null, and the NullPointerException it causes
			// ends in the null result as well.
			try { return in.readLine().trim().split("\\s+"); } finally { in.close(); }
		} catch (Exception e) {
			return null;
		}
	}

	// /proc/stat btime; where there is none, the JVM start
	private static long bootTime() {
		try {
			// btime is in seconds and is multiplied by 1000 to give epoch milliseconds.
			for (String line : Files.readAllLines(Paths.get("/proc/stat")))
				if (line.startsWith("btime "))
					return Long.parseLong(line.substring(6).trim()) * 1000;
		} catch (Exception e) {
		}
		return ManagementFactory.getRuntimeMXBean().getStartTime();
	}

	// lines of the program's console output (console.log) that report an error or exception
	private static int consoleErrors() {
		int n = 0;
		try {
			BufferedReader in = new BufferedReader(new FileReader("console.log"));
			try {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					// The match is case-insensitive, so "ERROR" and "IOException" both count; a
					// line holding both words counts once, and an unreadable file gives 0.
					String l = line.toLowerCase();
					if (l.contains("exception") || l.contains("error"))
						n++;
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
		}
		return n;
	}

	// kernel log: "messages" = error level lines, "disk.errors" = those reporting I/O errors
	private static void kernelMessages(Hashtable<String, String> status) {
		int msg = 0, disk = 0;
		try {
			// Standard error is merged into the same stream, and the output is read to the end
			// before waitFor so a full pipe cannot block the process.
			Process p = new ProcessBuilder("dmesg", "--level=emerg,alert,crit,err").redirectErrorStream(true).start();
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			try {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					msg++;
					if (line.contains("I/O error"))
						disk++;
				}
			} finally {
				in.close();
			}
			// A nonzero exit, or any failure to start or read, discards the counts and reports
			// both keys as "unknown".
			if (p.waitFor() != 0) {
				status.put("messages", "unknown");
				status.put("disk.errors", "unknown");
				return;
			}
		} catch (Exception e) {
			status.put("messages", "unknown");
			status.put("disk.errors", "unknown");
			return;
		}
		status.put("messages", Integer.toString(msg));
		status.put("disk.errors", Integer.toString(disk));
	}

	// a default route exists (Linux /proc/net/route)
	private static boolean defaultRoute() {
		try {
			for (String line : Files.readAllLines(Paths.get("/proc/net/route"))) {
				String[] sa = line.trim().split("\\s+");
				// Column 1 is the destination and column 2 the gateway; only a line with an
				// all-zero destination and a nonzero gateway counts.
				if (sa.length > 2 && sa[1].equals("00000000") && !sa[2].equals("00000000"))
					return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
}
