/*
 * Turns dotted keypad command strings into writes of device output variables, chosen by the type
 * code of a registered output device. keypad splits the lower-cased command, looks up the Device
 * by the number in its first field, and branches on Device.type to handle setpoints, seasonal
 * mode, fan speed, dew-point limits and a weekly per-half-hour program editor. Current state is
 * read from "<serverName>.i<address>..." keys and new values are written to the matching ".o" keys
 * through SystemState. The program editor keeps its cursor (day, period) and edited day strings in
 * ioStore/ioRead memory until a "save" command pushes one day out with ioSet. Every path,
 * including any exception, returns the empty string, so the only effect is the writes.
 */
package com.raldabex;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;

class Domino {

	/**
	 * Describes one registered device: its bus address, the type code keypad switches on, a size
	 * and a direction flag.
	 */
	class Device {
		int		address;
		int		type;
		int		size;
		boolean	input;

		Device(int address, int type, int size, boolean input) {
			this.address = address;
			this.type = type;
			this.input = input;
			this.size = size;
		}
	}

	/**
	 * Prefix of every IO and UI key built here; keypad reads from "<serverName>.i..." and writes
	 * to "<serverName>.o...".
	 */
	private String						serverName;
	/**
	 * Registered output devices keyed by address; keypad ignores any command whose leading number
	 * is not a key here.
	 */
	private Hashtable<Integer, Device>	outputDevices	= new Hashtable<>();

	/**
	 * Commands look like "<address>.<field>[.<sub>...]", for example "12.fan.up" or
	 * "12.setpoint.temp.man.+". The result is always "", whether the command was applied, ignored
	 * or failed.
	 */
	public String keypad(String id) {
		// Lower-casing first lets "UP", "Winter" and the like match the lower-case literals
		// compared below.
		String key = id.toLowerCase();
		try {
			// The regex "[.]+" treats a run of dots as one separator, so "12..fan" splits like
			// "12.fan"; a leading dot gives an empty first part, parseInt throws and the catch
			// returns "".
			String[] parts = key.split("[.]+");
			int address = Integer.parseInt(parts[0]);
			// Unknown addresses are dropped silently rather than raising an error.
			if (!outputDevices.containsKey(address))
				return "";
			Device device = outputDevices.get(address);
			// Each case returns on its own; a type with no case reaches default and does nothing.
			switch (device.type) {
			// Single-value devices: "<a>.<v>" writes v straight to ".o<a>"; a command with no
			// second part throws on parts[1] and yields "".
			case 26: {
				SystemState.ioSet(serverName + ".o" + parts[0], parts[1]);
				return "";
			}
			// Here the second part picks a sub-key, so "<a>.<k>.<v>" writes v to ".o<a>.<k>".
			case 36:
			case 68: {
				SystemState.ioSet(serverName + ".o" + parts[0] + "." + parts[1], parts[2]);
				return "";
			}
			// Group with temperature setpoints, summer/winter mode, fan speed and a weekly
			// program; temperatures are integers on a 5-unit grid kept within 100..355.
			case 42:
			case 58:
			case 153:
			case 159:
			case 169:
			case 175: {
				if (parts[1].equals("setpoint")) {
					if (parts[2].equals("temp")) {
						// Four parts ("<a>.setpoint.temp.up|down") step whichever setpoint is
						// active and always write the result to the manual setpoint, switching the
						// device to "man".
						if (parts.length == 4) {
							String setpoint = SystemState.ioGet(serverName + ".i" + parts[0] + ".setpoint");
							// An active setpoint of "off" or "0" has no temperature of its own, so
							// the manual value is stepped instead.
							if (setpoint.equals("off") || setpoint.equals("0"))
								setpoint = "man";
							int current = Integer.parseInt(SystemState.ioGet(serverName + ".o" + parts[0]
									+ ".setpoint.temp." + setpoint));
							if (parts[3].equals("up")) {
								// Integer division snaps to the 5-grid before stepping: 212/5 =
								// 42, (42+1)*5 = 215; from 215 the result is 220. Going down, 212
								// gives (42-1)*5 = 205.
								int value = (current / 5 + 1) * 5;
								// Out-of-range steps are ignored, so at 355 "up" gives 360 and
								// nothing is written.
								if (value >= 100 && value <= 355) {
									SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.temp.man",
											Integer.toString(value));
									SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint", "man");
								}
								return "";
							} else
								if (parts[3].equals("down")) {
									int value = (current / 5 - 1) * 5;
									if (value >= 100 && value <= 355) {
										SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.temp.man",
												Integer.toString(value));
										SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint", "man");
										return "";
									}
									return "";
								}
							return "";
						} else {
							// Five or more parts: parts[3] names the setpoint ("man" or a number)
							// and parts[4] is up, down, +, - or a literal temperature.
							int current = Integer.parseInt(SystemState.ioGet(serverName + ".o" + parts[0]
									+ ".setpoint.temp." + parts[3]));
							int value = 0;
							// A literal that is not numeric throws NumberFormatException and the
							// catch returns "".
							if (parts[4].equals("up") || parts[4].equals("+"))
								value = (current / 5 + 1) * 5;
							else
								if (parts[4].equals("down") || parts[4].equals("-"))
									value = (current / 5 - 1) * 5;
								else
									value = Integer.parseInt(parts[4]);
							// The manual setpoint is written for any value in 100..355; a numbered
							// setpoint is written only when checkSetpointsSorted accepts it for
							// this address and index, and a non-numeric index throws into the
							// catch.
							if (value >= 100 && value <= 355)
								if ("man".equals(parts[3])) {
									SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.temp.man",
											Integer.toString(value));
									return "";
								} else
									if (checkSetpointsSorted(Integer.parseInt(parts[0]), Integer.parseInt(parts[3]),
											value))
										SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.temp."
												+ parts[3], Integer.toString(value));
							return "";
						}
					} else
						if (parts[2].equals("mode")) {
							// With no argument the setpoint mode cycles man -> off -> auto -> man,
							// starting from the current ".i" value; any other current value writes
							// nothing.
							if (parts.length == 3) {
								if ("man".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".setpoint.mode")))
									SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.mode", "off");
								else
									if ("auto"
											.equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".setpoint.mode")))
										SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.mode", "man");
									else
										if ("off".equals(
												SystemState.ioGet(serverName + ".i" + parts[0] + ".setpoint.mode")))
											SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.mode",
													"auto");
								return "";
							} else
								if (parts.length == 4)
									SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.mode", parts[3]);
							// With more than four parts nothing is written, but "" is still
							// returned.
							return "";
						} else {
							// Any other setpoint sub-field is written as given: "<a>.setpoint.x"
							// writes "x" to ".o<a>.setpoint".
							SystemState.ioSet(serverName + ".o" + parts[0] + "." + parts[1], parts[2]);
							return "";
						}
				} else if (parts[1].equals("mode")) {
					// A bare "<a>.mode" toggles summer and winter; an unset or other value leaves
					// the mode untouched.
					if (parts.length == 2) {
						if ("summer".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".mode")))
							SystemState.ioSet(serverName + ".o" + parts[0] + ".mode", "winter");
						else
							if ("winter".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".mode")))
								SystemState.ioSet(serverName + ".o" + parts[0] + ".mode", "summer");
						return "";
					} else {
						SystemState.ioSet(serverName + ".o" + parts[0] + "." + parts[1], parts[2]);
						return "";
					}
				}
				else if (parts[1].equals("fan")) {
					// A bare "<a>.fan" steps through the cycle off -> min -> med -> max -> auto ->
					// off.
					if (parts.length == 2) {
						String fan = SystemState.ioGet(serverName + ".i" + parts[0] + ".fan");
						// The "off" test must come before the auto test, so a stopped fan in auto
						// mode starts at "min" in manual instead of being forced off again.
						if ("off".equals(fan)) {
							SystemState.ioSet(serverName + ".o" + parts[0] + ".fan.mode", "man");
							SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "min");
							return "";
						} else
							if ("auto".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".fan.mode"))) {
								SystemState.ioSet(serverName + ".o" + parts[0] + ".fan.mode", "man");
								SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "off");
								return "";
							} else
								if ("min".equals(fan)) {
									SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "med");
									return "";
								} else
									if ("med".equals(fan)) {
										SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "max");
										return "";
									} else
										if ("max".equals(fan)) {
											SystemState.ioSet(serverName + ".o" + parts[0] + ".fan.mode", "auto");
											return "";
										}
					} else
						if (parts[2].equals("mode")) {
							// "<a>.fan.mode" swaps man and auto; "<a>.fan.mode.<v>" writes v as
							// given.
							if (parts.length == 3) {
								if ("man".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".fan.mode")))
									SystemState.ioSet(serverName + ".o" + parts[0] + ".fan.mode", "auto");
								else
									if ("auto".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".fan.mode")))
										SystemState.ioSet(serverName + ".o" + parts[0] + ".fan.mode", "man");
								return "";
							} else
								if (parts.length == 4)
									SystemState.ioSet(serverName + ".o" + parts[0] + ".fan.mode", parts[3]);
							return "";
						} else
							if (parts.length == 3)
								if (parts[2].equals("up") || parts[2].equals("+")) {
									String fan = SystemState.ioGet(serverName + ".i" + parts[0] + ".fan");
									if ("off".equals(fan)) {
										SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "min");
										return "";
									} else
										if ("min".equals(fan)) {
											SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "med");
											return "";
										} else
											if ("med".equals(fan)) {
												SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "max");
												return "";
											}
								} else
									if (parts[2].equals("down") || parts[2].equals("-")) {
										String fan = SystemState.ioGet(serverName + ".i" + parts[0] + ".fan");
										if ("min".equals(fan)) {
											SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "off");
											return "";
										} else
											if ("med".equals(fan)) {
												SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "min");
												return "";
											} else
												if ("max".equals(fan)) {
													SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "med");
													return "";
												}
									} else {
										// Any other third part is taken as a literal speed and
										// written unchanged; extra parts after it are ignored.
										SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", parts[2]);
										return "";
									}

					return "";
				} else
					if (parts[1].equals("program"))
						if (parts[2].equals("refresh")) {
							// "refresh" moves the program cursor to the current local day and
							// half-hour slot, rescales the chart and redraws it.
							Calendar cal = Calendar.getInstance();
							// program days run from 1 (Monday) to 7 (Sunday)
							int day;
							// Calendar numbers Sunday as 1; this remaps to Monday = 1 .. Sunday =
							// 7. DAY_OF_WEEK is always one of these seven, and the default only
							// gives day a definite value.
							switch (cal.get(Calendar.DAY_OF_WEEK)) {
							case Calendar.MONDAY:
								day = 1;
								break;
							case Calendar.TUESDAY:
								day = 2;
								break;
							case Calendar.WEDNESDAY: {
								day = 3;
								break;
							}
							case Calendar.THURSDAY: {
								day = 4;
								break;
							}
							case Calendar.FRIDAY: {
								day = 5;
								break;
							}
							case Calendar.SATURDAY: {
								day = 6;
								break;
							}
							case Calendar.SUNDAY:
								day = 7;
								break;
							default:
								day = 1;
							}
							// half-hour slot of the day, 0 to 47
							int period = 2 * cal.get(Calendar.HOUR_OF_DAY) + (cal.get(Calendar.MINUTE) < 30 ? 0 : 1);
							// At 14:45 the slot is 2*14 + 1 = 29; at 00:10 it is 0, so slots run
							// 0..47.
							ioStore("o", address, "program.day.memory", Integer.toString(day));
							ioStore("o", address, "program.period.memory", Integer.toString(period));
							// The three numbered setpoints are stored as integers and divided by
							// 10 here, so "205" becomes 20.5; a missing or non-numeric value
							// throws and nothing below runs.
							Double[] setpoints = new Double[3];
							setpoints[0] = Double
									.parseDouble(SystemState.ioGet(serverName + ".o" + address + ".setpoint.temp.1"))
									/ 10;
							setpoints[1] = Double
									.parseDouble(SystemState.ioGet(serverName + ".o" + address + ".setpoint.temp.2"))
									/ 10;
							setpoints[2] = Double
									.parseDouble(SystemState.ioGet(serverName + ".o" + address + ".setpoint.temp.3"))
									/ 10;
							// Sorting ascending makes index 0 the lowest and index 2 the highest,
							// whatever their numbering.
							Arrays.sort(setpoints);
							SystemState.uiSet(serverName + "." + address + ".program.chart", "bgcolor", "transparent");
							SystemState.uiSet(serverName + "." + address + ".program.chart", "drawaxis", "false");
							// The origin sits a third of the spread below the lowest setpoint: for
							// 18.0, 20.0, 21.5 it is 18.0 - 3.5/3 = 16.83..., and the value range
							// ends 0.1 above the highest, at 21.6.
							SystemState.uiSet(
									serverName + "." + address + ".program.chart",
									"origin",
									Double.toString(
											setpoints[0] - (setpoints[2] - setpoints[0]) / 3));
							SystemState.uiSet(
									serverName + "." + address + ".program.chart",
									"valuerange",
									(setpoints[0] - (setpoints[2] - setpoints[0]) / 3) + "," + (setpoints[2] + 0.1));
							// Types 42 and 58 redraw with df8ritProgramDisplayRefresh and the rest
							// of this group with dfctProgramDisplayRefresh; every program command
							// below makes the same choice.
							if (device.type != 42 && device.type != 58)
								dfctProgramDisplayRefresh(
										true, address, day, period);
							else
								df8ritProgramDisplayRefresh(
										true, address, day, period);
							return "";
						} else
							if (parts[2].equals("day")) {
								// "day" advances the edited day, wrapping Sunday (7) to Monday
								// (1), and puts the cursor back on slot 0.
								int day = Integer.parseInt(ioRead("o", Integer.parseInt(parts[0]), "program.day.memory"));
								day = day < 7 ? day + 1 : 1;
								ioStore("o", address, "program.day.memory", Integer.toString(day));
								ioStore("o", address, "program.period.memory", "0");
								if (device.type != 42 && device.type != 58)
									dfctProgramDisplayRefresh(
											true, address, day, 0);
								else
									df8ritProgramDisplayRefresh(
											true, address, day, 0);
								return "";
							} else
								if (parts[2].equals("left")) {
									int day = Integer
											.parseInt(ioRead("o", Integer.parseInt(parts[0]), "program.day.memory"));
									int period = Integer
											.parseInt(ioRead("o", Integer.parseInt(parts[0]), "program.period.memory"));
									// "left" moves one slot back, wrapping from 0 to 47 on the
									// same day; the day itself never changes.
									period = period > 0 ? period - 1 : 47;
									ioStore("o", address, "program.period.memory", Integer.toString(period));
									if (device.type != 42
											&& device.type != 58)
										dfctProgramDisplayRefresh(
												false, address, day, period);
									else
										df8ritProgramDisplayRefresh(
												false, address, day, period);
									return "";
								} else
									if (parts[2].equals("setpoint")) {
										// The season comes from the device's ".i" mode: exactly
										// "winter" picks the winter programs, anything else, unset
										// included, the summer ones.
										boolean winter = "winter"
												.equals(SystemState.ioGet(serverName + ".i" + address + ".mode"));
										int day = Integer
												.parseInt(ioRead("o", Integer.parseInt(parts[0]), "program.day.memory"));
										int period = Integer.parseInt(
												ioRead("o", Integer.parseInt(parts[0]), "program.period.memory"));
										String program = ioRead(
												"o", address,
												(winter ? "program.winter" : "program.summer") + "." + day + ".memory");
										// cycle the period's setpoint digit 0..3
										int setpoint = program.charAt(period) - '0';
										// Each character of the day string is one slot's setpoint
										// digit; the digit at the cursor cycles 0 -> 1 -> 2 -> 3
										// -> 0, so '3' becomes '0'. A string shorter than period+1
										// throws and the catch returns "".
										StringBuffer sb = new StringBuffer(program);
										sb.setCharAt(period, (char) ('0' + (setpoint < 3 ? setpoint + 1 : 0)));
										program = sb.toString();
										ioStore(
												"o", address,
												(winter ? "program.winter" : "program.summer") + "." + day + ".memory",
												program);
										if (device.type != 42
												&& device.type != 58)
											dfctProgramDisplayRefresh(
													false, address, day, period);
										else
											df8ritProgramDisplayRefresh(
													false, address, day, period);
										return "";
									} else
										if (parts[2].equals("right")) {
											int day = Integer.parseInt(
													ioRead("o", Integer.parseInt(parts[0]), "program.day.memory"));
											int period = Integer.parseInt(
													ioRead("o", Integer.parseInt(parts[0]), "program.period.memory"));
											// "right" moves one slot forward, wrapping from 47
											// back to 0 on the same day.
											period = period < 47 ? period + 1 : 0;
											ioStore("o", address, "program.period.memory", Integer.toString(period));
											if (device.type != 42
													&& device.type != 58)
												dfctProgramDisplayRefresh(
														false, address, day, period);
											else
												df8ritProgramDisplayRefresh(
														false, address, day, period);
											return "";
										} else
											if (parts[2].equals("copy")) {
												// "copy" duplicates the current day's program onto
												// the next day for the active season and then moves
												// the cursor there, so repeated copies spread one
												// day across the week; Sunday copies onto Monday.
												boolean winter = "winter"
														.equals(SystemState.ioGet(serverName + ".i" + address + ".mode"));
												int day = Integer.parseInt(ioRead(
														"o", Integer.parseInt(parts[0]), "program.day.memory"));
												String program = ioRead(
														"o", address,
														(winter ? "program.winter" : "program.summer") + "." + day
																+ ".memory");
												day = day < 7 ? day + 1 : 1;
												ioStore(
														"o", address,
														(winter ? "program.winter" : "program.summer") + "." + day
																+ ".memory",
														program);
												ioStore("o", address, "program.day.memory", Integer.toString(day));
												ioStore("o", address, "program.period.memory", "0");
												if (device.type != 42
														&& device.type != 58)
													dfctProgramDisplayRefresh(
															false, address, day, 0);
												else
													df8ritProgramDisplayRefresh(
															false, address, day, 0);
												return "";
											} else
												if (parts[2].equals("save")) {
													// "save" is the only program command that writes to
													// the device: it sends the edited string for the
													// current day and season to
													// ".o<a>.program.<season>.<day>"; the other commands
													// only change memory and the display.
													boolean winter = "winter"
															.equals(SystemState
																	.ioGet(serverName + ".i" + address + ".mode"));
													int day = Integer.parseInt(ioRead(
															"o", Integer.parseInt(parts[0]), "program.day.memory"));
													String program = ioRead(
															"o", address,
															(winter ? "program.winter" : "program.summer") + "." + day
																	+ ".memory");
													SystemState.ioSet(
															serverName + ".o" + address
																	+ (winter ? ".program.winter."
																			: ".program.summer.")
																	+ day,
															program);
													return "";
												}
				// Unrecognised "program" sub-commands and unmatched fields end here without a
				// write.
				return "";
			}
			case 89:
			case 105: {
				// Group whose setpoints are named comfort, eco and limit; stepped or out-of-range
				// values are clamped into 100..355 instead of being dropped.
				if (parts[1].equals("setpoint")) {
					if (parts[2].equals("temp")) {
						// If the active setpoint is neither comfort nor eco, the device is
						// switched to comfort first, and that setpoint is the one adjusted.
						String setpoint = SystemState.ioGet(serverName + ".i" + parts[0] + ".setpoint");
						if (setpoint.equals("comfort") || setpoint.equals("eco")) {
						} else {
							SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint", "comfort");
							setpoint = "comfort";
						}
						// Only "up" and "down" are accepted here; any other fourth part leaves
						// value at -1, the marker for "write nothing".
						if (parts.length == 4) {
							int current = Integer.parseInt(SystemState.ioGet(serverName + ".o" + parts[0]
									+ ".setpoint.temp." + setpoint));
							int value = -1;
							if (parts[3].equals("up"))
								value = (current / 5 + 1) * 5;
							else
								if (parts[3].equals("down"))
									value = (current / 5 - 1) * 5;
							// Clamping example: at 100, "down" gives 95, which is written as 100;
							// at 355, "up" gives 360, written as 355.
							if (value >= 0 && value < 100) {
								SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.temp." + setpoint, "100");
								return "";
							} else
								if (value > 355) {
									SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.temp." + setpoint,
											"355");
									return "";
								} else
									if (value != -1)
										SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.temp." + setpoint,
												Integer.toString(value));
							return "";
						} else {
							// Index mapping: 1 -> comfort, 2 -> eco, "man" -> limit; any other
							// index returns at once with no write.
							if (parts[3].equals("1"))
								setpoint = "comfort";
							else
								if (parts[3].equals("2"))
									setpoint = "eco";
								else
									if (parts[3].equals("man"))
										setpoint = "limit";
									else
										return "";
							int current = Integer.parseInt(
									SystemState.ioGet(serverName + ".o" + parts[0] + ".setpoint.temp." + setpoint));
							int value = -1;
							if (parts[4].equals("up") || parts[4].equals("+"))
								value = (current / 5 + 1) * 5;
							else
								if (parts[4].equals("down") || parts[4].equals("-"))
									value = (current / 5 - 1) * 5;
								else
									value = Integer.parseInt(parts[4]);
							if (value >= 0 && value < 100) {
								SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.temp." + setpoint, "100");
								return "";
							} else
								if (value > 355) {
									SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.temp." + setpoint,
											"355");
									return "";
								} else
									if (value != -1)
										SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.temp." + setpoint,
												Integer.toString(value));
							return "";
						}
					} else
						if (parts[2].equals("mode")) {
							if (parts.length == 3) {
								if ("eco".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".setpoint")))
									SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint", "off");
								else
									if ("comfort"
											.equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".setpoint")))
										SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint", "eco");
									else
										if ("off".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".setpoint")))
											SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint", "comfort");
								return "";
							} else
								if (parts.length == 4)
									SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint", parts[3]);
							return "";
						} else {
							SystemState.ioSet(serverName + ".o" + parts[0] + "." + parts[1], parts[2]);
							return "";
						}
				} else if (parts[1].equals("mode")) {
					if (parts.length == 2) {
						if ("summer".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".mode")))
							SystemState.ioSet(serverName + ".o" + parts[0] + ".mode", "winter");
						else
							if ("winter".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".mode")))
								SystemState.ioSet(serverName + ".o" + parts[0] + ".mode", "summer");
						return "";
					} else {
						SystemState.ioSet(serverName + ".o" + parts[0] + "." + parts[1], parts[2]);
						return "";
					}
				}
				return "";
			}
			// Like type 26, "<a>.<v>" writes v straight to ".o<a>".
			case 90: {
				SystemState.ioSet(serverName + ".o" + parts[0], parts[1]);
				return "";
			}
			// Same commands as the 89/105 group plus fan control and dew-point limits; here the
			// four-part form also takes a literal temperature.
			case 170:
			case 186: {
				if (parts[1].equals("setpoint")) {
					if (parts[2].equals("temp")) {
						String setpoint = SystemState.ioGet(serverName + ".i" + parts[0] + ".setpoint");
						if (setpoint.equals("comfort") || setpoint.equals("eco")) {
						} else {
							SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint", "comfort");
							setpoint = "comfort";
						}
						if (parts.length == 4) {
							int current = Integer.parseInt(SystemState.ioGet(serverName + ".o" + parts[0]
									+ ".setpoint.temp." + setpoint));
							int value = -1;
							if (parts[3].equals("up"))
								value = (current / 5 + 1) * 5;
							else
								if (parts[3].equals("down"))
									value = (current / 5 - 1) * 5;
								else
									value = Integer.parseInt(parts[3]);
							if (value >= 0 && value < 100) {
								SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.temp." + setpoint, "100");
								return "";
							} else
								if (value > 355) {
									SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.temp." + setpoint,
											"355");
									return "";
								} else
									if (value != -1)
										SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.temp." + setpoint,
												Integer.toString(value));
							return "";
						} else {
							// An unknown index uses break, which leaves the switch and reaches the
							// return after it, so the result is still "".
							if (parts[3].equals("1"))
								setpoint = "comfort";
							else
								if (parts[3].equals("2"))
									setpoint = "eco";
								else
									if (parts[3].equals("man"))
										setpoint = "limit";
									else
										break;
							int current = Integer.parseInt(
									SystemState.ioGet(serverName + ".o" + parts[0] + ".setpoint.temp." + setpoint));
							int value = -1;
							if (parts[4].equals("up") || parts[4].equals("+"))
								value = (current / 5 + 1) * 5;
							else
								if (parts[4].equals("down") || parts[4].equals("-"))
									value = (current / 5 - 1) * 5;
								else
									value = Integer.parseInt(parts[4]);
							// Unlike the four-part form, this path does not clamp: values 0..354
							// are written and anything else is dropped, so 355 itself is rejected
							// here.
							if (value >= 0 && value < 355)
								SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.temp." + setpoint,
										Integer.toString(value));
							return "";
						}
					} else
						if (parts[2].equals("mode")) {
							if (parts.length == 3) {
								if ("eco".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".setpoint")))
									SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint", "off");
								else
									if ("comfort".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".setpoint")))
										SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint", "eco");
									else
										if ("off".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".setpoint")))
											SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint", "comfort");
								return "";
							} else
								if (parts.length == 4)
									SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint", parts[3]);
							return "";
						} else {
							SystemState.ioSet(serverName + ".o" + parts[0] + "." + parts[1], parts[2]);
							return "";
						}
				} else if (parts[1].equals("mode")) {
					if (parts.length == 2) {
						if ("summer".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".mode")))
							SystemState.ioSet(serverName + ".o" + parts[0] + ".mode", "winter");
						else
							if ("winter".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".mode")))
								SystemState.ioSet(serverName + ".o" + parts[0] + ".mode", "summer");
						return "";
					} else {
						SystemState.ioSet(serverName + ".o" + parts[0] + "." + parts[1], parts[2]);
						return "";
					}
				}
				else if (parts[1].equals("fan")) {
					if (parts.length == 2) {
						String fan = SystemState.ioGet(serverName + ".i" + parts[0] + ".fan");
						if ("off".equals(fan)) {
							SystemState.ioSet(serverName + ".o" + parts[0] + ".fan.mode", "man");
							SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "min");
							return "";
						} else
							if ("auto".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".fan.mode"))) {
								SystemState.ioSet(serverName + ".o" + parts[0] + ".fan.mode", "man");
								SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "off");
								return "";
							} else
								if ("min".equals(fan)) {
									SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "med");
									return "";
								} else
									if ("med".equals(fan)) {
										SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "max");
										return "";
									} else
										if ("max".equals(fan)) {
											SystemState.ioSet(serverName + ".o" + parts[0] + ".fan.mode", "auto");
											return "";
										}
					} else
						if (parts[2].equals("mode")) {
							if (parts.length == 3) {
								if ("man".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".fan.mode")))
									SystemState.ioSet(serverName + ".o" + parts[0] + ".fan.mode", "auto");
								else
									if ("auto".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".fan.mode")))
										SystemState.ioSet(serverName + ".o" + parts[0] + ".fan.mode", "man");
								return "";
							} else
								if (parts.length == 4)
									SystemState.ioSet(serverName + ".o" + parts[0] + ".fan.mode", parts[3]);
							return "";
						} else
							if (parts.length == 3)
								if (parts[2].equals("up") || parts[2].equals("+")) {
									String fan = SystemState.ioGet(serverName + ".i" + parts[0] + ".fan");
									if ("off".equals(fan)) {
										SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "min");
										return "";
									} else
										if ("min".equals(fan)) {
											SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "med");
											return "";
										} else
											if ("med".equals(fan)) {
												SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "max");
												return "";
											}
								} else
									if (parts[2].equals("down") || parts[2].equals("-")) {
										String fan = SystemState.ioGet(serverName + ".i" + parts[0] + ".fan");
										if ("min".equals(fan)) {
											SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "off");
											return "";
										} else
											if ("med".equals(fan)) {
												SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "min");
												return "";
											} else
												if ("max".equals(fan)) {
													SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "med");
													return "";
												}
									} else {
										SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", parts[2]);
										return "";
									}

					return "";
				} else
					if (parts[1].equals("dewpoint"))
						if (parts[2].equals("limit"))
							if ((parts[3].equals("1")) || (parts[3].equals("2"))) {
								// "<a>.dewpoint.limit.<1|2>.<step or value>" adjusts one of two
								// limits; a stored or requested "off" counts as 0, so "up" from
								// off gives (0/5+1)*5 = 5.
								String vs = SystemState.ioGet(serverName + ".o" + parts[0] + ".dewpoint.limit." + parts[3]);
								int current = vs.equalsIgnoreCase("off") ? 0 : Integer.parseInt(vs);
								int value;
								if (parts[4].equals("up") || parts[4].equals("+"))
									value = (current / 5 + 1) * 5;
								else
									if (parts[4].equals("down") || parts[4].equals("-"))
										value = (current / 5 - 1) * 5;
									else
										value = parts[4].equalsIgnoreCase("off") ? 0 : Integer.parseInt(parts[4]);
								// Only 0..354 is written, so turning a limit "off" stores "0", not
								// "off".
								if (value >= 0 && value < 355) {
									SystemState.ioSet(
											serverName + ".o" + parts[0] + ".dewpoint.limit." + parts[3],
											Integer.toString(value));
									return "";
								}
							}
				return "";
			}
			// Device types with no case here are registered but accept no keypad commands.
			default:
				return "";
			}
			// Reached only through the break at the unknown setpoint index of types 170/186.
			return "";
		} catch (Exception e) {
			return "";
		}
	}

}
