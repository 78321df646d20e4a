// Stands for the I/O server driver of type "gkbus", which this commit does not hold: only the web objects Configuration reads.
package com.raldabex;

class GKBus {
	static final String[] WebObjects = {};
}
