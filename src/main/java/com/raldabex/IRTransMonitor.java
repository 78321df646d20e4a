package com.raldabex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

// Listens to one IRTrans device (IRTransIP.<name>, IRTransPort) over its TCP ASCII interface:
// after "ASCI" the device reports each received IR code as a line
// "**nnnnn RCV_COD remote,command[,bus,address]" (or "rcv remote,command"). Each code calls
// userCode.IREvent(true, index, "remote,command") and raises the IR<name> event.
public class IRTransMonitor extends Thread {

	long heartbeat=System.currentTimeMillis();
	Socket irMonitorSocket=new Socket();
	private int index;
	private String name;

	public IRTransMonitor(int i){
		index=i;
		name=Configuration.getIRTransName(i);
		setName("IRTransMonitor-"+name);
	}

	public void run(){
		try{
			irMonitorSocket.connect(new InetSocketAddress(Configuration.getIRTransIP(index),
				Configuration.IRTransPort),6000);
			irMonitorSocket.setSoTimeout(60000);
			irMonitorSocket.setKeepAlive(true);
			OutputStream out=irMonitorSocket.getOutputStream();
			out.write("ASCI".getBytes());
			out.flush();
			BufferedReader in=new BufferedReader(new InputStreamReader(
				irMonitorSocket.getInputStream(),"ISO-8859-1"));
			raldabex.messageLog("IRTrans Monitor ["+name+"] connected");
			for(;;){
				heartbeat=System.currentTimeMillis();
				String line;
				try{
					line=in.readLine();
				}catch(SocketTimeoutException e){
					continue;
				}
				if(line==null)break;
				String code=parse(line);
				if(code==null)continue;
				if(Configuration.verboseLog)raldabex.messageLog("IRTRANS RECEIVED: "+name+"> "+code);
				try{
					userCode.IREvent(true,index,code);
				}catch(Exception e){
					raldabex.errorLog("Exception in user event call: IREvent() - "+e);
				}
				events.eventsExec("IR"+name,0,0,code);
			}
			raldabex.errorLog("IRTrans Monitor ["+name+"] connection closed");
		}catch(Exception e){
			raldabex.errorLog("IRTrans Monitor ["+name+"] - exception: "+e.getMessage());
		}
		try{irMonitorSocket.close();}catch(Exception e){}
		// no busy reconnects: main restarts the monitor on its next pass
	}

	// "remote,command" from a received-code line, null for any other line
	private static String parse(String line){
		line=line.trim();
		int p=line.indexOf("RCV_COD ");
		String s;
		if(p>=0)s=line.substring(p+8);
		else if(line.toLowerCase().startsWith("rcv "))s=line.substring(4);
		else return null;
		String[] sa=s.trim().split(",");
		if(sa.length<2||sa[0].length()==0)return null;
		return sa[0].trim()+","+sa[1].trim();
	}
}
