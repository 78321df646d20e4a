/*
 * Loads the network settings from a Debian-style interfaces file and resolv.conf into two-slot
 * arrays: one slot per interface, eth0 and eth1, plus two DNS servers. It can report those
 * settings as JSON, check them, and write them back to both files. It also runs ifdown, ifup, ip
 * and arping as child processes. A rollback properties file snapshots the settings, and a static
 * flag links writing the files to deleting that snapshot. readNetworkConfigurationFiles must run
 * before getJSON or writeNetworkFiles so the arrays hold the current values.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

class NetworkConfiguration {
    
    
    private final static String interfacesFileName = "/etc/network/interfaces";
    private final static String resolvFileName = "/etc/resolv.conf";
    private final static String rollbackFileName = ".netrollbackdata";
    
    
    /**
     * Set to true by a successful writeNetworkFiles and cleared only when deleteRollbackData
     * actually deletes the rollback file. Being static, it is shared by every instance.
     */
    private static boolean waitForAnyAccessToDeleteRollbackData = false;
    /**
     * Index 0 and 1 of ip, mask and router belong to eth0 and eth1. An empty string means the
     * value is unset.
     */
    String[] dns = {"",""};
    String[] ip = {"",""};
    String[] mask = {"",""};
    String[] router = {"",""};
    boolean rollback;
    
    
    private boolean validateNetworkConfiguration() {
        //at least one network interface must be defined to validate network configuration
        boolean interfacedefined = false;
        try {
            for ( int i = 0; i < ip.length; i++) {
                if ( ip[i].length() > 6 ) {
                    InetAddress.getByName(ip[i]); //to be sure that is correct address
                    if ( mask[i].length() > 6 ) {
                        InetAddress.getByName(mask[i]);
                        interfacedefined = true;
                    }
                }
                if ( router[i].length() > 6 ) {
                    InetAddress.getByName(router[i]);
                }

            }
            for ( int i = 0; i < dns.length; i++) {
                if ( dns[i].length() > 6 ) {
                    InetAddress.getByName(dns[i]);
                }
            }
            return interfacedefined;
        } catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Calls deleteRollbackData first, so a read after a saved write confirms it and records that
     * in rollback. The resolv.conf result is ignored, and only the interfaces-file result is
     * returned.
     */
    boolean readNetworkConfigurationFiles() {
        rollback = deleteRollbackData();
        try {
            readResolvFile();
            return readInterfacesFile();
        } catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Keeps the first two "nameserver X" lines whose X passes InetAddress.getByName, in file
     * order. Lines must split into exactly two space-separated tokens. Returns false without
     * touching dns when the file is unreadable.
     */
    private boolean readResolvFile() throws Exception {
        File resolvFile = new File(resolvFileName);
        if (resolvFile.canRead()) {
            String fl;
            String[] sa;
            int dnscounter = 0;
            BufferedReader fis = new BufferedReader(new FileReader(resolvFile));
            while ( (fl=fis.readLine()) != null) {
                sa = fl.split("[ ]+");
                if ( sa.length == 2 && sa[0].equalsIgnoreCase("nameserver") ) {
                    try {
                        InetAddress.getByName(sa[1]);
                        // dnscounter moves from 0 to 1 on the first accepted server. The second
                        // accepted server fills dns[1] and stops the read.
                        if ( dnscounter == 0  ) {
                            if ( ip != null ) {
                                dnscounter++;
                                dns[0] = sa[1];
                            } 
                        } else {
                            if ( ip != null ) {
                                dns[1] = sa[1];
                                break;
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
            }
            fis.close();
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Fills ip, mask and router for the slot chosen by the most recent four-token line naming eth0
     * or eth1. A "dns-nameservers" line in any block overwrites dns.
     */
    private boolean readInterfacesFile() throws Exception {
        File interfacesFile = new File(interfacesFileName);
        if (interfacesFile.canRead()) {
            String fl;
            String[] sa;
            int ethid = -1;
            BufferedReader fis = new BufferedReader(new FileReader(interfacesFile));
            while ( (fl=fis.readLine()) != null) {
                sa = fl.trim().split("[ ]+");
                // dns[0] is assigned before the second token is checked. A line with only one
                // server, or a bad second one, therefore still updates dns[0] and leaves dns[1] as
                // it was.
                if ( sa[0].equals("dns-nameservers") ) {
                    try {
                        InetAddress.getByName(sa[1]);
                        dns[0] = sa[1];
                        InetAddress.getByName(sa[2]);
                        dns[1] = sa[2];
                    } catch (Exception ex) {
                    }
                }
                // For example, "iface eth1 inet static" selects slot 1. "auto lo eth0 eth1" also
                // has four tokens, but its second token is "lo", so the slot is unchanged.
                if ( sa.length == 4 ) {
                    if ( sa[1].equals("eth0") ) {
                        ethid = 0;
                    } else if ( sa[1].equals("eth1") ) {
                        ethid = 1;
                    }
                }
                try {
                    // Lines seen before any eth0/eth1 stanza are ignored here. Values rejected by
                    // getByName are skipped without failing the read.
                    if ( ethid != -1 && sa.length >= 2) {
                        if ( sa[0].equals("address") ) {
                            InetAddress.getByName(sa[1]);
                            ip[ethid] = sa[1];
                        } else if ( sa[0].equals("netmask") ) {
                            InetAddress.getByName(sa[1]);
                            mask[ethid] = sa[1];
                        } else if ( sa[0].equals("gateway") ) {
                            InetAddress.getByName(sa[1]);
                            router[ethid] = sa[1];
                        }
                    }
                } catch (Exception ex) {
                }                
            }
            fis.close();
            return true;
        }
        return false;
    }
    
    /**
     * Runs "ip address flush dev <ifname>" and discards its output. Errors are swallowed.
     */
    private void flushEthernetDevice(String ifname) {
        String[] command = new String[5];
        command[0] = "ip";
        command[1] = "address";
        command[2] = "flush";
        command[3] = "dev";
        command[4] = ifname;

        try {
            String os = System.getProperty("os.name").toLowerCase();
            // On Windows rt is null, so exec throws and the catch below silently skips the
            // command.
            Runtime rt = ( os.indexOf( "windows" ) == -1 ) ? Runtime.getRuntime() : null;
            Process proc = rt.exec(command);
            BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
            BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            while (brerr.readLine() != null) {};
            while (brout.readLine() != null) {};
            proc.waitFor();
            brerr.close();
            brout.close();
        }
        catch (Exception ex) {

        }        
    }
    
    String getJSON() {
        StringBuffer sb = new StringBuffer();
        sb.append("{\"dns\":[\"");
        sb.append(dns[0]);
        sb.append("\",\"");
        sb.append(dns[1]);
        sb.append("\"]");
        sb.append(",\"address\":[\"");
        sb.append(ip[0]);
        sb.append("\",\"");
        sb.append(ip[1]);
        sb.append("\"]");                    
        sb.append(",\"mask\":[\"");
        sb.append(mask[0]);
        sb.append("\",\"");
        sb.append(mask[1]);
        sb.append("\"]");                    
        sb.append(",\"router\":[\"");
        sb.append(router[0]);
        sb.append("\",\"");
        sb.append(router[1]);
        sb.append("\"]");                    
        sb.append(",\"rollback\":\"");
        sb.append((rollback) ? "true" : "false");
        sb.append("\"");                    
        sb.append("}");                    
        return sb.toString();
    }
    
    /**
     * Overwrites the interfaces file and then resolv.conf from the arrays. It writes nothing when
     * validation fails. On success it arms the static flag so a later deleteRollbackData can
     * confirm the change.
     */
    boolean writeNetworkFiles() {
        //network file is updated if at least one interface is defined
        if ( !validateNetworkConfiguration() ) return false;
        try {
            FileWriter fw = new FileWriter(interfacesFileName);
            fw.write("#Generated by RALDABEX " + "3.9.0 BETA Build 0139 DEV 23" + "\n\n");
            // Slot i is added as "eth<i>" to the auto line only when its address is set. For
            // example, an address only in slot 0 gives "auto lo eth0".
            fw.write("auto lo");
            for ( int i = 0; i < ip.length; i++) {
                if ( ip[i].length() > 6 ) {
                    fw.write(" eth");
                    fw.write(Integer.toString(i));
                }
            }
            fw.write("\niface lo inet loopback\n\n");
            for ( int i = 0; i < ip.length; i++) {
                // A static stanza is written only for slots with both address and mask.
                // fw.write(10) writes character 10, a newline.
                if ( ip[i].length() > 6 && mask[i].length() > 6 ) {
                    fw.write("iface eth");
                    fw.write(Integer.toString(i));
                    fw.write(" inet static\n");

                    fw.write("address ");
                    fw.write(ip[i]);

                    fw.write(10);

                    fw.write("netmask ");
                    fw.write(mask[i]);

                    fw.write(10);

                    if ( router[i].length() > 6 ) {
                        fw.write("gateway ");
                        fw.write(router[i]);
                        fw.write(10);
                    }

                    // The same dns-nameservers line is repeated inside every interface stanza. The
                    // second server is added only when the first is set.
                    if ( dns[0].length() > 6 ) {
                        fw.write("dns-nameservers ");
                        fw.write(dns[0]);
                        if ( dns[1].length() > 6 ) {
                            fw.write(' ');
                            fw.write(dns[1]);
                        }
                        fw.write(10);
                    }
                }
            }
            fw.close();
            fw = new FileWriter(resolvFileName);
            fw.write("#Generated by RALDABEX " + "3.9.0 BETA Build 0139 DEV 23" + "\n\n");
            for ( int i = 0; i < dns.length; i++) {
                if ( dns[i].length() > 6 ) {
                    fw.write("nameserver ");
                    fw.write(dns[i]);
                    fw.write(10);
                }
            }
            fw.close();
            waitForAnyAccessToDeleteRollbackData = true;
            return true;
        } catch (Exception ex) {
            return false;
        }
        
        
        
    }
    
    /**
     * Flushes the addresses of eth0 and eth1, then runs "ifdown -a". Output is discarded and
     * failures are ignored.
     */
    void stopNetwork() {
        String[] command = new String[2];
        command[0] = "ifdown";
        command[1] = "-a";
        flushEthernetDevice("eth0");
        flushEthernetDevice("eth1");
        try {
            String os = System.getProperty("os.name").toLowerCase();
            Runtime rt = ( os.indexOf( "windows" ) == -1 ) ? Runtime.getRuntime() : null;
            Process proc = rt.exec(command);
            BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
            BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            while (brerr.readLine() != null) {};
            while (brout.readLine() != null) {};
            proc.waitFor();
            brerr.close();
            brout.close();
        }
        catch (Exception ex) {

        }        
    }
    
    /**
     * Runs "ifup -a" and then always calls Configuration.setLocalTrustedNet, even when the command
     * failed or was skipped.
     */
    void startNetwork() {
        String[] command = new String[2];
        command[0] = "ifup";
        command[1] = "-a";
        try {
            String os = System.getProperty("os.name").toLowerCase();
            Runtime rt = ( os.indexOf( "windows" ) == -1 ) ? Runtime.getRuntime() : null;
            Process proc = rt.exec(command);
            BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
            BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            while (brerr.readLine() != null) {};
            while (brout.readLine() != null) {};
            proc.waitFor();
            brerr.close();
            brout.close();
        }
        catch (Exception ex) {

        }
        Configuration.setLocalTrustedNet();
    }
    
    boolean aliasUp(String address) {
        String[] command = new String[6];
        command[0] = "ip";
        command[1] = "address";
        command[2] = "add";
        command[3] = null;
        command[4] = "dev";
        command[5] = "eth0";

        try {
            String os = System.getProperty("os.name").toLowerCase();
            if ( os.indexOf( "linux" ) == -1 ) return false;
            // readInterfacesFile overwrites this instance's ip, mask, router and possibly dns
            // fields, not just mask[0].
            readInterfacesFile();
            command[3] = address + "/" + mask[0];
            Runtime rt = Runtime.getRuntime();
            Process proc = rt.exec(command);
            BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
            BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            while (brerr.readLine() != null) {};
            while (brout.readLine() != null) {};
            proc.waitFor();
            brerr.close();
            brout.close();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
        
    }
    
    /**
     * The reverse of aliasUp, running "ip address del". It builds the address/mask argument the
     * same way, so it matches an alias added with the same mask.
     */
    boolean aliasDown(String address) {

        String[] command = new String[6];
        command[0] = "ip";
        command[1] = "address";
        command[2] = "del";
        command[3] = null;
        command[4] = "dev";
        command[5] = "eth0";

        try {
            String os = System.getProperty("os.name").toLowerCase();
            if ( os.indexOf( "linux" ) == -1 ) return false;
            readInterfacesFile();
            command[3] = address + "/" + mask[0];
            Runtime rt = Runtime.getRuntime();
            Process proc = rt.exec(command);
            BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
            BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            while (brerr.readLine() != null) {};
            while (brout.readLine() != null) {};
            proc.waitFor();
            brerr.close();
            brout.close();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
        
    }
    
    /**
     * Runs arping once (-c 1) with -B and with the given address as source (-S). Returns true
     * whenever the process ran, whatever its exit status. It is Linux-only.
     */
    static boolean arpingBroadcast(String address) {
        //arping -c 1 -B -S <address>

        String[] command = new String[6];
        command[0] = "arping";
        command[1] = "-c";
        command[2] = "1";
        command[3] = "-B";
        command[4] = "-S";
        command[5] = address;

        try {
            String os = System.getProperty("os.name").toLowerCase();
            if ( os.indexOf( "linux" ) == -1 ) return false;
            Runtime rt = Runtime.getRuntime();
            Process proc = rt.exec(command);
            BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
            BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            while (brerr.readLine() != null) {};
            while (brout.readLine() != null) {};
            proc.waitFor();
            brerr.close();
            brout.close();
            return true;
        }
        catch (Exception ex) {
            return false;
        }

        
    }
    
    /**
     * With a null iface it runs "arping -c 1 <mac>", otherwise "arping -c 1 -i <iface> <mac>". The
     * MAC is lowercased in both cases. Returns true once the process finishes, whatever its exit
     * status.
     */
    static boolean arpingByMac(String mac, String iface) {
        //arping -c 1 -i eth0 000000000001
        String[] cmd1 = new String[4];
        cmd1[0] = "arping";
        cmd1[1] = "-c";
        cmd1[2] = "1";

        String[] cmd2 = new String[6];
        cmd2[0] = "arping";
        cmd2[1] = "-c";
        cmd2[2] = "1";
        cmd2[3] = "-i";
        

        try {
            String os = System.getProperty("os.name").toLowerCase();
            if ( os.indexOf( "linux" ) == -1 ) return false;
            Runtime rt = Runtime.getRuntime();
            Process proc;
            if ( iface == null ) {
                cmd1[3] = mac.toLowerCase();
                proc = rt.exec(cmd1);
            }
                else {
                cmd2[5] = mac.toLowerCase();
                cmd2[4] = iface;
                proc = rt.exec(cmd2);
            }
            BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
            BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            while (brerr.readLine() != null) {};
            while (brout.readLine() != null) {};
            proc.waitFor();
            brerr.close();
            brout.close();
            return true;
        }
        catch (Exception ex) {
            return false;
        }

        
    }
    
    
    /**
     * Deletes the rollback file only when three things hold: a successful write has armed the
     * flag, the file is readable, and its last change is more than 6000 ms old. A successful
     * delete disarms the flag and logs the save. A failed delete is logged as an error.
     */
    static boolean deleteRollbackData() {
        try {
            if ( !waitForAnyAccessToDeleteRollbackData ) return false;
            File f = new File(rollbackFileName);
            if (!f.canRead()) return false;
            
            long wv = f.lastModified();
            long cv = System.currentTimeMillis() - 6000L; 
            // A file touched within the last six seconds is kept, so a read right after the write
            // does not count as confirmation.
            if ( wv >= cv ) return false ;
            
            if ( f.delete()) {
                NetworkConfiguration.waitForAnyAccessToDeleteRollbackData = false;
                raldabex.messageLog("SECURITY ALERT: WEB ADMIN - NETWORK CONFIGURATION UPDATE SAVED");
                return true;
            } else {
                raldabex.errorLog("SECURITY ALERT: WEB ADMIN - NETWORK CONFIGURATION UPDATE NOT SAVED");
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Loads the snapshot only when the file is at least 300000 ms (five minutes) old. Keys are
     * numbered from 1, so address1 fills ip[0]. Missing keys become "". A missing file has
     * lastModified 0, so the age check passes and opening it throws, which returns false.
     */
    boolean readRollbackData() {
        Properties rollback = new Properties();
        try {
            File f = new File(rollbackFileName);
            if ( f.lastModified() >= (System.currentTimeMillis() - 300000L) ) return false ;
            FileInputStream fis = new FileInputStream(f);
            rollback.load(fis);
            fis.close();
            for ( int i = 0; i < this.ip.length; i++) {
                ip[i] = rollback.getProperty("address" + (i+1),"");
            }
            for ( int i = 0; i < this.mask.length; i++) {
                mask[i] = rollback.getProperty("mask" + (i+1),"");
            }
            for ( int i = 0; i < this.router.length; i++) {
                router[i] = rollback.getProperty("router" + (i+1),"");
            }
            for ( int i = 0; i < this.dns.length; i++) {
                dns[i] = rollback.getProperty("dns" + (i+1),"");
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Saves the current arrays under keys address1..2, mask1..2, router1..2 and dns1..2. If a
     * readable file already exists it returns true without writing, so the oldest snapshot is kept
     * until it is deleted.
     */
    boolean writeRollbackData() {
        Properties rollback = new Properties();
        try {
            File f = new File(rollbackFileName);
            if (f.canRead()) return true;
            for ( int i = 0; i < this.ip.length; i++) {
                rollback.put("address" + (i+1),ip[i]);
            }
            for ( int i = 0; i < this.mask.length; i++) {
                rollback.put("mask" + (i+1),mask[i]);
            }
            for ( int i = 0; i < this.router.length; i++) {
                rollback.put("router" + (i+1),router[i]);
            }
            for ( int i = 0; i < this.dns.length; i++) {
                rollback.put("dns" + (i+1),dns[i]);
            }
            util.safePropertiesStore(rollback, rollbackFileName);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Walks interfaces and their addresses in enumeration order and returns the first IPv4 address
     * that is not loopback. Returns null when there is none.
     */
    static InetAddress getFirstLocalInetAddress() throws Exception {
        Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
        for(NetworkInterface ni : Collections.list(nis)) {
            Enumeration<InetAddress> ias = ni.getInetAddresses();
            for(InetAddress a : Collections.list(ias)) {
                if (a.isLoopbackAddress() || !(a instanceof Inet4Address)) {
                    continue;
                }
                return a;
            }
        }
        return null;
    }
    
}
