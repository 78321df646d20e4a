package com.raldabex;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

//=======================================================================================
//System State
//=======================================================================================

class SystemState {

	private static final Executor exec = Executors.newCachedThreadPool();

	private static Object timeStampMonitor = new Object();

	// Device state timestamp
	public static long timeStamp = 0;

	// Device state
	private static Hashtable<String,Device> devices = new Hashtable<String,Device>();

	// Camera state data
	private static boolean cameraFlushAgedFramesInProgress = false;
	private static byte[][] camerasData;
	private static long[] camerasDataTime;
	private static String[] camerasContentType;
	private static int[] camerasDataWidth;
	private static double[] camerasRotateRadians;
	private static boolean[] camerasEnabled;
	private static Object[] camerasMotionMonitor;
	private static long[] camerasMotionBeginIndex;
	private static long[] camerasMotionEndIndex;
	private static long[] camerasMotionTime;
	private static long[] camerasMotionTriggerTime;
	private static long[] camerasMotionTriggerDuration;
	private static boolean camerasMotionMarkersInitialized = false;
	private static ArrayList<LinkedList<MotionMarker>> camerasMotionMarkers;
	private static long[] camerasMotionMarkTime;
	private static long[] camerasTime;
	private static long[] camerasErrorTime;
	private static boolean[] cameraStaticImage;
	private static boolean[] cameraStaticImageAcquire;

	// User timers
	private static Hashtable<String,RaldabexTimer> userTimers = new Hashtable<String,RaldabexTimer>();

	//=======================================================================================
	// Camera Recording Module
	//=======================================================================================

	public static void cameraRecTrigger(String name, String zone, int cameraIdx, String zevent, int seconds, boolean toReset) {
		if (!camerasMotionMarkersInitialized) return;
		long now = System.currentTimeMillis();
		Configuration.CamerasRecordingDroppedFramesIgnoreTime.set(cameraIdx, toReset ? now + seconds * 1000 : 0L);
		synchronized(camerasData) {
			String status = "";
			if (cameraStaticImage[cameraIdx]) {
				cameraStaticImageAcquire[cameraIdx] = true;
			} else {
				if (camerasMotionTriggerDuration[cameraIdx] != -1) { // Recording is enabled
					if (seconds > 0) { // Start or reset recording
						camerasMotionTriggerTime[cameraIdx] = now;
						camerasMotionTriggerDuration[cameraIdx] = seconds * 1000;
						status = "";
					} else {
						camerasMotionTriggerTime[cameraIdx] = now;
						camerasMotionTriggerDuration[cameraIdx] = 0;
						camerasMotionMarkTime[cameraIdx] = 0; // to force mark recording next recording
						status = " (STOP)"; // Stop recording
					}
				} else status = " (DISABLED)";
				if (zone == null) {
					raldabex.messageLog("SYSTEM STATE: CAMERA " + "[" + name + "]" + " RECORDING TRIGGER" + status + ": [" + zevent + "]");
				} else {
					raldabex.messageLog("SYSTEM STATE: CAMERA " + "[" + name + "]" + " ZONE " + "[" + zone + "]" + " RECORDING TRIGGER" + status + ": [" + zevent + "]");
				}
			}
		}
		final String name_ = new String(name);
		final String zone_ = (zone == null) ? null : new String(zone);
		final String namezone_ = (zone == null) ? new String(name) : new String(name) + ":" + zone;
		final long rt_ = now;
		Runnable task = new Runnable() {
			public void run() {
				try {
					userCode.CameraMotionEvent(namezone_, rt_);
				} catch (Exception e) { raldabex.errorLog("Exception in user event call: CameraMotionEvent()" + e); }
				events.eventsExec("CAMERA" + name_, 0, 0, zone_);
			}
		};
		exec.execute(task);
	}

	public static void cameraRecTrigger(String name, String zevent, int seconds, boolean toReset) {
		synchronized(camerasData) {
			try {
				cameraRecTrigger(name, null, Configuration.getCameraIndex(name), zevent, seconds, toReset);
			} catch (Exception e) { raldabex.errorLog("cameraMotionTrigger - Camera name error: [" + name + "]"); }
		}
	}

	public static void cameraRecMode(String name, boolean enabled) {
		synchronized(camerasData) {
			try {
				int idx = Configuration.getCameraIndex(name);
				if (enabled) {
					camerasMotionTriggerTime[idx] = 0;
					camerasMotionTriggerDuration[idx] = 0;
				} else {
					camerasMotionTriggerTime[idx] = 0;
					camerasMotionTriggerDuration[idx] = -1;
				}
			} catch (Exception e) { raldabex.errorLog("cameraRecMode - Camera name error: [" + name + "]"); }
		}
	}

	public static void cameraMode(String name, boolean enabled) {
		synchronized(camerasData) {
			try {
				int idx = Configuration.getCameraIndex(name);
				camerasEnabled[idx] = enabled;
				if (!enabled) camerasDataTime[idx] = 0;
			} catch (Exception e) { raldabex.errorLog("cameraMode - Camera name error: [" + name + "]"); }
		}
	}

	public static boolean cameraRecSet(byte[] data, long timestamp, int idx) {
		try {
			if (!cameraAvailableSpace(false)) {
				raldabex.errorLog("cameraRecSet - Camera recording skipped - Disk full");
				return false;
			}
			if (cameraStaticImage[idx] && !camerasMotionMarkersInitialized) return false;
			String name = Configuration.Cameras.elementAt(idx);
			long markInt = 25 * Configuration.CamerasRefreshMillis * (Configuration.CamerasRecordingDroppedFrames.elementAt(idx) + 1);
			synchronized(camerasMotionMonitor[idx]) {
				long l = camerasMotionEndIndex[idx] + 1;
				long l1 = l/1000000;
				long l2 = (l/1000) % 1000;
				long l3 = l % 1000;
				File proot = new File("motion");
				if (!proot.isDirectory()) {
					proot.mkdir();
					proot.setWritable(true, false);
				}
				File pcam = new File(proot, name);
				if (!pcam.isDirectory()) {
					pcam.mkdir();
					pcam.setWritable(true, false);
				}
				File pl1 = new File(pcam, Long.toString(l1));
				if (!pl1.isDirectory()) {
					pl1.mkdir();
					pl1.setWritable(true, false);
				}
				File pl2 = new File(pl1, Long.toString(l2));
				if (!pl2.isDirectory()) {
					pl2.mkdir();
					pl2.setWritable(true, false);
				}
				File pathname = new File(pl2, l3 + ".jpg");
				FileOutputStream fos = new FileOutputStream(pathname);
				fos.write(data);
				fos.close();
				pathname.setWritable(true, false);
				pathname.setLastModified(timestamp);
				if (cameraStaticImage[idx]) { // use static images
					Calendar markDate = Calendar.getInstance();
					Calendar frameDate = Calendar.getInstance();
					frameDate.setTimeInMillis(timestamp);
					markDate.setTimeInMillis(camerasMotionMarkTime[idx]);
					if (frameDate.get(Calendar.YEAR) != markDate.get(Calendar.YEAR) ||
						frameDate.get(Calendar.DAY_OF_YEAR) != markDate.get(Calendar.DAY_OF_YEAR)) { // one marker per day
						camerasMotionMarkers.get(idx).add(new MotionMarker(l, timestamp));
						camerasMotionMarkTime[idx] = timestamp;
					}
				} else if (timestamp - (camerasMotionTime[idx] / 1000) > markInt || timestamp - camerasMotionMarkTime[idx] > 900000) { // 15m
					camerasMotionMarkers.get(idx).add(new MotionMarker(l, timestamp));
					camerasMotionMarkTime[idx] = timestamp;
				}
				synchronized(timeStampMonitor) {
					timeStamp = currentTimeUnique();
					if (camerasMotionBeginIndex[idx] == 0) camerasMotionBeginIndex[idx] = l;
					camerasMotionEndIndex[idx] = l;
					camerasMotionTime[idx] = timeStamp;
					camerasTime[idx] = timeStamp;
					timeStampMonitor.notifyAll();
				}
			}
			return true;
		} catch (Exception e) {
			if (camerasErrorTime[idx] + 60000 < timestamp) {
				raldabex.errorLog("Error recording image in CamerasClient thread loop [" + Configuration.Cameras.elementAt(idx) + "]" + " - " + e.getMessage());
			}
			camerasErrorTime[idx] = timestamp;
			return false;
		}
	}

	private static long cameraRecGetTime(int cam, long index) {
		try {
			long l1 = index/1000000;
			long l2 = (index/1000) % 1000;
			long l3 = index % 1000;
			File f = new File("motion", Configuration.getCameraName(cam)+"/"+l1+"/"+l2+"/"+l3+".jpg");
			return f.lastModified();
		} catch (Exception e) {
			return 0;
		}
	}

	private static long cameraRecFindFrame(int cam, long time, long from, long to) {
		try {
			if (Math.abs(from - to) < 2) return from;
			long middle = (from + to) / 2;
			long timemiddle = cameraRecGetTime(cam, middle);
			if (time <= timemiddle) {
				return cameraRecFindFrame(cam, time, from, middle);
			} else {
				return cameraRecFindFrame(cam, time, middle, to);
			}
		} catch (Exception e) {
			return -1;
		}
	}

	public static CameraFrame cameraRecGet(int cam, long index, int width, int height) {
		int subsample = 1;
		if (width == 0) {
			subsample = 1;
		} else {
			if ((width * 1.5) < camerasDataWidth[cam]) {
				subsample = (int)Math.round((double)camerasDataWidth[cam] / (double)width);
			}
		}
		boolean rotate = camerasRotateRadians[cam] == 0 ? false : true;
		try {
			long l1 = index/1000000;
			long l2 = (index/1000) % 1000;
			long l3 = index % 1000;
			File path = new File("motion", Configuration.getCameraName(cam)+"/"+l1+"/"+l2+"/"+l3+".jpg");
			if (!path.isFile()) return null;
			DataInputStream fis = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
			byte[] data = new byte[(int)path.length()];
			fis.readFully(data);
			fis.close();
			String mod = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(path.lastModified()));
			if (rotate || subsample > 1) {
				ImageReader reader = (ImageReader)ImageIO.getImageReadersByFormatName(camerasContentType[cam].endsWith("/png")? "png":"jpg").next();
				ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
				reader.setInput(iis, true);
				ImageReadParam readp = reader.getDefaultReadParam();
				if (subsample > 1) {
					readp.setSourceSubsampling(subsample,subsample,0,0);
				}
				BufferedImage source = reader.read(0, readp);
				BufferedImage image;
				if (rotate) {
					BufferedImage rim = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
					Graphics2D gr = rim.createGraphics();
					gr.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					gr.rotate(camerasRotateRadians[cam], width/2, height/2);
					gr.drawImage(source,0,0,width,height,null);
					image = rim;
				} else {
					image = source;
				}
				ImageWriter writer = (ImageWriter)ImageIO.getImageWritersByFormatName("jpg").next();
				ByteArrayOutputStream imgout = new ByteArrayOutputStream();
				ImageOutputStream ios = ImageIO.createImageOutputStream(imgout);
				writer.setOutput(ios);
				ImageWriteParam writep = writer.getDefaultWriteParam();
				writep.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				writep.setCompressionQuality(Configuration.CamerasResizedQuality);
				writer.write(null, new IIOImage(image, null, null), writep);
				iis.close();
				ios.close();
				return new CameraFrame(imgout.toByteArray(), mod, camerasContentType[cam]);
			} else {
				return new CameraFrame(data, mod, "image/jpeg");
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static long cameraRecGetIndex(int cam, int seconds) {
		long delta = Math.round((seconds * 1000.0) / (Configuration.CamerasRefreshMillis * (Configuration.CamerasRecordingDroppedFrames.elementAt(cam) + 1)));
		return camerasMotionEndIndex[cam] - delta;
	}

	public static String CameraEvents(int cam, String offsetIndex, int numberOfItems) {
		int lastOffsetIndex = 0;
		long frametimestamp = 0;
		StringBuffer retJSON = new StringBuffer("{\"size\":");
		StringBuffer frames = new StringBuffer();
		StringBuffer times = new StringBuffer();
		StringBuffer framepointer = new StringBuffer();
		synchronized(camerasMotionMonitor[cam]) {
			LinkedList<MotionMarker> mml = camerasMotionMarkers.get(cam);
			int size;
			size = mml.size();
			if (offsetIndex != null && offsetIndex.length() != 0) {
				if (Character.isDigit(offsetIndex.charAt(0))) { // Absolute offset index
					lastOffsetIndex = Integer.parseInt(offsetIndex);
				} else { // Search for video associated with the specified date
					try {
						if (offsetIndex.charAt(0) == 'd' && offsetIndex.length() == 15) {
							SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
							frametimestamp = format.parse(offsetIndex.substring(1)).getTime();
						} else if (offsetIndex.charAt(0) == 't' && offsetIndex.length() > 2) {
							long dt = Long.parseLong(offsetIndex.substring(1));
							frametimestamp = dt * 1000;
						} else return null;
					} catch (Exception e) { return null; }
					for (int i = 0; i < size; i++) {
						MotionMarker m = mml.get(size - 1 - i);
						long di = (m.time / 1000) * 1000;
						if (di <= frametimestamp) {
							long ff = m.frame;
							long lf;
							if (i == 0) lf = camerasMotionEndIndex[cam];
							else lf = mml.get(size - i).frame - 1;
							long fi = cameraRecFindFrame(cam, frametimestamp, ff, lf);

							int eventOffsetIndex = i;
							lastOffsetIndex = eventOffsetIndex > (numberOfItems / 2) ? eventOffsetIndex - (numberOfItems / 2) : 0; // Reverse event index
							framepointer.append("{\"frame\":");
							framepointer.append(fi);
							framepointer.append(",\"recindex\":");
							framepointer.append(eventOffsetIndex);
							framepointer.append(",\"offset\":");
							framepointer.append(lastOffsetIndex);
							framepointer.append("}");
							break;
						}
					}
				}

			}
		}

		synchronized(camerasMotionMonitor[cam]) {
			LinkedList<MotionMarker> mml = camerasMotionMarkers.get(cam);
			int size;
			size = mml.size();
			retJSON.append(size);
			retJSON.append(',');
			retJSON.append("\"camerasrefreshmillis\":");
			retJSON.append(Configuration.CamerasRefreshMillis);
			retJSON.append(',');

		    for(int i = size - 1 - lastOffsetIndex; (i >= 0) && (numberOfItems == 0 || i > (size - 1 - lastOffsetIndex - numberOfItems)); i--) {
				MotionMarker m = mml.get(i);
				frames.append(m.frame);
				frames.append(',');
				times.append('\"');
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
				times.append(format.format(new Date(m.time)));
				times.append("\",");
			}
		}
		if (framepointer.length() > 0) {
			retJSON.append("\"pointer\":");
			retJSON.append(framepointer);
			retJSON.append(',');
		}
		if (frames.length() > 0) {
			frames.deleteCharAt(frames.length() - 1);
			retJSON.append("\"frame\":[");
			retJSON.append(frames);
			retJSON.append(']');
		} else retJSON.append("\"frame\":null");
		if (times.length() > 0) {
			times.deleteCharAt(times.length() - 1);
			retJSON.append(",\"time\":[");
			retJSON.append(times);
			retJSON.append(']');
		} else retJSON.append(",\"time\":null");

		retJSON.append("}");

		return retJSON.toString();
	}

	public static void cameraFlushAgedFrames() {
		if (!cameraFlushAgedFramesInProgress) {
			cameraFlushAgedFramesInProgress = true;
			Runnable task = new Runnable() {
				public void run() {
					boolean space = cameraAvailableSpace(true);
					long begintime = System.currentTimeMillis();
					for (int c = 0; c < Configuration.Cameras.size(); c++) {
						String cameraname = Configuration.getCameraName(c);
						long expindex = camerasMotionEndIndex[c];
						long begin = camerasMotionBeginIndex[c];
						long exp = System.currentTimeMillis() - (Configuration.CamerasMaxAge.elementAt(c)*1000L);
						if (begin > 0 && begin <= expindex) {
							if (space) {
								for (long i = begin; i <= expindex; i++) {
									long l1 = i/1000000;
									long l2 = (i/1000) % 1000;
									long l3 = i % 1000;
									File frame = new File("motion", cameraname+"/"+l1+"/"+l2+"/"+l3+".jpg");
									if (frame.lastModified() > exp) {
										expindex = i - 1;
										break;
									}
								}
							} else { // Disk full: delete the oldest tenth of the recorded frames
								expindex = begin + (expindex - begin) / 10;
								raldabex.errorLog("cameraFlushAgedFrames - " + " Early delete [" + cameraname + "]" + " frames - Disk full");
							}
							if (expindex > 0 && begin != expindex + 1) {
								synchronized(timeStampMonitor) {
									timeStamp = currentTimeUnique();
									camerasMotionBeginIndex[c] = expindex + 1;
									camerasTime[c] = timeStamp;
									timeStampMonitor.notifyAll();
								}
							}
							synchronized(camerasMotionMonitor[c]) {
								try {
									while (camerasMotionMarkers.get(c).getFirst().frame < camerasMotionBeginIndex[c]) {
										camerasMotionMarkers.get(c).removeFirst();
									}
								} catch (Exception ex) {}
							}
							for (long i = begin; i <= expindex; i++) {
								long l1 = i/1000000;
								long l2 = (i/1000) % 1000;
								long l3 = i % 1000;
								File frame = new File("motion", cameraname+"/"+l1+"/"+l2+"/"+l3+".jpg");
								try {
									boolean ret = frame.delete();
									if (Configuration.verboseLog) raldabex.messageLog("cameraFlushAgedFrames - " + " Delete file: " + frame.getPath() + ((ret) ? " [OK]":" [ERROR]"));
									if (l3 == 999) {
										File l2dir = new File("motion", cameraname+"/"+l1+"/"+l2);
										ret = l2dir.delete();
										if (Configuration.verboseLog) raldabex.messageLog("cameraFlushAgedFrames - " + " Delete file: " + l2dir.getPath() + ((ret) ? " [OK]":" [ERROR]"));
										if (l2 == 999) {
											File l1dir = new File("motion", cameraname+"/"+l1);
											ret = l1dir.delete();
											if (Configuration.verboseLog) raldabex.messageLog("cameraFlushAgedFrames - " + " Delete file: " + l1dir.getPath() + ((ret) ? " [OK]":" [ERROR]"));
										}
									}
								} catch (Exception e) {}
							}
						}
					}
					if (Configuration.verboseLog) raldabex.messageLog("cameraFlushAgedFrames - Completed in " + ((System.currentTimeMillis()-begintime)/1000) + " seconds");
					cameraFlushAgedFramesInProgress = false;
				}
			};
			exec.execute(task);
		}
	}

	//=======================================================================================
	// User timers Module
	//=======================================================================================

	public static void userTimerAdd(String id, String[] devices) {
		userTimers.put(id, new RaldabexTimer(id, devices));
	}

	public static String[] userTimerIds() {
		try {
			int size = userTimers.size();
			if (size > 0) {
				String[] ret = new String[size];
				int i = 0;
				String id;
				Enumeration<String> e = userTimers.keys();
				while (e.hasMoreElements()) {
					id = e.nextElement();
					ret[i++] = id;
				}
				return ret;
			}
		} catch (Exception e) { return null; }
		return null;
	}

}
