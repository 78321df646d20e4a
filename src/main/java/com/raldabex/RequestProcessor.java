package com.raldabex;
import java.io.File;
import java.net.Socket;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class RequestProcessor implements Runnable
{
	final private static String[] HTTP_DATE_FORMATS = {"EEE MMM d HH:mm:ss yyyy", "EEE, dd-MMM-yy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm:ss zzz", "EEE MMM d HH:mm:ss zzz yyyy"};
	
	private static final Executor exec = Executors.newCachedThreadPool();
	
	private static List<SocketPoolItem> pool = new LinkedList<SocketPoolItem>();
	
	private static HashSet<String> cameraRemoteRequestAuthorizedAddressSet = new HashSet<String>(); 
		
	private static Hashtable<String, Integer> uploadTableProgress = new Hashtable<String, Integer>();
	
	private static Hashtable<String, Integer> uploadTableSize = new Hashtable<String, Integer>();
	
	private static Hashtable<String, Long> uploadTableTimestamp = new Hashtable<String, Long>();
	
	private static int[] numThreads = new int[2];
	
	private static int[] activeConnections = new int[2];
	
	private static boolean[] poolOverflow = new boolean[2];
	
	private File documentRootDirectory;
	
	private String documentPublicRootDirectory;
	
	private static String documentPublicRootDirectoryPath;
	
	/**
	* Creates a new request processor.
	* 
	* @param documentRootDirectory file representing the directory that is the root of the document tree
	* @param secure true if the processor serves https connections
	*/			
	public RequestProcessor(File documentRootDirectory, boolean secure) 
	{
		if (documentRootDirectory.isFile()) 
		{
			throw new IllegalArgumentException("documentRootDirectory must be a directory, not a file");
		}
		   	
    	numThreads[secure ? 0 : 1] += 1;
    		    	
		this.documentRootDirectory = documentRootDirectory;
		
		// set www public directory for URL requests containing /public/*
		if (Configuration.HTTPServerPublicDirectory.length() > 0)
		{
			// set URL request public direction
			documentPublicRootDirectory = new StringBuilder("/").append(Configuration.HTTPServerPublicDirectory).append("/").toString();
			
			// set www path public direction
			documentPublicRootDirectoryPath = new StringBuilder("www/").append(Configuration.HTTPServerPublicDirectory).toString();
		}
		else 
		{
			documentPublicRootDirectory = null;
			
			documentPublicRootDirectoryPath = null;
		}
	}
	
	/**
	* Add the request into the pool to be processed by 
	* the client thread when available.
	*
	* @param request the request to be processed.
	* @param secure true if the connection is over https. 
	*/	
	static void processRequest(Socket request, boolean secure) 
	{
		synchronized(pool)
		{			
			if (secure)
			{
				if (activeConnections[0] < numThreads[0])
				{
					if (poolOverflow[0])
					{
						poolOverflow[0] = false;
					}											
							
					pool.add(pool.size(), new SocketPoolItem(request, secure));
							
					pool.notify();
				}
				else
				{
					if (!poolOverflow[0])
					{															
						poolOverflow[0] = true;
							
						raldabex.errorLog(new StringBuilder("HTTPS server error: too many connections [").append(activeConnections[0]).append("]").toString());
					}
					
					try
					{
						request.close();
					}
					catch (Exception e) { }
				}
			}
			else
			{				
				if (activeConnections[1] < numThreads[1])
				{
					if (poolOverflow[1])
					{
						poolOverflow[1] = false;
					}	
							
					pool.add(pool.size(), new SocketPoolItem(request, secure));
								
					pool.notify();
				}
				else
				{
					if (!poolOverflow[1])
					{																		
						poolOverflow[1] = true;
						
						raldabex.errorLog(new StringBuilder("HTTP server error: too many connections [").append(activeConnections[1]).append("]").toString());
					}
					
					try
					{
						request.close();
					}
					catch (Exception e) { }
				}
			}	
		}			
	}
	
}
