package com.raldabex;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

// UDP syslog receiver (SysLogServerPort): each datagram goes to userCode.SysLogEvent(address,
// message). On an HA slave the master's "HA MASTER ..." datagrams (beacon, files/vars changed,
// see HighAvailabilityMonitor and SystemState.haFilesChangeNotify/haVarsChangeNotify) are handled here.
public class SysLogServer extends Thread {

	DatagramSocket socket=null;

	public SysLogServer(int port) throws SocketException{
		setName("SysLogServer");
		socket=new DatagramSocket(port);
	}

	public void run(){
		byte[] buf=new byte[8192];
		try{
			for(;;){
				DatagramPacket packet=new DatagramPacket(buf,buf.length);
				socket.receive(packet);
				InetAddress addr=packet.getAddress();
				String message=new String(packet.getData(),0,packet.getLength(),"UTF-8").trim();
				if(message.startsWith("HA MASTER ")){
					if(Configuration.haMode==-1&&addr.equals(Configuration.haMasterIP))
						haMessage(message.substring(10));
					continue;
				}
				if(Configuration.verboseLog)raldabex.messageLog("SYSLOG ["+addr.getHostAddress()+"] "+message);
				try{
					userCode.SysLogEvent(addr.getHostAddress(),message);
				}catch(Exception e){
					raldabex.errorLog("Exception in user event call: SysLogEvent() - "+e);
				}
			}
		}catch(Exception e){
			raldabex.errorLog("SysLog UDP Server - exception: "+e);
		}
		try{socket.close();}catch(Exception e){}
		socket=null;
	}

	private static void haMessage(String m){
		if(m.equals("BEACON")){
			SystemState.haBeaconTimeSet();
		}else if(m.equals("VARSCHANGED")||m.equals("FILESCHANGED")){
			SystemState.haBeaconTimeSet();
			final boolean vars=m.equals("VARSCHANGED");
			// the sync reads from the master over HTTP: keep it off the receive loop
			Thread t=new Thread("SysLogServer-hasync"){
				public void run(){
					if(vars)SystemState.haVarsSync(true);
					else SystemState.haFilesSync(true);
				}
			};
			t.setDaemon(true);
			t.start();
		}
	}
}
