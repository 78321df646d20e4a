// Stands for the I/O server driver of type "wxonline", which this commit does not hold: only the web objects Configuration reads.
package com.raldabex;

class WXOnline {
	static final String[] WebObjects = {};
}
