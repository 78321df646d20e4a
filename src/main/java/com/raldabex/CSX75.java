// Stands for the I/O server driver of type "csx75", which this commit does not hold: only the web objects Configuration reads.
package com.raldabex;

class CSX75 {
	static final String[] WebObjects = {};
}
