package com.raldabex;

// One camera image: its bytes, its date ("yyyy/MM/dd HH:mm:ss", "" when unknown) and its MIME type
class CameraFrame {
	public byte[] data;
	public String date;
	public String mimetype;

	CameraFrame(byte[] data, String date, String mimetype) {
		this.data = data;
		this.date = date;
		this.mimetype = mimetype;
	}
}
