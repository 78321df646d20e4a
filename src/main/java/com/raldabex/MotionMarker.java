package com.raldabex;

// Start of a recorded motion sequence: the frame index and the time (ms) it was recorded
class MotionMarker {
	public long frame;
	public long time;

	MotionMarker(long frame, long time) {
		this.frame = frame;
		this.time = time;
	}
}
