// Stands for the I/O server driver of type "guardall", which this commit does not hold: only the web objects Configuration reads.
package com.raldabex;

class Guardall {
	static final String[] WebObjects = {};
}
