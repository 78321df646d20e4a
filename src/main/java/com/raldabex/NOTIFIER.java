// Stands for the I/O server driver of type "notifier", which this commit does not hold: only the web objects Configuration reads.
package com.raldabex;

class NOTIFIER {
	static final String[] WebObjects = {};
}
