// Stands for the I/O server driver of type "galaxy", which this commit does not hold: only the web objects Configuration reads.
package com.raldabex;

class Galaxy {
	static final String[] WebObjects = {};
}
