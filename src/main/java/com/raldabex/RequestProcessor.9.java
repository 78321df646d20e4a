package com.raldabex;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.zip.GZIPOutputStream;

//**********************************************************************************************
//
// File Server interface
//
//**********************************************************************************************
class RequestProcessor implements Runnable
{
private static Hashtable<String,Integer>	uploadTableProgress		= new Hashtable<String,Integer>();
private static Hashtable<String,Integer>	uploadTableSize			= new Hashtable<String,Integer>();




//**********************************************************************************************
// fileServer()
//**********************************************************************************************
private boolean fileServer(OutputStream raw, Writer out, File documentRootDirectory, InetAddress addr, boolean secure, String cookieheader, String version, int method, boolean head, boolean gzip, byte[] postStream, String query)
{
	SimpleDateFormat	dateFormat		= new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
	
	byte[]				responseBytes	= null;
	int					downloadMode	= 0;
	String				charset			= null;
	String				downloadFileName= null;
	
	try
	{
		//
		//  check authorization
		//
		if (!authorizationCheck(out,addr,secure,cookieheader,version,head,0))
			return(false);
		
		String  key     =  getCookie(cookieheader,"key");

		
		//
		//  parse query
		//
		int  p = query.indexOf('*');
		String  command = (p > 0) ? query.substring(0,p) : query;
		int  sep;
		if ((sep = command.indexOf('.')) > 0)
			command = command.substring(0,sep);
		

		//
		//  check user access rights (only admins, except for the "uu", "ug" and "cu" commands)
		//
		if (!(Access.checkAdmin(key) || command.equals("uu") || command.equals("ug") || command.equals("cu")))
		{
			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Date: "+dateFormat.format(new Date())+"\r\n");
			out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
			out.write("Content-length: 8\r\n");
			out.write("Content-type: text/plain\r\n");
			out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			out.write("noaccess");
			out.flush();
			
			return(false);
		}
		
	
		//
		//  execute command
		//
		if (command.equals("ls"))									//  ls
		{
			int  p2 = query.indexOf('*',p+1);
		
			if (p2 == -1)
			{
				String  pathname = (p != -1) ? URLDecoder.decode(query.substring(p+1),"UTF-8") : "";
			
				responseBytes = FileServer.ls(pathname,0).getBytes();
			}
			else
			{
				String  pathname = URLDecoder.decode(query.substring(p+1,p2),"UTF-8");
				int  maxlevel = Integer.parseInt(query.substring(p2+1));
			
				responseBytes = FileServer.ls(pathname,maxlevel).getBytes();
			}
		}
		
		else if (command.equals("o"))								//  o
		{
			int  p2 = query.indexOf('*',p+1);
		
			if (p2 == -1)
			{
				String  pathname = URLDecoder.decode(query.substring(p+1),"UTF-8");
			
				responseBytes = FileServer.open(pathname,0).getBytes("UTF-8");
				
				charset = "UTF-8";
			}
			else
			{
				String  pathname = URLDecoder.decode(query.substring(p+1,p2),"UTF-8");
				int  filemode = Integer.parseInt(query.substring(p2+1));
			
				responseBytes = FileServer.open(pathname,filemode).getBytes("UTF-8");
				
				charset = "UTF-8";
			}
		}
		
		else if (command.equals("g"))								//  g
		{
			downloadMode = 1;
			
			String  pathname = URLDecoder.decode(query.substring(p+1),"UTF-8");
			
			File  f = new File(pathname);
			if (f.isFile())
				downloadFileName = new File(pathname).getName();
			else if (f.getCanonicalPath().equals(new File(".").getCanonicalPath()))
				downloadFileName = "backup.zip";
			else
				downloadFileName = new File(pathname).getName()+".zip";
			
			responseBytes = FileServer.byteOpen(pathname);
		}

		else if (command.equals("ug"))								//  ug
		{
			downloadMode = 1;
			
			String  parts[] = query.split("[*]",4);
			String  pathname	= URLDecoder.decode(parts[1],"UTF-8");

			String  ref     =  key+"/"+URLDecoder.decode(parts[3],"UTF-8");
			String  userid  =  Access.getUserId(key);
			String  id      =  URLDecoder.decode(parts[2],"UTF-8");
			
			String  value = PluginsWrapper.interceptUserKeys(ref,userid,id,pathname,null);
			if (value == null)
			{
				switch (Configuration.userCommandMode)
				{
					case 1:		value = user.userCommand(id,pathname); 		break;
					case 2:		value = user.userCommand(userid,id,pathname); 		break;
					case 3:		value = user.userCommand(ref,userid,id,pathname); 		break;
					case 4:		value = user.userCommand(ref,userid,id,pathname); 		break;
				}
			
				String  value2 = userCode.userCommand(ref,userid,id,pathname);
			
				if ((value2 != null) && ((value == null) || (value.length() == 0)))
					value = value2;
			}
			
			if ((value != null) && (value.length() > 0))
			{
				File  f = new File(value);
				if (f.isFile())
				{
					downloadFileName = f.getName();
					responseBytes = FileServer.byteOpen(value);
				}
				else if (f.isDirectory())
				{
					downloadFileName = f.getName()+".zip";
					responseBytes = FileServer.byteOpen(value);
				}
			}
		}
		
		else if (command.equals("gv"))								//  gv
		{
			downloadMode = 2;
			
			String  pathname = URLDecoder.decode(query.substring(p+1),"UTF-8");
			
			File  f = new File(pathname);
			if (f.isFile())
			{
				downloadFileName = new File(pathname).getName();
				responseBytes = FileServer.byteOpen(pathname);
			}
		}
		
		else if (command.equals("gs"))								//  gs
		{
			String  pathname = URLDecoder.decode(query.substring(p+1),"UTF-8");
			
			responseBytes = Long.toString(FileServer.zipSize(new File(pathname),null)).getBytes();
		}
		
		else if (command.equals("d"))								//  d
		{
			String  pathname = URLDecoder.decode(query.substring(p+1),"UTF-8");
			String  pn[] = pathname.split("[*]");
			if (pn.length > 0)
			{
				for (int i=0; i<pn.length; i++)
					pn[i] = URLDecoder.decode(pn[i],"UTF-8");
			}
			else
				responseBytes = "error".getBytes();

			if (FileServer.delete(pn))
				responseBytes = "ack".getBytes();
			else
				responseBytes = "error".getBytes();
		}

		else if (command.equals("dr"))								//  dr
		{
			String  pathname = URLDecoder.decode(query.substring(p+1),"UTF-8");
			String  pn[] = pathname.split("[*]");
			if (pn.length > 0)
			{
				for (int i=0; i<pn.length; i++)
					pn[i] = URLDecoder.decode(pn[i],"UTF-8");
			}
			else
				responseBytes = "error".getBytes();

			if (FileServer.delete(pn,true))
				responseBytes = "ack".getBytes();
			else
				responseBytes = "error".getBytes();
		}

		else if (command.equals("md"))								//  md
		{
			String  pathname = URLDecoder.decode(query.substring(p+1),"UTF-8");
			
			if (FileServer.mkdir(pathname))
				responseBytes = "ack".getBytes();
			else
				responseBytes = "error".getBytes();
		}
		
		else if (command.equals("u"))								//  u
		{
			if (method == 1)
			{
				int     p2       = query.indexOf('*',p+1);
				String  pathname = URLDecoder.decode(query.substring(p+1,p2),"UTF-8");
				String  data     = URLDecoder.decode(query.substring(p2+1),"UTF-8");
			
				long  l = FileServer.upload(pathname,data);
				if (l != -1)
					responseBytes = Long.toString(new File(pathname).lastModified()).getBytes();
				else
					responseBytes = "error".getBytes();
			}
			else
			{
				int     p2       = query.lastIndexOf('*');
				String  pathname = URLDecoder.decode(query.substring(p2+1),"UTF-8");
			
				long  l = FileServer.upload(pathname,postStream,true,null,null,null);
				if (l != -1)
					responseBytes = Long.toString(new File(pathname).lastModified()).getBytes();
				else
					responseBytes = "error".getBytes();
			}
		}
		
		else if (command.equals("uu"))								//  uu
		{
			if (method == 2)
			{
				String  parts[] = query.split("[*]",4);
				String  id		= URLDecoder.decode(parts[2],"UTF-8");

				String  ref     =  key+"/"+URLDecoder.decode(parts[3],"UTF-8");
				String  user    =  Access.getUserId(key);
			
				String  path = SystemState.uiGet(ref,id,"path");
				if (path == null)
					path = SystemState.uiGet(id,"path");
				
				if ((path == null) || (path.length() == 0))
					responseBytes = "error".getBytes();
				else if (FileServer.upload(path,postStream,false,ref,user,id) != -1)
					responseBytes = Long.toString(new File(path).lastModified()).getBytes();
				else
					responseBytes = "error".getBytes();
			}
		}
		
		else if (command.equals("cu"))								//  cu
		{
			String  transactionid;
			boolean sizedata;
			
			int  p2 = query.indexOf('*',p+1);
			if (p2 != -1)
			{
				transactionid = key+"_"+URLDecoder.decode(query.substring(p+1,p2),"UTF-8");
				sizedata      = "s".equals(URLDecoder.decode(query.substring(p2+1),"UTF-8"));
			}
			else
			{
				transactionid = key+"_"+URLDecoder.decode(query.substring(p+1),"UTF-8");
				sizedata      = false;
			}

			synchronized (uploadTableProgress)
			{
				if (uploadTableProgress.containsKey(transactionid))
				{
					long  l = Math.round(uploadTableProgress.get(transactionid).doubleValue() * 100.0 / uploadTableSize.get(transactionid).doubleValue());
				
					if (sizedata)
						responseBytes = (l+" "+uploadTableSize.get(transactionid)).getBytes(); 
					else
						responseBytes = Long.toString(l).getBytes();
				}
				else
					responseBytes = "error".getBytes();
			}
		}
		
		else if (command.equals("r"))								//  r
		{
			int  p2 = query.indexOf('*',p+1);
		
			if (p2 != -1)
			{
				String  fromname = URLDecoder.decode(query.substring(p+1,p2),"UTF-8");
				String  toname   = URLDecoder.decode(query.substring(p2+1),"UTF-8");
			
				if (new File(toname).exists())
					responseBytes = "error:exists".getBytes();
				else if (FileServer.rename(fromname,toname))
					responseBytes = "ack".getBytes();
				else
					responseBytes = "error".getBytes();
			}
			else
				responseBytes = "error".getBytes();
		}
		
		else if (command.equals("ro"))								//  ro
		{
			int  p2 = query.indexOf('*',p+1);
		
			if (p2 != -1)
			{
				String  fromname = URLDecoder.decode(query.substring(p+1,p2),"UTF-8");
				String  toname   = URLDecoder.decode(query.substring(p2+1),"UTF-8");
			
				if (FileServer.rename(fromname,toname))
					responseBytes = "ack".getBytes();
				else
					responseBytes = "error".getBytes();
			}
			else
				responseBytes = "error".getBytes();
		}
		
		else if (command.equals("cp") || command.equals("cpo"))		//  cp and cpo
		{
			String  parts[]  = query.split("[*]");
		
			if (parts.length > 2)
			{
				String  params[] = new String[parts.length-2];
				
				String  toname = URLDecoder.decode(parts[parts.length-1],"UTF-8");
				
				for (int i=0; i<params.length; i++)
					params[i] = URLDecoder.decode(parts[i+1],"UTF-8");
				
				switch (FileServer.copy(params,toname,command.equals("cpo")))
				{
					case 0 :	responseBytes = "error".getBytes();					break;
					default :	responseBytes = "ack".getBytes();					break;
					case -1 :	responseBytes = "error:exists".getBytes();			break;
					case -2 :	responseBytes = "error:same".getBytes();			break;
					case -3 :	responseBytes = "error:size".getBytes();			break;
				}
			}
			else
				responseBytes = "error".getBytes();
		}

		else if (command.equals("mv") || command.equals("mvo"))		//  mv and mvo
		{
			String  parts[]  = query.split("[*]");
		
			if (parts.length > 2)
			{
				String  params[] = new String[parts.length-2];
				
				String  toname = URLDecoder.decode(parts[parts.length-1],"UTF-8");
				
				for (int i=0; i<params.length; i++)
					params[i] = URLDecoder.decode(parts[i+1],"UTF-8");
				
				switch (FileServer.move(params,toname,command.equals("mvo")))
				{
					case 0 :	responseBytes = "error".getBytes();					break;
					default :	responseBytes = "ack".getBytes();					break;
					case -1 :	responseBytes = "error:exists".getBytes();			break;
					case -2 :	responseBytes = "error:same".getBytes();			break;
				}
			}
			else
				responseBytes = "error".getBytes();
		}

		else if (command.equals("dup"))								//  dup
		{
			String  parts[]  = query.split("[*]");
		
			if (parts.length == 3)
			{
				String  params = URLDecoder.decode(parts[1],"UTF-8");
				String  toname = URLDecoder.decode(parts[2],"UTF-8");
			
				switch (FileServer.duplicate(params,toname))
				{
					case 0 :	responseBytes = "error".getBytes();					break;
					default :	responseBytes = "ack".getBytes();					break;
					case -1 :	responseBytes = "error:exists".getBytes();			break;
					case -2 :	responseBytes = "error:same".getBytes();			break;
					case -3 :	responseBytes = "error:size".getBytes();			break;
				}
			}
			else
				responseBytes = "error".getBytes();
		}

		else if (command.equals("ts"))								//  ts
		{
			String  params[] = query.substring(p+1).split("[*]+");
			
			String  pathname[];
			long    timestamp[];

			if (params.length != 1)
			{
				pathname  = new String[params.length/2];
				timestamp = new long[params.length/2];
				
				for (int i=0; i<pathname.length; i++)
				{
					pathname[i] = URLDecoder.decode(params[i*2],"UTF-8");
					timestamp[i] = Long.parseLong(params[i*2+1]);
				}
			}
			else
			{
				pathname = new String[1];
				pathname[0] = URLDecoder.decode(params[0],"UTF-8");
				
				timestamp = new long[1];
				timestamp[0] = -1;
			}

			String  r= FileServer.modified(pathname,timestamp);
			responseBytes = (r != null) ? r.getBytes() : "error".getBytes();
		}


		//
		//  send result
		//
		if (responseBytes != null)
		{
			//
			//  compress with GZIP if requested and data length > 500
			//
			if (gzip && (responseBytes.length > 500))
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				GZIPOutputStream gzos = new GZIPOutputStream(baos);
				gzos.write(responseBytes,0,responseBytes.length);
				gzos.close();
				responseBytes = baos.toByteArray();
			}
			else
				gzip = false;

			
			//
			//  write header
			//
			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Date: "+dateFormat.format(new Date())+"\r\n");
			out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
			out.write("Content-length: "+responseBytes.length+"\r\n");
			if (gzip)
				out.write("Content-Encoding: gzip\r\n");
			
			switch (downloadMode)
			{
				case 0 :																				//  normal request
							out.write("Content-type: text/plain");									//  send response as plain text
							if (charset != null)
							{
								out.write("; charset=");
								out.write(charset);
							}
							out.write("\r\nCache-Control: no-store, no-cache\r\n\r\n");				 
							out.flush();
							
							if (!head)
							{
								raw.write(responseBytes);
								raw.flush();
							}
							break;
				
				case 1 :																				//  "g" and "ug" interface (file download)
							out.write("Content-disposition: attachment; filename="+downloadFileName+"\r\n");
							out.write("Content-type: application/octet-stream\r\n");
							out.write("Cache-Control: no-store, no-cache\r\n\r\n");
							out.flush();
							
							if (!head)
							{
								raw.write(responseBytes);
								raw.flush();
							}
							break;

				case 2 :																				//  "gv" interface (inline view)
							out.write("Content-type: "+util.guessContentTypeFromName(downloadFileName)+"\r\n");
							out.write("Cache-Control: no-store, no-cache\r\n\r\n");				 
							out.flush();
							
							if (!head)
							{
								raw.write(responseBytes);
								raw.flush();
							}
							break;
			}
		}
		else
		{
			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Date: "+dateFormat.format(new Date())+"\r\n");
			out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
			out.write("Content-length: 5\r\n");
			out.write("Content-type: text/plain\r\n");
			out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			out.write("error");
			out.flush();

			return(false);
		}
	}
	catch (Exception e)
	{
		return(false);
	}

	return(true);
}

}
