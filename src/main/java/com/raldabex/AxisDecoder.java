/*
 * Drives a networked video decoder device from a queue of text commands, and serves that same
 * device an emulated MJPEG stream built from cameras, image files and text. monitor reads one I/O
 * server's settings, registers a streamDecoder for the device's address in the static decoders
 * table, then loops on its command queue. "source" and "command" commands become HTTP GETs to the
 * device through httpGet. "stream" commands edit the decoder's list of graphicItem layers under
 * the decoder's lock and stamp it with mark(). axisStreamEmulator handles a request coming from
 * that address, looks up the same streamDecoder, and re-renders JPEG frames whenever the stamp
 * changes or a live camera is shown. monitor must have registered the address first; until then
 * the emulator answers with an error text.
 */
package com.raldabex;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Holds the settings of one decoder device (name, address, port, credentials, stream options) plus
 * a static table of stream layouts that the monitor thread and the HTTP streaming handler share.
 */
public class AxisDecoder {

    /**
     * Name used in log lines, state keys ("name.source") and IOSTART event names.
     */
    private String serverName;
    int ioIndex;
    /**
     * Device IP, used both as the HTTP target for commands and as the key into decoders, so a
     * stream request is matched to a layout by its source address.
     */
    private InetAddress decoderAddress;
    private int decoderPort;

    /**
     * Layout state for one device. The monitor thread writes it and each streaming connection
     * reads it, both inside synchronized(decoder); blanking and timestamp are also read outside
     * the lock on every frame period.
     */
    private class streamDecoder {
        /**
         * When true the emulator sends the black frame each period whatever the items are;
         * toggling it needs no mark() because it is checked on every period.
         */
        boolean blanking = false;
        /**
         * True only while the layout holds at most one item added without an index or position,
         * which lets the emulator pass a camera frame through or scale one file instead of
         * compositing.
         */
        boolean simple = true;
        int resolutionX, resolutionY;
        float quality;
        /**
         * Maps the bracketed index from a command (e.g. "2" from "cam[2]:...") to its item; an
         * unindexed replace uses the key "0".
         */
        private Hashtable<String, graphicItem> itemsIndex = new Hashtable<String, graphicItem>();
        /**
         * Same items in insertion order, which is the drawing order: later entries are painted
         * over earlier ones.
         */
        private Vector<graphicItem> itemsList = new Vector<graphicItem>();
        /**
         * Change stamp compared by each streaming connection with the stamp of the frame it last
         * rendered; it starts at 0.
         */
        long timestamp;

        /**
         * Called after every layout or visibility change so connections see a new timestamp and
         * re-render.
         */
        void mark() {
            this.timestamp = System.currentTimeMillis();
        }
    }

    /**
     * One layer of the stream. sourceType stays 0 until a camera, grid, file or text source is
     * set; sizeX/sizeY of 0 are replaced with the full resolution by newGraphicItem.
     */
    private class graphicItem {
        boolean visible = true;
        int sourceType;  // 1=camera - 2=grid - 3=filename - 4=text
        int sourceId;
        String filename = null;
        String text = null;
        String font = "arial";
        int size = 14;
        int style = 0;
        Color color = Color.white;
        int posX, posY, sizeX, sizeY;
        boolean resize = true;

        /**
         * Overwrites every field from item, so an item already held in both itemsIndex and
         * itemsList is updated in place and keeps its place in the drawing order.
         */
        void copy(graphicItem item) {
            this.visible = item.visible;
            this.sourceType = item.sourceType;
            this.sourceId = item.sourceId;
            this.filename = item.filename == null ? null : new String(item.filename);
            this.text = item.text == null ? null : new String(item.text);
            this.font = item.font == null ? null : new String(item.font);
            this.size = item.size;
            this.style = item.style;
            this.color = item.color;
            this.posX = item.posX;
            this.posY = item.posY;
            this.sizeX = item.sizeX;
            this.sizeY = item.sizeY;
            this.resize = item.resize;
        }
    }

    /**
     * When either credential is null, httpGet sends no Basic header and can only succeed without
     * authentication.
     */
    String decoderUser = null;
    String decoderPassword = null;
    /**
     * Commands of the form "name=value" for this server, taken from Configuration at startup.
     */
    private ArrayBlockingQueue<String> ioqtx = null;
    /**
     * Defaults below apply unless overridden by the server's option string; they are copied into
     * the streamDecoder only when one is first created.
     */
    private boolean streaming = true;
    private int resolutionX = 640;
    private int resolutionY = 480;
    /**
     * JPEG compression quality in the 0 to 1 range used by ImageWriteParam for composite and file
     * frames.
     */
    private float quality = (float)0.7;

    /**
     * Shared between all monitor threads and all streaming connections. An entry is created only
     * if the address has none yet, so two servers with the same address share one layout and the
     * first one's resolution and quality.
     */
    private static Hashtable<InetAddress, streamDecoder> decoders = new Hashtable<InetAddress, streamDecoder>();

    //---------------------------------------------------------------------
    // Monitor function
    //---------------------------------------------------------------------
    void monitor(int ioIndex, ioMonitor thread) {
        // Runs one I/O server thread: loads its configuration, parses options, registers the
        // stream layout, fires startup hooks, then processes commands until thread.quit is set.
        // The server is flagged not initialized until the startup events have run.
        SystemState.ioServersInitializedSet(ioIndex, false);
        this.serverName = Configuration.ioServersName.elementAt(ioIndex);
        this.decoderAddress = Configuration.ioServersTCPAddress.elementAt(ioIndex).getAddress();
        this.decoderPort = Configuration.ioServersTCPAddress.elementAt(ioIndex).getPort();
        this.decoderUser = Configuration.ioServersUser.elementAt(ioIndex);
        this.decoderPassword = Configuration.ioServersPassword.elementAt(ioIndex);
        ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);   // commands input queue
        thread.dispatcher = false;
        // No socket is held for this server; each device command opens its own connection in
        // httpGet.
        SystemState.ioServersSocket[ioIndex] = null;
        raldabex.messageLog("ioMonitor - started [" + serverName + "]");

        // Parse options from Configuration.ioServersOptions.elementAt(ioIndex)
        String[] options = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
        for (int i = 0; i < options.length; i++) {
            // A malformed entry is logged and skipped while the others still apply; e.g.
            // "resolution=640" has no 'x', so substring(0, -1) throws.
            try {
                String[] pair = options[i].split("=");
                String param = pair[0].trim().toLowerCase(), value;
                // A bare key such as "streaming" counts as "true".
                if (pair.length == 1)
                    value = "true";
                else
                    value = pair[1].trim().toLowerCase();
                if (param.equals("streaming")) {
                    this.streaming = value.equals("true");
                }
                else if (param.equalsIgnoreCase("resolution")) {
                    int x = value.indexOf('x');
                    this.resolutionX = Integer.parseInt(value.substring(0, x));
                    this.resolutionY = Integer.parseInt(value.substring(x + 1));
                }
                else if (param.equalsIgnoreCase("quality")) {
                    this.quality = Float.parseFloat(value);
                }
            } catch (Exception e) {
                raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - ignored");
            }
        }
        // Only streaming servers register a layout; requests from a non-streaming server's address
        // get the "not configured" error text from the emulator.
        if (streaming) {
            if (!decoders.containsKey(decoderAddress)) {
                streamDecoder dec = new streamDecoder();
                dec.resolutionX = this.resolutionX;
                dec.resolutionY = this.resolutionY;
                dec.quality = this.quality;
                decoders.put(decoderAddress, dec);
            }
        }

        // Call user IOStartupEvent() function
        try {
            // Errors in the user hook are logged so that startup and the IOSTART events still run.
            userCode.IOStartupEvent(ioIndex);
        }
        catch (Exception e) { raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e); }

        // Execute IOSTART events
        if (ioIndex > 0)
            events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
        else
            events.eventsExec("IOSTART", 0, 0, null);
        events.eventsExec("IOSTART" + serverName, 0, 0, null);

        SystemState.ioServersInitializedSet(ioIndex, true);
        thread.dispatcher = false;
        // The heartbeat is refreshed after every poll, so it advances at least every 10 seconds
        // while the loop runs, even with no commands.
        thread.heartbeat = System.currentTimeMillis();
        while (!thread.quit) {
            try {
                // Waits up to 10 seconds; a timeout returns null and the loop just goes round
                // again.
                String command = ioqtx.poll(10, TimeUnit.SECONDS);
                thread.heartbeat = System.currentTimeMillis();
                if (command != null) {
                    // A command without '=' makes equalidx -1 and substring throws, which the
                    // outer catch turns into a quit. Only the name is lowercased; value keeps its
                    // case.
                    int equalidx = command.indexOf('=');
                    String name = command.substring(0, equalidx).toLowerCase();
                    String fullname = serverName + "." + name;
                    String value = command.substring(equalidx + 1);
                    // Value is "sourcename" or "sourcename:message"; e.g. "Front door:Hello" is
                    // sent as sourcename=Front+door&textmessage=Hello and the state is written as
                    // "Front door".
                    if (name.equals("source")) {
                        int s = value.indexOf(':');
			URL sourceUrl; 
                        if (s == -1) {
                            sourceUrl = new URL("http", this.decoderAddress.getHostAddress(), this.decoderPort, "/axis-cgi/admin/alarm.cgi?sourcename=" + URLEncoder.encode(value, "UTF-8") + "&textmessage=");
                            // The state is written only when httpGet sees a 2xx reply whose last
                            // non-empty line is "ok".
                            if (httpGet(sourceUrl, this.decoderUser, this.decoderPassword))
                                SystemState.ioWriteForced(fullname, value);
                            else
                                raldabex.errorLog("ioMonitor - Source command error [" + serverName + "] - "+value);
                        }
                        else {
                            sourceUrl = new URL("http", this.decoderAddress.getHostAddress(), this.decoderPort, "/axis-cgi/admin/alarm.cgi?sourcename=" + URLEncoder.encode(value.substring(0, s), "UTF-8") + "&textmessage=" + URLEncoder.encode(value.substring(s + 1), "UTF-8"));
                            if (httpGet(sourceUrl, this.decoderUser, this.decoderPassword))
                                SystemState.ioWriteForced(fullname, value.substring(0, s));
                            else
                                raldabex.errorLog("ioMonitor - Source command error [" + serverName + "] - "+value);
                        }
		    }
                    else if (name.equals("command")) {
                        // Only "restart" is acted on; any other value is ignored, and the outcome
                        // of the request is not checked.
                        if (value.equalsIgnoreCase("restart")) {
                            httpGet(new URL("http", this.decoderAddress.getHostAddress(), this.decoderPort, "/axis-cgi/restart.cgi"), this.decoderUser, this.decoderPassword);
			}
		    }
                    else if (name.equals("stream")) {
			// continue skips straight to the next poll without touching any layout.
			if (!this.streaming) {
  	  	          raldabex.errorLog("ioMonitor - Stream command error [" + serverName + "] - not configured as stream decoder");
			  continue;
			}
			// The entry exists here because streaming is true and monitor registered it, or found
			// one already present, at startup.
			streamDecoder decoder = decoders.get(this.decoderAddress);
			// Same lock the emulator takes while rendering, so a frame is not composed from
			// half-updated lists.
			synchronized(decoder) {
                          // Empties the layout and returns to simple mode; the emulator then sends
                          // black frames.
                          if (value.equalsIgnoreCase("reset")) {
                              decoder.itemsIndex.clear();
                              decoder.itemsList.clear();
			      decoder.simple = true;
			      decoder.mark();
                          }
                          else if (value.equalsIgnoreCase("on")) {
                                decoder.blanking = false;
                          }
                          else if (value.equalsIgnoreCase("off")) {
                                decoder.blanking = true;
                          }
                          else if (value.startsWith("file")) {
                              String index = getIndex(value.substring(4));
                              String params = value.substring(value.indexOf(':') + 1).trim();
                              if (params.equalsIgnoreCase("on")) {
                                  if (index != null && decoder.itemsIndex.containsKey(index)) {
				      decoder.itemsIndex.get(index).visible = true;
			              decoder.mark();
                                  }
                              }
                              else if (params.equalsIgnoreCase("off")) {
                                  if (index != null && decoder.itemsIndex.containsKey(index)) {
				      decoder.itemsIndex.get(index).visible = false;
			              decoder.mark();
                                  }
                              }
                              else {
                                  // Starting from the existing item at this index keeps any
                                  // settings the command leaves out; the first params token is the
                                  // file path.
                                  graphicItem item = newGraphicItem(index != null ? decoder.itemsIndex.get(index) : null, params, decoder.resolutionX, decoder.resolutionY);
				  item.sourceType = 3;
                                  item.filename = params.split("[ :]+",2)[0];
                                  // An unindexed file at position 0,0 replaces the whole layout as
                                  // slot "0" and leaves simple as it was, so after a reset it is
                                  // shown as a single scaled frame.
                                  if (index == null && item.posX == 0 && item.posY == 0) {
                                      decoder.itemsIndex.clear();
                                      decoder.itemsList.clear();
                                      decoder.itemsIndex.put("0", item);
                                      decoder.itemsList.add(item);
                                  }
                                  else {
				      // Otherwise the layout needs compositing; an unindexed but positioned file
				      // creates or updates slot "0" without clearing the other items.
				      decoder.simple = false;
				      if (index == null) index = "0";
		  		      // An existing slot is updated in place so it keeps its drawing order; a new
		  		      // slot is appended and drawn on top.
		  		      if (decoder.itemsIndex.containsKey(index))
				          decoder.itemsIndex.get(index).copy(item);
				      else {
                                          decoder.itemsIndex.put(index, item);
                                          decoder.itemsList.add(item);
                                      }
				  }
			          decoder.mark();
                              }
                          }
                          else if (value.startsWith("cam")) {
                              String index = getIndex(value.substring(3));
                              String params = value.substring(value.indexOf(':') + 1).trim();
                              if (params.equalsIgnoreCase("on")) {
                                  if (index != null && decoder.itemsIndex.containsKey(index)) {
 				      decoder.itemsIndex.get(index).visible = true;
                                      decoder.mark();
                                  }
                              }
                              else if (params.equalsIgnoreCase("off")) {
                                  if (index != null && decoder.itemsIndex.containsKey(index)) {
				      decoder.itemsIndex.get(index).visible = false;
                                      decoder.mark();
                                  }
                              }
                              else {
				  String camname = params.split("[ :]+",2)[0];
                                  graphicItem item = newGraphicItem(index != null ? decoder.itemsIndex.get(index) : null, params, decoder.resolutionX, decoder.resolutionY);
                                  if (camname.startsWith("grid")) {
				      // E.g. "grid2" is accepted when 1 <= 2 <= CameraGrid.length and
				      // CameraGrid[1] is set; sourceId keeps the 1-based number and the emulator
				      // subtracts 1. A non-numeric suffix throws and ends the loop.
				      int grid = Integer.parseInt(camname.substring(4));				  
      				      if (grid > 0 && grid <= Configuration.CameraGrid.length && Configuration.CameraGrid[grid-1] != null) {
		    		          item.sourceType = 2;
 		  		          item.sourceId = grid;
					}
				      else raldabex.errorLog("ioMonitor - Stream command error [" + serverName + "] - grid name error");
				  }
                                  else {
                                      // getCameraIndex signals an unknown name with -1, which is
                                      // logged and leaves the source unset.
                                      int cam = Configuration.getCameraIndex(camname);
                                      if (cam == -1) raldabex.errorLog("ioMonitor - Stream command error [" + serverName + "] - camera name error");
				      else {
                                          item.sourceType = 1;
                                          item.sourceId = cam;
				      }
				  }
				  // For a fresh item a failed lookup leaves sourceType 0 and the layout untouched;
				  // an item built from an existing slot carries that slot's source type.
				  if (item.sourceType != 0) {
                                      // An unindexed camera always replaces the whole layout, even
                                      // when a position is given.
                                      if (index == null) {
                                          decoder.itemsIndex.clear();
                                          decoder.itemsList.clear();
                                          decoder.itemsIndex.put("0", item);
                                          decoder.itemsList.add(item);
                                      }
                                      else {
					  decoder.simple = false;
		  			  if (decoder.itemsIndex.containsKey(index))
				              decoder.itemsIndex.get(index).copy(item);
					  else {
                                              decoder.itemsIndex.put(index, item);
                                              decoder.itemsList.add(item);
					  }
				      }
					decoder.mark();
				  }
			      }
			  }
                          else if (value.startsWith("text")) {
                              String index = getIndex(value.substring(4));
                              value = value.trim();
                              if (index != null && value.substring(value.indexOf(':') + 1).trim().equalsIgnoreCase("on")) {
                                  if (decoder.itemsIndex.containsKey(index)) {
 				      decoder.itemsIndex.get(index).visible = true;
                                      decoder.mark();
                                  }
                              }
                              else if (index != null && value.substring(value.indexOf(':') + 1).trim().equalsIgnoreCase("off")) {
                                  if (decoder.itemsIndex.containsKey(index)) {
				      decoder.itemsIndex.get(index).visible = false;
                                      decoder.mark();
                                  }
                              }
                              else {
 			          String text;
                                  graphicItem item;
      			          // The ";;" separator is searched only after the first colon. E.g.
      			          // "text[3]:Hello;;top:40 color:red" gives colon 7, semicolon 13, text
      			          // "Hello", options "top:40 color:red".
      			          int colon = value.indexOf(':');
      			          int semicolon = value.indexOf(";;", colon);
			          if (semicolon == -1) {
			              text = value.substring(colon + 1).trim();
                                      // Without ";;" no options are parsed, so the item keeps the
                                      // previous slot's settings or gets the full-frame defaults.
                                      item = newGraphicItem(index != null ? decoder.itemsIndex.get(index) : null, "", decoder.resolutionX, decoder.resolutionY);
			          }
			          else {
			              text = value.substring(colon + 1, semicolon).trim();
                                      item = newGraphicItem(index != null ? decoder.itemsIndex.get(index) : null, value.substring(semicolon + 2), decoder.resolutionX, decoder.resolutionY);
			          }
                                  item.text = text;
                                  // drawString's y is the baseline; a fresh item with no top gets
                                  // sizeY equal to the resolution, e.g. 480, so the baseline lands
                                  // at 240.
                                  if (item.posY == 0)
			              item.posY = item.sizeY / 2;
                                  item.sourceType = 4;
                                  // Text always needs compositing, even as the only item.
                                  decoder.simple = false;
                                  if (index == null) {
                                      decoder.itemsIndex.clear();
                                      decoder.itemsList.clear();
                                      decoder.itemsIndex.put("0", item);
                                      decoder.itemsList.add(item);
                                  }
                                  else {
		  		      if (decoder.itemsIndex.containsKey(index))
				          decoder.itemsIndex.get(index).copy(item);
				      else {
                                          decoder.itemsIndex.put(index, item);
                                          decoder.itemsList.add(item);
				      }
				  }
			          decoder.mark();
			      }
			  }
			}
                    }
                    else {
                        // Unknown command names are logged and the loop keeps running.
                        raldabex.errorLog("ioMonitor - Command error [" + serverName + "] - " + fullname+"="+value);
                    }
                }
            } catch (Exception e) {
                // Any exception in the loop (bad URL, number format, malformed command) ends this
                // monitor, because quit is set.
                raldabex.errorLog("ioMonitor - Exception in thread loop ["+serverName+"] - "+e.getLocalizedMessage());
                thread.quit = true;
            }
        }

        // Quit module
        SystemState.ioServersInitializedSet(ioIndex, false);
        raldabex.errorLog("ioMonitor - quit [" + serverName + "]"); 
    }

    //---------------------------------------------------------------------
    // Stream emulator for Axis Video server
    //---------------------------------------------------------------------
    static void axisStreamEmulator(OutputStream raw, Writer out, InetAddress addr, String path) {
        // Serves one HTTP request coming from addr. Header text goes to out and JPEG bytes to raw,
        // and out is flushed before each raw write so the header precedes the image bytes. The
        // MJPEG path loops until a write throws.
        int frameperiod = Configuration.CamerasRefreshMillis;
        // -1 never equals a real stamp (0 initially, then the clock), so the first period always
        // renders.
        long graphictimestamp = -1;
        // Last rendered frame; it is resent each period while nothing changes.
        CameraFrame frame = null;
        CameraFrame fileframe = null;
	// Decoded images keyed by file name, kept for this connection only; it is cleared when the
	// layout becomes empty or simple, so a file is read again only then.
	Hashtable<String,BufferedImage> cache = new Hashtable<String, BufferedImage>();
        try {
            // Requests from any other address get no reply (see the else branch).
            if (Access.isTrustedIP(addr)) {
                streamDecoder decoder = decoders.get(addr);
                if (decoder != null) {
                    // startsWith lets the stream URL carry a query string.
                    if (path.startsWith("/axis-cgi/mjpg/video.cgi")) {
			// The black frame is encoded once per connection at the decoder's resolution with the
			// writer's default settings. It stands in for blanking, empty layouts, hidden items
			// and failures.
			BufferedImage blackimage = new BufferedImage(decoder.resolutionX, decoder.resolutionY, BufferedImage.TYPE_INT_RGB);
    			ImageWriter blackwriter = ImageIO.getImageWritersByFormatName("jpg").next();
    			ByteArrayOutputStream blackimgout = new ByteArrayOutputStream();
    			ImageOutputStream blackios = ImageIO.createImageOutputStream(blackimgout);
    			blackwriter.setOutput(blackios);
    			blackwriter.write(blackimage);
    			CameraFrame black = new CameraFrame(blackimgout.toByteArray(), "", "image/jpeg");
    			blackios.close();
			long frametimestamp = System.currentTimeMillis();

                        // Send header
                        out.write("HTTP/1.1 200 OK\r\n");
                        Date now = new Date();
                        out.write("Date: " + now + "\r\n");
                        out.write("Server: RALDABEX/3.9.0 BETA Build 0139 DEV 23\r\n");
                        // No Connection: close here; every frame follows as its own part with a
                        // boundary line, Content-length and Content-type.
                        out.write("Content-type: multipart/x-mixed-replace; boundary=hsycoserverboundary\r\n\r\n");

			// Client loop
                        while (true) {
			    // While blanking, frame and graphictimestamp are left alone, so the previous
			    // picture resumes when blanking ends unless the layout changed meanwhile.
			    if (decoder.blanking) {
                                out.write("--hsycoserverboundary\r\n");
                                out.write("Content-length: " + black.data.length + "\r\n");
                                out.write("Content-type: " + black.mimetype + "\r\n\r\n");
                                out.flush();
                                raw.write(black.data);
                                raw.flush();
			    }
			    else {
                                // Re-renders only on a new stamp. Camera-based frames never record
                                // the stamp, so they re-render every period to show live images.
                                if (graphictimestamp != decoder.timestamp) {
				  synchronized(decoder) {
                                    int listsize = decoder.itemsList.size();
                                    if (listsize == 0) {
				        cache.clear();
                                        frame = black;
                                        graphictimestamp = decoder.timestamp;
				    }
                                    else if (!decoder.simple) {
				        boolean dynamic = false;
        			        BufferedImage composite = new BufferedImage(decoder.resolutionX, decoder.resolutionY, BufferedImage.TYPE_INT_RGB);
        			        Graphics2D gr = composite.createGraphics();
        			        gr.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        			        gr.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        			        gr.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        			        // The per-item catch skips a layer that fails, e.g. a missing file or
        			        // a null camera frame, and still draws the rest.
        			        for (int i=0; i < listsize; i++) try {
					    BufferedImage source = null;
					    graphicItem item = decoder.itemsList.elementAt(i);
				            if (item.visible) {
					        switch (item.sourceType) {
					            case 3:
					                if (cache.containsKey(item.filename))
					                    source = cache.get(item.filename);
						        else {
                                                            source = ImageIO.read(new File(item.filename));
					                    cache.put(item.filename, source);
						        }
					                gr.drawImage(source, item.posX, item.posY, item.sizeX, item.sizeY, null);
					                break;
					            case 1:
					            case 2:
					                // A camera layer makes the frame dynamic, so the stamp is not
					                // recorded and the next period renders it again.
					                dynamic = true;
					                CameraFrame camframe;
					                if (item.sourceType == 1)
					                    camframe = SystemState.cameraGet(item.sourceId, (-1) * item.sizeX, (-1) * item.sizeY);
					                else
							    camframe = SystemState.cameraGridGet(item.sourceId - 1, (-1) * item.sizeX, (-1) * item.sizeY);
                                                        source = ImageIO.read(new ByteArrayInputStream(camframe.data));
					                gr.drawImage(source, item.posX, item.posY, item.sizeX, item.sizeY, null);
					                break;
					            case 4:
	                        				// style is the Font.BOLD/ITALIC sum built by
	                        				// newGraphicItem; posY is the text baseline.
	                        				gr.setFont(new Font(item.font, item.style, item.size));
        	                				gr.setPaint(item.color);
        	                				gr.drawString(item.text, item.posX, item.posY);
					                break;
					        }
					    }
					} catch (Exception e) { }
					
					// Create jpeg image
    					ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
    					ImageWriteParam writerparam = writer.getDefaultWriteParam();
        				writerparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        				writerparam.setCompressionQuality(decoder.quality);
    					ByteArrayOutputStream imgout = new ByteArrayOutputStream();
    					ImageOutputStream ios = ImageIO.createImageOutputStream(imgout);
    					writer.setOutput(ios);
    					IIOImage image = new IIOImage(composite, null, null);
    					writer.write(null, image, writerparam);
                                        frame = new CameraFrame(imgout.toByteArray(), "", "image/jpeg");
                                	ios.close();
                                	writer.dispose();
                                	gr.dispose();
                                	// A composite of only files and text records the stamp and is
                                	// reused until the layout changes.
                                	if (!dynamic)
		                            graphictimestamp = decoder.timestamp;
				    }
                                    else { // simple
				        cache.clear();
                                        graphicItem item = decoder.itemsList.firstElement();
                                        if (item.visible) {
    				            switch (item.sourceType) {
					        case 1:
					        case 2:
					            // The camera frame is fetched at the decoder resolution and sent
					            // without re-encoding; a null frame falls back to black. With no
					            // stamp recorded, it is fetched again every period.
					            if (item.sourceType == 1)
					                frame = SystemState.cameraGet(item.sourceId, decoder.resolutionX, decoder.resolutionY);
					            else
							frame = SystemState.cameraGridGet(item.sourceId - 1, decoder.resolutionX, decoder.resolutionY);
                                        		if (frame == null) frame = black;
					            break;
					        case 3:
        			                	try {
						            // Same-size images are only re-encoded at decoder.quality;
						            // others are stretched to the full resolution without keeping
						            // the aspect ratio, e.g. 1280x720 drawn into 640x480.
						            BufferedImage source = ImageIO.read(new File(item.filename));
							
					                    if (source.getWidth() == decoder.resolutionX && source.getHeight() == decoder.resolutionY) {
    								ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
    								ImageWriteParam writerparam = writer.getDefaultWriteParam();
        							writerparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        							writerparam.setCompressionQuality(decoder.quality);
    								ByteArrayOutputStream imgout = new ByteArrayOutputStream();
    								ImageOutputStream ios = ImageIO.createImageOutputStream(imgout);
    								writer.setOutput(ios);
    								IIOImage image = new IIOImage(source, null, null);
    								writer.write(null, image, writerparam);
                                        			fileframe = new CameraFrame(imgout.toByteArray(), "", "image/jpeg");
                                			ios.close();
                                			writer.dispose();
					                    }
					                    else {
        			            			BufferedImage resized = new BufferedImage(decoder.resolutionX, decoder.resolutionY, BufferedImage.TYPE_INT_RGB);
                				        Graphics2D gr = resized.createGraphics();
        		        			        gr.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        		        			        gr.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        		        			        gr.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                                          			gr.drawImage(source, 0, 0, decoder.resolutionX, decoder.resolutionY, null);
    								ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
    								ImageWriteParam writerparam = writer.getDefaultWriteParam();
        							writerparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        							writerparam.setCompressionQuality(decoder.quality);
    								ByteArrayOutputStream imgout = new ByteArrayOutputStream();
    								ImageOutputStream ios = ImageIO.createImageOutputStream(imgout);
    								writer.setOutput(ios);
    								IIOImage image = new IIOImage(resized, null, null);
    								writer.write(null, image, writerparam);
                                        			fileframe = new CameraFrame(imgout.toByteArray(), "", "image/jpeg");
                                			ios.close();
                                			writer.dispose();
                                			gr.dispose();
					                    }			
                                	    		// Recorded only on success; after a failure the
                                	    		// frame is black and the file is tried again next
                                	    		// period.
                                	    		graphictimestamp = decoder.timestamp;
                                		} catch (Exception e) {
						    fileframe = black;
                                		}
					        frame = fileframe;
					        break;
					    // Any other sourceType shows black and records the stamp.
					    default:
                                    	        frame = black;
		                                graphictimestamp = decoder.timestamp;
					}
				    }
				    else {
                                    	// A hidden single item shows black.
                                    	frame = black;
		                    graphictimestamp = decoder.timestamp;
				    }
				}
			      }
                                }
                                // Send frame
                                out.write("--hsycoserverboundary\r\n");
                                out.write("Content-length: " + frame.data.length + "\r\n");
                                out.write("Content-type: " + frame.mimetype + "\r\n\r\n");
                                out.flush();
                                raw.write(frame.data);
                                raw.flush();
			    }

                            // Wait untill next frame
                            long t =  System.currentTimeMillis();
                            if (t < frametimestamp + frameperiod)
                                Thread.sleep(frametimestamp + frameperiod - t);
			    frametimestamp = System.currentTimeMillis();
                        }
                    }
                    else if (path.endsWith("HTTP.Version")){
                        // Send header
                        out.write("HTTP/1.1 200 OK\r\n");
                        out.write("Date: " + new Date() + "\r\n");
                        out.write("Connection: close\r\n");
                        out.write("Content-type: text/plain\r\n\r\n");
                        out.write("Properties.API.HTTP.Version=2");
                        out.flush();
                    }
                    else if (path.endsWith("Image.Resolution")){
                        // Send header
                        out.write("HTTP/1.1 200 OK\r\n");
                        out.write("Date: " + new Date() + "\r\n");
                        out.write("Connection: close\r\n");
                        out.write("Content-type: text/plain\r\n\r\n");
                        out.write("Properties.Image.Resolution="+decoder.resolutionX+"x"+decoder.resolutionY);
                        out.flush();
                    }
                    else {
                        // Send header
                        out.write("HTTP/1.1 200 OK\r\n");
                        out.write("Date: " + new Date() + "\r\n");
                        out.write("Connection: close\r\n");
                        out.write("Content-type: text/plain\r\n\r\n");
                        out.write("Error");
                        out.flush();
                    }
                }
                else {
                    // Send header
                    out.write("HTTP/1.1 200 OK\r\n");
                    out.write("Date: " + new Date() + "\r\n");
                    out.write("Connection: close\r\n");
                    out.write("Content-type: text/plain\r\n\r\n");
                    out.write("Error: " + addr.getHostAddress() + " not configured as stream decoder, or not ready");
                    out.flush();
                }
            }
            else { // not trusted
		// Waits a random 0 to 5000 ms and returns without writing anything.
		long sleeptime = (long) (Math.random() * 5000);
 		Thread.sleep(sleeptime);
	    }
        } catch (Exception e) {
            // Run on exit or error
        }
    }

    //---------------------------------------------------------------------
    // Http GET request
    //---------------------------------------------------------------------
    private static boolean httpGet(URL url, String user, String password) {
        // Returns true only when the device answers 2xx and the last non-empty line of its reply
        // is "ok" in any case. Basic credentials go on the first request; a 401 triggers one retry
        // with digest parameters from util.httpDigestAuth. Connect and read timeouts are 6
        // seconds.
        String authorization, returnMessage = null;
        try {
            if (user != null && password != null)
                authorization = "Basic " + util.encodeBase64String(user + ":" + password);
            else
                authorization = null;

            // Send first GET request
            URLConnection uc = url.openConnection();
            if (authorization != null)
                uc.setRequestProperty("Authorization", authorization);
            uc.setConnectTimeout(6000);
            uc.setReadTimeout(6000);
            int code = httpResponseCode(uc);
            if (code >= 200 && code < 300) {
                // Read response
                BufferedReader reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));
                try {
                    // readLine returns null at end of stream, so the loop keeps the last non-empty
                    // line within the first 1000; e.g. a body of "OK\n" yields true.
                    for (int i=0; i<1000; i++) {
                        String line = reader.readLine();
                        if (line != null && line.length() > 0)
                            returnMessage = line;
                    }
                } finally {
                    reader.close();
                }
                if (returnMessage != null && returnMessage.equalsIgnoreCase("ok"))
                    return true;
                else
                    return false;
            }
            else if (code == 401) {
                // Builds digest parameters from the www-authenticate challenge for this path; when
                // the second httpDigestAuth call yields null, no retry is made.
                DigestParams authparams = util.httpDigestAuth(util.httpGetHeaderField(uc, "www-authenticate"), "GET", url.getFile(), user, password);
                authparams = util.httpDigestAuth(authparams);
                if (authparams != null) {
                    // Send second GET request
                    uc = url.openConnection();
                    uc.setRequestProperty("Authorization", authparams.authorization);
                    uc.setConnectTimeout(6000);
                    uc.setReadTimeout(6000);
                    code = httpResponseCode(uc);
                    if (code >= 200 && code < 300) {
                        // Read response
                        BufferedReader reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));
                        try {
                            for (int i=0; i<1000; i++) {
                                String line = reader.readLine();
                                if (line != null && line.length() > 0)
                                    returnMessage = line;
                            }
                        } finally {
                            reader.close();
                        }
                        if (returnMessage != null && returnMessage.equalsIgnoreCase("ok"))
                            return true;
                        else
                            return false;
                    }
                    else
                        return false;
                }
                else // missing or incorrect authentication parameters
                    return false;
            }
            else {
                // The body of any other status, including -1 for an unparseable status line, is
                // drained up to 1,000,000 bytes. For error statuses HttpURLConnection's
                // getInputStream throws, which also ends in false.
                InputStream instream = uc.getInputStream();
                for (int i=0; i<1000000 && instream.read() != -1 ; i++);
                instream.close();
                return false;
            }
        } catch (Exception e) { }
        return false;
    }

    //---------------------------------------------------------------------
    // Parse HTTP response code
    //---------------------------------------------------------------------
    private static int httpResponseCode(URLConnection uc) {
        // Takes the code from the status line, e.g. "HTTP/1.1 401 Unauthorized": bx = 9, ex = 12,
        // giving "401". Any failure to find or parse it returns -1.
        try {
            String header = uc.getHeaderField(0);
            int bx = header.indexOf(' ') + 1;
            int ex = header.indexOf(' ', bx);
            return Integer.parseInt(header.substring(bx, ex));
        } catch (Exception e) { return -1; }
    }

    //---------------------------------------------------------------------
    // Get index from string
    //---------------------------------------------------------------------
    private static String getIndex(String value) {
        // Input is the text after "file", "cam" or "text", e.g. "[2]: /img/a.png" gives "2" and "[
        // logo ]:x" gives "logo". It returns null, meaning unindexed, when the colon is before
        // position 3 (e.g. ":/img/a.png"), when '[' or a ']' before the colon is missing, or when
        // substring throws.
        try {
   	    int colon = value.indexOf(':');
   	    if (colon < 3) return null;
            // Get [ ] value
    	    int left = value.indexOf('[');
    	    // Searches backwards from the colon, so only a ']' before the colon closes the index.
    	    int right = value.lastIndexOf(']', colon);
    	    if (left == -1 || right == -1) return null;
    	    return value.substring(left + 1, right).trim();
	} catch (Exception e) { return null; }
    }

    //---------------------------------------------------------------------
    // Build and init a new graphics item
    //---------------------------------------------------------------------
    private graphicItem newGraphicItem(graphicItem original, String params, int resolutionX, int resolutionY) throws Exception {

        // Starts from a copy of original so unset options keep the slot's old values. params
        // splits on spaces and semicolons into key:value tokens, e.g. "left:10 top:20 width:320"
        // sets posX 10, posY 20, sizeX 320. Tokens not forming exactly two pieces (the file name,
        // "color:" alone) and unknown keys are ignored; a bad number throws to the caller.
        String parts[] = params.split("[ ;]+");
        graphicItem item = new graphicItem();
	if (original != null) item.copy(original);
        for (int i=0; i < parts.length; i++) {
            String pieces[] = parts[i].split("[ :]+");
            if (pieces.length == 2) {
                if (pieces[0].equalsIgnoreCase("width"))
                    item.sizeX = Integer.parseInt(pieces[1]);
                else if (pieces[0].equalsIgnoreCase("height"))
                     item.sizeY = Integer.parseInt(pieces[1]);
                else if (pieces[0].equalsIgnoreCase("left"))
                     item.posX = Integer.parseInt(pieces[1]);
                else if (pieces[0].equalsIgnoreCase("top"))
                     item.posY = Integer.parseInt(pieces[1]);
                else if (pieces[0].equalsIgnoreCase("resize"))
                     item.resize = Boolean.parseBoolean(pieces[1]);
                else if (pieces[0].equalsIgnoreCase("font"))
                     item.font = new String(pieces[1]);
                else if (pieces[0].equalsIgnoreCase("style")) {
                     // Reset to plain first, then flags are added by substring, so "bolditalic"
                     // gives BOLD + ITALIC = 3.
                     item.style = 0;
                     if (pieces[1].toLowerCase().indexOf("bold") != -1)
                         item.style += Font.BOLD;
                     if (pieces[1].toLowerCase().indexOf("italic") != -1)
                         item.style += Font.ITALIC;
                }
                else if (pieces[0].equalsIgnoreCase("size"))
                         item.size = Integer.parseInt(pieces[1]);
                else if (pieces[0].equalsIgnoreCase("color")) {
                     // Three numbers split by comma, dot or space, e.g. "255,128,0"; Color rejects
                     // components outside 0 to 255 with an exception. Names match
                     // case-insensitively, and an unknown name leaves the color unchanged.
                     String rgb[] = pieces[1].split("[ ,.]+");
                     if (rgb.length == 3)    
                         item.color = new Color(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
                     else if (pieces[1].equalsIgnoreCase("black"))     item.color = Color.black;
                     else if (pieces[1].equalsIgnoreCase("blue"))      item.color = Color.blue;
                     else if (pieces[1].equalsIgnoreCase("cyan"))      item.color = Color.cyan;
                     else if (pieces[1].equalsIgnoreCase("darkGray"))  item.color = Color.darkGray;
                     else if (pieces[1].equalsIgnoreCase("gray"))      item.color = Color.gray;
                     else if (pieces[1].equalsIgnoreCase("green"))     item.color = Color.green;
                     else if (pieces[1].equalsIgnoreCase("lightGray")) item.color = Color.lightGray;
                     else if (pieces[1].equalsIgnoreCase("magenta"))   item.color = Color.magenta;
                     else if (pieces[1].equalsIgnoreCase("orange"))    item.color = Color.orange;
                     else if (pieces[1].equalsIgnoreCase("pink"))      item.color = Color.pink;
                     else if (pieces[1].equalsIgnoreCase("red"))       item.color = Color.red;
                     else if (pieces[1].equalsIgnoreCase("white"))     item.color = Color.white;
                     else if (pieces[1].equalsIgnoreCase("yellow"))    item.color = Color.yellow;
                }
            }
        }
	// A size of 0 means the full decoder resolution, so "left:100" alone gives a 640x480 layer at
	// x 100 whose right part falls outside the frame.
	if (item.sizeX == 0) item.sizeX = resolutionX;
	if (item.sizeY == 0) item.sizeY = resolutionY;
	return item;
    }

}
