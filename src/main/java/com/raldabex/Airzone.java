// Stands for the I/O server driver of type "airzone", which this commit does not hold: only the web objects Configuration reads.
package com.raldabex;

class Airzone {
	static final String[] WebObjects = {};
}
