package com.raldabex;

import java.net.Socket;
import java.util.Vector;

// Base class of the user code (com.raldabex.user) and of the plug-ins (plugins.<dir>.user): the static helper API
// they, the drivers and the events reach over the server state, the logs, mail, comm ports, the scheduler and Modbus.
public class userBase
	{
	public static void messageLog(String s)
		{ raldabex.messageLog(s); }

	public static void errorLog(String s)
		{ raldabex.errorLog(s); }

	public static boolean uiSet(String id, String attr, String value)
		{ return(SystemState.uiSet(id,attr,value)); }

	public static boolean uiSet(String session, String id, String attr, String value)
		{ return(SystemState.uiSet(session,id,attr,value)); }

	public static String uiGet(String id, String attr)
		{ return(SystemState.uiGet(id,attr)); }

	public static String uiGet(String session, String id, String attr)
		{ return(SystemState.uiGet(session,id,attr)); }

	public static void ioSet(String name, String value)
		{ SystemState.ioSet(name,value); }

	public static String ioGet(String name)
		{ return(SystemState.ioGet(name)); }

	public static void varSet(String name, String value)
		{ SystemState.varSet(name,value); }

	public static String varGet(String name)
		{ return(SystemState.varGet(name)); }

	public static void sleep(int millis)
		{
		try	{ Thread.sleep(millis); }
			catch(InterruptedException e) { Thread.currentThread().interrupt(); }
		}

	public static void schedulerRegister(String group, String schedule, int interval)
		{ Configuration.schedulerRegister(group,schedule,interval); }

	public static void schedulerRemove(String group, String schedule)
		{ Configuration.schedulerRemove(group,schedule); }

	public static void sendMail(String to, String from, String subject, Vector<String> body)
		{
		try	{ util.sendMail(to,from,subject,body); }
			catch(Exception e) { raldabex.errorLog("Mail to "+to+" not sent - "+e); }
		}

	// Comm port data as hex strings, two characters a byte; n==0 discards what was received and not read.
	public static String readComm(String port, int n)
		{
		try	{
			byte[] b=util.readCommBytes(port,n);
			return(b==null?null:util.decodeHex(b));
			} catch(Exception e) { return(null); }
		}

	public static void writeComm(String port, String hex)
		{
		try	{
			byte[] b=new byte[hex.length()/2];
			for(int i=0; i<b.length; i++)
				b[i]=(byte)Integer.parseInt(hex.substring(2*i,2*i+2),16);
			if(util.writeCommBytes(port,b)!=b.length)
				raldabex.errorLog("Comm port "+port+" write failed");
			} catch(Exception e) { raldabex.errorLog("Comm port "+port+" write failed - "+e); }
		}

	// Modbus master calls: gateway "host" or "host:port"; the result is the reply PDU, null when no answer.
	public static byte[] modbusReadCoils(String gateway, int unit, int address, int count)
		{ return(Modbus.readCoils(gateway,unit,address,count)); }

	public static byte[] modbusReadDiscreteInputs(String gateway, int unit, int address, int count)
		{ return(Modbus.readDiscreteInputs(gateway,unit,address,count)); }

	public static byte[] modbusReadHoldingRegisters(String gateway, int unit, int address, int count)
		{ return(Modbus.readHoldingRegisters(gateway,unit,address,count)); }

	public static byte[] modbusReadInputRegisters(String gateway, int unit, int address, int count)
		{ return(Modbus.readInputRegisters(gateway,unit,address,count)); }

	public static byte[] modbusWriteSingleCoil(String gateway, int unit, int address, boolean on)
		{ return(Modbus.writeSingleCoil(gateway,unit,address,on)); }

	public static byte[] modbusWriteSingleRegister(String gateway, int unit, int address, byte[] value)
		{ return(Modbus.request(gateway,unit,new byte[] { 6, (byte)(address>>8), (byte)address, value[0], value[1] })); }

	public static byte[] modbusWriteMultipleRegisters(String gateway, int unit, int address, byte[] data)
		{ return(Modbus.writeMultipleRegisters(gateway,unit,address,data)); }

	// One PDU on a connection the caller opened and owns.
	public static byte[] modbusSendPdu(Socket socket, int unit, byte[] pdu)
		{
		try	{ return(Modbus.send(socket,unit,pdu)); }
			catch(Exception e) { return(null); }
		}
	}
