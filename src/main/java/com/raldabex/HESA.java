// Stands for the I/O server driver of type "hesa", which this commit does not hold: only the web objects Configuration reads.
package com.raldabex;

class HESA {
	static final String[] WebObjects = {};
}
