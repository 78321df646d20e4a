// Stands for the I/O server driver of type "ats", which this commit does not hold: only the web objects Configuration reads.
package com.raldabex;

class ATS {
	static final String[] WebObjects = {};
}
