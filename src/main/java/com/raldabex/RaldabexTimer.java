package com.raldabex;

// A user timer: on days[] (Monday first) it is due from hour:min for duration minutes while its mode is on;
// state tells whether it is running now. toString() is the form stored in timers.data
class RaldabexTimer {
	private String name;
	private String[] devices;
	private boolean mode = false;
	private boolean state = false;
	private int hour = 0;
	private int min = 0;
	private int duration = 0;
	private boolean[] days = { true, true, true, true, true, true, true };
	private long timestamp;

	RaldabexTimer(String id, String[] devices) {
		name = id;
		this.devices = devices;
		timestamp = SystemState.currentTimeUnique();
	}

	void RaldabexTimerSet(int hour, int min, int duration, boolean[] days, long ts) {
		this.hour = hour;
		this.min = min;
		this.duration = duration;
		this.days = days.clone();
		timestamp = ts;
	}

	void RaldabexTimerSetState(boolean state, long ts) {
		this.state = state;
		timestamp = ts;
	}

	void RaldabexTimerSetMode(boolean mode, long ts) {
		this.mode = mode;
		timestamp = ts;
	}

	String getName() { return name; }
	String[] getDevices() { return devices; }
	boolean getMode() { return mode; }
	boolean getState() { return state; }
	int getHour() { return hour; }
	int getMin() { return min; }
	int getDuration() { return duration; }
	boolean[] getDays() { return days; }
	long getTimestamp() { return timestamp; }

	// "mode hour min duration days", days as the digits 1 (Monday) to 7 of the days set
	public String toString() {
		StringBuilder d = new StringBuilder();
		for (int i = 0; i < 7; i++)
			if (days[i]) d.append(i + 1);
		return (mode ? "1 " : "0 ") + hour + " " + min + " " + duration + " " + (d.length() > 0 ? d.toString() : "0");
	}
}
