// Stands for the I/O server driver of type "nuvo", which this commit does not hold: only the web objects Configuration reads.
package com.raldabex;

class Nuvo {
	static final String[] WebObjects = {};
}
