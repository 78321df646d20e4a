// Stands for the I/O server driver of type "inim", which this commit does not hold: only the web objects Configuration reads.
package com.raldabex;

class INIM {
	static final String[] WebObjects = {};
}
