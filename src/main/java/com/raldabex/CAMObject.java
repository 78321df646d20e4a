package com.raldabex;

// Command state of one camera: the command raldabex.cameraCommand leaves for CamerasCommandDispatcher,
// and the virtual PTZ window SystemState.cameraGet crops when s_zoom > 1
class CAMObject {
	// Camera models by index, in the order of Configuration.matchCameraModel
	private static final String[] MODELS = { "SNC-B2315", "SNC-B5395", "SNC-M300", "SNC-C6225", "SNC-C7225", "SNC-C7478", "SNC-C7478C", "SNC-B2331", "SNC-B2335",
		"SNC-B5368", "SNC-B5399", "SNB-2000", "SNB-3000", "SND-3080", "SNV-3080", "SNB-5000", "SND-5080", "SND-5080F", "SNV-5080", "SNV-3120", "SNP-3120",
		"SNP-3120V", "SNP-3120VH", "SPE-100", "SNB-1000", "SND-1010", "SNV-5010", "SNP-3430H", "SNB-5000TJ", "SPE-400", "SPE-1600R", "SNP-5190H", "SNZ-5190" };

	public int model = -1; // index in MODELS of Camera.<c>.Type (or .PTZ), -1 when none
	public int type = -1; // -1 no commands, 0 virtual PTZ, 1 PTZ through HTTP, 2 commands for user code only
	public boolean command_dispatcher = false; // a CamerasCommandDispatcher runs the commands
	public volatile String command = null; // pending function (move, zoom, preset ...), null when none
	public volatile String value = null; // its action (up, in, 3 ...)
	public volatile boolean single_step = false;
	public volatile long time = 0; // when the last virtual PTZ command was given
	public volatile int s_zoom = 1; // virtual zoom factor, 1 = whole frame
	public int vptz_xmax = 0, vptz_ymax = 0; // frame width-1 and height-1, set by CamerasClient
	public int vptz_sx1 = 0, vptz_sy1 = 0, vptz_sx2 = 0, vptz_sy2 = 0; // source window of the virtual PTZ

	CAMObject(int camIndex) {
		try {
			String name = Configuration.Cameras.elementAt(camIndex);
			String ptz = Configuration.CamerasPTZ.elementAt(camIndex).trim().toLowerCase();
			model = modelIndex(Configuration.properties.getProperty("Camera." + name + ".Type", ""));
			if (model == -1) model = modelIndex(Configuration.properties.getProperty("Camera." + name + ".PTZ", ""));
			if (ptz.equals("vptz") || ptz.equals("axis-vptz")) type = 0;
			else if (ptz.equals("axis") || ptz.equals("panasonic") || ptz.equals("panasonic-wv") || ptz.equals("mobotix") || ptz.equals("rovio") || ptz.startsWith("samsung")) type = 1;
			else if (ptz.equals("user")) type = 2;
		} catch (Exception e) {
			raldabex.errorLog("CAMObject - camera [" + camIndex + "] settings error - " + e);
		}
		command_dispatcher = (type == 0 || type == 1);
	}

	private static int modelIndex(String m) {
		m = m.trim().toUpperCase();
		for (int i = 0; i < MODELS.length; i++)
			if (MODELS[i].equals(m)) return i;
		return -1;
	}
}
