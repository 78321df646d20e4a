/*
 * Changes and reports the host's clock settings by running system commands and writing system
 * files, with each change guarded by a check of raldabex.OS. Each command is started with
 * Runtime.exec and its standard output is read until the process closes it; the process is then
 * destroyed and both readers closed, and exit codes are never examined. Exceptions are swallowed
 * and turned into false or nothing, except in reqCurrentLocalTime, which only reads the JVM
 * calendar and Configuration to build a JSON string.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class SystemTime {
    
    /*-------------------------------------------------------------------------------------------------
     * Exec ntpdate
     *------------------------------------------------------------------------------------------------*/

    static void execNtpdate() {
        
        // A null Configuration.timeNtpServer falls back to the server named here.
        String[] cmd = {"ntpdate", Configuration.timeNtpServer==null?"ntp.ubuntu.com":Configuration.timeNtpServer};
        String[] hwclockCmd = {"hwclock", "--utc", "--systohc"};

        try {
            Runtime rt = Runtime.getRuntime();
            
            // Runs only when raldabex.OS is 1: ntpdate sets the system clock first, then hwclock
            // copies that time to the hardware clock in UTC, so swapping the two would store the
            // old time.
            if (raldabex.OS==1) {
                Process proc = rt.exec(cmd);
                BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
                BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                // Draining stdout makes the method wait until the command stops writing before
                // destroy is called; stderr is opened but not read.
                while(brout.readLine()!=null) {}
                proc.destroy();
                brerr.close();
                brout.close();
                proc = rt.exec(hwclockCmd);
                brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
                brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                while(brout.readLine()!=null) {}
                proc.destroy();
                brerr.close();
                brout.close();
            }
        } 
        catch (Exception e) { }
    }
    
    /*------------------------------------------------------------------------------------------------
     * Set TimeZone
     *------------------------------------------------------------------------------------------------*/

    static boolean execTimeZone(TimeZone zone) {

        String[] cmd = {"dpkg-reconfigure", "--frontend", "noninteractive", "tzdata"};
      
        try {
            Runtime rt = Runtime.getRuntime();
            
            // Acts only when raldabex.OS is 1 and the zone differs from the JVM default, so
            // requesting the current zone again returns false.
            if (raldabex.OS==1 && !TimeZone.getDefault().getID().equals(zone.getID())) {
                // The zone ID, such as 'Europe/Berlin', replaces the file's content, and
                // dpkg-reconfigure then applies it to tzdata without prompting.
                File file=new File("/etc/timezone");
                FileWriter fw = new FileWriter(file,false);
                fw.write(zone.getID());
                fw.close();
                Process proc = rt.exec(cmd);
                BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
                BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                while(brout.readLine()!=null) {}
                proc.destroy();
                brerr.close();
                brout.close();

                // Updated last so the comparison above sees the new zone next time; it is reached
                // whatever the command's exit status.
                TimeZone.setDefault(zone);
                
                return true;
            }
        } 
        catch (Exception e) { }
        return false;
    }

    /*-------------------------------------------------------------------------------------------------
     * Request current local time
     *------------------------------------------------------------------------------------------------*/

    static String reqCurrentLocalTime() throws Exception  {
        // Every JSON value is written as a quoted string.
        StringBuffer sb = new StringBuffer();
        sb.append("{\"currentlocaltime\":{");
        sb.append("\"year\":\"");
        Calendar cal = Calendar.getInstance();
        // dst comes from the JVM default zone at this instant, while the zone text below comes
        // from Configuration.timeZone.
        boolean dst=TimeZone.getDefault().inDaylightTime(cal.getTime());
        sb.append(cal.get(Calendar.YEAR));
        sb.append("\",\"month\":\"");
        // Calendar months start at 0, so MONTH 8 is printed as '09' and MONTH 9 as '10'.
        sb.append(cal.get(Calendar.MONTH)<9?"0"+(cal.get(Calendar.MONTH)+1):(cal.get(Calendar.MONTH)+1));
        sb.append("\",\"day\":\"");
        // Day, hours, minutes and seconds are padded to two digits; millis is not, so 5 ms prints
        // as '5'.
        sb.append(cal.get(Calendar.DAY_OF_MONTH)<10?"0"+cal.get(Calendar.DAY_OF_MONTH):cal.get(Calendar.DAY_OF_MONTH));
        sb.append("\",\"hours\":\"");
        sb.append(cal.get(Calendar.HOUR_OF_DAY)<10?"0"+cal.get(Calendar.HOUR_OF_DAY):cal.get(Calendar.HOUR_OF_DAY));
        sb.append("\",\"minutes\":\"");
        sb.append(cal.get(Calendar.MINUTE)<10?"0"+cal.get(Calendar.MINUTE):cal.get(Calendar.MINUTE));
        sb.append("\",\"seconds\":\"");
        sb.append(cal.get(Calendar.SECOND)<10?"0"+cal.get(Calendar.SECOND):cal.get(Calendar.SECOND));
        sb.append("\",\"millis\":\"");
        sb.append(cal.get(Calendar.MILLISECOND));
        sb.append("\",\"dst\":\"");
        sb.append(dst?"on":"off");
        sb.append("\",\"zone\":\"");
        sb.append(Configuration.timeZone.getID() + " (" + Configuration.timeZone.getDisplayName(dst, TimeZone.LONG) + ")");
        sb.append("\",\"auto\":\"");
        sb.append(Configuration.timeAutoUpdate?"on":"off");
        sb.append("\"}}");
        return sb.toString();
    }
    
    /*-------------------------------------------------------------------------------------------------
     * Exec date
     *------------------------------------------------------------------------------------------------*/

    static boolean execDate(String date) {
        // First tries 'year-month-day hour:minute:second', split on the space, dashes and colons;
        // a missing part or a non-number throws into the fallback.
        try {
            String[] dt = date.split(" ");
            String[] d = dt[0].split("[-]");
            String[] t = dt[1].split("[:]");
            return execDate(Integer.parseInt(d[0]),Integer.parseInt(d[1]),Integer.parseInt(d[2]),Integer.parseInt(t[0]),Integer.parseInt(t[1]),Integer.parseInt(t[2]));
        } catch (Exception e) {
            
            try {
                // The length picks the fallback: 13 characters are read as epoch milliseconds in
                // the JVM default zone, and 14 as a run of digits giving year (four digits),
                // month, day, hour, minute and second; any other length or a parse error gives
                // false.
                switch(date.length()) {
                    case 13:
                        GregorianCalendar cal  = new GregorianCalendar();
                        cal.setTimeInMillis(Long.parseLong(date));
                        return execDate(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH),
                            cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND));
                    case 14:
                        return execDate(Integer.parseInt(date.substring(0,4)),Integer.parseInt(date.substring(4,6)),Integer.parseInt(date.substring(6,8)),
                            Integer.parseInt(date.substring(8,10)),Integer.parseInt(date.substring(10,12)),Integer.parseInt(date.substring(12,14)));
                    default:
                        return false;
                }
            } catch (Exception e1) { 
                return false;
            }
        }
    }
    
    /**
     * month is 1-based here. Acts only when raldabex.OS is 1 or 2; otherwise, and on an invalid
     * date or an exec error, it returns false.
     */
    static boolean execDate(int year, int month, int day, int hour, int minute, int second) {

        GregorianCalendar cal  = new GregorianCalendar();
        String[] cmd = {"date", ""};    
        String[] hwclockCmd = {"hwclock", "--utc", "--systohc"};
        StringBuffer sb = new StringBuffer();
            
        try {
            if (raldabex.OS==1 ||
                raldabex.OS==2) {
                 
                // Without leniency an out-of-range field, e.g. month 13 or hour 24, makes the
                // later time computation throw instead of rolling into the next unit.
                cal.setLenient(false);
                cal.set(Calendar.YEAR, year);
	            cal.set(Calendar.MONTH, month-1);
        	    cal.set(Calendar.DAY_OF_MONTH, day);
	            cal.set(Calendar.HOUR_OF_DAY, hour);
	            cal.set(Calendar.MINUTE, minute);
	            cal.set(Calendar.SECOND, second);
                // validates the fields, throws on an invalid date
                cal.getTimeInMillis();
                
                Runtime rt = Runtime.getRuntime();
 
                // Builds the date argument as month, day, hour, minute, year, '.', second, with
                // fields below 10 given a leading zero; hour 7 and minute 8 give '0708', and a
                // year below 100 just gets '20' prepended.
                sb.append(month<10?"0"+month:month);
                sb.append(day<10?"0"+day:day);
                sb.append(hour<10?"0"+hour:hour);
                sb.append(minute<10?"0"+minute:minute);
                sb.append(year<100?"20"+year:year);
                sb.append('.');
                sb.append(second<10?"0"+second:second);
                
                cmd[1]=sb.toString();
                Process proc = rt.exec(cmd);
                BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
                BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                while(brout.readLine()!=null) {}
                proc.destroy();
                brerr.close();
                brout.close();
                // Only OS value 1 also copies the new time to the hardware clock.
                if (raldabex.OS==1) {
                    proc = rt.exec(hwclockCmd);
                    brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
                    brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                    while(brout.readLine()!=null) {}
                    proc.destroy();
                    brerr.close();
                    brout.close();
                }
                // true means the commands were started and finished writing, not that they
                // succeeded.
                return true;
            }
        } 
        catch (Exception e) { }
        return false;    
    }         
    
    /*-------------------------------------------------------------------------------------------------
     * Exec network update service
     *------------------------------------------------------------------------------------------------*/

    static void networkUpdateService(boolean on) {
        
        // The third element becomes enable or disable; with --now, systemctl also starts or stops
        // systemd-timesyncd immediately instead of only at boot.
        String[] cmd = {"systemctl", "--now", "enable", "systemd-timesyncd.service"}; 

        try {
            if (raldabex.OS==1) {
                Runtime rt = Runtime.getRuntime();
                cmd[2]=on?"enable":"disable";
                Process proc = rt.exec(cmd);
                BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
                BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                while(brout.readLine()!=null) {}
                proc.destroy();
                brerr.close();
                brout.close();
            }
        } catch (Exception e) { }
    }

    /*-------------------------------------------------------------------------------------------------
     * Sets the acpi_pm clocksource on U1900/J1900 CPUs
     *-----------------------------------------------------------------------------------------------*/

    static boolean clockSourcePatch() {
        // Only the first 'model name' line of /proc/cpuinfo is checked, so later CPU entries do
        // not change the decision.
        File CPUINFO_FILE = new File("/proc/cpuinfo");
        File CLOCKSOURCE_FILE = new File("/sys/devices/system/clocksource/clocksource0/current_clocksource");
        boolean patch = false;
        try {
            // Any OS value other than 1 returns false without reading anything.
            if (raldabex.OS==1) {
                FileReader fr = new FileReader(CPUINFO_FILE);
                BufferedReader br = new BufferedReader(fr);
                String line;
                while((line = br.readLine()) != null){
                    if (line.startsWith("model name")) {
                        patch = (line.contains("U1900") || line.contains("J1900")); 
                        break;
                    }
                }
                br.close();
                fr.close();
                if (patch) {
                    fr = new FileReader(CLOCKSOURCE_FILE);
                    br = new BufferedReader(fr);
                    line = br.readLine();
                    br.close();
                    fr.close();
                    // An empty clocksource file or one already set to acpi_pm is left unchanged
                    // and the method returns false, so true means the value was just written.
                    if (line == null || line.trim().equals("acpi_pm")) patch = false;
                    else {
                        // Writing the name to the sysfs file switches the kernel's active
                        // clocksource; lacking permission throws and returns false.
                        FileWriter fw = new FileWriter(CLOCKSOURCE_FILE,false);
                        fw.write("acpi_pm");
                        fw.close();  
                    }
                }
            }
        } catch (Exception e) {patch = false;}
        // Any exception, such as an unreadable /proc/cpuinfo, reports false.
        return patch;
    }
}
