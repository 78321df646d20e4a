package com.raldabex;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

// Builds an MP4 from a range of recorded camera frames, one job at a time, by piping the frames
// into ffmpeg (which must be installed). The result is .tmp/rec.mp4.
public class VideoGenerator {

	private static final File OUTPUT = new File(".tmp", "rec.mp4");
	private static String progress = "0";
	private static boolean running = false;

	// Starts the job in the background; a request while a job runs is refused.
	public static void createVideoFromRecFrames(final int camera, int start, int end) {
		final long first = Math.min(start, end);
		final long last = Math.max(start, end);
		synchronized (VideoGenerator.class) {
			if (running) {
				raldabex.errorLog("VideoGenerator - a video is already being created, request refused");
				return;
			}
			running = true;
			progress = "0";
		}
		new Thread("VideoGenerator") {
			public void run() {
				boolean ok = false;
				try {
					ok = generate(camera, first, last);
				} catch (Exception e) {
					raldabex.errorLog("VideoGenerator - error creating video - " + e);
				}
				synchronized (VideoGenerator.class) {
					progress = ok ? "100" : "error";
					running = false;
				}
			}
		}.start();
	}

	// Percentage done ("0".."100"), or "error" when the last job failed.
	public static synchronized String getProgress() {
		return progress;
	}

	// The video of the last finished job, or null.
	public static synchronized byte[] getFile() {
		if (running || !progress.equals("100") || !OUTPUT.isFile()) return null;
		try {
			return Files.readAllBytes(OUTPUT.toPath());
		} catch (Exception e) {
			return null;
		}
	}

	private static boolean generate(int camera, long first, long last) throws Exception {
		OUTPUT.getParentFile().mkdirs();
		OUTPUT.delete();
		long period = Configuration.CamerasRefreshMillis * (Configuration.CamerasRecordingDroppedFrames.elementAt(camera) + 1L);
		double fps = period > 0 ? 1000.0 / period : 1;
		ProcessBuilder pb = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "image2pipe", "-framerate", String.format(java.util.Locale.ROOT, "%.3f", fps),
				"-i", "-", "-vf", "scale=trunc(iw/2)*2:trunc(ih/2)*2", "-pix_fmt", "yuv420p", "-movflags", "+faststart", OUTPUT.getPath());
		pb.redirectErrorStream(true);
		pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		Process p = pb.start();
		int frames = 0;
		try (OutputStream out = p.getOutputStream()) {
			for (long i = first; i <= last; i++) {
				CameraFrame f = SystemState.cameraRecGet(camera, i, 0, 0);
				if (f != null && f.data != null) {
					out.write(f.data);
					frames++;
				}
				synchronized (VideoGenerator.class) {
					progress = Long.toString(Math.min(99, 100 * (i - first + 1) / (last - first + 1)));
				}
			}
		} catch (Exception e) {
			p.destroy();
			throw e;
		}
		int rc = p.waitFor();
		if (frames == 0 || rc != 0 || !OUTPUT.isFile()) {
			raldabex.errorLog("VideoGenerator - video not created (frames " + frames + ", ffmpeg exit " + rc + ")");
			return false;
		}
		raldabex.messageLog("VideoGenerator - video created: " + frames + " frames of camera " + Configuration.getCameraName(camera));
		return true;
	}
}
