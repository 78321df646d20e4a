// Stands for the I/O server driver of type "wyrestorm", which this commit does not hold: only the web objects Configuration reads.
package com.raldabex;

class Wyrestorm {
	static final String[] WebObjects = {};
}
