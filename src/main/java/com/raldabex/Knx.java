// Stands for the I/O server driver of type "knx", which this commit does not hold: only the web objects Configuration reads.
package com.raldabex;

class Knx {
	static final String[] WebObjects = {};
}
