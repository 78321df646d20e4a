/*
 * Keeps a device's three temperature setpoints in ascending order and redraws its daily program
 * view. The setpoint check compares a proposed value with the stored neighbours of the slot being
 * changed. The two refresh methods share the same logic. Each reads the setpoints, optionally
 * re-reads the program, and turns the day's program string into chart bars, a pointer label and
 * setpoint labels. All state lives in SystemState keys prefixed with serverName.
 */
package com.raldabex;

import java.util.Arrays;

class Domino
{
	/**
	 * Prefix for every io and ui key built in this class.
	 */
	private String serverName;

	/**
	 * Falls back to row 0 when Configuration.language is above 2.
	 */
	private int language = (Configuration.language <= 2) ? Configuration.language : 0;

	/**
	 * Returns true when newvalue keeps setpoint 1 < 2 < 3 against the stored values. The
	 * comparisons are strict, so matching a neighbour fails. A missing or unparsable neighbour
	 * allows the change, and a setpoint number other than 1 to 3 rejects it.
	 */
	private boolean checkSetpointsSorted(int address, int setpoint, int newvalue)
	{
		try {
			switch (setpoint) {
				case 1:
					if (newvalue < Integer.parseInt(SystemState.ioGet(serverName+".o"+address+".setpoint.temp.2")))
						return true;
					else
						return false;
				case 2:
					// With 180 and 220 stored for setpoints 1 and 3, a new value of 200 passes and
					// 220 fails.
					if ((newvalue > Integer.parseInt(SystemState.ioGet(serverName+".o"+address+".setpoint.temp.1")))
					&&  (newvalue < Integer.parseInt(SystemState.ioGet(serverName+".o"+address+".setpoint.temp.3"))) )
						return true;
					else
						return false;
				case 3:
					if (newvalue > Integer.parseInt(SystemState.ioGet(serverName+".o"+address+".setpoint.temp.2")))
						return true;
					else
						return false;
			}
		} catch (Exception ex) {
			// unable to compare...
			return true;
		}
		return false;
	}
	private void dfctProgramDisplayRefresh(boolean read, int address, int day, int period)
	{
		// values[0] is the bar height charted for periods without a setpoint, placed below the lowest setpoint
		final Double[] values = { 0.0, 0.0, 0.0, 0.0 };
		final Double[] sorted = { 0.0, 0.0, 0.0 };
		// Any mode other than "winter", including a missing one, selects the summer program.
		boolean winter = "winter".equals(SystemState.ioGet(serverName+".i"+address+".mode"));

		// Stored setpoints are in tenths of a degree, so 215 becomes 21.5.
		values[1] = sorted[0] = Double.parseDouble(SystemState.ioGet(serverName+".o"+address+".setpoint.temp.1")) / 10;
		values[2] = sorted[1] = Double.parseDouble(SystemState.ioGet(serverName+".o"+address+".setpoint.temp.2")) / 10;
		values[3] = sorted[2] = Double.parseDouble(SystemState.ioGet(serverName+".o"+address+".setpoint.temp.3")) / 10;
		// Only the copy is sorted, so values stays in setpoint order while sorted yields the
		// minimum and maximum whatever slot holds them.
		Arrays.sort(sorted);
		// Setpoints 16.0, 20.0 and 18.0 sort to 16, 18, 20, giving 16 - 4/4 = 15.0.
		values[0] = sorted[0] - ((sorted[2] - sorted[0]) / 4);

		if (read) readDFCTProgram(false, address, day, winter);

		// Each character is assumed to be a digit from 0 to 3: 0 means no setpoint, and otherwise
		// it is the setpoint number used to index values and the setpoint keys.
		final String program = ioRead("o", address, (winter ? "program.winter." : "program.summer.") + day + ".memory");
		final String value = (program.charAt(period) == '0') ? TEXT[language][1] : Double.toString(Double.parseDouble(
			SystemState.ioGet(serverName+".o" + address + ".setpoint.temp."+(program.charAt(period) - '0'))) / 10);
		// Each period is half an hour. Period 19 gives "09:30" and period 20 gives "10:00".
		final String time = ((period / 2) > 9 ? (period / 2) : "0" + (period / 2)) + ((period % 2 == 0) ? ":00" : ":30");

		final StringBuffer chartbarcolors = new StringBuffer();
		final StringBuffer chartvalues = new StringBuffer();
		// Builds one comma-separated bar per program character, and only the bar at period is
		// yellow.
		for (int i = 0; i < program.length(); i++) {
			if (i > 0) { chartbarcolors.append(','); chartvalues.append(','); }
			chartbarcolors.append((period == i) ? "yellow" : "gray");
			chartvalues.append(values[program.charAt(i) - '0']);
		}

		// Row entries from 9 onward hold the day labels, indexed by day.
		SystemState.uiSet(serverName+"."+address+".program.pointer", "value", TEXT[language][9 + day] + " " + time + " " + value);
		SystemState.uiSet(serverName+"."+address+".program.chart", "values", chartvalues.toString());
		SystemState.uiSet(serverName+"."+address+".program.chart", "barcolors", chartbarcolors.toString());

		SystemState.uiSet(serverName+"."+address+".program.setpoint.min", "value", Double.toString(values[1]));
		SystemState.uiSet(serverName+"."+address+".program.setpoint.med", "value", Double.toString(values[2]));
		SystemState.uiSet(serverName+"."+address+".program.setpoint.max", "value", Double.toString(values[3]));
	}
	/**
	 * Same as dfctProgramDisplayRefresh, except that it calls readDF8RITProgram when read is set.
	 */
	private void df8ritProgramDisplayRefresh(boolean read, int address, int day, int period)
	{
		// values[0] is the bar height charted for periods without a setpoint, placed below the lowest setpoint
		final Double[] values = { 0.0, 0.0, 0.0, 0.0 };
		final Double[] sorted = { 0.0, 0.0, 0.0 };
		boolean winter = "winter".equals(SystemState.ioGet(serverName+".i"+address+".mode"));

		values[1] = sorted[0] = Double.parseDouble(SystemState.ioGet(serverName+".o"+address+".setpoint.temp.1")) / 10;
		values[2] = sorted[1] = Double.parseDouble(SystemState.ioGet(serverName+".o"+address+".setpoint.temp.2")) / 10;
		values[3] = sorted[2] = Double.parseDouble(SystemState.ioGet(serverName+".o"+address+".setpoint.temp.3")) / 10;
		Arrays.sort(sorted);
		values[0] = sorted[0] - ((sorted[2] - sorted[0]) / 4);

		if (read) readDF8RITProgram(false, address, day, winter);

		final String program = ioRead("o", address, (winter ? "program.winter." : "program.summer.") + day + ".memory");
		final String value = (program.charAt(period) == '0') ? TEXT[language][1] : Double.toString(Double.parseDouble(
			SystemState.ioGet(serverName+".o" + address + ".setpoint.temp."+(program.charAt(period) - '0'))) / 10);
		final String time = ((period / 2) > 9 ? (period / 2) : "0" + (period / 2)) + ((period % 2 == 0) ? ":00" : ":30");

		final StringBuffer chartbarcolors = new StringBuffer();
		final StringBuffer chartvalues = new StringBuffer();
		for (int i = 0; i < program.length(); i++) {
			if (i > 0) { chartbarcolors.append(','); chartvalues.append(','); }
			chartbarcolors.append((period == i) ? "yellow" : "gray");
			chartvalues.append(values[program.charAt(i) - '0']);
		}

		SystemState.uiSet(serverName+"."+address+".program.pointer", "value", TEXT[language][9 + day] + " " + time + " " + value);
		SystemState.uiSet(serverName+"."+address+".program.chart", "values", chartvalues.toString());
		SystemState.uiSet(serverName+"."+address+".program.chart", "barcolors", chartbarcolors.toString());

		SystemState.uiSet(serverName+"."+address+".program.setpoint.min", "value", Double.toString(values[1]));
		SystemState.uiSet(serverName+"."+address+".program.setpoint.med", "value", Double.toString(values[2]));
		SystemState.uiSet(serverName+"."+address+".program.setpoint.max", "value", Double.toString(values[3]));
	}
}
