// Stands for the I/O server driver of type "paradox", which this commit does not hold: its web objects and the ini migration Configuration calls.
package com.raldabex;

import java.io.File;

class ParadoxDriver {
	static final String[] WebObjects = {};

	// The format of paradox.ini is not known here, so an old paradox.ini is reported and left as it is, not converted.
	static void migrateToIOServer() {
		if (new File("paradox.ini").canRead())
			raldabex.errorLog("PARADOX DRIVER - paradox.ini not converted to I/O Server: driver not available");
	}
}
