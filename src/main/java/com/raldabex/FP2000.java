// Stands for the I/O server driver of type "fp2000", which this commit does not hold: only the web objects Configuration reads.
package com.raldabex;

class FP2000 {
	static final String[] WebObjects = {};
}
