/*
 * Holds one SSH connection from the ch.ethz.ssh2 library and uses it to authenticate, upload one
 * local file by SCP, and run a remote shell command whose standard output comes back as lines.
 * connect must succeed before put or execToStringArray, since both use the connection field it
 * sets; disconnect closes and clears it. The stdout and stderr readers are fields shared by
 * execToStringArray and its two line readers, so one instance runs one command at a time. Failures
 * come back as null or false, and are logged only when Configuration.verboseLog is set.
 */
package com.raldabex;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.InteractiveCallback;
import ch.ethz.ssh2.SCPClient;
import ch.ethz.ssh2.SCPOutputStream;
import ch.ethz.ssh2.Session;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

public class SSHutil {

    // 30 seconds
    private static final int CONNECTION_TIMEOUT = 30000;
       
    /**
     * Set from connect's password only on the keyboard-interactive path, where the callback reads
     * it.
     */
    private String serverPassword = null;
    /**
     * connect assigns this before authenticating, so after a failed attempt it still refers to the
     * closed connection; only disconnect sets it back to null.
     */
    private Connection connection = null;

    InputStreamReader stdout = null;
    InputStreamReader stderr = null;

    /**
     * Answers the server's prompts: with exactly one prompt it sends serverPassword, and with any
     * other count it returns that many nulls, e.g. two prompts give {null, null}.
     */
    private class authenticationCallback implements InteractiveCallback {

        @Override
        public String[] replyToChallenge(String name, String instruction,int numPrompts, String[] prompt, boolean[] echo) {
            String[] ret = new String[numPrompts];
            if (numPrompts==1) {
                ret[0] = serverPassword;
            }
            return ret;
        }
    }
    
    /*------------------------------------------------------------------------
     * Connect and authenticate
     *-----------------------------------------------------------------------*/
    
    public Connection connect(String host, int port, String user, String password) throws Exception {
        // When the server lists no remaining methods, only authentication 'none' is tried.
        try {
            connection = new Connection(host,port);
            connection.connect(null, CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
            String[] methods=connection.getRemainingAuthMethods(user);
            if (methods.length==0) {
                if (connection.authenticateWithNone(user)!=true) {
                    if (Configuration.verboseLog) raldabex.errorLog("SSHutil - SSH password authentication failed ["+host+"]");
                    try{connection.close();}catch(Exception e){}
                    return null;
                }
                return connection;
            }
            // the password may also be the path of a readable key file
            File pem=new File(password);
            // A readable file restricts the choice to publickey; otherwise only password or
            // keyboard-interactive can match.
            boolean pemExists = pem.canRead();
            // Methods are tried in the server's order, and the first one that matches decides the
            // result: a failure there returns null without trying later methods. E.g.
            // {keyboard-interactive, password} with no readable file uses keyboard-interactive.
            for(int i=0; i< methods.length; i++) {
                if (methods[i].equalsIgnoreCase("publickey") && pemExists) {
                    if (connection.authenticateWithPublicKey(user, pem, null)!=true) {
                        if (Configuration.verboseLog) raldabex.errorLog("SSHutil - SSH password authentication failed ["+host+"]");
                        try{connection.close();}catch(Exception e){}
                        return null;
                    }
                    return connection;
                } else if (methods[i].equalsIgnoreCase("password") && pemExists==false) {
                    if (connection.authenticateWithPassword(user, password)!=true) {
                        if (Configuration.verboseLog) raldabex.errorLog("SSHutil - SSH password authentication failed ["+host+"]");
                        try{connection.close();}catch(Exception e){}
                        return null;
                    }
                    return connection;
                } else if (methods[i].equalsIgnoreCase("keyboard-interactive") && pemExists==false) {
                    serverPassword=new String(password);
                    authenticationCallback cb = new authenticationCallback();
                    if (connection.authenticateWithKeyboardInteractive(user, cb)!=true) {
                        if (Configuration.verboseLog) raldabex.errorLog("SSHutil - SSH keyboard-interactive authentication failed ["+host+"]");
                        try{connection.close();}catch(Exception e){}
                        return null;
                    }
                    return connection;
                }
            }
            // Reached when no offered method matched, e.g. only publickey is offered and there is
            // no readable file.
            if (Configuration.verboseLog) raldabex.errorLog("SSHutil - SSH authentication failed ["+host+"]");
            try{connection.close();}catch(Exception e){}
            return null;
        } catch (Exception e) {
            try{connection.close();}catch(Exception exception){}
            if (Configuration.verboseLog) raldabex.errorLog("SSHutil - connection exception ["+host+"] - "+e.getLocalizedMessage());
        }
        return null;
    }

    /*------------------------------------------------------------------------
     * Disconnect
     *-----------------------------------------------------------------------*/

    public void disconnect(){
        if (connection!=null) {
            try{connection.close();}catch(Exception e){}
            connection=null;
        }
    }
    
    /*------------------------------------------------------------------------
     * Put a file to ssh server
     *-----------------------------------------------------------------------*/

    public boolean put(String source, String dest) {
        
        SCPClient       scp = null;
        InputStream     is = null;
        OutputStream    os = null;
        SCPOutputStream scpos = null;
        boolean         result = false;

        try {
            File f = new File(source);
            // Refuses a source whose canonical path, with links and '..' resolved, does not start
            // with the working directory's canonical path.
            if (!f.getCanonicalPath().startsWith(new File(".").getCanonicalPath()))
                return false;
            // dest is split at its last slash: 'a/b/c.txt' gives directory 'a/b' and name 'c.txt',
            // '/c.txt' gives '/' and 'c.txt', and 'c.txt' gives an empty directory.
            int sep=dest.lastIndexOf('/');
            byte[] buffer=new byte[8096];
            int counter=0;
            int total=0;

            scp = connection.createSCPClient();
            if (sep>0)
                scpos = scp.put(dest.substring(sep+1), f.length(), dest.substring(0,sep), null);
            else
            if (sep==0)
                scpos = scp.put(dest.substring(1), f.length(), "/", null);
            else
                scpos = scp.put(dest.substring(sep+1), f.length(), "", null);
            
            os = new BufferedOutputStream(scpos);
            is = new BufferedInputStream(new FileInputStream(f));
            
            while (counter!= (-1)) {
                counter=is.read(buffer);
                if(counter>0) {
                    os.write(buffer,0,counter);
                    total=total+counter;
                }
            }
            os.flush();
            // True only if the bytes copied equal the file length read before the copy, which was
            // also the size sent to scp.put.
            if (total==f.length()) result=true;

        } catch (Exception e) {
            if (Configuration.verboseLog) raldabex.errorLog("SSHutil - put exception - "+e.getLocalizedMessage());
        } finally {
            // Closed one by one because any of them may still be null if an earlier step threw.
            try{is.close();}catch(Exception e){}
            try{os.close();}catch(Exception e){}
            try{scpos.close();}catch(Exception e){}
        }
        return result;
    }
    
    /*------------------------------------------------------------------------
     * Exec commands
     *-----------------------------------------------------------------------*/

    public String[] execToStringArray(String path, String command, int timeout) {
        
        Session session = null;
        StringBuffer sb = new StringBuffer();
        // timeout arrives in seconds; every wait below uses milliseconds.
        int timeoutMillis = timeout * 1000;
        Vector<String> lines = new Vector<String>();
        
        // With path '/tmp' and command 'ls' the remote shell runs 'cd /tmp; ls'.
        if (path!=null) {
            sb.append("cd ");
            sb.append(path);
            sb.append("; ");
        }
        sb.append(command);
        
        try {
            session = connection.openSession();
            stdout = new InputStreamReader(session.getStdout(), "UTF-8");
            stderr = new InputStreamReader(session.getStderr(), "UTF-8");
                       
            session.execCommand(sb.toString());
            
            String line = null;
            // Stdout is read to its end first, then stderr is read and discarded; each wait for
            // data is bounded by the timeout.
            while ((line = readOutLine(session,timeoutMillis)) != null) {
                lines.add(line);
            }
            while ((line = readErrLine(session,timeoutMillis)) != null) {}
            // The exit status is waited for but never read, so a failing command still returns its
            // output lines.
            session.waitForCondition(ChannelCondition.EXIT_STATUS, timeoutMillis);

            return lines.toArray(new String[lines.size()]);

        } catch (Exception e){
        } finally {
            try{session.close();}catch(Exception e){}
            try{stdout.close();}catch(Exception e){}
            try{stderr.close();}catch(Exception e){}
        }
        // Only reached after an exception, e.g. when connect was never called.
        return null;
    }
    
    /**
     * Collects characters while the reader has some buffered or the session reports stdout data
     * within the timeout. Carriage return (13) is dropped and line feed (10) ends the line, so
     * 'ab\r\n' gives 'ab'. At end of stream or on timeout it returns the partial line, or null if
     * nothing was read; an empty line between two line feeds returns '' and keeps the caller's
     * loop going.
     */
    private String readOutLine(Session session, int timeout){
        StringBuffer sb = new StringBuffer();
        try {
            while(stdout.ready()||
                ((session.waitForCondition(ChannelCondition.STDOUT_DATA, timeout)&ChannelCondition.STDOUT_DATA)!=0)) {
                int ch = stdout.read();
                switch(ch) {
                    case -1:
                        return sb.length()==0?null:sb.toString();
                    case 13:
                        continue; 
                    case 10:    
                        return sb.toString();
                    default:
                        sb.append((char)ch);
                        continue;
                }
            }
            return sb.length()==0?null:sb.toString();
        } catch (Exception e){}
        return null;
    }

    /**
     * Same loop as readOutLine over the stderr reader and STDERR_DATA; the caller only uses it to
     * consume error output until it returns null.
     */
    private String readErrLine(Session session, int timeout){
        StringBuffer sb = new StringBuffer();
        try {
            while(stderr.ready()||
                ((session.waitForCondition(ChannelCondition.STDERR_DATA, timeout)&ChannelCondition.STDERR_DATA)!=0)) {
                int ch = stderr.read();
                switch(ch) {
                    case -1:
                        return sb.length()==0?null:sb.toString();
                    case 13:
                        continue; 
                    case 10:    
                        return sb.toString();
                    default:
                        sb.append((char)ch);
                        continue;
                }
            }
            return sb.length()==0?null:sb.toString();
        } catch (Exception e){}
        return null;
    }
}
