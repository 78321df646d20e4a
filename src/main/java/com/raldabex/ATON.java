// Stands for the I/O server driver of type "aton", which this commit does not hold: only the web objects Configuration reads.
package com.raldabex;

class ATON {
	static final String[] WebObjects = {};
}
