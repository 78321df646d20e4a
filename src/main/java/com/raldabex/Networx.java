// Stands for the I/O server driver of type "networx", which this commit does not hold: only the web objects Configuration reads.
package com.raldabex;

class Networx {
	static final String[] WebObjects = {};
}
