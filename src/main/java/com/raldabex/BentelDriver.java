// Stands for the I/O server driver of type "bentel", which this commit does not hold: its web objects and the ini migration Configuration calls.
package com.raldabex;

import java.io.File;

class BentelDriver {
	static final String[] WebObjects = {};

	// The format of bentel.ini is not known here, so an old bentel.ini is reported and left as it is, not converted.
	static void migrateToIOServer() {
		if (new File("bentel.ini").canRead())
			raldabex.errorLog("BENTEL DRIVER - bentel.ini not converted to I/O Server: driver not available");
	}
}
