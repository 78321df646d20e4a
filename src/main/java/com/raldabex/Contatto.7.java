package com.raldabex;

import java.util.Arrays;
import java.util.Hashtable;

class Contatto
    { 
  /** Device
   */
  class Device
    {
    int address;
    int id;
    int options;
    boolean input;
    int length;
    int channels;
    int vfail;
    String model;
    int rangeid=-1;
    
    Device(int address,int id,int options,boolean input,int length,int channels,int vfail)
      {
      this.address=address;
      this.id=id;
      this.options=options;
      this.input=input;
      this.length=length;
      this.channels=channels;
      this.vfail=vfail;
      this.model=ids.get(id).model;      
      }

    Device(int address,int id,boolean input,int length,int channels,int vfail)
      {
      this.address=address;
      this.id=id;
      this.options=0;
      this.input=input;
      this.length=length;
      this.channels=channels;
      this.vfail=vfail;
      this.model=ids.get(id).model;      
      }
    } 

  /** Device Features
   */
  class DeviceFeatures
    {
    String model;
    /** Length of input record
     */
    int inlength;
  /** Length of output record
   */
    int outlength;
    
    DeviceFeatures(String model, int inlength,int outlength)
      {
      this.model=model;
      this.inlength=inlength;
      this.outlength=outlength;
      }
    }

    
  /** IDs and structure of each record
   */
  private Hashtable<Integer,DeviceFeatures> ids=new Hashtable<Integer,DeviceFeatures>();
  
  /** Whether to include input devices to device discovery
   */
  private boolean inputdiscovery=false;

  /** Whether to include virtual devices to device discovery
   */
  private boolean virtualdiscovery=false;

  /** Whether to include output devices to device discovery
   */
  private boolean outputdiscovery=true;
  
  private boolean synchronousEvents;

  private boolean modEEPROMWrite(int address,int eepromaddress, String hex,boolean external)
    {
    int size=hex.length()/2;
    if (size > 0)
      {
      byte[] bytea=new byte[size];
      for (int i=0;i<size;i++)
        bytea[i]=(byte)Integer.parseInt(hex.substring(i*2,(i+1)*2),16);
      return external?writeModuleExternalEEPROM(address,eepromaddress,bytea):writeModuleEEPROM(address,eepromaddress,bytea);
      }
    return false;
    }
  
  private String modEEPROMRead(int address, int eepromaddress,int size,boolean external)
    {
    if (external)
      {
      byte[] data=readModuleExternalEEPROM(address,eepromaddress,size);
      if (data != null && data.length == size+6)
        return util.decodeHex(Arrays.copyOfRange(data,6,size+6));
      return null;
      }
    byte[] data=readModuleEEPROM(address,eepromaddress,size);
    if (data != null && data.length == size+5)
      return util.decodeHex(Arrays.copyOfRange(data,5,size+5));
    return null;
    }
    
  /** Last known value of each state
   */
  private Hashtable<String,String> states=new Hashtable<String,String>();

  /** Input devices by address
   */
  private Hashtable<Integer,Device> inputDevices=new Hashtable<Integer,Device>();

  /** Output devices by address
   */
  private Hashtable<Integer,Device> outputDevices=new Hashtable<Integer,Device>();

  private String serverName; 
  
  
  private void ioStore(String prefix, int address, String datapoint, String value)
    {
    StringBuffer sb=new StringBuffer(serverName);
    sb.append('.');
    sb.append(prefix);
    sb.append(address);
    if (datapoint != null)
      {
      sb.append('.');
      sb.append(datapoint);
      }
    states.put(sb.toString(), value);
    }

  private void ioStore(String prefix, int channel, int address, String datapoint, String value)
    {
    StringBuffer sb=new StringBuffer(serverName);
    sb.append('.');
    sb.append(prefix);
    sb.append(address);
    sb.append('.');
    sb.append(channel);
    if (datapoint != null)
      {
      sb.append('.');
      sb.append(datapoint);
      }
    states.put(sb.toString(), value);
    }

  private boolean ioWrite(boolean events, int function, String prefix, int address, String datapoint, String value)
    {
    StringBuffer sb=new StringBuffer(serverName);
    sb.append('.');
    sb.append(prefix);
    sb.append(address);
    if (datapoint != null)
      {
      sb.append('.');
      sb.append(datapoint);
      }
    String name=sb.toString();
    return ioWrite(name,events,function,prefix,address,value);
    }
  
  private boolean ioWrite(boolean events, int function, String prefix, int channel, int address, String datapoint, String value)
    {
    StringBuffer sb=new StringBuffer(serverName);
    sb.append('.');
    sb.append(prefix);
    sb.append(address);
    sb.append('.');
    sb.append(channel);
    if (datapoint != null)
      {
      sb.append('.');
      sb.append(datapoint);
      }
    String name=sb.toString();
    return ioWrite(name,events,function,prefix,address,value);
    }
    
  private boolean ioWrite(String name, boolean events,int function, String prefix, int address, String value)
    {
    String state=states.get(name);
    if (value == null)
      {
      states.remove(name);
      SystemState.ioWriteNoEvents(name, value);
      return true;
      }
    if (state != null && state.equals(value))
      return false;
    states.put(name, value);
    if  (function != -1)
      switch (prefix.charAt(0))
        {
        case 'i':
          if (inputdiscovery)
            {
            Device device=inputDevices.get(address);
            if (device != null)
              SystemState.deviceSet(false, function, name, value, device.model);
            }
          break;
        case 'o':
          if (outputdiscovery)
            {
            Device device=outputDevices.get(address);
            if (device != null)
              SystemState.deviceSet(false, function, name, value, device.model);
            }
          break;
        case 'v':
          if (virtualdiscovery)
            {
            if (address == 0)
              {
              SystemState.deviceSet(false, function,name, value, "MCPXT");
              break;
              }
            Device device=outputDevices.get(address);
            if (device != null)
              SystemState.deviceSet(false, function, name, value, device.model);
            }          
          break;
        }
    if (events)
      {
      if (synchronousEvents)
        SystemState.ioWriteSynchronous(name, value);
       else
        SystemState.ioWrite(name, value);
      }
     else
      SystemState.ioWriteNoEvents(name, value);
    return true;
    }
    
  private String ioRead(String prefix, int address, String datapoint)
    {
    StringBuffer sb=new StringBuffer(serverName);
    sb.append('.');
    sb.append(prefix);
    sb.append(address);
    sb.append('.');
    sb.append(datapoint);
    String name=sb.toString();
    return states.get(name);
    }

  private String ioRead(String prefix, int channel, int address, String datapoint)
    {
    StringBuffer sb=new StringBuffer(serverName);
    sb.append('.');
    sb.append(prefix);
    sb.append(address);
    sb.append('.');
    sb.append(channel);
    sb.append('.');
    sb.append(datapoint);
    String name=sb.toString();
    return states.get(name);
    }

  private void initializeIds()
    {
    ids.put(0x01,new DeviceFeatures("MOD8I/A",      0,0));
    ids.put(0x02,new DeviceFeatures("MOD32I/A",     1,0));
    ids.put(0x03,new DeviceFeatures("MOD8INP2/A",   0,0));
    ids.put(0x04,new DeviceFeatures("MOD8INP2/C",   0,0));
    ids.put(0x05,new DeviceFeatures("MOAN/I",       0,0));
    ids.put(0x06,new DeviceFeatures("MOAN/I4",      1,0));
    ids.put(0x07,new DeviceFeatures("MI420",        0,0));
    ids.put(0x08,new DeviceFeatures("MI420-X4",     1,0));
    ids.put(0x09,new DeviceFeatures("MOD4AM12/V/I", 0,0));
    ids.put(0x0A,new DeviceFeatures("MOD2PT",       1,0));
    ids.put(0x0C,new DeviceFeatures("MODCNT",       0,0));
    ids.put(0x0D,new DeviceFeatures("MODNTC",       0,0));
    ids.put(0x0F,new DeviceFeatures("MOD4I/A",      0,0));
    ids.put(0x12,new DeviceFeatures("MOD4I/S",      0,0));
    ids.put(0x14,new DeviceFeatures("MOD32IN",      1,0));
    ids.put(0x16,new DeviceFeatures("MOD32IL",      1,0));
    ids.put(0x21,new DeviceFeatures("MODLUX",       0,0));
    ids.put(0x22,new DeviceFeatures("MODMETEO",     0,0));
    ids.put(0x23,new DeviceFeatures("MODRHT",       0,0));
    ids.put(0x28,new DeviceFeatures("MOD8R",        0,0));
    ids.put(0x29,new DeviceFeatures("MODPNP",       0,0));
    ids.put(0x2A,new DeviceFeatures("MODREL",       0,0));
    ids.put(0x2B,new DeviceFeatures("MOAN/U",       0,0));
    ids.put(0x2C,new DeviceFeatures("MO420",        0,0));
    ids.put(0x31,new DeviceFeatures("MODLC",        0,0));
    ids.put(0x50,new DeviceFeatures("MOD4-4S",      0,0));
    ids.put(0x51,new DeviceFeatures("MOD4-4R",      0,0));
    ids.put(0x52,new DeviceFeatures("MOD2-2R",      0,0));
    ids.put(0x53,new DeviceFeatures("MOD4-4",       0,0));
    ids.put(0x54,new DeviceFeatures("MOD2DM",       1,1));
    ids.put(0x55,new DeviceFeatures("MOD2DV",       1,1));
    ids.put(0x59,new DeviceFeatures("MOD8IL",       0,0));
    ids.put(0x5A,new DeviceFeatures("MOD4DV",       1,1));
    ids.put(0x61,new DeviceFeatures("MODDMX",       0,0));
    ids.put(0x62,new DeviceFeatures("MODDI",        0,0));
    ids.put(0x81,new DeviceFeatures("MODDALI",      0,0));
    ids.put(0x82,new DeviceFeatures("MOD4TP",       1,1));
    ids.put(0x83,new DeviceFeatures("MODDALI8",     2,1));
    ids.put(0x84,new DeviceFeatures("MODANAM",      0,0));
    ids.put(0x85,new DeviceFeatures("MODAM2",       0,0));
    ids.put(0x91,new DeviceFeatures("MODIGLASS",    1,1));
    ids.put(0x92,new DeviceFeatures("MODIGLASS3",   1,1));
    ids.put(0xF1,new DeviceFeatures("MODHT",        0,0));
    ids.put(0xF3,new DeviceFeatures("MODCL",        0,0));
    ids.put(0xF4,new DeviceFeatures("CLIMA2",       0,0));
    ids.put(0xF5,new DeviceFeatures("MODCA",        0,0));
    ids.put(0xF6,new DeviceFeatures("MODANA",       0,0));
    ids.put(0xF7,new DeviceFeatures("MODKB",        0,0));
    ids.put(0xF8,new DeviceFeatures("MODPQ5",       0,0));
    }
  
  }
