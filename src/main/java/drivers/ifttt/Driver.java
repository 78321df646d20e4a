package drivers.ifttt;

import com.raldabex.HTTPServer;
import com.raldabex.driverBase;

import java.util.HashMap;

/**
 * IFTTT web hook: while this I/O server runs, an HTTPS POST to /ifttt/<password>[?q] sets its point
 * httpPostData[.q] to the request body (RequestProcessor.ifttt). The password is ioServersAuth.<name>.Password.
 */
public class Driver extends driverBase {

    public static final int COMMANDSQUEUESIZE = 256;
    public static final boolean SHUTDOWNWHENSLAVE = true;

    public String name;

    public boolean init(String name, HashMap<String, String> config) {
        super.init(name);
        this.name = name;
        String password = config.get("password");
        if (password == null) {
            errorLog(name + ": ioServersAuth password missing, web hook off");
            return false;
        }
        HTTPServer.IFTTTPassword = password;
        HTTPServer.IFTTTDriverName = name;
        messageLog(name + ": web hook /ifttt/ on");
        return true;
    }

    public boolean loop() throws Exception {
        Thread.sleep(1000);
        return true;
    }

    public boolean end() {
        if (name.equals(HTTPServer.IFTTTDriverName)) {
            HTTPServer.IFTTTDriverName = null;
            messageLog(name + ": web hook /ifttt/ off");
        }
        return true;
    }

    // the hook's posts arrive as httpPostData[.q]=body
    public void command(String dp, String value) {
        ioWrite(dp, value);
    }
}
