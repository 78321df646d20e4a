package plugins.wsmeasure;

import com.raldabex.Modbus;

import java.io.IOException;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * This class implements the charge stations Modbus protocol.
 *
 */
public class CS {
	
	/* Delay in ms between consecutive requests to the station */
	static final int REQSPREADTIME = 100;
	
	/* Password to unlock registers. */
	private static final byte[] PASSWORD = { 'X', 'X', 'X', 'X' };
	
	/**
	 * Read station status: power and mode, general and charge errors.
	 * @return Hashtable with all the information.
	 * @throws IOException If the connections fails or agent can't be reached.
	 */
	public static Hashtable<String, String> readStationState(SensorCache sensor) throws IOException {
		Hashtable<String, String> values = new Hashtable<String,String>();
		byte[] data;
		
		try {
			data = Modbus.readDiscreteInputs(sensor.gatewayaddress, sensor.address, 0xB000, 2);
			if (data[0] != 2) throw new IOException();
			
			values.put("power", (data[2] & 0x01) != 0 ? "1" : "0");
			values.put("mode", (data[2] & 0x02) != 0 ? "1" : "0");
			
			Thread.sleep(REQSPREADTIME);
			
			data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, 0xB000, 2);
			if (data[0] != 4) throw new IOException();
			
			values.put("generr", (data[3] & 0x01) != 0 ? "1" : "0");
			values.put("chgerr", (data[5] & 0x30) != 0 ? "1" : "0");
			
		} catch (Exception e) {
			throw new IOException();
		}
		
		return values;
	}
	
	/**
	 * Read charge status, energy information and current level.
	 * @param formatted If formatted strings instead of only integer.
	 * @return Hashtable with all the information.
	 * @throws IOException If the connections fails or agent can't be reached.
	 */
	public static Hashtable<String, String> readStationCharge(SensorCache sensor, boolean formatted) throws IOException {
		switch (sensor.modelid) {
		case 96: return readStationCharge96(sensor, formatted);
		case 98: return readStationCharge98(sensor, formatted);
		case 99: return readStationCharge99(sensor, formatted);
		case 105: return readStationCharge105(sensor, formatted);
		default: return readStationChargeLegacy(sensor, formatted);
		}
	}
	
	/**
	 * Read charge status, energy information and current level in legacy devices.
	 * @param formatted If formatted strings instead of only integer.
	 * @return Hashtable with all the information.
	 * @throws IOException If the connections fails or agent can't be reached.
	 */
	public static Hashtable<String, String> readStationChargeLegacy(SensorCache sensor, boolean formatted) throws IOException {
		Hashtable<String, String> values = new Hashtable<String,String>();
		byte[] data;
		boolean plugged;
		int side = CS.sensorToSideNumber(sensor);
		
		try {
			data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, side == 1 ? 0xBC00 : 0xBE00, 1);
			if (data[0] != 4) throw new IOException();
			
			if ((data[3] & 0x04) != 0) { values.put("plug", "ev"); plugged = true; }
			else if ((data[3] & 0x40) != 0) { values.put("plug", "dom"); plugged = true; }
			else { values.put("plug", "none"); plugged = false; }
			
			Thread.sleep(REQSPREADTIME);
			
			data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, 0xB000, 2);
			if (data[0] != 4) throw new IOException();
			
			if (side == 1)
			{
				values.put("chgreq", (data[3] & 0x02) == 0 ? "false" : "true");
				
				if ((data[3] & 0x08) != 0) values.put("status", "charge");
				else if ((data[3] & 0x10) != 0) values.put("status", "wait");
				else values.put("status", plugged ? "idle" : "available");
				
				values.put("errors", (data[5] & 0x10) != 0 || (data[3] & 0x01) != 0 ? "1" : "0");
			}
			else
			{
				values.put("chgreq", (data[3] & 0x20) == 0 ? "false" : "true");
				
				if ((data[3] & 0x80) != 0) values.put("status", "charge");
				else if ((data[2] & 0x01) != 0) values.put("status", "wait");
				else values.put("status", plugged ? "idle" : "available");
				
				values.put("errors", (data[5] & 0x20) != 0 || (data[3] & 0x01) != 0 ? "1" : "0");
			}
			
			Thread.sleep(REQSPREADTIME);
			
			data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, side == 1 ? 0xBC03 : 0xBE03, 9);
			if (data[0] != 4) throw new IOException();
			
			if (formatted)
			{
				values.put("instcurrent", numberFormat(decodeInteger(data, 2, 2, false).intValue(), 4, 2, false));
				values.put("avgcurrent", numberFormat(decodeInteger(data, 4, 2, false).intValue(), 4, 2, false));
				values.put("peakcurrent", numberFormat(decodeInteger(data, 6, 2, false).intValue(), 4, 2, false));
				values.put("chgtime", timeFormat(decodeInteger(data, 8, 4, false).longValue()));
				values.put("idletime", timeFormat(decodeInteger(data, 12, 4, false).longValue()));
				values.put("waitingtime", timeFormat(decodeInteger(data, 16, 4, false).longValue()));
			}
			else
			{
				values.put("instcurrent", Integer.toString(decodeInteger(data, 2, 2, false).intValue()));
				values.put("avgcurrent", Integer.toString(decodeInteger(data, 4, 2, false).intValue()));
				values.put("peakcurrent", Integer.toString(decodeInteger(data, 6, 2, false).intValue()));
				values.put("chgtime", Long.toString(decodeInteger(data, 8, 4, false).longValue()));
				values.put("idletime", Long.toString(decodeInteger(data, 12, 4, false).longValue()));
				values.put("waitingtime", Long.toString(decodeInteger(data, 16, 4, false).longValue()));
			}
			
		} catch (Exception e) {
			throw new IOException();
		}
		
		return values;
	}
	
	/**
	 * Read charge status, energy information and current level for model 96.
	 * @param formatted If formatted strings instead of only integer.
	 * @return Hashtable with all the information.
	 * @throws IOException If the connections fails or agent can't be reached.
	 */
	public static Hashtable<String, String> readStationCharge96(SensorCache sensor, boolean formatted) throws IOException {
		Hashtable<String, String> values = new Hashtable<String,String>();
		byte[] data;
		boolean plugged;
		
		try {
			Thread.sleep(REQSPREADTIME);
			
			data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, 0xB000, 2);
			if (data[0] != 4) throw new IOException();
			
			if ((data[2] & 0x02) != 0) { values.put("plug", "ev"); plugged = true; }
			else { values.put("plug", "none"); plugged = false; }

			values.put("chgreq", (data[3] & 0x02) == 0 ? "false" : "true");
	
			if ((data[3] & 0x04) != 0) values.put("status", "charge");
			else if ((data[3] & 0x08) != 0) values.put("status", "wait");
			else values.put("status", plugged ? "idle" : "available");
			
			values.put("errors", (data[5] & 0x10) != 0 || (data[5] & 0x20) != 0 || (data[3] & 0x01) != 0 ? "1" : "0");
			
			Thread.sleep(REQSPREADTIME);
			
			data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, 0xB012, 0xF);
			if (data[0] != 4) throw new IOException();
			
			if (formatted)
			{
				values.put("instcurrent", numberFormat(decodeInteger(data, 2, 2, false).intValue(), 4, 2, false));
				values.put("avgcurrent", numberFormat(decodeInteger(data, 8, 2, false).intValue(), 4, 2, false));
				values.put("peakcurrent", numberFormat(decodeInteger(data, 14, 2, false).intValue(), 4, 2, false));
				values.put("chgtime", timeFormat(decodeInteger(data, 20, 4, false).longValue()));
				values.put("idletime", timeFormat(decodeInteger(data, 24, 4, false).longValue()));
				values.put("waitingtime", timeFormat(decodeInteger(data, 28, 4, false).longValue()));
			}
			else
			{
				values.put("instcurrent", Integer.toString(decodeInteger(data, 2, 2, false).intValue()));
				values.put("avgcurrent", Integer.toString(decodeInteger(data, 8, 2, false).intValue()));
				values.put("peakcurrent", Integer.toString(decodeInteger(data, 14, 2, false).intValue()));
				values.put("chgtime", Long.toString(decodeInteger(data, 20, 4, false).longValue()));
				values.put("idletime", Long.toString(decodeInteger(data, 24, 4, false).longValue()));
				values.put("waitingtime", Long.toString(decodeInteger(data, 28, 4, false).longValue()));
			}
			
			Thread.sleep(REQSPREADTIME);
			
			data = Modbus.readCoils(sensor.gatewayaddress, sensor.address, 0xB008, 2);
			if (data[0] != 1) throw new IOException();
			
			switch (data[2] & 0x03)
			{
			case 0: values.put("chglevel", "100"); break;
			case 1: values.put("chglevel", Integer.toString(user.greenUpCurrentFirstReduction)); break;
			default: values.put("chglevel", Integer.toString(user.greenUpCurrentSecondReduction)); break;
			}
			
			values.put("mode", ChargeController.chargeCache.get(sensor.sensorid).priority ? "priority" : "normal");
			
		} catch (Exception e) {
			throw new IOException();
		}

		return values;
	}
	
	/**
	 * Read charge status, energy information and current level for model 98.
	 * @param formatted If formatted strings instead of only integer.
	 * @return Hashtable with all the information.
	 * @throws IOException If the connections fails or agent can't be reached.
	 */
	public static Hashtable<String, String> readStationCharge98(SensorCache sensor, boolean formatted) throws IOException {
		Hashtable<String, String> values = new Hashtable<String,String>();
		byte[] data;
		boolean plugged;
		
		try {
			Thread.sleep(REQSPREADTIME);
			
			data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, 0xB000, 2);
			if (data[0] != 4) throw new IOException();
			
			if ((data[2] & 0x02) != 0) { values.put("plug", "ev"); plugged = true; }
			else { values.put("plug", "none"); plugged = false; }

			values.put("chgreq", (data[3] & 0x02) == 0 ? "false" : "true");
	
			if ((data[3] & 0x04) != 0) values.put("status", "charge");
			else if ((data[3] & 0x08) != 0) values.put("status", "wait");
			else values.put("status", plugged ? "idle" : "available");
			
			values.put("errors", (data[5] & 0x10) != 0 || (data[5] & 0x20) != 0 || (data[3] & 0x01) != 0 ? "1" : "0");
			
			Thread.sleep(REQSPREADTIME);
			
			data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, 0xB012, 0xF);
			if (data[0] != 4) throw new IOException();
			
			if (formatted)
			{
				values.put("instcurrent", numberFormat(decodeInteger(data, 2, 2, false).intValue() + decodeInteger(data, 4, 2, false).intValue() + decodeInteger(data, 6, 2, false).intValue(), 4, 2, false));
				values.put("avgcurrent", numberFormat(decodeInteger(data, 8, 2, false).intValue() + decodeInteger(data, 10, 2, false).intValue() + decodeInteger(data, 12, 2, false).intValue(), 4, 2, false));
				values.put("peakcurrent", numberFormat(decodeInteger(data, 14, 2, false).intValue() + decodeInteger(data, 16, 2, false).intValue() + decodeInteger(data, 18, 2, false).intValue(), 4, 2, false));
				values.put("chgtime", timeFormat(decodeInteger(data, 20, 4, false).longValue()));
				values.put("idletime", timeFormat(decodeInteger(data, 24, 4, false).longValue()));
				values.put("waitingtime", timeFormat(decodeInteger(data, 28, 4, false).longValue()));
			}
			else
			{
				values.put("instcurrent", Integer.toString(decodeInteger(data, 2, 2, false).intValue() + decodeInteger(data, 4, 2, false).intValue() + decodeInteger(data, 6, 2, false).intValue()));
				values.put("avgcurrent", Integer.toString(decodeInteger(data, 8, 2, false).intValue() + decodeInteger(data, 10, 2, false).intValue() + decodeInteger(data, 12, 2, false).intValue()));
				values.put("peakcurrent", Integer.toString(decodeInteger(data, 14, 2, false).intValue() + decodeInteger(data, 16, 2, false).intValue() + decodeInteger(data, 18, 2, false).intValue()));
				values.put("chgtime", Long.toString(decodeInteger(data, 20, 4, false).longValue()));
				values.put("idletime", Long.toString(decodeInteger(data, 24, 4, false).longValue()));
				values.put("waitingtime", Long.toString(decodeInteger(data, 28, 4, false).longValue()));
			}
			
			Thread.sleep(REQSPREADTIME);
			
			data = Modbus.readCoils(sensor.gatewayaddress, sensor.address, 0xB008, 2);
			if (data[0] != 1) throw new IOException();
			
			switch (data[2] & 0x03)
			{
			case 0: values.put("chglevel", "100"); break;
			case 1: values.put("chglevel", Integer.toString(user.greenUpCurrentFirstReduction)); break;
			default: values.put("chglevel", Integer.toString(user.greenUpCurrentSecondReduction)); break;
			}
			
			values.put("mode", ChargeController.chargeCache.get(sensor.sensorid).priority ? "priority" : "normal");
			
		} catch (Exception e) {
			throw new IOException();
		}

		return values;
	}
	
	/**
	 * Read charge status, energy information and current level for model 99.
	 * @param formatted If formatted strings instead of only integer.
	 * @return Hashtable with all the information.
	 * @throws IOException If the connections fails or agent can't be reached.
	 */
	public static Hashtable<String, String> readStationCharge99(SensorCache sensor, boolean formatted) throws IOException {
		Hashtable<String, String> values = new Hashtable<String,String>();
		byte[] data;
		boolean plugged, ev;
		
		try {
			Thread.sleep(REQSPREADTIME);
			
			data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, 0xB000, 2);
			if (data[0] != 4) throw new IOException();
			
			if ((data[2] & 0x02) != 0) { values.put("plug", "ev"); plugged = true; ev = true; }
			else if ((data[2] & 0x20) != 0) { values.put("plug", "dom"); plugged = true; ev = false; }
			else { values.put("plug", "none"); plugged = false; ev = false; }

			values.put("chgreq", (data[3] & 0x02) == 0 ? "false" : "true");
	
			if ((data[3] & 0x04) != 0) values.put("status", "charge");
			else if ((data[3] & 0x08) != 0) values.put("status", "wait");
			else values.put("status", plugged ? "idle" : "available");
			
			values.put("errors", (data[5] & 0x10) != 0 || (data[5] & 0x20) != 0 || (data[3] & 0x01) != 0 ? "1" : "0");
			
			Thread.sleep(REQSPREADTIME);
			
			data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, 0xB012, 0xF);
			if (data[0] != 4) throw new IOException();
			
			if (formatted)
			{
				values.put("instcurrent", numberFormat(decodeInteger(data, 2, 2, false).intValue(), 4, 2, false));
				values.put("avgcurrent", numberFormat(decodeInteger(data, 8, 2, false).intValue(), 4, 2, false));
				values.put("peakcurrent", numberFormat(decodeInteger(data, 14, 2, false).intValue(), 4, 2, false));
				values.put("chgtime", timeFormat(decodeInteger(data, 20, 4, false).longValue()));
				values.put("idletime", timeFormat(decodeInteger(data, 24, 4, false).longValue()));
				values.put("waitingtime", timeFormat(decodeInteger(data, 28, 4, false).longValue()));
			}
			else
			{
				values.put("instcurrent", Integer.toString(decodeInteger(data, 2, 2, false).intValue()));
				values.put("avgcurrent", Integer.toString(decodeInteger(data, 8, 2, false).intValue()));
				values.put("peakcurrent", Integer.toString(decodeInteger(data, 14, 2, false).intValue()));
				values.put("chgtime", Long.toString(decodeInteger(data, 20, 4, false).longValue()));
				values.put("idletime", Long.toString(decodeInteger(data, 24, 4, false).longValue()));
				values.put("waitingtime", Long.toString(decodeInteger(data, 28, 4, false).longValue()));
			}
			
			if (ev)
			{
				Thread.sleep(REQSPREADTIME);
				
				data = Modbus.readCoils(sensor.gatewayaddress, sensor.address, 0xB008, 2);
				if (data[0] != 1) throw new IOException();
				
				switch (data[2] & 0x03)
				{
				case 0: values.put("chglevel", "100"); break;
				case 1: values.put("chglevel", Integer.toString(user.greenUpCurrentFirstReduction)); break;
				default: values.put("chglevel", Integer.toString(user.greenUpCurrentSecondReduction)); break;
				}
			}
			else
			{
				values.put("chglevel", "100");
			}
			
			values.put("mode", ChargeController.chargeCache.get(sensor.sensorid).priority ? "priority" : "normal");
			
		} catch (Exception e) {
			throw new IOException();
		}

		return values;
	}
	
	/**
	 * Read charge status, energy information and current level for model 105.
	 * @param formatted If formatted strings instead of only integer.
	 * @return Hashtable with all the information.
	 * @throws IOException If the connections fails or agent can't be reached.
	 */
	public static Hashtable<String, String> readStationCharge105(SensorCache sensor, boolean formatted) throws IOException {
		Hashtable<String, String> values = new Hashtable<String,String>();
		byte[] data;
		boolean plugged, ev;
		
		try {
			Thread.sleep(REQSPREADTIME);
			
			data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, 0xB000, 2);
			if (data[0] != 4) throw new IOException();
			
			if ((data[2] & 0x02) != 0) { values.put("plug", "ev"); plugged = true; ev = true; }
			else if ((data[2] & 0x20) != 0) { values.put("plug", "dom"); plugged = true; ev = false; }
			else { values.put("plug", "none"); plugged = false; ev = false; }

			values.put("chgreq", (data[3] & 0x02) == 0 ? "false" : "true");
	
			if ((data[3] & 0x04) != 0) values.put("status", "charge");
			else if ((data[3] & 0x08) != 0) values.put("status", "wait");
			else values.put("status", plugged ? "idle" : "available");
			
			values.put("errors", (data[5] & 0x10) != 0 || (data[5] & 0x20) != 0 || (data[3] & 0x01) != 0 ? "1" : "0");
			
			Thread.sleep(REQSPREADTIME);
			
			data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, 0xB012, 0xF);
			if (data[0] != 4) throw new IOException();
			
			if (formatted)
			{
				values.put("instcurrent", numberFormat(decodeInteger(data, 2, 2, false).intValue() + decodeInteger(data, 4, 2, false).intValue() + decodeInteger(data, 6, 2, false).intValue(), 4, 2, false));
				values.put("avgcurrent", numberFormat(decodeInteger(data, 8, 2, false).intValue() + decodeInteger(data, 10, 2, false).intValue() + decodeInteger(data, 12, 2, false).intValue(), 4, 2, false));
				values.put("peakcurrent", numberFormat(decodeInteger(data, 14, 2, false).intValue() + decodeInteger(data, 16, 2, false).intValue() + decodeInteger(data, 18, 2, false).intValue(), 4, 2, false));
				values.put("chgtime", timeFormat(decodeInteger(data, 20, 4, false).longValue()));
				values.put("idletime", timeFormat(decodeInteger(data, 24, 4, false).longValue()));
				values.put("waitingtime", timeFormat(decodeInteger(data, 28, 4, false).longValue()));
			}
			else
			{
				values.put("instcurrent", Integer.toString(decodeInteger(data, 2, 2, false).intValue() + decodeInteger(data, 4, 2, false).intValue() + decodeInteger(data, 6, 2, false).intValue()));
				values.put("avgcurrent", Integer.toString(decodeInteger(data, 8, 2, false).intValue() + decodeInteger(data, 10, 2, false).intValue() + decodeInteger(data, 12, 2, false).intValue()));
				values.put("peakcurrent", Integer.toString(decodeInteger(data, 14, 2, false).intValue() + decodeInteger(data, 16, 2, false).intValue() + decodeInteger(data, 18, 2, false).intValue()));
				values.put("chgtime", Long.toString(decodeInteger(data, 20, 4, false).longValue()));
				values.put("idletime", Long.toString(decodeInteger(data, 24, 4, false).longValue()));
				values.put("waitingtime", Long.toString(decodeInteger(data, 28, 4, false).longValue()));
			}
			
			if (ev)
			{
				Thread.sleep(REQSPREADTIME);
				
				data = Modbus.readCoils(sensor.gatewayaddress, sensor.address, 0xB008, 2);
				if (data[0] != 1) throw new IOException();
				
				switch (data[2] & 0x03)
				{
				case 0: values.put("chglevel", "100"); break;
				case 1: values.put("chglevel", Integer.toString(user.greenUpCurrentFirstReduction)); break;
				default: values.put("chglevel", Integer.toString(user.greenUpCurrentSecondReduction)); break;
				}
			}
			else
			{
				values.put("chglevel", "100");
			}
			
			values.put("mode", ChargeController.chargeCache.get(sensor.sensorid).priority ? "priority" : "normal");
			
		} catch (Exception e) {
			throw new IOException();
		}

		return values;
	}
	
	/**
	 * Read station information: firmware version, hardware version, rated current,
	 * serial number, feature support flags.
	 * @return Hashtable with all the information.
	 * @throws IOException If the connections fails or agent can't be reached.
	 */
	public static Hashtable<String, String> readStationInfo(SensorCache sensor) throws IOException {
		switch (sensor.modelid) {
		case 96:
		case 98:
		case 99:
		case 105:
			return readStationInfo96_98_99_105(sensor);
		default:
			return readStationInfoLegacy(sensor);
		}
	}
	
	/**
	 * Read station information in legacy devices: firmware version, hardware version,
	 * rated current, serial number, feature support flags.
	 * @return Hashtable with all the information.
	 * @throws IOException If the connections fails or agent can't be reached.
	 */
	public static Hashtable<String, String> readStationInfoLegacy(SensorCache sensor) throws IOException {
		Hashtable<String, String> values = new Hashtable<String,String>();
		byte[] data;
		
		try {
			if (sensor.modelid == 30)
			{
				data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, 0xB003, 0xE);
				if (data[0] != 4) throw new IOException();
				
				values.put("ratedcurrent", numberFormat(decodeInteger(data, 4, 2, false).intValue(), 4, 2, false));
				values.put("fw", versionFormat(data, 10));
				values.put("hw", versionFormat(data, 6));
				values.put("serial", decodeString(data, 14, 16));
				values.put("display", (data[3] & 0x01) != 0 ? "1" : "0");
				values.put("2sides", (data[3] & 0x02) != 0 ? "1" : "0");
				values.put("rfid", (data[3] & 0x04) != 0 ? "1" : "0");
				values.put("evlock", (data[3] & 0x10) != 0 ? "1" : "0");
				values.put("domlock", (data[3] & 0x08) != 0 ? "1" : "0");
			}
			else
			{
				data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, 0xB008, 0xE);
				if (data[0] != 4) throw new IOException();
				
				values.put("ratedcurrent", numberFormat(decodeInteger(data, 20, 2, false).intValue(), 4, 2, false));
				values.put("fw", versionFormat(data, 26));
				values.put("hw", versionFormat(data, 22));
				values.put("serial", decodeString(data, 4, 16));
				values.put("display", (data[3] & 0x01) != 0 ? "1" : "0");
				values.put("2sides", (data[3] & 0x02) != 0 ? "1" : "0");
				values.put("rfid", (data[3] & 0x04) != 0 ? "1" : "0");
				values.put("evlock", (data[3] & 0x10) != 0 ? "1" : "0");
				values.put("domlock", (data[3] & 0x08) != 0 ? "1" : "0");
				values.put("foot", (data[3] & 0x20) != 0 ? "1" : "0");
				values.put("fan", (data[3] & 0x40) != 0 ? "1" : "0");
			}
			
		} catch (Exception e) {
			throw new IOException();
		}
		
		return values;
	}
	
	/**
	 * Read station information: firmware version, hardware version, rated current,
	 * reference number, date, serial number, feature support flags.
	 * @return Hashtable with all the information.
	 * @throws IOException If the connections fails or agent can't be reached.
	 */
	public static Hashtable<String, String> readStationInfo96_98_99_105(SensorCache sensor) throws IOException {
		DecimalFormat df4 = new DecimalFormat("0000");
		DecimalFormat df6 = new DecimalFormat("000000");
		Hashtable<String, String> values = new Hashtable<String,String>();
		byte[] data;
		
		try {
			data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, 0xB008, 9);
			if (data[0] != 4) throw new IOException();
			
			values.put("ratedcurrent", numberFormat(decodeInteger(data, 10, 2, false).intValue(), 4, 2, false));
			values.put("fw", versionFormat(data, 16));
			values.put("hw", versionFormat(data, 12));
			values.put("reference", df6.format(256*(data[4] & 0xFF) + (data[5] & 0xFF)));
			String s = df4.format(256*(data[6] & 0xFF) + (data[7] & 0xFF));
			values.put("date", new StringBuilder(s.substring(0,2)).append("W").append(s.substring(2)).toString());
			values.put("serial", df6.format(256*(data[8] & 0xFF) + (data[9] & 0xFF)));
			values.put("2sides", (data[3] & 0x01) != 0 ? "1" : "0");
			values.put("rfid", (data[3] & 0x02) != 0 ? "1" : "0");
			values.put("evlock", (data[3] & 0x04) != 0 ? "1" : "0");
			values.put("fan", (data[3] & 0x08) != 0 ? "1" : "0");
			
		} catch (Exception e) {
			throw new IOException();
		}
		
		return values;
	}
	
	/**
	 * Read station general errors register.
	 * @return Hashtable with all the information.
	 * @throws IOException If the connections fails or agent can't be reached.
	 */
	public static Hashtable<String, String> readStationErrors(SensorCache sensor) throws IOException {
		switch (sensor.modelid) {
		case 96:
		case 98:
		case 99:
		case 105:
			return readStationErrors96_98_99_105(sensor);
		default:
			return readStationErrorsLegacy(sensor);
		}
	}
	
	/**
	 * Read station general errors register in legacy devices.
	 * @return Hashtable with all the information.
	 * @throws IOException If the connections fails or agent can't be reached.
	 */
	public static Hashtable<String, String> readStationErrorsLegacy(SensorCache sensor) throws IOException {
		Hashtable<String, String> values = new Hashtable<String,String>();
		byte[] data;
		
		try {
			data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, 0xB001, 1);
			if (data[0] != 4) throw new IOException();
			
			values.put("powerfail", (data[3] & 0x01) != 0 ? "1" : "0");
			values.put("rechwerror", (data[3] & 0x02) != 0 ? "1" : "0");
			values.put("fatalhwerror", (data[3] & 0x04) != 0 ? "1" : "0");
			values.put("chgerror", (data[3] & 0x30) != 0 ? "1" : "0");
			values.put("lowbatt", (data[3] & 0x08) != 0 ? "1" : "0");
			
		} catch (Exception e) {
			throw new IOException();
		}
		
		return values;
	}
	
	/**
	 * Read station general errors register for models 96, 98, 99 and 105.
	 * @return Hashtable with all the information.
	 * @throws IOException If the connections fails or agent can't be reached.
	 */
	public static Hashtable<String, String> readStationErrors96_98_99_105(SensorCache sensor) throws IOException {
		Hashtable<String, String> values = new Hashtable<String,String>();
		byte[] data;
		
		try {
			data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, 0xB001, 1);
			if (data[0] != 4) throw new IOException();
			
			values.put("powerfail", (data[3] & 0x01) != 0 ? "1" : "0");
			values.put("lowbatt", (data[3] & 0x02) != 0 ? "1" : "0");
			
		} catch (Exception e) {
			throw new IOException();
		}
		
		return values;
	}
	
	/**
	 * Read charge errors register.
	 * @return Hashtable with all the information.
	 * @throws IOException If the connections fails or agent can't be reached.
	 */
	public static Hashtable<String, String> readChargeErrors(SensorCache sensor) throws IOException {
		switch (sensor.modelid) {
		case 96:
		case 98:
		case 99:
		case 105:
			return readChargeErrors96_98_99_105(sensor);
		default:
			return readChargeErrorsLegacy(sensor);
		}
	}
	
	/**
	 * Read charge errors register in legacy devices.
	 * @return Hashtable with all the information.
	 * @throws IOException If the connections fails or agent can't be reached.
	 */
	public static Hashtable<String, String> readChargeErrorsLegacy(SensorCache sensor) throws IOException {
		Hashtable<String, String> values = new Hashtable<String,String>();
		byte[] data;
		int side = sensorToSideNumber(sensor);
		
		try {
			data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, side == 1 ? 0xBC01 : 0xBE01, 1);
			if (data[0] != 4) throw new IOException();
			
			if (sensor.modelid == 30)
			{
				values.put("evlockerror", (data[3] & 0x01) != 0 ? "1" : "0");
				values.put("evdisconnect", (data[3] & 0x02) != 0 ? "1" : "0");
				values.put("evchgcurrlimit", (data[3] & 0x04) != 0 ? "1" : "0");
				values.put("evcpfail", (data[3] & 0x40) != 0 ? "1" : "0");
				values.put("evoverheat", (data[2] & 0x01) != 0 ? "1" : "0");
				values.put("domlockerror", (data[2] & 0x02) != 0 ? "1" : "0");
				values.put("domchgcurrlimit", (data[2] & 0x08) != 0 ? "1" : "0");
				values.put("domoverheat", (data[2] & 0x10) != 0 ? "1" : "0");
				values.put("other", (data[2] & 0x04) != 0 || (data[3] & 0xB8) != 0 ? "1" : "0");
			}
			else
			{
				values.put("evlockerror", (data[3] & 0x01) != 0 ? "1" : "0");
				values.put("evdisconnect", (data[3] & 0x02) != 0 ? "1" : "0");
				values.put("evchgcurrlimit", (data[3] & 0x04) != 0 ? "1" : "0");
				values.put("evcpfail", (data[3] & 0x20) != 0 ? "1" : "0");
				values.put("evoverheat", (data[3] & 0x40) != 0 ? "1" : "0");
				values.put("domlockerror", (data[2] & 0x02) != 0 ? "1" : "0");
				values.put("domchgcurrlimit", (data[2] & 0x08) != 0 ? "1" : "0");
				values.put("domoverheat", (data[2] & 0x10) != 0 ? "1" : "0");
				values.put("other", (data[2] & 0xE5) != 0 || (data[3] & 0x98) != 0 ? "1" : "0");
			}
			
		} catch (Exception e) {
			throw new IOException();
		}
		
		return values;
	}
	
	/**
	 * Read charge errors register in devices 96, 98, 99 and 105.
	 * @return Hashtable with all the information.
	 * @throws IOException If the connections fails or agent can't be reached.
	 */
	public static Hashtable<String, String> readChargeErrors96_98_99_105(SensorCache sensor) throws IOException {
		Hashtable<String, String> values = new Hashtable<String,String>();
		byte[] data;
		
		try {
			data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, 0xB001, 1);
			if (data[0] != 4) throw new IOException();
			
			values.put("evlockerror", (data[3] & 0x30) != 0 ? "1" : "0");
			values.put("evchgcurrlimit", (data[3] & 0x40) != 0 ? "1" : "0");
			values.put("evcpfail", (data[3] & 0x80) != 0 || (data[2] & 0x01) != 0 ? "1" : "0");
			values.put("domchgcurrlimit", (data[2] & 0x10) != 0 ? "1" : "0");
			
		} catch (Exception e) {
			throw new IOException();
		}
		
		return values;
	}
	
	/**
	 * Read status of connected plugs.
	 * @return Hashtable with the plug status (on, off).
	 * @throws IOException If the connections fails or agent can't be reached.
	 */
	public static Hashtable<String, String> readPlugsStatus(SensorCache sensor) throws IOException {
		switch (sensor.modelid) {
		case 96:
		case 98: return readPlugsStatus96_98(sensor);
		case 99:
		case 105: return readPlugsStatus99_105(sensor);
		default: return readPlugsStatusLegacy(sensor);
		}
	}
	
	/**
	 * Read status of connected plugs in legacy devices.
	 * @return Hashtable with the plug status (on, off).
	 * @throws IOException If the connections fails or agent can't be reached.
	 */
	public static Hashtable<String, String> readPlugsStatusLegacy(SensorCache sensor) throws IOException {
		Hashtable<String, String> values = new Hashtable<String,String>();
		byte[] data;
		int side = sensorToSideNumber(sensor);
		
		try {
			data = Modbus.readCoils(sensor.gatewayaddress, sensor.address, side == 1 ? 0xBC02 : 0xBE02, 5);
			if (data[0] != 1) throw new IOException();
			
			values.put("ev", (data[2] & 0x01) != 0 ? "off" : "on");
			values.put("dom", (data[2] & 0x10) != 0 ? "off" : "on");
			
		} catch (Exception e) {
			throw new IOException();
		}
		
		return values;
	}
	
	/**
	 * Read status of connected plugs in model 96 and 98 stations.
	 * @return Hashtable with the plug status.
	 * @throws IOException If the connections fails or agent can't be reached.
	 */
	public static Hashtable<String, String> readPlugsStatus96_98(SensorCache sensor) throws IOException {
		Hashtable<String, String> values = new Hashtable<String,String>();
		byte[] data;
		
		try {
			data = Modbus.readCoils(sensor.gatewayaddress, sensor.address, 0xB007, 1);
			if (data[0] != 1) throw new IOException();
			
			values.put("ev", (data[2] & 0x01) != 0 ? "on" : "off");
			
		} catch (Exception e) {
			throw new IOException();
		}
		
		return values;
	}
	
	/**
	 * Read status of connected plugs in model 99 and 105 stations.
	 * @return Hashtable with the plug status.
	 * @throws IOException If the connections fails or agent can't be reached.
	 */
	public static Hashtable<String, String> readPlugsStatus99_105(SensorCache sensor) throws IOException {
		Hashtable<String, String> values = new Hashtable<String,String>();
		byte[] data;
		
		try {
			data = Modbus.readCoils(sensor.gatewayaddress, sensor.address, 0xB007, 5);
			if (data[0] != 1) throw new IOException();
			
			values.put("ev", (data[2] & 0x01) != 0 ? "on" : "off");
			values.put("dom", (data[2] & 0x10) != 0 ? "on" : "off");
			
		} catch (Exception e) {
			throw new IOException();
		}
		
		return values;
	}
	
	/**
	 * Read charge authorization command state.
	 * @return Hashtable with the command state (0, 1).
	 * @throws IOException If the connections fails or agent can't be reached.
	 */
	public static Hashtable<String, String> readStationCommandState(SensorCache sensor) throws IOException {
		switch (sensor.modelid) {
		case 96:
		case 98: return readStationCommandState96_98(sensor);
		case 99:
		case 105: return readStationCommandState99_105(sensor);
		default: return readStationCommandStateLegacy(sensor);
		}
	}
	
	/**
	 * Read charge authorization command state for legacy devices.
	 * @return Hashtable with the command state (0, 1).
	 * @throws IOException If the connections fails or agent can't be reached.
	 */
	public static Hashtable<String, String> readStationCommandStateLegacy(SensorCache sensor) throws IOException {
		Hashtable<String, String> values = new Hashtable<String,String>();
		byte[] data;
		int chgauthaddr;
		int side = sensorToSideNumber(sensor);
		
		try {
			data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, side == 1 ? 0xBC00 : 0xBE00, 1);
			if (data[0] != 4) throw new IOException();
			
			if ((data[3] & 0x02) != 0) chgauthaddr = side == 1 ? 0xBC01 : 0xBE01;
			else if ((data[3] & 0x20) != 0) chgauthaddr = side == 1 ? 0xBC05 : 0xBE05;
			else chgauthaddr = 0;
			
			if (chgauthaddr == 0)
			{
				// No enabled command
				values.put("chargestart", "0");
				values.put("chargewait", "0");
			}
			else
			{
				Thread.sleep(REQSPREADTIME);
				
				data = Modbus.readCoils(sensor.gatewayaddress, sensor.address, chgauthaddr, 1);
				if (data[0] != 1) throw new IOException();
				
				if (data[2] != 0) { values.put("chargestart", "1"); values.put("chargewait", "0"); }
				else { values.put("chargestart", "0"); values.put("chargewait", "1"); }
			}
			
		} catch (Exception e) {
			throw new IOException();
		}
		
		return values;
	}
	
	/**
	 * Read charge authorization command state for model 96 and 98 devices.
	 * @return Hashtable with the command state (0, 1).
	 * @throws IOException If the connections fails or agent can't be reached.
	 */
	public static Hashtable<String, String> readStationCommandState96_98(SensorCache sensor) throws IOException {
		Hashtable<String, String> values = new Hashtable<String,String>();
		byte[] data;
		
		try {
			data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, 0xB000, 1);
			if (data[0] != 4) throw new IOException();
			
			if ((data[2] & 0x01) != 0)
			{
				Thread.sleep(REQSPREADTIME);

				data = Modbus.readCoils(sensor.gatewayaddress, sensor.address, 0xB006, 1);
				if (data[0] != 1) throw new IOException();
				
				if (data[2] != 0) { values.put("chargestart", "1"); values.put("chargewait", "0"); }
				else { values.put("chargestart", "0"); values.put("chargewait", "1"); }
			}
			else
			{
				values.put("chargestart", "0");
				values.put("chargewait", "0");
			}
			
		} catch (Exception e) {
			throw new IOException();
		}
		
		return values;
	}
	
	/**
	 * Read charge authorization command state for model 99 and 105 devices.
	 * @return Hashtable with the command state (0, 1).
	 * @throws IOException If the connections fails or agent can't be reached.
	 */
	public static Hashtable<String, String> readStationCommandState99_105(SensorCache sensor) throws IOException {
		Hashtable<String, String> values = new Hashtable<String,String>();
		byte[] data;
		int chgauthaddr;
		
		try {
			data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, 0xB000, 1);
			if (data[0] != 4) throw new IOException();
			
			if ((data[2] & 0x01) != 0) chgauthaddr = 0xB006;
			else if ((data[2] & 0x10) != 0) chgauthaddr = 0xB00A;
			else chgauthaddr = 0;
			
			if (chgauthaddr == 0)
			{
				// No enabled command
				values.put("chargestart", "0");
				values.put("chargewait", "0");
			}
			else
			{
				Thread.sleep(REQSPREADTIME);
				
				data = Modbus.readCoils(sensor.gatewayaddress, sensor.address, chgauthaddr, 1);
				if (data[0] != 1) throw new IOException();
				
				if (data[2] != 0) { values.put("chargestart", "1"); values.put("chargewait", "0"); }
				else { values.put("chargestart", "0"); values.put("chargewait", "1"); }
			}
			
		} catch (Exception e) {
			throw new IOException();
		}
		
		return values;
	}
	
	/**
	 * Read current charge level.
	 * @return Level index (0, 1 or 2).
	 * @throws IOException If the agent can't be reached.
	 */
	public static int readChargeLevel(SensorCache sensor) throws IOException {
		switch (sensor.modelid) {
		case 96:
		case 98:
		case 99:
		case 105: return readChargeLevel96_98_99_105(sensor);
		default: return readChargeLevelLegacy(sensor);
		}
	}
	
	/**
	 * Read current charge level in legacy devices.
	 * @return Level index (0, 1 or 2).
	 * @throws IOException If the agent can't be reached.
	 */
	public static int readChargeLevelLegacy(SensorCache sensor) throws IOException {
		byte[] data;
		int side = sensorToSideNumber(sensor);
		
		data = Modbus.readCoils(sensor.gatewayaddress, sensor.address, side == 1 ? 0xBC03 : 0xBE03, 2);
		if (data[0] != 1) throw new IOException();
		
		int v = (data[2] & 0x03);
		return (v > 2) ? 2 : v;
	}
	
	/**
	 * Read current charge level in model 96, 98, 99 and 105 devices.
	 * @return Level index (0, 1 or 2).
	 * @throws IOException If the agent can't be reached.
	 */
	public static int readChargeLevel96_98_99_105(SensorCache sensor) throws IOException {
		byte[] data;
		
		data = Modbus.readCoils(sensor.gatewayaddress, sensor.address, 0xB008, 2);
		if (data[0] != 1) throw new IOException();
		
		int v = (data[2] & 0x03);
		return (v > 2) ? 2 : v;
	}
	
	/**
	 * Read charge station rated current.
	 * @return Rated current register value multiplied by 10.
	 * @throws IOException If the agent can't be reached.
	 */
	public static int readRatedCurrent(SensorCache sensor) throws IOException {
		byte[] data;
		int addr;
		switch (sensor.modelid) {
		case 30: addr = 0xB004; break;
		case 96:
		case 98:
		case 99:
		case 105: addr = 0xB00C; break;
		default: addr = 0xB011; break;
		}
		data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, addr, 1);
		if (data[0] != 4) throw new IOException();
		
		return 10 * decodeInteger(data, 2, 2, false).intValue();
	}
	
	/**
	 * Read last charge history id.
	 * @return The last history id as stored in the charge station.
	 * @throws IOException If the agent can't be reached.
	 */
	public static long readChargeHistId(SensorCache sensor) throws IOException {
		switch (sensor.modelid) {
		case 96:
		case 98:
		case 99:
		case 105: return readChargeHistId96_98_99_105(sensor);
		default: return readChargeHistIdLegacy(sensor);
		}
	}
	
	/**
	 * Read last charge history id in legacy devices.
	 * @return The last history id as stored in the charge station.
	 * @throws IOException If the agent can't be reached.
	 */
	public static long readChargeHistIdLegacy(SensorCache sensor) throws IOException {
		byte[] data;
		int side = sensorToSideNumber(sensor);
		
		try {
			data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, side == 1 ? 0xBC20 : 0xBE20, 2);
			if (data[0] == 4) return decodeInteger(data, 2, 4, false).longValue();
			else if (data[0] == (byte)0x84 && data[1] == 4) return 0; // Empty history
			else throw new IOException();
			
		} catch (Exception e) {
			throw new IOException();
		}
	}
	
	/**
	 * Read last charge history id in model 96, 98, 99 and 105 devices.
	 * @return The last history id as stored in the charge station.
	 * @throws IOException If the agent can't be reached.
	 */
	public static long readChargeHistId96_98_99_105(SensorCache sensor) throws IOException {
		byte[] data;
		
		try {
			data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, 0xB02E, 2);
			if (data[0] == 4) return decodeInteger(data, 2, 4, false).longValue();
			else if (data[0] == (byte)0x84 && data[1] == 4) return 0; // Empty history
			else throw new IOException();
			
		} catch (Exception e) {
			throw new IOException();
		}
	}
	
	/**
	 * Read last charge history data.
	 * @return Hashtable with all the information as stored in the charge station.
	 * @throws IOException If the agent can't be reached.
	 */
	public static Hashtable<String, String> readChargeHistData(SensorCache sensor) throws IOException {
		switch (sensor.modelid) {
		case 96:
		case 99: return readChargeHistData96_99(sensor);
		case 98:
		case 105: return readChargeHistData98_105(sensor);
		default: return readChargeHistDataLegacy(sensor);
		}
	}
	
	/**
	 * Read last charge history data in legacy devices.
	 * @return Hashtable with all the information as stored in the charge station.
	 * @throws IOException If the agent can't be reached.
	 */
	public static Hashtable<String, String> readChargeHistDataLegacy(SensorCache sensor) throws IOException {
		Hashtable<String, String> values = new Hashtable<String,String>();
		byte[] data;
		
		try {
			if (sensor.modelid == 30)
			{
				data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, 0xBC20, 0x14);
				if (data[0] != 4) throw new IOException();
				
				values.put("chargeid", Long.toString(decodeInteger(data, 2, 4, false).longValue()));
				values.put("userid", "");
				values.put("plug", (data[7] & 0x01) != 0 ? "ev" : "dom");
				values.put("powerfail", (data[7] & 0x08) != 0 ? "1" : "0");
				values.put("rechwerror", (data[7] & 0x10) != 0 ? "1" : "0");
				values.put("fatalhwerror", (data[7] & 0x20) != 0 ? "1" : "0");
				values.put("3p", "0");
				values.put("evlockerror", (data[9] & 0x01) != 0 ? "1" : "0");
				values.put("evdisconnect", (data[9] & 0x02) != 0 ? "1" : "0");
				values.put("evchgcurrlimit", (data[9] & 0x04) != 0 ? "1" : "0");
				values.put("evcpfail", (data[9] & 0x40) != 0 ? "1" : "0");
				values.put("evoverheat", (data[8] & 0x01) != 0 ? "1" : "0");
				values.put("domlockerror", (data[8] & 0x02) != 0 ? "1" : "0");
				values.put("domchgcurrlimit", (data[8] & 0x08) != 0 ? "1" : "0");
				values.put("domoverheat", (data[8] & 0x10) != 0 ? "1" : "0");
				values.put("other", (data[8] & 0x04) != 0 || (data[9] & 0xB8) != 0 ? "1" : "0");
				
				Calendar cal = Calendar.getInstance();
				cal.clear();
				cal.set((((data[12] & 0xFF) << 8) + (data[13] & 0xFF)),(data[11] & 0xFF)-1,data[10] & 0xFF,data[14] & 0xFF,data[15] & 0xFF,data[16] & 0xFF);
				values.put("intime", Long.toString(cal.getTimeInMillis()));
				cal.clear();
				cal.set((((data[20] & 0xFF) << 8) + (data[21] & 0xFF)),(data[19] & 0xFF)-1,data[18] & 0xFF,data[22] & 0xFF,data[23] & 0xFF,data[24] & 0xFF);
				values.put("outtime", Long.toString(cal.getTimeInMillis()));
				values.put("avgcurrent", Integer.toString(decodeInteger(data, 26, 2, false).intValue()));
				values.put("peakcurrent", Integer.toString(decodeInteger(data, 28, 2, false).intValue()));
				values.put("chgtime", Long.toString(decodeInteger(data, 30, 4, false).longValue()));
				values.put("waittime", Long.toString(decodeInteger(data, 38, 4, false).longValue()));
			}
			else
			{
				data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, sensorToSideNumber(sensor) == 1 ? 0xBC20 : 0xBE20, 0x17);
				if (data[0] != 4) throw new IOException();
				
				values.put("chargeid", Long.toString(decodeInteger(data, 2, 4, false).longValue()));
				String u = decodeHex(data, 6, 10);
				values.put("userid", u.equals("80000000000000000000") ? "" : u);
				values.put("plug", (data[17] & 0x01) != 0 ? "ev" : "dom");
				values.put("powerfail", (data[17] & 0x08) != 0 ? "1" : "0");
				values.put("rechwerror", (data[17] & 0x10) != 0 ? "1" : "0");
				values.put("fatalhwerror", (data[17] & 0x20) != 0 ? "1" : "0");
				values.put("3p", (data[17] & 0x80) != 0 ? "1" : "0");
				values.put("evlockerror", (data[19] & 0x01) != 0 ? "1" : "0");
				values.put("evdisconnect", (data[19] & 0x02) != 0 ? "1" : "0");
				values.put("evchgcurrlimit", (data[19] & 0x04) != 0 ? "1" : "0");
				values.put("evcpfail", (data[19] & 0x20) != 0 ? "1" : "0");
				values.put("evoverheat", (data[19] & 0x40) != 0 ? "1" : "0");
				values.put("domlockerror", (data[18] & 0x02) != 0 ? "1" : "0");
				values.put("domchgcurrlimit", (data[18] & 0x08) != 0 ? "1" : "0");
				values.put("domoverheat", (data[18] & 0x10) != 0 ? "1" : "0");
				values.put("other", (data[18] & 0xE5) != 0 || (data[19] & 0x98) != 0 ? "1" : "0");
				
				Calendar cal = Calendar.getInstance();
				cal.clear();
				cal.set((((data[22] & 0xFF) << 8) + (data[23] & 0xFF)),(data[21] & 0xFF)-1,data[20] & 0xFF,data[24] & 0xFF,data[25] & 0xFF,data[26] & 0xFF);
				values.put("intime", Long.toString(cal.getTimeInMillis()));
				cal.clear();
				cal.set((((data[30] & 0xFF) << 8) + (data[31] & 0xFF)),(data[29] & 0xFF)-1,data[28] & 0xFF,data[32] & 0xFF,data[33] & 0xFF,data[34] & 0xFF);
				values.put("outtime", Long.toString(cal.getTimeInMillis()));
				values.put("avgcurrent", Integer.toString(decodeInteger(data, 36, 2, false).intValue()));
				values.put("peakcurrent", Integer.toString(decodeInteger(data, 38, 2, false).intValue()));
				values.put("chgtime", Long.toString(decodeInteger(data, 40, 4, false).longValue()));
				values.put("waittime", Long.toString(decodeInteger(data, 44, 4, false).longValue()));
			}
			
		} catch (Exception e) {
			throw new IOException();
		}
		
		return values;
	}
	
	/**
	 * Read last charge history data for models 96 and 99.
	 * @return Hashtable with all the information as stored in the charge station.
	 * @throws IOException If the agent can't be reached.
	 */
	public static Hashtable<String, String> readChargeHistData96_99(SensorCache sensor) throws IOException {
		Hashtable<String, String> values = new Hashtable<String,String>();
		byte[] data;
		
		try {
			data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, 0xB02E, 0x1B);
			if (data[0] != 4) throw new IOException();
			
			values.put("chargeid", Long.toString(decodeInteger(data, 2, 4, false).longValue()));
			String u = decodeHex(data, 6, 10);
			values.put("userid", u.equals("80000000000000000000") ? "" : u);
			values.put("plug", (data[17] & 0x01) != 0 ? "ev" : "dom");
			values.put("powerfail", (data[17] & 0x08) != 0 ? "1" : "0");
			values.put("rechwerror", (data[17] & 0x10) != 0 ? "1" : "0");
			values.put("fatalhwerror", (data[17] & 0x20) != 0 ? "1" : "0");
			values.put("3p", (data[17] & 0x40) != 0 ? "1" : "0");
			values.put("evlockerror", (data[19] & 0x03) != 0 ? "1" : "0");
			values.put("evchgcurrlimit", (data[19] & 0x04) != 0 ? "1" : "0");
			values.put("evcpfail", (data[19] & 0x18) != 0 ? "1" : "0");
			values.put("domchgcurrlimit", (data[18] & 0x01) != 0 ? "1" : "0");
			values.put("other", (data[19] & 0xE0) != 0 ? "1" : "0");
			
			Calendar cal = Calendar.getInstance();
			cal.clear();
			cal.set((((data[22] & 0xFF) << 8) + (data[23] & 0xFF)),(data[21] & 0xFF)-1,data[20] & 0xFF,data[24] & 0xFF,data[25] & 0xFF,data[26] & 0xFF);
			values.put("intime", Long.toString(cal.getTimeInMillis()));
			cal.clear();
			cal.set((((data[30] & 0xFF) << 8) + (data[31] & 0xFF)),(data[29] & 0xFF)-1,data[28] & 0xFF,data[32] & 0xFF,data[33] & 0xFF,data[34] & 0xFF);
			values.put("outtime", Long.toString(cal.getTimeInMillis()));
			values.put("avgcurrent", Integer.toString(decodeInteger(data, 36, 2, false).intValue()));
			values.put("peakcurrent", Integer.toString(decodeInteger(data, 42, 2, false).intValue()));
			values.put("chgtime", Long.toString(decodeInteger(data, 48, 4, false).longValue()));
			values.put("waittime", Long.toString(decodeInteger(data, 52, 4, false).longValue()));
			
		} catch (Exception e) {
			throw new IOException();
		}
		
		return values;
	}
	
	/**
	 * Read last charge history data for models 98 and 105.
	 * @return Hashtable with all the information as stored in the charge station.
	 * @throws IOException If the agent can't be reached.
	 */
	public static Hashtable<String, String> readChargeHistData98_105(SensorCache sensor) throws IOException {
		Hashtable<String, String> values = new Hashtable<String,String>();
		byte[] data;
		
		try {
			data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, 0xB02E, 0x1B);
			if (data[0] != 4) throw new IOException();
			
			values.put("chargeid", Long.toString(decodeInteger(data, 2, 4, false).longValue()));
			String u = decodeHex(data, 6, 10);
			values.put("userid", u.equals("80000000000000000000") ? "" : u);
			values.put("plug", (data[17] & 0x01) != 0 ? "ev" : "dom");
			values.put("powerfail", (data[17] & 0x08) != 0 ? "1" : "0");
			values.put("rechwerror", (data[17] & 0x10) != 0 ? "1" : "0");
			values.put("fatalhwerror", (data[17] & 0x20) != 0 ? "1" : "0");
			values.put("3p", (data[17] & 0x40) != 0 ? "1" : "0");
			values.put("evlockerror", (data[19] & 0x03) != 0 ? "1" : "0");
			values.put("evchgcurrlimit", (data[19] & 0x04) != 0 ? "1" : "0");
			values.put("evcpfail", (data[19] & 0x18) != 0 ? "1" : "0");
			values.put("domchgcurrlimit", (data[18] & 0x01) != 0 ? "1" : "0");
			values.put("other", (data[19] & 0xE0) != 0 ? "1" : "0");
			
			Calendar cal = Calendar.getInstance();
			cal.clear();
			cal.set((((data[22] & 0xFF) << 8) + (data[23] & 0xFF)),(data[21] & 0xFF)-1,data[20] & 0xFF,data[24] & 0xFF,data[25] & 0xFF,data[26] & 0xFF);
			values.put("intime", Long.toString(cal.getTimeInMillis()));
			cal.clear();
			cal.set((((data[30] & 0xFF) << 8) + (data[31] & 0xFF)),(data[29] & 0xFF)-1,data[28] & 0xFF,data[32] & 0xFF,data[33] & 0xFF,data[34] & 0xFF);
			values.put("outtime", Long.toString(cal.getTimeInMillis()));
			values.put("avgcurrent", Integer.toString(decodeInteger(data, 36, 2, false).intValue() + decodeInteger(data, 38, 2, false).intValue() + decodeInteger(data, 40, 2, false).intValue()));
			values.put("peakcurrent", Integer.toString(decodeInteger(data, 42, 2, false).intValue() + decodeInteger(data, 44, 2, false).intValue() + decodeInteger(data, 46, 2, false).intValue()));
			values.put("chgtime", Long.toString(decodeInteger(data, 48, 4, false).longValue()));
			values.put("waittime", Long.toString(decodeInteger(data, 52, 4, false).longValue()));
			
		} catch (Exception e) {
			throw new IOException();
		}
		
		return values;
	}
	
	/**
	 * Read charging statistics.
	 * @return Hashtable with all the information.
	 * @throws IOException If the agent can't be reached.
	 */
	public static Hashtable<String, String> readChargeStat(SensorCache sensor) throws IOException {
		switch (sensor.modelid) {
		case 96: return readChargeStat96_98_99_105(sensor);
		case 98: return readChargeStat96_98_99_105(sensor); // same as 96
		case 99: return readChargeStat96_98_99_105(sensor); // same as 96
		case 105: return readChargeStat96_98_99_105(sensor); // same as 96
		default: return readChargeStatLegacy(sensor);
		}
	}
	
	/**
	 * Read charging statistics in legacy devices.
	 * @return Hashtable with all the information.
	 * @throws IOException If the agent can't be reached.
	 */
	public static Hashtable<String, String> readChargeStatLegacy(SensorCache sensor) throws IOException {
		Hashtable<String, String> values = new Hashtable<String,String>();
		byte[] data;
		int side = sensorToSideNumber(sensor);
		
		try {
			if (sensor.modelid == 30)
			{
				data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, 0xBC0E, 8);
				if (data[0] != 4) throw new IOException();
				
				values.put("numcharges", Long.toString(decodeInteger(data, 2, 4, false).longValue()));
				values.put("avgcurrent", Integer.toString(decodeInteger(data, 6, 2, false).intValue()));
				values.put("peakcurrent", Integer.toString(decodeInteger(data, 8, 2, false).intValue()));
				values.put("chgtime", Long.toString(decodeInteger(data, 10, 4, false).longValue()));
				values.put("waittime", Long.toString(decodeInteger(data, 14, 4, false).longValue()));
			}
			else
			{
				data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, side == 1 ? 0xBC13 : 0xBE13, 8);
				if (data[0] != 4) throw new IOException();
				
				values.put("numcharges", Long.toString(decodeInteger(data, 2, 4, false).longValue()));
				values.put("avgcurrent", Integer.toString(decodeInteger(data, 6, 2, false).intValue()));
				values.put("peakcurrent", Integer.toString(decodeInteger(data, 8, 2, false).intValue()));
				values.put("chgtime", Long.toString(decodeInteger(data, 10, 4, false).longValue()));
				values.put("waittime", Long.toString(decodeInteger(data, 14, 4, false).longValue()));
			}
			
		} catch (Exception e) {
			throw new IOException();
		}
		
		return values;
	}
	
	/**
	 * Read charging statistics in devices of types 96, 98, 99 and 105.
	 * @return Hashtable with all the information.
	 * @throws IOException If the agent can't be reached.
	 */
	public static Hashtable<String, String> readChargeStat96_98_99_105(SensorCache sensor) throws IOException {
		Hashtable<String, String> values = new Hashtable<String,String>();
		byte[] data;
		
		try {
			data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, 0xB026, 8);
			if (data[0] != 4) throw new IOException();
			
			values.put("numcharges", Long.toString(decodeInteger(data, 2, 4, false).longValue()));
			values.put("avgcurrent", Integer.toString(decodeInteger(data, 6, 2, false).intValue() + decodeInteger(data, 8, 2, false).intValue()));
			values.put("chgtime", Long.toString(decodeInteger(data, 10, 4, false).longValue() + decodeInteger(data, 14, 4, false).longValue()));
			values.put("peakcurrent", "0");
			values.put("waittime", "0");
			
		} catch (Exception e) {
			throw new IOException();
		}
		
		return values;
	}
	
	/**
	 * Read current charge properties, that is, current session data.
	 * @return Hashtable with all the information of the current session.
	 * @throws IOException If the agent can't be reached.
	 */
	public static Hashtable<String, String> readChargeProperties(SensorCache sensor) throws IOException {
		switch (sensor.modelid) {
		case 96:
		case 98: return readChargeProperties96_98(sensor);
		case 99:
		case 105: return readChargeProperties99_105(sensor);
		default: return readChargePropertiesLegacy(sensor);
		}
	}
	
	/**
	 * Read current charge properties in legacy devices, that is, current session data.
	 * @return Hashtable with all the information of the current session.
	 * @throws IOException If the agent can't be reached.
	 */
	public static Hashtable<String, String> readChargePropertiesLegacy(SensorCache sensor) throws IOException {
		Hashtable<String, String> values = new Hashtable<String,String>();
		byte[] data;
		int side = sensorToSideNumber(sensor);
		
		try {
			if (sensor.modelid == 30)
			{
				data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, 0xBC0C, 2);
				if (data[0] != 4) throw new IOException();
				
				values.put("powerfail", (data[3] & 0x08) != 0 ? "1" : "0");
				values.put("rechwerror", (data[3] & 0x10) != 0 ? "1" : "0");
				values.put("fatalhwerror", (data[3] & 0x20) != 0 ? "1" : "0");
				values.put("3p", "0");
				values.put("evlockerror", (data[5] & 0x01) != 0 ? "1" : "0");
				values.put("evdisconnect", (data[5] & 0x02) != 0 ? "1" : "0");
				values.put("evchgcurrlimit", (data[5] & 0x04) != 0 ? "1" : "0");
				values.put("evcpfail", (data[5] & 0x40) != 0 ? "1" : "0");
				values.put("evoverheat", (data[4] & 0x01) != 0 ? "1" : "0");
				values.put("domlockerror", (data[4] & 0x02) != 0 ? "1" : "0");
				values.put("domchgcurrlimit", (data[4] & 0x08) != 0 ? "1" : "0");
				values.put("domoverheat", (data[4] & 0x10) != 0 ? "1" : "0");
				values.put("other", (data[4] & 0x04) != 0 || (data[5] & 0xB8) != 0 ? "1" : "0");
				values.put("userid", "");
			}
			else
			{
				data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, side == 1 ? 0xBC0C : 0xBE0C, 7);
				if (data[0] != 4) throw new IOException();
				
				values.put("powerfail", (data[3] & 0x08) != 0 ? "1" : "0");
				values.put("rechwerror", (data[3] & 0x10) != 0 ? "1" : "0");
				values.put("fatalhwerror", (data[3] & 0x20) != 0 ? "1" : "0");
				values.put("3p", (data[3] & 0x80) != 0 ? "1" : "0");
				values.put("evlockerror", (data[5] & 0x01) != 0 ? "1" : "0");
				values.put("evdisconnect", (data[5] & 0x02) != 0 ? "1" : "0");
				values.put("evchgcurrlimit", (data[5] & 0x04) != 0 ? "1" : "0");
				values.put("evcpfail", (data[5] & 0x20) != 0 ? "1" : "0");
				values.put("evoverheat", (data[5] & 0x40) != 0 ? "1" : "0");
				values.put("domlockerror", (data[4] & 0x02) != 0 ? "1" : "0");
				values.put("domchgcurrlimit", (data[4] & 0x08) != 0 ? "1" : "0");
				values.put("domoverheat", (data[4] & 0x10) != 0 ? "1" : "0");
				values.put("other", (data[4] & 0xE5) != 0 || (data[5] & 0x98) != 0 ? "1" : "0");
				String u = decodeHex(data, 6, 10);
				values.put("userid", u.equals("80000000000000000000") ? "" : u);
			}
			
		} catch (Exception e) {
			throw new IOException();
		}
		
		return values;
	}
	
	/**
	 * Read current charge properties in devices of types 96 and 98, that is, current
	 * session data.
	 * @return Hashtable with all the information of the current session.
	 * @throws IOException If the agent can't be reached.
	 */
	public static Hashtable<String, String> readChargeProperties96_98(SensorCache sensor) throws IOException {
		Hashtable<String, String> values = new Hashtable<String,String>();
		byte[] data;
		
		try {
			data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, 0xB02E, 9);
			if (data[0] != 4) throw new IOException();
			
			values.put("chargeid", Long.toString(decodeInteger(data, 2, 4, false).longValue()));
			String u = decodeHex(data, 6, 10);
			values.put("userid", u.equals("80000000000000000000") ? "" : u);
			values.put("plug", (data[17] & 0x01) != 0 ? "ev" : "dom");
			values.put("powerfail", (data[17] & 0x08) != 0 ? "1" : "0");
			values.put("rechwerror", (data[17] & 0x10) != 0 ? "1" : "0");
			values.put("fatalhwerror", (data[17] & 0x20) != 0 ? "1" : "0");
			values.put("3p", (data[17] & 0x40) != 0 ? "1" : "0");
			values.put("evlockerror", (data[19] & 0x03) != 0 ? "1" : "0");
			values.put("evchgcurrlimit", (data[19] & 0x04) != 0 ? "1" : "0");
			values.put("evcpfail", (data[19] & 0x18) != 0 ? "1" : "0");
			values.put("other", (data[19] & 0xE0) != 0 ? "1" : "0");
			
		} catch (Exception e) {
			throw new IOException();
		}
		
		return values;
	}
	
	/**
	 * Read current charge properties in devices of types 99 and 105, that is, current
	 * session data.
	 * @return Hashtable with all the information of the current session.
	 * @throws IOException If the agent can't be reached.
	 */
	public static Hashtable<String, String> readChargeProperties99_105(SensorCache sensor) throws IOException {
		Hashtable<String, String> values = new Hashtable<String,String>();
		byte[] data;
		
		try {
			data = Modbus.readInputRegisters(sensor.gatewayaddress, sensor.address, 0xB02E, 9);
			if (data[0] != 4) throw new IOException();
			
			values.put("chargeid", Long.toString(decodeInteger(data, 2, 4, false).longValue()));
			String u = decodeHex(data, 6, 10);
			values.put("userid", u.equals("80000000000000000000") ? "" : u);
			values.put("plug", (data[17] & 0x01) != 0 ? "ev" : "dom");
			values.put("powerfail", (data[17] & 0x08) != 0 ? "1" : "0");
			values.put("rechwerror", (data[17] & 0x10) != 0 ? "1" : "0");
			values.put("fatalhwerror", (data[17] & 0x20) != 0 ? "1" : "0");
			values.put("3p", (data[17] & 0x40) != 0 ? "1" : "0");
			values.put("evlockerror", (data[19] & 0x03) != 0 ? "1" : "0");
			values.put("evchgcurrlimit", (data[19] & 0x04) != 0 ? "1" : "0");
			values.put("evcpfail", (data[19] & 0x18) != 0 ? "1" : "0");
			values.put("domchgcurrlimit", (data[18] & 0x01) != 0 ? "1" : "0");
			values.put("other", (data[19] & 0xE0) != 0 ? "1" : "0");
			
		} catch (Exception e) {
			throw new IOException();
		}
		
		return values;
	}
	
	/**
	 * Enable or disable selected (per modelid) plug.
	 * @return true if the station acknowledged the command.
	 */
	public static boolean writePlugsDisabled(SensorCache sensor, boolean ev, boolean disable) {
		switch (sensor.modelid) {
		case 96:
		case 98: return writePlugsDisabled96_98(sensor, disable);
		case 99:
		case 105: return writePlugsDisabled99_105(sensor, ev, disable);
		default: return writePlugsDisabledLegacy(sensor, ev, disable);
		}
	}
	
	/**
	 * Enable or disable plug of legacy station.
	 * @return true if the station acknowledged the command.
	 */
	public static boolean writePlugsDisabledLegacy(SensorCache sensor, boolean ev, boolean disable) {
		byte[] data;
		int side = sensorToSideNumber(sensor);
		
		data = Modbus.writeMultipleRegisters(sensor.gatewayaddress, sensor.address, 0xB006, PASSWORD);
		if (data[0] != 0x10) return false;
		
		if (side == 1)
			data = Modbus.writeSingleCoil(sensor.gatewayaddress, sensor.address, ev ? 0xBC02 : 0xBC06, disable);
		else
			data = Modbus.writeSingleCoil(sensor.gatewayaddress, sensor.address, ev ? 0xBE02 : 0xBE06, disable);
		if (data[0] == 0x05) return true;
		
		return false;
	}
	
	/**
	 * Enable or disable plug of 96/98 station.
	 * @return true if the station acknowledged the command.
	 */
	public static boolean writePlugsDisabled96_98(SensorCache sensor, boolean disable) {
		byte[] data;
		
		data = Modbus.writeSingleCoil(sensor.gatewayaddress, sensor.address, 0xB007, !disable);
		if (data[0] == 0x05) return true;
		
		return false;
	}
	
	/**
	 * Enable or disable one of the plugs in 99/105 station.
	 * @return true if the station acknowledged the command.
	 */
	public static boolean writePlugsDisabled99_105(SensorCache sensor, boolean ev, boolean disable) {
		byte[] data;
		
		data = Modbus.writeSingleCoil(sensor.gatewayaddress, sensor.address, ev ? 0xB007 : 0xB00B, !disable);
		if (data[0] == 0x05) return true;
		
		return false;
	}
	
	/**
	 * Reset hardware of the charge station.
	 * @return true if the station acknowledged the command.
	 */
	public static boolean writeHardwareReset(SensorCache sensor) {		
		switch (sensor.modelid) {
		case 96:
		case 98:
		case 99:
		case 105: return writeHardwareReset96_98_99_105(sensor);
		default: return writeHardwareResetLegacy(sensor);
		}
	}
	
	/**
	 * Reset hardware of the charge station for legacy devices.
	 * @return true if the station acknowledged the command.
	 */
	public static boolean writeHardwareResetLegacy(SensorCache sensor) {
		byte[] data;
		
		data = Modbus.writeMultipleRegisters(sensor.gatewayaddress, sensor.address, 0xB006, PASSWORD);
		if (data[0] != 0x10) return false;
		
		data = Modbus.writeSingleCoil(sensor.gatewayaddress, sensor.address, 0xB000, true);
		if (data[0] == 0x05) return true;
		
		return false;
	}
	
	/**
	 * Reset hardware of the charge station for one of 96, 98, 99 or 105.
	 * @return true if the station acknowledged the command.
	 */
	public static boolean writeHardwareReset96_98_99_105(SensorCache sensor) {
		byte[] data;
		
		data = Modbus.writeSingleCoil(sensor.gatewayaddress, sensor.address, 0xB000, true);
		if (data[0] == 0x05) return true;
		
		return false;
	}
	
	/**
	 * Set charge authorization.
	 * @return true if the station acknowledged the command.
	 */
	public static boolean writeChargeAuthorization(SensorCache sensor, boolean ev, boolean charge) {
		switch (sensor.modelid) {
		case 96:
		case 98: return writeChargeAuthorization96_98(sensor, charge);
		case 99:
		case 105: return writeChargeAuthorization99_105(sensor, ev, charge);
		default: return writeChargeAuthorizationLegacy(sensor, ev, charge);
		}
	}
	
	/**
	 * Set charge authorization on legacy devices.
	 * @return true if the station acknowledged the command.
	 */
	public static boolean writeChargeAuthorizationLegacy(SensorCache sensor, boolean ev, boolean charge) {
		byte[] data;
		int side = sensorToSideNumber(sensor);
		
		if (side == 1)
			data = Modbus.writeSingleCoil(sensor.gatewayaddress, sensor.address, ev ? 0xBC01 : 0xBC05, charge);
		else
			data = Modbus.writeSingleCoil(sensor.gatewayaddress, sensor.address, ev ? 0xBE01 : 0xBE05, charge);
		if (data[0] == 0x05) return true;
		
		return false;
	}
	
	/**
	 * Set charge authorization on 96/98 devices.
	 * @return true if the station acknowledged the command.
	 */
	public static boolean writeChargeAuthorization96_98(SensorCache sensor, boolean charge) {
		byte[] data;
		
		data = Modbus.writeSingleCoil(sensor.gatewayaddress, sensor.address, 0xB006, charge);
		if (data[0] == 0x05) return true;
		
		return false;
	}
	
	/**
	 * Set charge authorization on 99/105 devices.
	 * @return true if the station acknowledged the command.
	 */
	public static boolean writeChargeAuthorization99_105(SensorCache sensor, boolean ev, boolean charge) {
		byte[] data;
		
		data = Modbus.writeSingleCoil(sensor.gatewayaddress, sensor.address, ev ? 0xB006 : 0xB00A, charge);
		if (data[0] == 0x05) return true;
		
		return false;
	}
	
	/**
	 * Set charging level.
	 * @return true if the station acknowledged the command.
	 */
	public static boolean writeChargeLevel(SensorCache sensor, int level) {
		switch (sensor.modelid) {
		case 96:
		case 98:
		case 99:
		case 105: return writeChargeLevel96_98_99_105(sensor, level);
		default: return writeChargeLevelLegacy(sensor, level);
		}
	}
	
	/**
	 * Set charging level on legacy stations.
	 * @return true if the station acknowledged the command.
	 */
	public static boolean writeChargeLevelLegacy(SensorCache sensor, int level) {
		byte[] data, levelbyte = { (byte)(0xFF & level) };
		int side = sensorToSideNumber(sensor);
		
		data = Modbus.writeMultipleCoils(sensor.gatewayaddress, sensor.address, side == 1 ? 0xBC03 : 0xBE03, 2, levelbyte);
		if (data[0] == 0x0F) return true;
		
		return false;
	}
	
	/**
	 * Set charging level on station of type 96, 98, 99 or 105.
	 * @return true if the station acknowledged the command.
	 */
	public static boolean writeChargeLevel96_98_99_105(SensorCache sensor, int level) {
		byte[] data, levelbyte = { (byte)(0xFF & level) };
		
		data = Modbus.writeMultipleCoils(sensor.gatewayaddress, sensor.address, 0xB008, 2, levelbyte);
		if (data[0] == 0x0F) return true;
		
		return false;
	}
	
	/**
	 * Set charging mode (normal / priority).
	 * @return true if the station acknowledged the command or the model has no mode setting.
	 */
	public static boolean writeMode(SensorCache sensor, boolean priority) {
		byte[] data;
		
		if (sensor.modelid == 30) {
			data = Modbus.writeSingleCoil(sensor.gatewayaddress, sensor.address, 0xBC08, priority);
			if (data[0] == 0x05) return true;
		} else {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Set maximum current level for both sides (if the station supports them).
	 * @return true if the station acknowledged the command.
	 */
	public static boolean writeCurrentLevels(SensorCache sensor, int level1, int level2) {
		switch (sensor.modelid) {
		case 96:
		case 98:
		case 99:
		case 105: return true;
		default: return writeCurrentLevelsLegacy(sensor, level1, level2);
		}
	}
	
	/**
	 * Set maximum current level for both sides (if the station supports them) in
	 * legacy devices.
	 * @return true if the station acknowledged the command.
	 */
	public static boolean writeCurrentLevelsLegacy(SensorCache sensor, int level1, int level2) {
		byte[] levels = { 0x00, (byte)(0xFF & level1), 0x00, (byte)(0xFF & level2) };
		byte[] data;
		
		data = Modbus.writeMultipleRegisters(sensor.gatewayaddress, sensor.address, 0xB004, levels);
		if (data[0] == 0x10) return true;
		
		return false;
	}
	
	/**
	 * Query the station information registers and check the answer length against
	 * this model's specification.
	 * @return true if the answer has the expected length.
	 */
	public static boolean testSensor(String gateway, int unitid, int modelid) {
		byte[] data;
		data = Modbus.readInputRegisters(gateway, unitid, modelid == 30 ? 0xB003 : 0xB008, 0xE);
		if (data == null || data.length != 30) return false;
		
		return true;
	}
	
	/**
	 * Set sensor clock to the host agent time.
	 * @return true if the clock is in sync or was set successfully.
	 */
	public static boolean syncClock(SensorCache sensor) {
		byte[] data;
		
		try {
			data = Modbus.readHoldingRegisters(sensor.gatewayaddress, sensor.address, 0xB000, 4);
			if (data[0] != 3) return false;
			
			long now = System.currentTimeMillis();
			Calendar cal = Calendar.getInstance();
			cal.clear();
			cal.set((((data[4] & 0xFF) << 8) + (data[5] & 0xFF)),(data[3] & 0xFF) - 1,data[2] & 0xFF,data[6] & 0xFF,data[7] & 0xFF,data[8] & 0xFF);
			if (Math.abs(cal.getTimeInMillis()-now) <= 3000) return true;
			cal.setTimeInMillis(now);
			
			data = new byte[8];
			data[0] = (byte)(0xFF & cal.get(Calendar.DAY_OF_MONTH));
			data[1] = (byte)(0xFF & (cal.get(Calendar.MONTH)+1));
			data[2] = (byte)(0xFF & cal.get(Calendar.YEAR)>>8);
			data[3] = (byte)(0xFF & cal.get(Calendar.YEAR));
			data[4] = (byte)(0xFF & cal.get(Calendar.HOUR_OF_DAY));
			data[5] = (byte)(0xFF & cal.get(Calendar.MINUTE));
			data[6] = (byte)(0xFF & cal.get(Calendar.SECOND));
			data[7] = 0;
			
			data = Modbus.writeMultipleRegisters(sensor.gatewayaddress, sensor.address, 0xB000, data);
			if (data[0] != 0x10) return false;
			
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Internal function to obtain a big integer from a part of a byte array.
	 * @param data Pointer to a byte array.
	 * @param index Initial byte.
	 * @param length Number of bytes to use.
	 * @param signed Whether the decoded value is signed or not.
	 * @return The decoded big integer.
	 */
	private static BigInteger decodeInteger(byte[] data, int index, int length, boolean signed) {
		try {
			byte[] d = (index==0 && length==0) ? data : Arrays.copyOfRange(data, index, index+length);
			if (signed) return new BigInteger(d);
			return new BigInteger(1, d);
		}
		catch (Exception e) { return null; }
	}
	
	/**
	 * Internal function to convert part of a byte array to an uppercase hexadecimal string.
	 * @param data Pointer to a byte array.
	 * @param index Initial byte.
	 * @param length Number of bytes to convert.
	 * @return The resulting string.
	 */
	private static String decodeHex(byte[] data, int index, int length) {
		StringBuffer sb = new StringBuffer();
		
		try {
			for (int i=0; i<length; i++) {
				String b = Integer.toHexString(data[index+i] & 0xFF).toUpperCase();
				if (b.length() == 1) sb.append('0');
				sb.append(b);
			}
			return sb.toString();
			
		} catch (Exception e) { return null; }
	}
	
	/**
	 * Internal function to read a string with the allowed charset
	 * @param data Pointer to a byte array.
	 * @param index Initial byte.
	 * @param length Number of bytes to decode.
	 * @return The resulting string.
	 */
	private static String decodeString(byte[] data, int index, int length) {
		StringBuffer sb = new StringBuffer();
		
		try {
			for (int i=0; i<length; i++) {
				char ch = (char)(data[index + i] & 0xFF);
				if (ch == ' ' || (ch>='0' && ch<='9') || (ch>='A' && ch<='Z') || (ch>='a' && ch<='z'))
					sb.append(ch);
			}
			return sb.toString();
			
		} catch (Exception e) { return null; }
	}
	
	/**
	 * Internal function to convert a fixed point integer to a constrained string.
	 * @param val The initial value.
	 * @param digits Number of digits of the integer part.
	 * @param decimals Number of digits of the decimal part.
	 * @param signed If the number is read signed.
	 * @return The resulting string.
	 */
	private static String numberFormat(int val, int digits, int decimals, boolean signed) {
		if (((int)Math.log10(Math.abs(val))) >= (digits+decimals))
			// Too many digits
			return "###";
		
		if (val == 0)
			// Zero is zero
			return "0";

		else if (val > 0)
		{
			// Positive number. Easier to manage.
			String s = Double.toString(val / Math.pow(10.0, decimals));
			if (s.length() > digits+1)
				return (s.charAt(digits)=='.') ? s.substring(0,digits) : s.substring(0,digits+1);
			else
				return s;
		}
		else
		{
			// Negative number. Place the '-' sign before the integer part
			String s = Double.toString(val / Math.pow(10.0, decimals));
			if (s.length() > digits+2)
				return (s.charAt(digits+1)=='.') ? s.substring(0,digits+1) : s.substring(0,digits+2);
			else
				return s;
		}
	}
	
	/**
	 * Internal function to print a time in seconds as 'hour:minute:second'
	 * @param val Time in seconds.
	 * @return The converted string.
	 */
	private static String timeFormat(long val) {
		StringBuffer sb = new StringBuffer();
		long hours, minutes, seconds;
		
		hours = val / 3600;
		minutes = (val / 60) % 60;
		seconds = val % 60;
		
		sb.append(hours);
		sb.append(':');
		if (minutes < 10) sb.append('0');
		sb.append(minutes);
		sb.append(':');
		if (seconds < 10) sb.append('0');
		sb.append(seconds);
		
		return sb.toString();
	}
	
	/**
	 * Internal function to print three bytes as a version 'major.minor.patch'
	 * @param data Pointer to a byte array.
	 * @param offset Initial byte.
	 * @return The converted string.
	 */
	private static String versionFormat(byte[] data, int offset) {
		StringBuffer sb = new StringBuffer();
		
		sb.append(data[offset] & 0xFF);
		sb.append('.');
		sb.append(data[offset+1] & 0xFF);
		sb.append('.');
		sb.append(data[offset+2] & 0xFF);
		
		return sb.toString();
	}
	
	/**
	 * Find if a sensor is right or left side (in sensor subaddresses) or unknown.
	 * @return The correct side number, or 0 if unknown.
	 */
	public static int sensorToSideNumber(SensorCache sensor) {
		switch (sensor.modelid) {
		case 22: case 23: case 28: case 29: case 31: case 32:
		case 37: case 38: case 51: case 53: case 55: case 57:
		case 60:
			/* Side taken from the sensor subaddress */
			return "left".equals(sensor.subaddress) ? 1 : 2;
		case 24: case 25: case 26: case 27:
		case 33: case 34: case 35: case 36:
		case 50: case 52: case 54: case 56: case 58: case 59:
			/* Right side only */
			return 2;
		case 30: return 1; /* left side only */
		default: return 0; // unknown
		}
	}
}
