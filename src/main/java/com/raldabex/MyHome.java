// Stands for the I/O server driver of type "myhome", which this commit does not hold: only the web objects Configuration reads.
package com.raldabex;

class MyHome {
	static final String[] WebObjects = {};
}
