package com.raldabex;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Random;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

// Streams a WAV file as RTP over UDP (play(host, port, "file:<path>"); the "exec rtp" mode).
// 8 kHz mono mu-law/a-law files go as PCMU (payload type 0) / PCMA (8), 16 bit 44.1 kHz PCM as
// L16 (10 stereo, 11 mono); anything else is converted to 8 kHz mono PCMU. Packets carry 20 ms
// (less when they would not fit 1400 bytes) and are sent in real time.
public class RTPServer {

	public void play(String host,int port,String source) throws Exception{
		if(!source.startsWith("file:"))throw new Exception("unsupported source: "+source);
		File file=new File(source.substring(5));
		AudioInputStream in=AudioSystem.getAudioInputStream(file);
		AudioFormat f=in.getFormat();
		int pt;
		if(f.getChannels()==1&&f.getSampleRate()==8000f&&f.getEncoding().equals(AudioFormat.Encoding.ULAW))pt=0;
		else if(f.getChannels()==1&&f.getSampleRate()==8000f&&f.getEncoding().equals(AudioFormat.Encoding.ALAW))pt=8;
		else if(f.getSampleRate()==44100f&&f.getChannels()<=2&&f.getSampleSizeInBits()==16&&
				f.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED)){
			pt=(f.getChannels()==2)?10:11;
			if(!f.isBigEndian())in=AudioSystem.getAudioInputStream(new AudioFormat(44100f,16,
				f.getChannels(),true,true),in);
		}else{
			pt=0;
			in=convert(in,AudioFormat.Encoding.ULAW,8000f);
		}
		f=in.getFormat();
		int frameSize=f.getFrameSize();
		int frames=Math.min((int)(f.getSampleRate()/50),1400/frameSize);
		long packetNanos=frames*1000000000L/(long)f.getSampleRate();
		byte[] packet=new byte[12+frames*frameSize];
		Random r=new Random();
		int seq=r.nextInt(0x10000);
		long ts=r.nextInt()&0xffffffffL;
		int ssrc=r.nextInt();
		InetAddress addr;
		DatagramSocket socket;
		try{
			addr=InetAddress.getByName(host);
			socket=new DatagramSocket();
		}catch(Exception e){
			in.close();
			throw e;
		}
		raldabex.messageLog("RTP: streaming "+file+" to "+host+":"+port+" (payload type "+pt+")");
		try{
			long start=System.nanoTime();
			for(int n=0;;n++){
				int len=readFully(in,packet,12,frames*frameSize);
				if(len<=0)break;
				packet[0]=(byte)0x80;
				packet[1]=(byte)((n==0?0x80:0)|pt);
				packet[2]=(byte)(seq>>8);
				packet[3]=(byte)seq;
				for(int i=0;i<4;i++){
					packet[4+i]=(byte)(ts>>(24-8*i));
					packet[8+i]=(byte)(ssrc>>(24-8*i));
				}
				long wait=start+n*packetNanos-System.nanoTime();
				if(wait>0)Thread.sleep(wait/1000000,(int)(wait%1000000));
				socket.send(new DatagramPacket(packet,12+len,addr,port));
				seq=(seq+1)&0xffff;
				ts=(ts+len/frameSize)&0xffffffffL;
			}
		}finally{
			socket.close();
			in.close();
		}
	}

	private static int readFully(AudioInputStream in,byte[] b,int off,int len) throws Exception{
		int total=0;
		while(total<len){
			int c=in.read(b,off+total,len-total);
			if(c<0)break;
			total+=c;
		}
		return total;
	}

	// the stream as mono 16 bit signed PCM (little endian) at the given rate, then in the given encoding
	static AudioInputStream convert(AudioInputStream in,AudioFormat.Encoding encoding,float rate){
		AudioFormat f=in.getFormat();
		if(!f.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED)||f.getSampleSizeInBits()!=16)
			in=AudioSystem.getAudioInputStream(new AudioFormat(f.getSampleRate(),16,
				f.getChannels(),true,false),in);
		f=in.getFormat();
		if(f.getSampleRate()!=rate||f.getChannels()!=1||f.isBigEndian())
			in=AudioSystem.getAudioInputStream(new AudioFormat(rate,16,1,true,false),in);
		if(!encoding.equals(AudioFormat.Encoding.PCM_SIGNED))
			in=AudioSystem.getAudioInputStream(encoding,in);
		return in;
	}
}
