/*
 * Keeps a local cache of datapoint values and forwards only changed values to SystemState. Each
 * value is keyed by a name built from serverName, a one-letter prefix, a numeric address and an
 * optional datapoint. For a changed value, ioWrite may also register the point as a device. It
 * does this by looking up the address in inputDevices or outputDevices and turning the stored type
 * code into a string with decodeDeviceType. ioStore fills the cache without notifying anything, so
 * a value stored that way later counts as unchanged in ioWrite. inputDeviceSize and
 * outputDeviceSize map the same type codes to per-direction counts.
 */
package com.raldabex;
import java.util.Hashtable;

class Domino
{
  /**
   * Holds what is known about one module at a bus address: its raw numeric type code, which
   * decodeDeviceType translates, a size and an input flag.
   */
  class Device
  {
    int address;
    int type;
    int size;
    boolean input;
	  
    /**
     * Stores the parameters as given, with no validation; the type code is kept raw and decoded
     * only when a device is registered.
     */
    Device(int address, int type, int size, boolean input)
    {
      this.address = address;
      this.type = type;
      this.input = input;
      this.size = size;
    }
  }
  private String serverName;
  /**
   * Last known value for each full datapoint name, for example "srv.o5.1"; ioWrite compares
   * against it to suppress repeated writes of the same value.
   */
  private Hashtable<String, String> states = new Hashtable<>();
  /**
   * Keyed by bus address; ioWrite registers an 'i' point only if its address is present here.
   */
  private Hashtable<Integer, Device> inputDevices = new Hashtable<>();
  /**
   * Also consulted for 'v' points with a nonzero address, so virtual points borrow the type of the
   * output device at the same address.
   */
  private Hashtable<Integer, Device> outputDevices = new Hashtable<>();
  /**
   * Discovery switches checked per prefix in ioWrite; with these defaults only 'o' points trigger
   * SystemState.deviceSet.
   */
  private boolean inputdiscovery = false;
  private boolean virtualdiscovery = false;
  private boolean outputdiscovery = true;
  /**
   * Selects ioWriteSynchronous over ioWrite when events are requested; it is false unless assigned
   * elsewhere.
   */
  private boolean synchronousEvents;
	
  // This routine stores the provided state in the state store
  private void ioStore(String prefix, int address, String datapoint, String value)
  {
    // Start by constructing the datapoint name	
    StringBuffer sb = new StringBuffer(serverName);
    sb.append('.');
    sb.append(prefix);
    sb.append(address);
    // A null datapoint omits both the dot and the suffix, so serverName "srv", prefix "i", address
    // 3 gives the key "srv.i3".
    if (datapoint != null)
    {
      sb.append('.');
      sb.append(datapoint);
    }
    // Only the cache is touched, so a later ioWrite of this same value returns false and sends
    // nothing to SystemState.
    states.put(sb.toString(), value);
  }
	
  // This routine stores the provided state in the state store and then, if the
  // value has actually changed, writes it to the system state.
  // function is the device function used for device discovery, -1 for none.
  // The return value is true if the value has changed, otherwise it is false.
  private boolean ioWrite(boolean events, int function, String prefix, int address, String datapoint, String value)
  {
    // Start by constructing the datapoint name	
    StringBuffer sb = new StringBuffer(serverName);
    sb.append('.');
    sb.append(prefix);
    sb.append(address);
    if (datapoint != null)
    {
      sb.append('.');
      sb.append(datapoint);
    }
    String name = sb.toString();
		
    // Check to see if the value already exists in the state store
    String state = states.get(name);
		
    // A missing entry counts as a change, so the first write of any name always reaches
    // SystemState. The value must be non-null, because Hashtable rejects null values.
    if ((state == null) || (!state.equals(value)))
    {
      // The value has changed so store in the state store and also write to the system state
      states.put(name, value);
			
      // Check to perform device discovery
      if (function != -1)
      {
        Device device;
	      
        // Only the first character of the prefix picks the lookup; any first letter other than
        // 'i', 'o' or 'v' skips discovery.
        switch (prefix.charAt(0))
        {
	      case 'i':
	        // If input device we may need to register it
	        if (inputdiscovery)
	        {
	          device = inputDevices.get(address);
	          // An address missing from the table is skipped silently, and the value is still
	          // written afterwards.
	          if (device != null)
	          {
	            SystemState.deviceSet(
	                                  false, function, name, value,
	                                  decodeDeviceType(device.type));
	          }
	        }
	        break;
	      case 'o':
	        if (outputdiscovery)
	        {
	          device = outputDevices.get(address);
	          if (device != null)
	          {
	            SystemState.deviceSet(
	                                  false, function, name, value,
	                                  decodeDeviceType(device.type));
	          }
	        }
	        break;
	      case 'v':
	        if (virtualdiscovery)
	        {
	          // Address 0 is registered with a fixed type string instead of a table lookup; other
	          // virtual addresses use the type found in outputDevices.
	          if (address == 0)
	          {
	            SystemState.deviceSet(false, function, name, value, "DFCP");
	          }
	          else
	          {
	            device = outputDevices.get(address);
	            if (device != null)
	            {
	              SystemState.deviceSet(
	                                    false, function, name, value,
	                                    decodeDeviceType(device.type));
	            }
	          }
	        }
	        break;
        }
      }
      // With events false the value still goes out through ioWriteNoEvents, so the system state
      // stays in step with the cache either way.
      if (events)
      {
        if (synchronousEvents)
        {
          SystemState.ioWriteSynchronous(name, value);
        }
        else
        {
          SystemState.ioWrite(name, value);
        }
      }
      else
      {
        // Value has changed but no event required
        SystemState.ioWriteNoEvents(name, value);
      }
      // Returns true only when the cache entry was new or held a different value.
      return true;
    }
    // No change so do nothing
    return false;
  }
	
  // This routine reads the state of a datapoint from the local state store
  private String ioRead(String prefix, int address, String datapoint)
  {
    // Start by constructing the datapoint name	
    StringBuffer sb = new StringBuffer(serverName);
    sb.append('.');
    sb.append(prefix);
    sb.append(address);
    sb.append('.');
    sb.append(datapoint);
    String name = sb.toString();
    // Check to see if the value already exists in the state store
    return states.get(name);
  }
	
  /**
   * Turns a type code into the string passed as the device type to SystemState.deviceSet. Several
   * codes share one string; for example, 0x0A, 0x1A, 0x2A and 0x3A all give the same result.
   */
  private String decodeDeviceType(int type)
  {
    switch (type)
    {
    case 0x0A:
    case 0x1A: 
    case 0x2A: 
    case 0x3A: 
      return "DF8RIT";
    case 0x0F: return "DFCK";
    case 0x13: return "DFDM";
    case 0x15: return "DFIR";
    case 0x18: return "DFTA";
    case 0x19:
    case 0x29: return "DFLS";
    case 0x22: return "DF2R";
    case 0x23: return "DFDT";
    case 0x24: return "DFTP";
    case 0x28: return "DFTE";
    case 0x33: return "DFDI";
    case 0x34: return "DFTR";
    case 0x38: return " DFIGLASS/TEMP";
    case 0x3F: return "DFCL";
    case 0x41: return "DF4I";
    case 0x42: return "DF4R";
    case 0x43: return "DFDI2";
    case 0x44: return "DFTP/I";
    case 0x45: return "DF4I/V";
    case 0x49:
    case 0xB9: return "DFCC2";
    case 0x4A:
    case 0x5A: return "DF4RI/DF4RIR";
    case 0x52: return "DF4RP";
    case 0x53: return "DFDI2B";
    case 0x55: return "DFGSM";
    case 0x59:
    case 0x69: return "DFTZ";
    case 0x61: return "DF16I";
    case 0x63: return "DFDIM";
    case 0x71: return "DFCK3";
    case 0x75: return "DF4IL";
    case 0x79:
    case 0x89: return "DFANA";
    case 0x81: return "DFCS";
    case 0x82:
    case 0x92: return "DF4RP/I";
    case 0x85: return "DF8IL";
    case 0x88: return "DFAI";
    case 0x8A: return "DFMB-C";
    case 0x91: return "DF8I";
    case 0x93: return "DFDMX";
    case 0x95: return "BRIDGE88";
    case 0x98:
    case 0xA8: return "DFAM2";
    case 0x99:
    case 0xA9:
    case 0x9F:
    case 0xAF: return "DFCT"; 
    case 0xA1: return "DFWRX";
    case 0xA3: return "DFDALI";
    case 0xA5: return "DFGSM3";
    case 0xAA:
    case 0xBA: return "DFTZ2";
    case 0xB3:
    case 0xC3: return "DFDALI64";
    case 0xBF: return "DFMETEO";
    case 0xD3:
    case 0xE3: return "DF4DV";
    case 0xD9: return "DFIGLASS";
    case 0xE5:
    case 0xF5: return "DFANA-M";
    case 0xE8: return "DFRHT";
    case 0xEA:
    case 0xFA: return "DFANA-M/CC";
    case 0xF3: return "DFDV";
    case 0xF8: return "DFLUX";
    case 0xF9: return "DFMOD";
    // Unknown codes are appended in decimal, so code 7 yields "UNDEFINED:7" and 0xFF yields
    // "UNDEFINED:255".
    default:
      return new StringBuilder("UNDEFINED:").append(type).toString();
    }
  }
	
  /**
   * Input-direction size per type code. The cases here are decimal literals, so 26 is the same
   * code as 0x1A in decodeDeviceType. Any unlisted code returns -1, the same value several listed
   * codes return.
   */
  private int inputDeviceSize(int type)
  {
    switch (type)
    {
    case 15: return -1;
    case 19: return 0;
    case 21: return -1;
    case 24: return 1;
    case 25: return 1;
    case 26: return 1;
    case 34: return 0;
    case 10: return 1;
    case 35: return 0;
    case 36: return 0;
    case 40: return 1;
    case 41: return 1;
    case 42: return 2;
    case 51: return 0;
    case 52: return 0;
    case 56: return 1;
    case 63: return -1;
    case 58: return 1;
    case 65: return 1;
    case 66: return 0;
    case 67: return 0;
    case 68: return 1;
    case 69: return 4;
    case 74: return 1;
    case 85: return -1;
    case 97: return 1;
    case 82: return 0;
    case 83: return 0;
    case 90: return 1;
    case 89: 
    case 105: return 3;
    case 99: return 0;
    case 113: return 1;
    case 117: return 1;
    case 129: return -1;
    case 121: return 1;
    case 130: 
    case 146: return 1;
    case 133: return 1;
    case 136: return 2;
    case 145: return 1;
    case 138: return 2;
    case 147: return 0;
    case 149: return -1;
    case 152: 
    case 168: return 1;
    case 153: 
    case 169: return 2;
    case 159: 
    case 175: return 2;
    case 161: return -1;
    case 163: return 1;
    case 165: return -1;
    case 170: 
    case 186: return 5;
    case 179: return 2;
    case 185: return 10;
    case 191: return 4;
    case 195: return 1;
    case 211: 
    case 227: return 0;
    case 217: return 1;

    case 229: return 1;
    case 249: return -1;
    case 234: return 10;
    case 232: return 4;
    case 243: return 0;
    case 248: return 1;
    default:
      return -1;
    }
  }
	
  /**
   * Output-direction counterpart that mixes decimal and hex labels; 0x2A (42) shares a branch with
   * 58 and returns 5. A code can differ by direction: 40 gives 1 in inputDeviceSize but -1 here.
   */
  private int outputDeviceSize(int type)
  {
    switch (type)
    {
    case 10: return 1;
    case 26: return 1;
    case 24: return -1;
    case 25:
    case 41: return 1;
    case 34: return 1;
    case 35: return 1;
    case 36: return 1;
    case 19: return 1;
    case 58:
    case 0x2A: return 5;
    case 69: return 1;
    case 65: return 0;
    case 66: return 1;
    case 40: return -1;
    case 56: return -1;
    case 51: return 1;
    case 52: return 1;
    case 0x4A:
    case 0x5A: return 1;
    case 85: return -1;
    case 97: return 0;
    case 89: 
    case 105: return 4;
    case 67: return 1;
    case 63: return -1;
    case 68: return 1;
    case 83: return 1;
    case 99: return 1; // DFDIM
    case 0xD3: 
    case 0xE3: return 1; // DF4DV output
    case 113: return 0;
    case 117: return 1;
    case 137: return 1; // DFANA
    case 82:
    case 130:
    case 146: return 1;
    case 133: return 1; // DF8IL
    case 129: return -1;
    case 136: return 0; // DFAI
    case 0x91: return 0; // DF8I
    case 138: return 2;
    case 147: return 1; // DFDMX fader
    case 149: return -1;
    case 152:
    case 0xA8: return 0; // DFAM2
    case 153: 
    case 169: return 5; // DFCT
    case 159: 
    case 175: return 5; // DFCT
    case 161: return -1;
    case 163: return 1; // DFDALI
    case 165: return -1;
    case 170: 
    case 186: return 6;
    case 217: return 1;
    case 243: return 1; // DFDV
    case 191: return 3; // DFMETEO
    case 229: return 1;
    case 232: return 2;
    case 249: return -1;
    case 73:
    case 234: return 1;
    case 248: return 0;
    case 0xB3: return 1; // DFDALI64
    default:
      return -1;
    }
  }
	
  // Returns the device type at the given output address, or -1 if unknown
  private int getOutputDeviceType(int address)
  {
    // Consults only outputDevices, so an address present only in inputDevices still yields -1.
    return outputDevices.containsKey(address) ? outputDevices.get(address)
		.type : -1;
  }
}
