// Stands for the I/O server driver of type "baos", which this commit does not hold: only the web objects Configuration reads.
package com.raldabex;

class KnxBaos {
	static final String[] WebObjects = {};
}
