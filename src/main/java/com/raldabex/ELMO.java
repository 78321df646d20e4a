// Stands for the I/O server driver of type "elmo", which this commit does not hold: only the web objects Configuration reads.
package com.raldabex;

class ELMO {
	static final String[] WebObjects = {};
}
