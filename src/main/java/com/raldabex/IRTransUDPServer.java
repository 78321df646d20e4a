package com.raldabex;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.ArrayBlockingQueue;

// Receives the data that IRTrans devices send by UDP to IRTransPort and queues its bytes on the
// CommPort of type irtrans whose Id is the sending device (IP address or host name), where
// readComm picks them up.
public class IRTransUDPServer extends Thread {

	DatagramSocket socket=null;

	public IRTransUDPServer(int port) throws SocketException{
		setName("IRTransUDPServer");
		socket=new DatagramSocket(port);
	}

	public void run(){
		byte[] buf=new byte[2048];
		try{
			for(;;){
				DatagramPacket packet=new DatagramPacket(buf,buf.length);
				socket.receive(packet);
				ArrayBlockingQueue<Byte> q=queue(packet.getAddress());
				if(q==null){
					if(Configuration.verboseLog)raldabex.messageLog("IRTrans UDP Server - data from unknown device: "+
						packet.getAddress().getHostAddress());
					continue;
				}
				for(int i=0;i<packet.getLength();i++){
					if(!q.offer(Byte.valueOf(buf[i]))){
						raldabex.errorLog("IRTrans UDP Server - receive queue full for: "+
							packet.getAddress().getHostAddress());
						break;
					}
				}
			}
		}catch(Exception e){
			raldabex.errorLog("IRTrans UDP Server - exception: "+e);
		}
		try{socket.close();}catch(Exception e){}
		socket=null;
	}

	private static ArrayBlockingQueue<Byte> queue(InetAddress addr){
		for(int i=0;i<Configuration.CommPorts.size();i++){
			try{
				if(Configuration.CommPortsType.elementAt(i).intValue()!=2)continue;
				String id=Configuration.CommPortsId.elementAt(i).substring("irtrans_".length());
				if(id.equals(addr.getHostAddress())||InetAddress.getByName(id).equals(addr))
					return Configuration.CommPortsQueueRx.elementAt(i);
			}catch(Exception e){}
		}
		return null;
	}
}
