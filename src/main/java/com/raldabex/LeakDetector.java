package com.raldabex;

import java.util.Hashtable;

/**
 * Leak detectors of the LEAK action, one per name (case-insensitive), fed with the readings of a
 * meter (a counter such as a water or gas meter), normally at regular times (e.g. on TIME).
 * Rule: the meter "moves" when a reading differs from the one before by more than deviation
 * (default 0). The leak becomes active when the meter has moved at every reading for at least
 * period seconds (default 3600), that is when the consumption never stopped over the period;
 * it becomes inactive at the first reading that does not move. update returns TRUE or FALSE on
 * such a change (events.java raises LEAK<name> with 1 or 0) and null otherwise. clear forgets the
 * readings and the state, and keeps the options.
 */
class LeakDetector {
	private static final Hashtable<String, LeakDetector> detectors = new Hashtable<String, LeakDetector>();

	private long period = 3600000;
	private double deviation = 0;
	private double last;
	private long lastTime = -1;     // time of the last reading, -1 before the first one
	private long movingSince = -1;  // start of the current run of moving readings, -1 at rest
	private boolean active = false;

	private static LeakDetector get(String name) {
		String id = name.toLowerCase();
		LeakDetector d = detectors.get(id);
		if (d == null) {
			d = new LeakDetector();
			detectors.put(id, d);
		}
		return d;
	}

	static synchronized boolean isactive(String name) {
		LeakDetector d = detectors.get(name.toLowerCase());
		return d != null && d.active;
	}

	static synchronized void clear(String name) {
		LeakDetector d = detectors.get(name.toLowerCase());
		if (d == null) return;
		d.lastTime = -1;
		d.movingSince = -1;
		d.active = false;
	}

	// option "period" (seconds) or "deviation"; false when the value is no number >= 0
	static synchronized boolean options(String name, String option, String value) {
		double v;
		try {
			v = Double.parseDouble(value.trim());
		} catch (Exception e) {
			return false;
		}
		if (v < 0 || Double.isNaN(v) || Double.isInfinite(v)) return false;
		if (option.equalsIgnoreCase("period")) get(name).period = Math.round(v * 1000);
		else if (option.equalsIgnoreCase("deviation")) get(name).deviation = v;
		else return false;
		return true;
	}

	static synchronized Boolean update(String name, double value) {
		LeakDetector d = get(name);
		long now = System.currentTimeMillis();
		Boolean change = null;
		if (d.lastTime >= 0) {
			if (Math.abs(value - d.last) > d.deviation) {
				if (d.movingSince < 0) d.movingSince = d.lastTime;
				if (!d.active && now - d.movingSince >= d.period) {
					d.active = true;
					change = Boolean.TRUE;
				}
			} else {
				d.movingSince = -1;
				if (d.active) {
					d.active = false;
					change = Boolean.FALSE;
				}
			}
		}
		d.last = value;
		d.lastTime = now;
		return change;
	}
}
