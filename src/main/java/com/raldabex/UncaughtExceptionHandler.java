package com.raldabex;

// Logs exceptions no thread caught. After Configuration.exceptionWatchdogThreshold of them (ExceptionWatchdog,
// 0 = never) it asks the main loop to exit, so that the process is restarted clean.
class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static int count = 0;

	public void uncaughtException(Thread t, Throwable e) {
		StringBuilder sb = new StringBuilder("Uncaught exception in thread [").append(t.getName()).append("] - ").append(e);
		StackTraceElement[] st = e.getStackTrace();
		for (int i = 0; i < st.length && i < 8; i++)
			sb.append(" at ").append(st[i]);
		raldabex.errorLog(sb.toString());
		int n;
		synchronized (UncaughtExceptionHandler.class) { n = ++count; }
		if (Configuration.exceptionWatchdogThreshold > 0 && n >= Configuration.exceptionWatchdogThreshold && !SystemState.exitRequest) {
			raldabex.errorLog("ExceptionWatchdog - " + n + " uncaught exceptions: exit requested");
			SystemState.exitRequest = true;
		}
	}
}
