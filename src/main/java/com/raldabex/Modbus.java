/*
 * Builds Modbus PDUs and carries them over kept MBAP TCP connections or over RTU comm ports, and
 * runs the I/O server thread that can also accept Modbus TCP gateway clients. The public read and
 * write helpers go request, tcp, send; set and the gateway go through bus, which picks rtu when
 * the server has a comm port and tcp otherwise. Static tables shared by all threads hold the kept
 * sockets, one lock per key, the last RTU frame time per port and each server's parsed options.
 * initialize fills the options that set, bus and monitor read, and drops any kept socket so the
 * next request reconnects.
 */
package com.raldabex;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

// Modbus master over TCP (MBAP framing, one reused connection a gateway) and RTU (a configured comm port), and the
// modbustcp/modbusrtu I/O servers: their options, their data point writes and a Modbus TCP gateway to their bus.
// Results are reply PDUs ([function, ...], exception PDUs included), null when no answer came.
public class Modbus
	{
	static final int TIMEOUT=3000;
	/**
	 * One kept connection per key: the gateway string for request, the server name for bus, so
	 * both can reach one address over separate sockets.
	 */
	private static final Hashtable<String,Socket> sockets=new Hashtable<String,Socket>();
	/**
	 * Lock objects are made on demand and kept; the table itself also guards the transaction
	 * counter.
	 */
	private static final Hashtable<String,Object> locks=new Hashtable<String,Object>();
	/**
	 * Per comm port, when the last RTU exchange ended, written even when it failed, so the next
	 * frame keeps the pause.
	 */
	private static final Hashtable<String,Long> lastFrame=new Hashtable<String,Long>();
	private static final Hashtable<String,Hashtable<String,String>> servers=new Hashtable<String,Hashtable<String,String>>();
	/**
	 * One 16-bit transaction counter for every connection, wrapping from 65535 to 0.
	 */
	private static int transaction=0;

	/**
	 * Cleared when monitor ends, so every gateway client loop stops.
	 */
	private volatile boolean running=true;
	private final Vector<Socket> clients=new Vector<Socket>();

	// I/O server options, "key=value" items separated by commas: timeout (ms), frameinterval (ms of silence
	// between RTU frames), tcpgatewayport, tcpgatewaywhitelist (addresses separated by spaces or ';'),
	// tcpmodbuseventunitid (gateway requests to this unit go to userCode.ModbusEvent)
	public static void initialize(String name, String options)
		{
		Hashtable<String,String> o=new Hashtable<String,String>();
		for(String item : (options==null?"":options).split(","))
			{
			String[] kv=item.split("=",2);
			String k=kv[0].trim().toLowerCase();
			// A key without '=' gets "true": "timeout=500, frameinterval" gives timeout 500, and
			// option() then falls back to its default for frameinterval.
			if(k.length()>0) o.put(k,kv.length==1?"true":kv[1].trim());
			}
		servers.put(name,o);
		// Closing under the key's lock waits for a running transaction, and the next tcp call
		// reconnects.
		synchronized(lock(name)) { close(name); }
		}

	public static byte[] readCoils(String gateway, int unit, int address, int count)
		{ return(request(gateway,unit,pdu(1,address,count))); }

	public static byte[] readDiscreteInputs(String gateway, int unit, int address, int count)
		{ return(request(gateway,unit,pdu(2,address,count))); }

	public static byte[] readHoldingRegisters(String gateway, int unit, int address, int count)
		{ return(request(gateway,unit,pdu(3,address,count))); }

	public static byte[] readInputRegisters(String gateway, int unit, int address, int count)
		{ return(request(gateway,unit,pdu(4,address,count))); }

	public static byte[] writeSingleCoil(String gateway, int unit, int address, boolean on)
		{ return(request(gateway,unit,pdu(5,address,on?0xFF00:0))); }

	public static byte[] writeMultipleCoils(String gateway, int unit, int address, int count, byte[] bits)
		{
		// Byte count for count bits, rounded up: 10 coils need 2 bytes; bits shorter than that
		// leaves zero bytes.
		int n=(count+7)/8;
		byte[] p=Arrays.copyOf(pdu(15,address,count),6+n);
		p[5]=(byte)n;
		System.arraycopy(bits,0,p,6,Math.min(n,bits.length));
		return(request(gateway,unit,p));
		}

	public static byte[] writeMultipleRegisters(String gateway, int unit, int address, byte[] data)
		{
		// Registers are whole byte pairs: 5 data bytes give 2 registers and an odd byte is
		// dropped.
		int n=data.length/2;
		byte[] p=Arrays.copyOf(pdu(16,address,n),6+2*n);
		p[5]=(byte)(2*n);
		System.arraycopy(data,0,p,6,2*n);
		return(request(gateway,unit,p));
		}

	// Writes a data point of a Modbus I/O server, once it runs: "frameinterval", "<unit>.coil.<address>" (0/1)
	// or "<unit>.register.<address>" (0-65535); the value is published when the device acknowledged it.
	public static void set(String server, String dev, String value, boolean forced)
		{
		boolean done=false;
		try	{
			Integer idx=Configuration.ioServersIndex.get(server);
			// Before the server is initialized nothing is written and the error below is logged.
			if(idx!=null && SystemState.ioServersInitializedGet(idx))
				{
				String[] d=dev.toLowerCase().split("\\.");
				if(d.length==1 && d[0].equals("frameinterval"))
					{ servers.get(server).put("frameinterval",Integer.toString(Integer.parseInt(value.trim()))); done=true; }
				else if(d.length==3 && (d[1].equals("coil") || d[1].equals("register")))
					{
					boolean coil=d[1].equals("coil");
					String v=value.trim().toLowerCase();
					byte[] p=pdu(coil?5:6,Integer.parseInt(d[2]),coil?(v.equals("1")||v.equals("true")||v.equals("on")?0xFF00:0):Integer.parseInt(v));
					byte[] r=bus(server,Integer.parseInt(d[0]),p);
					// An exception reply has function|0x80, so it never equals the request
					// function and counts as not done.
					done=(r!=null && r[0]==p[0]);
					}
				}
			} catch(Exception e) {}
		if(!done)
			{ raldabex.errorLog("Modbus - command not executed ["+server+"."+dev+" = "+value+"]"); return; }
		if(forced) SystemState.ioWriteForced(server+"."+dev,value);
		else SystemState.ioWrite(server+"."+dev,value);
		}

	// The I/O server thread of a modbustcp/modbusrtu server: serves the Modbus TCP gateway when tcpgatewayport is set.
	void monitor(int ioIndex, ioMonitor thread)
		{
		SystemState.ioServersInitializedSet(ioIndex,false);
		String name=Configuration.ioServersName.elementAt(ioIndex);
		Hashtable<String,String> o=servers.get(name);
		thread.dispatcher=false;
		raldabex.messageLog("ioMonitor - started ["+name+"]");
		ServerSocket ss=null;
		if(o!=null && o.containsKey("tcpgatewayport"))
			try	{
				ss=new ServerSocket(Integer.parseInt(o.get("tcpgatewayport")));
				// The one-second accept timeout brings the loop back to refresh the heartbeat and
				// check quit.
				ss.setSoTimeout(1000);
				} catch(Exception e) { raldabex.errorLog("ioMonitor - Modbus TCP gateway not started ["+name+"] - "+e); }
		try	{ userCode.IOStartupEvent(ioIndex); }
			catch(Exception e) { raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent("+ioIndex+") - "+e); }
		events.eventsExec(ioIndex>0?"IOSTART"+ioIndex:"IOSTART",0,0,null);
		events.eventsExec("IOSTART"+name,0,0,null);
		if(o!=null && o.containsKey("frameinterval")) SystemState.ioWrite(name+".frameinterval",o.get("frameinterval"));
		SystemState.ioServersInitializedSet(ioIndex,true);
		while(!thread.quit)
			{
			thread.heartbeat=System.currentTimeMillis();
			try	{
				// Without a gateway the thread only sleeps, keeping its heartbeat alive.
				if(ss==null) { Thread.sleep(1000); continue; }
				final Socket c=ss.accept();
				if(!allowed(o.get("tcpgatewaywhitelist"),c.getInetAddress())) { c.close(); continue; }
				clients.add(c);
				Thread t=new Thread(new Runnable() { public void run() { serve(name,o,c); } },"modbusgateway-"+name);
				t.setDaemon(true);
				t.start();
				} catch(SocketTimeoutException e) {
				} catch(Exception e) { if(ss!=null) raldabex.errorLog("ioMonitor - Modbus TCP gateway error ["+name+"] - "+e); break; }
			}
		// Clearing running and closing the client sockets makes each serve loop end its blocked
		// read with an exception.
		running=false;
		SystemState.ioServersInitializedSet(ioIndex,false);
		try	{ if(ss!=null) ss.close(); } catch(Exception e) {}
		for(Socket c : clients.toArray(new Socket[0]))
			try	{ c.close(); } catch(Exception e) {}
		raldabex.messageLog("ioMonitor - stopped ["+name+"]");
		}

	/**
	 * A null whitelist allows everyone; items split on spaces, ';' or '|' and are compared with
	 * the textual address only.
	 */
	private static boolean allowed(String whitelist, InetAddress a)
		{
		if(whitelist==null) return(true);
		for(String w : whitelist.split("[ ;|]+"))
			if(w.equals(a.getHostAddress())) return(true);
		return(false);
		}

	// One gateway client: MBAP requests, answered by userCode.ModbusEvent for the event unit, by the bus otherwise.
	private void serve(String name, Hashtable<String,String> o, Socket c)
		{
		try	{
			c.setSoTimeout(60000);
			// -1 when unset, so no unit from 0 to 255 ever matches.
			int eventUnit=o.containsKey("tcpmodbuseventunitid")?Integer.parseInt(o.get("tcpmodbuseventunitid")):-1;
			DataInputStream in=new DataInputStream(c.getInputStream());
			OutputStream out=c.getOutputStream();
			while(running)
				{
				byte[] h=new byte[7];
				in.readFully(h);
				// The MBAP length counts the unit byte plus the PDU, so a length below 2 holds no
				// function code and ends the session.
				int len=((h[4]&0xFF)<<8)|(h[5]&0xFF);
				if(len<2) break;
				byte[] p=new byte[len-1];
				in.readFully(p);
				int unit=h[6]&0xFF;
				byte[] r=null;
				try	{ r=(unit==eventUnit)?userCode.ModbusEvent(name,c.getInetAddress(),unit,p):bus(name,unit,p); }
					catch(Exception e) { raldabex.errorLog("Modbus gateway - request failed ["+name+"] - "+e); }
				if(r==null || r.length==0)
					{
					if(unit==0 && unit!=eventUnit) continue; // broadcasts get no answer
					// Exception reply in the Modbus standard: code 0x01 for the event unit, 0x0B
					// when the bus gave no answer; a function 3 request gets 0x83.
					r=new byte[] { (byte)(p[0]|0x80), (byte)(unit==eventUnit?0x01:0x0B) };
					}
				// The request header is reused so the transaction id, protocol id and unit echo
				// back; only the length changes.
				byte[] f=Arrays.copyOf(h,7+r.length);
				f[4]=(byte)((r.length+1)>>8);
				f[5]=(byte)(r.length+1);
				System.arraycopy(r,0,f,7,r.length);
				out.write(f);
				out.flush();
				}
			} catch(Exception e) {
			} finally {
				try { c.close(); } catch(Exception e) {}
				clients.remove(c);
			}
		}

	/**
	 * Address and value as big-endian 16-bit words; only their low 16 bits are kept.
	 */
	private static byte[] pdu(int function, int address, int value)
		{ return(new byte[] { (byte)function, (byte)(address>>8), (byte)address, (byte)(value>>8), (byte)value }); }

	private static Object lock(String key)
		{ return(locks.computeIfAbsent(key,k -> new Object())); }

	/**
	 * Missing server, missing key or a non-number all give def.
	 */
	private static int option(String server, String key, int def)
		{
		try	{ return(Integer.parseInt(servers.get(server).get(key))); }
			catch(Exception e) { return(def); }
		}

	// A gateway "host" or "host:port" (Modbus TCP, port 502 by default).
	static byte[] request(String gateway, int unit, byte[] pdu)
		{
		try	{
			int sep=gateway.lastIndexOf(':');
			InetSocketAddress a=(sep>0)?new InetSocketAddress(gateway.substring(0,sep),Integer.parseInt(gateway.substring(sep+1).trim())):new InetSocketAddress(gateway,502);
			return(tcp(gateway,a,unit,pdu,TIMEOUT));
			} catch(Exception e) { return(null); }
		}

	// The bus of a modbustcp (its address) or modbusrtu (its comm port) I/O server.
	private static byte[] bus(String server, int unit, byte[] pdu)
		{
		Integer idx=Configuration.ioServersIndex.get(server);
		if(idx==null) return(null);
		String comm=Configuration.ioServersComm.elementAt(idx);
		// Only the first item of the comm setting names the port: "COM3, 9600" uses COM3.
		if(comm!=null) return(rtu(server,comm.trim().split("[ ,;]+")[0],unit,pdu));
		return(tcp(server,Configuration.ioServersTCPAddress.elementAt(idx),unit,pdu,option(server,"timeout",TIMEOUT)));
		}

	private static void close(String key)
		{
		Socket s=sockets.remove(key);
		try	{ if(s!=null) s.close(); } catch(Exception e) {}
		}

	private static byte[] tcp(String key, InetSocketAddress address, int unit, byte[] pdu, int timeout)
		{
		synchronized(lock(key))
			{
			// A second attempt happens only after a kept connection failed without timing out; a
			// new connection or a timeout returns null at once.
			for(int attempt=0; attempt<2; attempt++)
				{
				Socket s=sockets.get(key);
				boolean fresh=(s==null);
				try	{
					if(fresh)
						{
						s=new Socket();
						// Stored before connecting so close(key) on failure removes the half-open
						// socket.
						sockets.put(key,s);
						s.connect(address,timeout);
						s.setSoTimeout(timeout);
						}
					return(send(s,unit,pdu));
					} catch(Exception e) {
					close(key);
					if(fresh || e instanceof SocketTimeoutException) break; // only a dropped kept connection is retried
					}
				}
			return(null);
			}
		}

	// One MBAP transaction on an open connection; late replies of earlier transactions are skipped.
	static byte[] send(Socket s, int unit, byte[] pdu) throws IOException
		{
		synchronized(s)
			{
			int tid;
			// Connections lock on different keys, so the shared counter needs its own monitor.
			synchronized(locks) { tid=transaction=(transaction+1)&0xFFFF; }
			byte[] f=new byte[7+pdu.length];
			f[0]=(byte)(tid>>8);
			f[1]=(byte)tid;
			f[4]=(byte)((pdu.length+1)>>8);
			f[5]=(byte)(pdu.length+1);
			f[6]=(byte)unit;
			System.arraycopy(pdu,0,f,7,pdu.length);
			OutputStream out=s.getOutputStream();
			out.write(f);
			out.flush();
			DataInputStream in=new DataInputStream(s.getInputStream());
			while(true)
				{
				byte[] h=new byte[7];
				in.readFully(h);
				int len=((h[4]&0xFF)<<8)|(h[5]&0xFF);
				if(len<2) throw new IOException("Modbus frame error");
				byte[] r=new byte[len-1];
				in.readFully(r);
				// Replies with another id are skipped; if the right one never comes the read
				// timeout throws.
				if((((h[0]&0xFF)<<8)|(h[1]&0xFF))==tid) return(r);
				}
			}
		}

	private static byte[] rtu(String server, String port, int unit, byte[] pdu)
		{
		synchronized(lock("comm:"+port))
			{
			try	{
				Long last=lastFrame.get(port);
				// Waits until frameinterval has passed since the last frame: last at 1000,
				// interval 50, now 1020 sleeps 30 ms.
				long wait=(last==null?0:last+option(server,"frameinterval",0))-System.currentTimeMillis();
				if(wait>0) Thread.sleep(wait);
				// Frame is unit, PDU, then two CRC bytes with the low byte first.
				byte[] f=Arrays.copyOf(new byte[] { (byte)unit },pdu.length+3);
				System.arraycopy(pdu,0,f,1,pdu.length);
				int crc=crc(f,f.length-2);
				f[f.length-2]=(byte)crc;
				f[f.length-1]=(byte)(crc>>8);
				util.readCommBytes(port,0); // discard what was received and not asked for
				// Unit 0 is a broadcast and gets no reply, so null returns after sending.
				if(util.writeCommBytes(port,f)!=f.length || unit==0) return(null);
				ByteArrayOutputStream b=new ByteArrayOutputStream();
				if(!read(b,port,2)) return(null);
				int fc=b.toByteArray()[1]&0xFF;
				// Bytes left after unit and function: exception code plus CRC is 3, reads 1 to 4
				// need the byte count first, writes 5/6/15/16 echo 4 bytes plus CRC, and any other
				// function reads byte by byte.
				int n=((fc&0x80)!=0)?3:(fc>=1 && fc<=4)?-1:(fc==5 || fc==6 || fc==15 || fc==16)?6:0;
				if(n<0)
					{
					if(!read(b,port,1)) return(null);
					// Byte count plus CRC: a count of 4 reads 6 more bytes.
					n=(b.toByteArray()[2]&0xFF)+2;
					}
				if(n>0)
					{ if(!read(b,port,n)) return(null); }
				else while(!crcOk(b.toByteArray())) // other functions: bytes until the CRC closes the frame
					if(b.size()>256 || !read(b,port,1)) return(null);
				byte[] r=b.toByteArray();
				// Returns the PDU without the unit and CRC.
				if(!crcOk(r) || r[0]!=(byte)unit) return(null);
				return(Arrays.copyOfRange(r,1,r.length-2));
				} catch(Exception e) { return(null); }
				finally { lastFrame.put(port,System.currentTimeMillis()); }
			}
		}

	private static boolean read(ByteArrayOutputStream b, String port, int n) throws Exception
		{
		// A null or empty read counts as no more data and fails the frame.
		while(n>0)
			{
			byte[] r=util.readCommBytes(port,n);
			if(r==null || r.length==0) return(false);
			b.write(r,0,r.length);
			n-=r.length;
			}
		return(true);
		}

	private static int crc(byte[] b, int len)
		{
		// CRC-16 as Modbus RTU uses it: start 0xFFFF, reflected polynomial 0xA001.
		int c=0xFFFF;
		for(int i=0; i<len; i++)
			{
			c^=b[i]&0xFF;
			for(int j=0; j<8; j++) c=((c&1)!=0)?(c>>>1)^0xA001:c>>>1;
			}
		return(c);
		}

	private static boolean crcOk(byte[] r)
		{ return(r.length>=4 && crc(r,r.length-2)==((r[r.length-2]&0xFF)|((r[r.length-1]&0xFF)<<8))); }
	}
