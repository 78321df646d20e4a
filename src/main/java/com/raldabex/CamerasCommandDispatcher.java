package com.raldabex;

import java.net.URLEncoder;

// Runs the commands raldabex.cameraCommand leaves in the camera's CAMObject (command = function, value = action):
// - PTZ cameras (type 1): GET <camera host>/cgi-bin/ptz.cgi?command=<function>&value=<action>[&step=1]
// - virtual PTZ (type 0): "move" up|down|left|right|upleft|upright|downleft|downright|home|stop and "zoom" in|out|stop
//   change the window SystemState.cameraGet crops. Without single step a move or zoom repeats every 200 ms
//   until "stop", another command, or VPTZ_HOLD_MILLIS after the command.
class CamerasCommandDispatcher extends Thread {
	private static final int VPTZ_MAX_ZOOM = 8;
	private static final long VPTZ_HOLD_MILLIS = 2000;

	public long heartbeat = 0;
	public boolean quit = false;
	private int camIndex;

	CamerasCommandDispatcher(int cam) {
		camIndex = cam;
		heartbeat = System.currentTimeMillis();
	}

	public void run() {
		String camName = Configuration.getCameraName(camIndex);
		CAMObject camo = SystemState.camoGet(camIndex);
		String function = null, action = null; // repeating virtual PTZ command
		long step = 0;
		if (camo == null) return;
		raldabex.messageLog("CamerasCommandDispatcher thread started [" + camName + "]");
		while (!quit) {
			long now = heartbeat = System.currentTimeMillis();
			String f = camo.command, a = camo.value; // cameraCommand sets command first, then value
			if (f != null && a != null) {
				camo.command = null;
				camo.value = null;
				f = f.trim().toLowerCase();
				a = a.trim().toLowerCase();
				if (Configuration.verboseLog) raldabex.messageLog("CamerasCommandDispatcher - [" + camName + "] " + f + " " + a + (camo.single_step ? " (step)" : ""));
				if (camo.type == 1) {
					String file = "/cgi-bin/ptz.cgi?command=" + enc(f) + "&value=" + enc(a) + (camo.single_step ? "&step=1" : "");
					if (CamerasStatusClient.httpGet(camIndex, file) == null) {
						SystemState.cameraError(camIndex);
						raldabex.errorLog("CamerasCommandDispatcher - command failed [" + camName + "] " + f + " " + a);
					}
				} else if (camo.type == 0) {
					vptz(camo, f, a);
					step = now;
					boolean repeat = !camo.single_step && (f.equals("move") || f.equals("zoom")) && !a.equals("stop") && !a.equals("home");
					function = repeat ? f : null;
					action = repeat ? a : null;
				}
			} else if (function != null) {
				if (now - camo.time > VPTZ_HOLD_MILLIS) function = null;
				else if (now - step >= 200) {
					vptz(camo, function, action);
					step = now;
				}
			}
			try { Thread.sleep(50); } catch (InterruptedException e) {}
		}
		raldabex.messageLog("CamerasCommandDispatcher thread ended [" + camName + "]");
	}

	private static String enc(String s) {
		try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
	}

	// One virtual PTZ step: zoom by 1 (1..VPTZ_MAX_ZOOM) or move the window by a quarter of its size
	private static void vptz(CAMObject c, String f, String a) {
		int w = c.vptz_xmax + 1, h = c.vptz_ymax + 1, z = c.s_zoom;
		if (w < 2 || h < 2) return;
		int cx = z > 1 ? (c.vptz_sx1 + c.vptz_sx2) / 2 : w / 2, cy = z > 1 ? (c.vptz_sy1 + c.vptz_sy2) / 2 : h / 2;
		if (f.equals("zoom")) {
			if (a.equals("in")) z = Math.min(z + 1, VPTZ_MAX_ZOOM);
			else if (a.equals("out")) z = Math.max(z - 1, 1);
		} else if (f.equals("move")) {
			if (a.equals("home")) z = 1;
			if (a.contains("up")) cy -= h / z / 4;
			if (a.contains("down")) cy += h / z / 4;
			if (a.contains("left")) cx -= w / z / 4;
			if (a.contains("right")) cx += w / z / 4;
		}
		if (z <= 1) {
			c.s_zoom = 1;
			return;
		}
		int ww = w / z, wh = h / z;
		int x1 = Math.max(0, Math.min(w - ww, cx - ww / 2)), y1 = Math.max(0, Math.min(h - wh, cy - wh / 2));
		c.vptz_sx1 = x1;
		c.vptz_sy1 = y1;
		c.vptz_sx2 = x1 + ww;
		c.vptz_sy2 = y1 + wh;
		c.s_zoom = z; // last: cameraGet crops as soon as s_zoom > 1
	}
}
