package com.raldabex;

// A UI attribute value and the time stamp (SystemState.currentTimeUnique) of its last change
class UIObject {
	public String value;
	public long time;

	UIObject(String value, long time) {
		this.value = value;
		this.time = time;
	}
}
