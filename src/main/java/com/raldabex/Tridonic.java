// Stands for the I/O server driver of type "tridonic", which this commit does not hold: only the web objects Configuration reads.
package com.raldabex;

class Tridonic {
	static final String[] WebObjects = {};
}
