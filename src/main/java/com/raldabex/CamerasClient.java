/*
 * Runs one camera's polling thread, which fetches frames over HTTP and passes valid JPEG or PNG
 * frames to SystemState for display, thumbnails and recording. run() loops until quit is set and
 * reconnects as needed. A still-image response is read whole, one connection per frame; a
 * multipart/x-mixed-replace stream is parsed part by part with readLine and readToBoundary over
 * one connection. setFramesSize is called once per thread until it succeeds, and the
 * camData/camTime ring delays frames before they reach recording. A configured Authorization
 * header is sent first, and a 401 response starts HTTP digest authentication.
 */
package com.raldabex;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

class CamerasClient extends Thread {
	/**
	 * Upper bound in bytes for one frame, checked against Content-Length and against the bytes
	 * scanned while looking for a boundary.
	 */
	private static final int MAX_FRAME_SIZE = 1000000;

	/**
	 * Start time in ms of the latest loop pass, also used as the capture time of the frame read in
	 * that pass.
	 */
	public long heartbeat = 0;

	/**
	 * Checked at the top of every loop pass; any fatal error inside run() sets it, and the thread
	 * then runs its shutdown steps.
	 */
	public boolean quit = false;
	private int camIndex = -1;
	private String camName = null;

	/**
	 * After a recorded frame, recDropCounter counts the frames skipped before the next one is
	 * recorded, up to recDropFrames.
	 */
	private int recDropFrames = 0, recDropCounter = 0;

	private boolean thumbnail;

	// Camera Cycle Memory
	int camBufferSize = 0;
	/**
	 * Ring of the last camBufferSize frames and their capture times; recording receives each frame
	 * only once camBufferSize newer frames have arrived.
	 */
	byte[][] camData = null;
	long[] camTime = null;
	int camBufferIndex = 0;

	CAMObject camo = null;

	/**
	 * Reads this camera's drop count and name from the configuration lists by index, so the index
	 * must be valid for those lists.
	 */
	public CamerasClient(int cIndex, boolean tn) {
		camIndex = cIndex;
		recDropFrames = Configuration.CamerasRecordingDroppedFrames
				.elementAt(camIndex).intValue();
		heartbeat = System.currentTimeMillis();
		thumbnail = tn;
		camName = Configuration.Cameras.elementAt(camIndex);
	}

	/**
	 * Decodes one whole frame to learn its size, using the PNG reader when the type ends in "/png"
	 * and the JPEG reader otherwise. It returns false on any failure, including a null type or a
	 * missing camo, so the caller tries again with the next frame.
	 */
	private boolean setFramesSize(byte[] data, String type) {
		ImageReader reader = null;
		ImageInputStream iis = null;
		BufferedImage image;

		int width = 0, height = 0;
		try {
			reader = ImageIO.getImageReadersByFormatName(
					type.endsWith("/png") ? "png" : "jpg").next();
			iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
			reader.setInput(iis, true);
			image = reader.read(0);

			width = image.getWidth(null);
			height = image.getHeight(null);

			if (width < 1 || height < 1)
				return false;

			iis.close();

			if (thumbnail)
				SystemState.cameraSetFramesSize(camIndex, -1, -1, width, height);
			else {
				// A 640x480 frame gives PTZ limits of 639 and 479, the last pixel index on each
				// axis.
				SystemState.cameraSetFramesSize(camIndex, width, height, -1, -1);

				camo.vptz_xmax = width - 1;
				camo.vptz_ymax = height - 1;
			}

			return true;
		} catch (Exception ex) {
			return false;
		} finally {
			// Runs on every return path, including the early false for a zero size.
			try {
				if (iis != null)
					iis.close();
			} catch (Exception ex) {
			}
			if (reader != null)
				reader.dispose();
		}
	}

	/**
	 * Reads one line byte by byte, with each byte taken as one char. A CR is dropped only when an
	 * LF follows it directly; a CR before any other byte is kept. It returns null at end of stream
	 * or on error, so a last line with no LF is lost.
	 */
	private String readLine(InputStream stream) {
		StringBuffer sb = new StringBuffer();
		int b;
		boolean cr = false;
		try {
			while ((b = stream.read()) != -1) {
				switch (b) {
				case '\r':
					cr = true;
					break;
				case '\n':
					return sb.toString();
				default:
					if (cr) {
						cr = false;
						sb.append('\r');
					}
					sb.append((char) b);
				}
			}
		} catch (Exception ex) {
			return null;
		}
		return null;
	}

	/**
	 * Copies bytes into buffer until the whole boundary string has been matched, leaving the
	 * boundary out of the result. On a mismatch, the matched prefix and the current byte go to the
	 * buffer and matching starts over at the boundary's first char with the next byte. It returns
	 * null on overflow, end of stream, error, or an empty frame.
	 */
	private byte[] readToBoundary(InputStream stream, String boundary,
			ByteArrayOutputStream buffer) {
		int b, bpos = 0, blim = 0, size = 0;
		try {
			buffer.reset();
			blim = boundary.length() - 1;
			while ((b = stream.read()) != -1) {
				// Counts every byte read, boundary bytes included.
				if (size++ > MAX_FRAME_SIZE)
					return null;
				if (b != boundary.charAt(bpos)) {
					for (int i = 0; i < bpos; i++)
						buffer.write(boundary.charAt(i));
					buffer.write(b);
					bpos = 0;
					continue;
				}

				if (bpos == blim) {
					if (buffer.size() > 0)
						return buffer.toByteArray();
					else
						return null;
				}

				bpos++;
			}
		} catch (Exception ex) {
			return null;
		}
		return null;
	}

	/**
	 * Used when a still image has no Content-Length: the frame is everything up to end of stream.
	 */
	private byte[] readSingleFrame(InputStream stream,
			ByteArrayOutputStream buffer) {
		int b;
		try {
			buffer.reset();
			while ((b = stream.read()) != -1)
				buffer.write(b);
			if (buffer.size() > 0)
				return buffer.toByteArray();
			else
				return null;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Main loop: check whether frames are wanted, connect and authenticate if needed, read one
	 * frame, publish it and feed recording, then pace the next pass.
	 */
	public void run() {
		String user, password, auth;
		user = password = auth = null;
		URL camUrl = null;
		HttpURLConnection uc = null;
		boolean connected = false;
		boolean setframesize = false;
		boolean setthumbsize = false;
		DigestParams authparams = null;
		InputStream instream = null;

		int mode = 0; // (0 unknown, 1 single image, 2 multipart)
		// In multipart mode, set when the refresh interval since the last published frame has not
		// yet passed; the part is still read to keep the stream aligned but is not used.
		boolean skipstreamingframe = false;
		// Set after readToBoundary has consumed the next boundary line, so the next pass starts
		// directly at that part's headers.
		boolean skipboudary = false;
		long frametime = 0, t = 0;

		byte[] data;
		String boundary, realboundary, contentType;
		boundary = realboundary = contentType = null;
		int contentLength, readCount, code;
		contentLength = readCount = code = 0;
		String line = null;
		data = null;
		String type;
		ByteArrayOutputStream contentbuffer = new ByteArrayOutputStream();

		boolean cameraview = false;
		boolean variableURL = false;
		boolean sendingBasicAuth = false;
		boolean disableBasicAuth = false;
		// Counts socket timeouts in a row; a pass that reaches its end resets it.
		int socketTimeoutCounter = 0;

		try {
			user = Configuration.CamerasUser.elementAt(camIndex);
			password = Configuration.CamerasPassword
					.elementAt(camIndex);
			auth = Configuration.CamerasAuth.elementAt(camIndex);
			camUrl = thumbnail ? Configuration.CamerasThumbURL
					.elementAt(camIndex) : Configuration.CamerasURL
					.elementAt(camIndex);

			camo = SystemState.camoGet(camIndex);
			camBufferSize = Configuration.CamerasMotionBuffer
					.elementAt(camIndex).intValue();
			camData = new byte[camBufferSize][];
			camTime = new long[camBufferSize];

		} catch (Exception ex) {
			// Configuration lookup failed, so the thread ends before logging its start and before
			// any connection exists.
			if (thumbnail)
				raldabex.errorLog("Exception in CamerasClient thread initialization ["
						+ camName
						+ ".small] - "
						+ ex.getLocalizedMessage());
			else
				raldabex.errorLog("Exception in CamerasClient thread initialization ["
						+ camName + "] - " + ex.getLocalizedMessage());
			return;
		}

		if (thumbnail)
			raldabex.messageLog("CamerasClient thread started [" + camName
					+ ".small]");
		else
			raldabex.messageLog("CamerasClient thread started [" + camName + "]");

		while (!quit) {
			try {
				// Set Heartbeat
				t = System.currentTimeMillis();
				// Milliseconds between the starts of two loop passes.
				Configuration.CamerasPollingPerformanceIndicator[camIndex] = t
						- heartbeat;
				heartbeat = t;

				if (!thumbnail)
					cameraview = SystemState.cameraViewCheck(heartbeat,
							camIndex, cameraview);

				// Reads only if the camera is enabled and the frames are needed. For a thumbnail,
				// that means its size is still unknown or it is not being skipped; for the main
				// view, the size is unknown, it is not skipped, recording is active, or a motion
				// buffer is in use.
				if (SystemState.cameraStatus(camIndex)
						&& (thumbnail
								&& (!setthumbsize || !SystemState
										.thumbSkip(camIndex)) || !thumbnail
								&& (!setframesize
										|| !SystemState.cameraSkip(camIndex)
										|| SystemState.cameraRecStatus(
												heartbeat, camIndex)
										|| camBufferSize > 0))) {
					/******************************************/
					/* READ NEW IMAGE */
					/******************************************/
					try {
						if (!connected) {
							// Set URL with Varible
							if (variableURL || camUrl == null) {
								camUrl = new URL(
										SystemState
												.varGet(Configuration.CamerasURLVariable
														.elementAt(camIndex)));
								variableURL = true;
							}
							uc = (HttpURLConnection) camUrl.openConnection();
							// These timeouts surface as SocketTimeoutException and are counted
							// below.
							uc.setConnectTimeout(6000); // Timeout 6 sec
							uc.setReadTimeout(6000); // Timeout 6 sec
							uc.setRequestProperty("Accept", "*/*");
							uc.setRequestProperty("User-Agent", "raldabex/3.9.0");
							// Before any digest challenge, the configured header is sent unless an
							// earlier non-200, non-401 reply disabled it; after a challenge, the
							// header is rebuilt from the stored digest parameters.
							if (authparams == null) {
								if (auth != null && !disableBasicAuth) {
									uc.setRequestProperty("Authorization", auth);
									sendingBasicAuth = true;
								}
							} else {
								authparams = util.httpDigestAuth(authparams);
								if (authparams != null) {
									uc.setRequestProperty("Authorization",
											authparams.authorization);
								}
							}
							code = util.httpResponseCode(uc);

							if (code == 200) {
								type = uc.getContentType();
								if (type.startsWith("image/jpg")
										|| type.startsWith("image/jpeg")
										|| type.startsWith("image/png")
										|| type.startsWith("application/octet-stream")) {
									mode = 1;
									contentType = type;
									connected = true;
								} else if (type
										.startsWith("multipart/x-mixed-replace")) {
									// Takes everything after "boundary=" and strips surrounding
									// quotes, so boundary="myb" gives myb.
									boundary = type.substring(type
											.indexOf("boundary=") + 9);
									if (boundary.startsWith("\"")
											&& boundary.endsWith("\""))
										boundary = boundary.substring(1,
												boundary.length() - 1);
									mode = 2;
									connected = true;
								} else
									quit = true;
							} else if (code == 401) {
								// When the current parameters have nc equal to 1, they are
								// discarded and the thread quits. Otherwise the WWW-Authenticate
								// challenge is parsed and the loop retries at once, since continue
								// skips the pacing at the end of the loop.
								if (authparams != null)
									Thread.sleep(100);
								authparams = authparams != null && authparams.nc == 1 ? null : util.httpDigestAuth(util
										.httpGetHeaderField(uc,
												"www-authenticate"), "GET",
										camUrl.getFile(), user, password);
								if (authparams != null)
									continue;
								else
									quit = true;
							} else 
							{
								// Any other code: if the configured header was sent, retry once
								// without it; otherwise end the thread.
								if (sendingBasicAuth && !disableBasicAuth) {
									disableBasicAuth = true;
									continue;
								} else {
									quit = true;
									if (Configuration.verboseLog)
										if (thumbnail)
											raldabex.errorLog("Error reading image from server in CamerasClient thread loop ["
													+ camName
													+ ".small]] - HTTP Error code: "
													+ code);
										else
											raldabex.errorLog("Error reading image from server in CamerasClient thread loop ["
													+ camName
													+ "] - HTTP Error code: "
													+ code);
								}
							}
							instream = uc.getInputStream();
						}

						if (connected) {
							// parse data
							if (mode == 1) {
								// single image mode
								contentLength = uc.getContentLength();
								if (contentLength > MAX_FRAME_SIZE) {
									data = null;
									quit = true;
								} else if (contentLength > 0) {
									data = new byte[contentLength];
									readCount = 0;
									// A leading LF is thrown away and not counted, so the array is
									// still filled with contentLength bytes read after it.
									int firstByte = instream.read();
									if (firstByte == '\n')
										readCount = 0;
									else {
										readCount = 1;
										data[0] = (byte) firstByte;
									}
									while (readCount < contentLength && !quit) {
										int r = instream.read(data, readCount,
												data.length - readCount);
										if (r == -1) {
											instream.close();
											quit = true;
										} else
											readCount += r;
									}
								} else {
									data = readSingleFrame(instream,
											contentbuffer);
									if (data != null)
										contentLength = readCount = data.length;
									else
										quit = true;
								}
								// Each still image uses its own request, so clearing connected
								// forces a new connection on the next pass.
								instream.close();
								connected = false;
							} else {
								// mixedreplace mode
								if (!skipboudary) {
									// Skips lines until one contains the boundary. The first such
									// line plus CRLF becomes realboundary, so "--myb" gives
									// "--myb\r\n" for readToBoundary.
									while ((line = readLine(instream)) != null
											&& line.indexOf(boundary) == -1)
										;
									// End of stream is treated like a timeout, so the stream is
									// reconnected instead of ending the thread at once.
									if (line == null)
										throw new SocketTimeoutException();
									if (realboundary == null)
										realboundary = line + "\r\n";
								}
								// Reset part header variables
								contentType = null;
								contentLength = 0;
								// Read part header lines
								while ((line = readLine(instream)) != null
										&& line.length() > 0) {
									// The offsets 13 and 15 skip "content-type:" and
									// "content-length:" including the colon; a length that does
									// not parse ends the thread through the general handler.
									if (line.toLowerCase().startsWith(
											"content-type"))
										contentType = line.substring(13)
												.trim();
									else if (line.toLowerCase().startsWith(
											"content-length"))
										contentLength = Integer.parseInt(line
												.substring(15).trim());
								}
								if (line == null)
									throw new SocketTimeoutException();
								if (contentType.length() > 0) {
									// Read image data
									if (contentLength > MAX_FRAME_SIZE) {
										data = null;
										quit = true;
									} else if (contentLength > 0) {
										data = new byte[contentLength];
										readCount = 0;
										while (readCount < contentLength
												&& !quit) {
											int r = instream.read(data,
													readCount, data.length
															- readCount);
											if (r == -1) {
												instream.close();
												quit = true;
											} else
												readCount += r;
										}
									} else {
										// A part without a length is read up to the next boundary,
										// which is consumed along with it.
										data = readToBoundary(instream,
												realboundary, contentbuffer);
										if (data != null) {
											skipboudary = true;
											contentLength = readCount = data.length;
										} else {
											skipboudary = false;
											quit = true;
										}
									}
								} else
									quit = true;
							}

							if (!skipstreamingframe) {
								frametime = heartbeat;
								// Only a complete read is checked; a frame is published only when
								// it starts with the JPEG SOI marker FF D8 or the 8-byte PNG
								// signature.
								if (data != null && readCount == contentLength) {
									// Check jpeg/png header
									if (data.length > 2
											&& ((data[0] == (byte) 0xFF && data[1] == (byte) 0xD8) || (data.length > 7 && data[0] == (byte) 0x89
													&& data[1] == (byte) 0x50
													&& data[2] == (byte) 0x4E
													&& data[3] == (byte) 0x47
													&& data[4] == (byte) 0x0D
													&& data[5] == (byte) 0x0A
													&& data[6] == (byte) 0x1A && data[7] == (byte) 0x0A))) {

										/* SEND IMAGE */
										if (thumbnail) {
											if (!setthumbsize)
												setthumbsize = setFramesSize(
														data, contentType);
											SystemState.thumbSet(data,
													contentType, camIndex);
										} else {
											if (!setframesize)
												setframesize = setFramesSize(
														data, contentType);
											SystemState.cameraSet(data,
													contentType, camIndex);
											// Skip frames dropped from recording
											if (recDropCounter != 0
													&& Configuration.CamerasRecordingDroppedFramesIgnoreTime
															.elementAt(camIndex)
															.longValue() <= heartbeat) {
												if (recDropCounter >= recDropFrames)
													recDropCounter = 0;
												else
													recDropCounter++;
											} else {
												// Send data to SystemState for
												// recording
												if (camBufferSize == 0) {
													// Without a motion buffer, a frame is recorded only
													// while recording is active or the camera is marked
													// static.
													if (SystemState
															.cameraRecStatus(
																	heartbeat,
																	camIndex)
															|| SystemState
																	.cameraStatic(camIndex))
														SystemState
																.cameraRecSet(
																		data,
																		heartbeat,
																		camIndex);
												} else {
													// Get last frame from
													// cycle memory
													if (SystemState
															.cameraRecStatus(
																	camTime[camBufferIndex],
																	camIndex))
														SystemState
																.cameraRecSet(
																		camData[camBufferIndex],
																		camTime[camBufferIndex],
																		camIndex);
													// Store new frame
													camData[camBufferIndex] = data;
													// The slot at camBufferIndex held the oldest frame,
													// which was just passed to recording if recording
													// was active at its capture time. With a size of 3,
													// frames f1 to f3 fill slots 0 to 2, and f4 sends f1
													// before replacing it.
													camTime[camBufferIndex] = heartbeat;
													camBufferIndex = (camBufferIndex < (camBufferSize - 1)) ? camBufferIndex + 1
															: 0;
												}
												if (recDropFrames > 0)
													recDropCounter = 1;
											}
										}
									}
								} else
									// Error reading image
									if (thumbnail)
										raldabex.errorLog("Error reading image from server in CamerasClient thread loop ["
												+ camName + ".small]]");
									else
										raldabex.errorLog("Error reading image from server in CamerasClient thread loop ["
												+ camName + "]");
							}
						}
						// Reached only when a pass finished without a timeout, so the timeout
						// count starts over.
						socketTimeoutCounter = 0;
					} catch (SocketTimeoutException ex) {
						// The first four timeouts in a row close the stream and force a reconnect;
						// the fifth sets quit.
						if (socketTimeoutCounter >= 4)
							quit = true;
						if (socketTimeoutCounter++ < 4) {
							if (connected) {
								try {
									instream.close();
								} catch (Exception ex2) {
								}
								connected = false;
							}
						}					
					} catch (Exception ex) {
						// Any other failure, including a missing header or content type, ends the
						// thread.
						quit = true;
					}
				} else {
					// Frames are not wanted: drop the connection, check again every 500 ms and
					// clear the shown image.
					if (connected) {
						try {
							instream.close();
						} catch (Exception ex2) {
						}
						connected = false;
					}
					Thread.sleep(500);
					// Clear image
					if (thumbnail)
						SystemState.thumbScratch(camIndex);
					else
						SystemState.cameraScratch(camIndex);
				}
			} catch (Exception ex) {
				if (thumbnail)
					raldabex.errorLog("Exception in CamerasClient thread loop ["
							+ camName + ".small] - " + ex.getLocalizedMessage());
				else
					raldabex.errorLog("Exception in CamerasClient thread loop ["
							+ camName + "] - " + ex.getLocalizedMessage());
				quit = true;
			}
			// A multipart stream is not paused, so the stream keeps flowing, and frames arriving
			// too soon are skipped. Other modes sleep out the rest of the interval: with a 1000 ms
			// refresh and a 300 ms pass, the sleep is 700 ms.
			if (connected && mode == 2) {
				skipstreamingframe = (Configuration.CamerasRefreshMillis - (System
						.currentTimeMillis() - frametime)) > 0;
			} else {
				try {
					long wait = Configuration.CamerasRefreshMillis
							- (System.currentTimeMillis() - heartbeat);
					if (wait > 0)
						Thread.sleep(wait);
				} catch (Exception ex) {
				}
			}
		}

		// Shutdown: mark the camera in error, read up to 100000 bytes or to end of stream before
		// closing, ignore any failure while doing so, then clear the image.
		SystemState.cameraError(camIndex);
		int i = 0;
		try {
			for (i = 0; i < 100000; i++)
				if (instream.read() == -1)
					break;
			instream.close();
		} catch (Exception ex) {
		}
		if (uc != null)
			uc.disconnect();
		if (thumbnail) {
			raldabex.errorLog("Quit CamerasClient thread [" + camName + ".small]");
			SystemState.thumbScratch(camIndex);
		} else {
			raldabex.errorLog("Quit CamerasClient thread [" + camName + "]");
			SystemState.cameraScratch(camIndex);
		}
	}

}
