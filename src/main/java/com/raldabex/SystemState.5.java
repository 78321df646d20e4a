package com.raldabex;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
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

class SystemState
  {
  private static final Executor exec = Executors.newCachedThreadPool();

  private static byte[][] camerasData;
  private static long[] camerasDataTime;
  private static String[] camerasContentType;
  private static int[] camerasDataWidth;
  private static int[] camerasDataHeight;
  private static double[] camerasRotateRadians;
  private static boolean[] camerasEnabled;
  private static long[] camerasMotionTriggerTime;
  private static long[] camerasMotionTriggerDuration;
  private static long[] camerasViewTime;
  private static long[] camerasGetTime;
  private static long[] camerasErrorTime;
  private static boolean[] cameraStaticImage;
  private static boolean[] cameraStaticImageAcquire;
  private static byte[][] thumbsData;
  private static long[] thumbsDataTime;
  private static int[] thumbsDataWidth;
  private static long[] thumbsGetTime;
  private static Hashtable<String, CameraCache> camerasCache = new Hashtable<String, CameraCache>();


  //Get camera last image, reducing, rotating or virtually zooming it to the specified width and heigth
  //If no change is needed the camera buffer is returned as it is
  public static CameraFrame cameraGet(final int camera, int width, int height)
    {
    final CAMObject camo = camoGet(camera);
    BufferedImage image = null,rotated = null;
    Graphics2D gr = null;
    BufferedImage img;
    ImageReader reader = null;
    ImageWriter writer = null;
    byte[] imgbuf;

    final boolean sizeforced;
    byte[] data = null;
    long frametime=0;
    long now;
    boolean rotate;
    final int subsample;
    final int sourcewitdth;
    final boolean vptz;
    final boolean usethumb;

    //If size argument is negative use the absolute value and set
    //the flag "sizeforced" to tell other code to do exactly as requested
    if(width>=0 && height>=0)
      sizeforced = false;
    else
      { width = Math.abs(width); height = Math.abs(height); sizeforced=true; }

    //Check if a vptz is set
    if(camo.s_zoom>1)
      { usethumb = false; sourcewitdth = camerasDataWidth[camera]; subsample = 1; vptz = true; }
    else
      {
      vptz = false;
      //Resolution 0 mean autodetect: use highest resolution
      if (width==0)
        {
        usethumb = false;
        sourcewitdth = camerasDataWidth[camera];
        subsample = 1;
        }
      else
        {
        //If a thumbnail is available that match requested resolution
        //better then camera resolution use thumbnail
        if(thumbsDataWidth[camera]==0)
          usethumb = false;
        else
          {
            final int deltaframe = Math.abs(width-camerasDataWidth[camera]);
            final int deltathumb = Math.abs(width-thumbsDataWidth[camera]);
            usethumb = (deltathumb<=deltaframe);
            }

        //Decide image buffer resolution:
        //if frame/thumbnai is at least 2.5 time greater then asked resize it using submapling
        //It improve performance and memory usage
        sourcewitdth = usethumb?thumbsDataWidth[camera]:camerasDataWidth[camera];
        if((double)width*2.5<sourcewitdth)
          subsample = (int)Math.round((double)sourcewitdth/(double)width);
        else
          subsample = 1;
        }
      }

    //Check if this camera need a rotation
    rotate = (camerasRotateRadians[camera]!=0);

    //Get thumb or frame from camera buffers
    if(usethumb)
      {
      synchronized(thumbsData)
        {
        if (thumbsDataTime[camera] > 0)
          { frametime=thumbsDataTime[camera]; data = thumbsData[camera].clone(); }
        }

      //Log last thumbnail view
      thumbsGetTime[camera]=now=System.currentTimeMillis();
      }
    else
      {
      synchronized(camerasData)
        {
        if (camerasDataTime[camera] > 0)
          { frametime=camerasDataTime[camera]; data = camerasData[camera].clone(); }
        }

      //Log last camera view
      camerasGetTime[camera]=now=System.currentTimeMillis();
      }

    //Log last camera view
    camerasViewTime[camera] = now;

    try
      {
      if(data!=null)
        {
        //Format timestamp of frame
        final String mod = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(frametime));

        //If no changes must be done on frame (no reduction, no rotation)
        //return buffer directly as deliver to application without requiring conversions via BufferedImage
        //else do it
        if(rotate==false && subsample<=1 && vptz==false && sizeforced==false)
          return new CameraFrame(data,mod,camerasContentType[camera]);
        else
          {
          //Fix the image so that it resized to specified width and heigth
          //creating a new bufferedimage to apply the rotation and other work to
          reader = ImageIO.getImageReadersByFormatName(camerasContentType[camera].endsWith("/png")?"png":"jpg").next();
          final ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
          reader.setInput(iis, true);
          final ImageReadParam readp = reader.getDefaultReadParam();
          if(subsample>1) readp.setSourceSubsampling(subsample, subsample, 0, 0);
          final BufferedImage source = reader.read(0, readp);

          //Check if rotation is requested in case apply it using a support buffer image
          if(rotate)
            {
            final int w = vptz?camerasDataWidth[camera]:width, h = vptz?camerasDataHeight[camera]:height;
            rotated = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            gr=rotated.createGraphics();
            gr.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            gr.rotate(camerasRotateRadians[camera],w/2,h/2);
            gr.drawImage(source, 0, 0, w, h, null);
            gr.dispose();
            image = rotated;
            }
          else
            image = source;

          //Check for VPTZ: crop-resize the original area to final area
          if(vptz)
            {
            final BufferedImage ptz = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            gr=ptz.createGraphics();
            gr.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            gr.drawImage(image, 0, 0, width-1, height-1, camo.vptz_sx1, camo.vptz_sy1, camo.vptz_sx2, camo.vptz_sy2, null);
            gr.dispose();
            image = ptz;
            }

          //Rework the image on a new buffer if required
          if(sizeforced && (image.getWidth()!=width || image.getHeight()!=height))
            {
            img=new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            gr=img.createGraphics();
            gr.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            gr.drawImage(image, 0, 0, width, height, null);
            gr.dispose();
            image = img;
            }

          //Retrieve and prepare and JPEG writer
          writer = ImageIO.getImageWritersByFormatName("jpg").next();
          final ByteArrayOutputStream imgout = new ByteArrayOutputStream();
          final ImageOutputStream ios = ImageIO.createImageOutputStream(imgout);
          writer.setOutput(ios);

          //Write image on output buffer using selected compression level
          final ImageWriteParam writep = writer.getDefaultWriteParam();
          writep.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
          writep.setCompressionQuality(Configuration.CamerasResizedQuality);
          writer.write(null, new IIOImage(image,null,null), writep);
          iis.close();ios.close();
          imgbuf = imgout.toByteArray();

          //Return created image (encapsulated in CameraFrame class)
          return new CameraFrame(imgbuf,mod,camerasContentType[camera]);
          }
        }
      else
        {
        //Image not available create a "content missing" image resized as requested
        image = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);

        //Retrieve and prepare and JPEG writer to write the image in its buffer
        writer = ImageIO.getImageWritersByFormatName("jpg").next();
        final ByteArrayOutputStream imgout = new ByteArrayOutputStream();
        final ImageOutputStream ios = ImageIO.createImageOutputStream(imgout);
        writer.setOutput(ios);
        writer.write(image);
        ios.close();
        imgbuf = imgout.toByteArray();

        //Return created image (encapsulated in CameraFrame class)
        return new CameraFrame(imgbuf,"",camerasContentType[camera]);
        }
      }
    catch (final Exception e2)
      { return null; }
    finally
      {
      try{image.flush();}catch(final Exception e3){}
      try{rotated.flush();}catch(final Exception e3){}
      try{gr.dispose();}catch(final Exception e3){}
      try{reader.dispose();}catch(final Exception e3){}
      try{writer.dispose();}catch(final Exception e3){}
      }
    }


  //Create and retrieve a reduced grid of camera images to specified heigth and width
  //If a cached version of the grid is available within the requested image dimension
  //The cached version is returned, else the grid is rebuilded
  public static CameraFrame cameraGridGet(int gridI, int width, int height)
    {
    final String mod = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
    byte[] data,imgbuf;
    ImageReader reader = null;
    ImageWriter writer = null;
    BufferedImage gridImage=null,frame=null;Graphics2D grid=null;

    try
      {
      //Check if grid exist
      if(Configuration.CameraGrid[gridI]==null)
        return null;

      //Negative sizes are used as absolute values, without grid resolution limits
      if(width>=0 && height>=0)
        {
        //If a grid resolution is specified use it if less then requested image dimensions
        if(Configuration.CameraGridResolutionX[gridI]>0 && Configuration.CameraGridResolutionX[gridI]<width)
          width = Configuration.CameraGridResolutionX[gridI];
        if(Configuration.CameraGridResolutionY[gridI]>0 && Configuration.CameraGridResolutionY[gridI]<height)
          height = Configuration.CameraGridResolutionY[gridI];
        }
      else
        { width=Math.abs(width); height=Math.abs(height); }

      //Check if a grid of this size as already been periously generated
      //and if yes if is presently cached and content is coherent
      data = cameraCacheGetAndPreset(-(gridI+1),width,height);
      
      //If a cached version have been returned to the caller use it as restult
      if(data!=null)
        return new CameraFrame(data,mod,"image/jpeg");

      //Calculate dimension of single frames
      final int framewidth=width / Configuration.CameraGrid[gridI][0].length;
      final int frameheight=height / Configuration.CameraGrid[gridI].length;

      //Create a buffer image as grid place holder
      gridImage = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
      grid = gridImage.createGraphics();
      grid.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        for (int r = 0;r<Configuration.CameraGrid[gridI].length;r++)
          for (int c = 0;c<Configuration.CameraGrid[gridI][r].length;c++)
            {
            final int cami = Configuration.CameraGrid[gridI][r][c];

            //Proceed only for mapped cameras
            if(cami>=0)
              {
              //If a thumbnail is available that match requested resolution
              //better then camera resolution use thumbnail
              final boolean usethumb;
              if(thumbsDataWidth[cami]==0)
                usethumb = false;
              else
                {
                final int deltaframe = Math.abs(framewidth-camerasDataWidth[cami]);
                final int deltathumb = Math.abs(framewidth-thumbsDataWidth[cami]);
                usethumb = (deltathumb<=deltaframe);
                }

              //Decide image buffer resolution:
              //if frame/thumbnai is at lest 2.5 time bigger then asked resize it using submapling
              //To mprove performance and memory usage
              final int subsample,sourcewitdth = usethumb?thumbsDataWidth[cami]:camerasDataWidth[cami];
              if((double)framewidth*2.5<sourcewitdth)
                subsample = (int)Math.round((double)sourcewitdth/(double)framewidth);
              else
                subsample = 1;

              //Check if this camera need a rotation
              final boolean rotate = (camerasRotateRadians[cami]!=0);

              //Get thumb or frame from camera buffers
              if(usethumb)
                {
                synchronized(thumbsData) { if (thumbsDataTime[cami] > 0) data = thumbsData[cami].clone(); else data=null; }
                thumbsGetTime[cami]=System.currentTimeMillis();
                }
              else
                {
                synchronized(camerasData) { if (camerasDataTime[cami] > 0) data = camerasData[cami].clone(); else data=null; }
                camerasGetTime[cami]=System.currentTimeMillis();
                }

              if(data!=null)
                {
                ImageInputStream iis = null;
                try
                  {
                  reader = ImageIO.getImageReadersByFormatName(camerasContentType[cami].endsWith("/png")?"png":"jpg").next();
                  iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
                  reader.setInput(iis, true);
                  final ImageReadParam readp = reader.getDefaultReadParam();
                  if(subsample>1) readp.setSourceSubsampling(subsample, subsample, 0, 0);
                  frame=reader.read(0, readp);

                  //Apply rotations for this camera if needed
                  if(rotate)
                    {
                    final double w = frame.getWidth();
                    final double h = frame.getHeight();
                    final AffineTransform at = new AffineTransform();
                    at.setToTranslation(c*framewidth,r*frameheight);
                    at.scale(framewidth/w,frameheight/h);
                    at.rotate(camerasRotateRadians[cami],w/2d,h/2d);
                    grid.setClip(c*framewidth,r*frameheight,framewidth,frameheight);
                    grid.drawImage(frame, at, null);
                    }
                  else
                    {
                    grid.setClip(c*framewidth,r*frameheight,framewidth,frameheight);
                    grid.drawImage(frame,c*framewidth,r*frameheight,framewidth,frameheight,null);
                    }
                  }
                catch(final Exception ex)
                  {}
                finally
                  {iis.close();reader.dispose();}
                }
              }
            }

      //Retrieve and prepare JPEG writer
      writer = ImageIO.getImageWritersByFormatName("jpg").next();
      final ByteArrayOutputStream imgout = new ByteArrayOutputStream();
      final ImageOutputStream ios = ImageIO.createImageOutputStream(imgout);
      writer.setOutput(ios);

      //Write grid on output buffer using selected compression level
      final ImageWriteParam writep = writer.getDefaultWriteParam();
      writep.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      writep.setCompressionQuality(Configuration.CamerasResizedQuality);
      writer.write(null, new IIOImage(gridImage,null,null), writep);
      ios.close();
      imgbuf = imgout.toByteArray();

      //Cache grid content
      imgbuf = cameraCacheSet(-(gridI+1),width,height,imgbuf);

      //Return grid as CameraFrame
      return new CameraFrame(imgbuf,mod,"image/jpeg");
      }
    catch(final Exception e)
      { return null; }
    finally
      {
      try{gridImage.flush();}catch(final Exception e){}
      try{frame.flush();}catch(final Exception e){}
      try{grid.dispose();}catch(final Exception e){}
      try{reader.dispose();}catch(final Exception e){}
      try{writer.dispose();}catch(final Exception e){}
      }
    }


  //Retrieve a cached image that match the passed resolution and cameraid
  //If no cached object exist a entry for this cache object is preset: successive calls
  //will wait until the cache have been filled or preset become invalid and return null;
  private static byte[] cameraCacheGetAndPreset(final int cameraid,final int width,final int height)
    {
    final String k = new StringBuilder().append(cameraid).append(":").append(width).append("x").append(height).toString();
    long t;
    CameraCache e;
    boolean wait = false;

    try
      {
      do
        {
        synchronized(camerasCache)
          {
          //Retrieve present time (in ms since 1970)
          t=System.currentTimeMillis();

          //Retrieve cache element
          e = camerasCache.get(k);

          //If retrieve cache element is missing preset and go to fill image
          if(e==null)
            {
            //Preset cache object creation
            camerasCache.put(k, new CameraCache());
            //Return null to caller asking to fill cached object
            return null;
            }

          //Else if a PRESET is been already issued
          else if(e.preset>e.timestamp && e.preset>t-10000)
            {
            wait=true;
            camerasCache.wait(10000);
            }

          //Else if waited and preset<timestamp here object is completed, return it
          else if(wait && e.preset<e.timestamp)
            return e.data;

          //Else if no images are done in wait loop or a PRESET is expired
          //create new preset: reset preset and timestamp
          else
            {
            camerasCache.put(k, new CameraCache());
            return null;
            }
          }
        //Repeat for so many time untill a valid operation is found or an exception is catched
        } while(true);
      }
    catch(final Exception ex)
      {
      return null;
      }
    }


  //Set image buffer in cache
  private static byte[] cameraCacheSet(final int cameraid, final int width, final int height, final byte[] data)
    {
    final String k = new StringBuilder().append(cameraid).append(":").append(width).append("x").append(height).toString();
    try
      {
      synchronized(camerasCache) 
        {
        camerasCache.put(k, new CameraCache(data));
        camerasCache.notifyAll();
        return data;
        }
      }
    catch(final Exception e)
      { return null; }
    }


  //Clear expired elements in camera cache
  public static void cameraCacheClean()
    {
    final long t=System.currentTimeMillis()-Configuration.CamerasRefreshMillis;
    CameraCache e;
    String k;

    //Cicle trough camera cache buffers
    final Enumeration<String> keys = camerasCache.keys();
    while(keys.hasMoreElements())
      {
      k = keys.nextElement();
      e= camerasCache.get(k);
      
      //If an element is older then required delete it
      if(e.timestamp<t)
        {
        try
          {
          synchronized(camerasCache) { camerasCache.remove(k); }
          }
        catch (final Exception e1)
          {}
        }
      }
    }


  //Return true is present camera is marked as "skip required"
  public static boolean cameraSkip(final int camera)
    {
    if(cameraStaticImage[camera] && !cameraStaticImageAcquire[camera])
      return true;

    //Skip if the camera buffer has not been read for more then 60 seconds
    synchronized(camerasData)
      { return (System.currentTimeMillis()-camerasGetTime[camera]>60000); }
    }


  //Return true if present camera shows a static image
  public static boolean cameraStatic(final int camera)
    { return cameraStaticImage[camera]; }


  //Return true is present thumbnail is marked as "skip required"
  public static boolean thumbSkip(final int camera)
    {
    //Skip if the thumbnail buffer has not been read for more then 60 seconds
    synchronized(thumbsData)
      { return (System.currentTimeMillis()-thumbsGetTime[camera]>60000); }
    }


  //Return if an event have started recording for passed start time and camera
  public static boolean cameraRecStatus(final long time,final int camera)
    {
    if(time>0)
      {
      synchronized(camerasData)
        {
        //If this camera is a static image camera forward status
        if(cameraStaticImage[camera])
          return cameraStaticImageAcquire[camera];
        else
          //Check if actual camera motion status fall within event time plus previous buffering time
          if(camerasMotionTriggerDuration[camera]>0)
            {
            //Calculate how much time of buffering is preset by camera configuration
            final long camBufferTimeframe = (Configuration.CamerasMotionBuffer.elementAt(camera).intValue()*Configuration.CamerasRefreshMillis);
            if((time-camerasMotionTriggerTime[camera]) < (camerasMotionTriggerDuration[camera]+camBufferTimeframe))
              return true;

            //If event is terminated reset value and return recording off
            else
              { camerasMotionTriggerDuration[camera]=0;return false; }
            }
      //Else return false
      return false;
      }
    }
    else
      return false;
  }


  public static boolean cameraViewStatus(final String cameraName)
    {
    final int camera = Configuration.getCameraIndex(cameraName);
    try
      {
      if(camerasViewTime[camera]>System.currentTimeMillis()-15000)
        return true;
      else
        return false;
      }
    catch(final Exception e)
      {return false;}
    }


  public static boolean cameraViewCheck(final long time,final int camera,final boolean state)
    {
    //Detect if view status has changed
    if(state^(camerasViewTime[camera]>time-15000))
      {
      final boolean newstate = !state;
      final String name=Configuration.getCameraName(camera);
      final Runnable task = new Runnable()
        {@Override public void run()
          { try { userCode.CameraViewEvent(name,newstate); } catch (final Exception e) { raldabex.errorLog("Exception in user event call: CameraViewEvent()"+e); } events.eventsExec("CAMERAVIEW"+name,newstate?1:0,0,null); }};
      exec.execute(task);
      return newstate;
      }
    else
      return state;
    }


  public static boolean cameraStatus(final int camera)
    { synchronized(camerasData) { return camerasEnabled[camera]; } }


  public static void cameraError(final int camera)
    { camerasErrorTime[camera] = System.currentTimeMillis(); }
  }
