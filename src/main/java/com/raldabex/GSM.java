// Stands for the I/O server driver of type "gsm", which this commit does not hold: only the web objects Configuration reads.
package com.raldabex;

class GSM {
	static final String[] WebObjects = {};
}
