// Stands for the I/O server driver of type "raldabex", which this commit does not hold: only the web objects Configuration reads.
package com.raldabex;

class RIO {
	static final String[] WebObjects = {};
}
