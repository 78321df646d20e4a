package com.raldabex;

// A cached resized camera/grid image. new CameraCache() marks an entry being built (preset = now);
// new CameraCache(data) is the finished entry (timestamp = now)
class CameraCache {
	public long preset = 0;
	public long timestamp = 0;
	public byte[] data = null;

	CameraCache() {
		preset = System.currentTimeMillis();
	}

	CameraCache(byte[] data) {
		this.data = data;
		timestamp = System.currentTimeMillis();
	}
}
