// Stands for the I/O server driver of type "hephais", which this commit does not hold: only the web objects Configuration reads.
package com.raldabex;

class Hephais {
	static final String[] WebObjects = {};
}
