/*
 * Drives a CameraMan server by building Tcl-style command strings, sending them through the
 * CameraManClient, and parsing the TclParams replies into focus and zoom values, points, loops,
 * images and stage moves. Focus, zoom and image size are cached lazily. init() nulls those caches,
 * and the next getter or setter reloads them with a single GetFocus or GetZoom request that covers
 * all cameras. Each setter resends the value of every camera, so it reads the cache before
 * sending. Snapshots arrive either as base64 pixel data inside the reply or as a bitmap file read
 * from disk, and the latest one per camera is kept for saveSnapShot. In simulation mode there is
 * one camera, and fixed answers take the place of server requests.
 */
package rentarel.ssi.hardware.camera;

import com.sun.media.jai.codec.FileSeekableStream;

import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.media.jai.JAI;

import org.apache.log4j.Logger;

import rentarel.ssi.actor.ActorUtils;
import rentarel.ssi.actor.camera.CameraMan;
import rentarel.ssi.actor.camera.Loop;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclInteger;
import tcl.lang.TclList;
import tcl.lang.TclObject;

/**
 * An implementation of the CameraMan interface which sends commands to
 * CameraMan through a CameraManClient and parses the responses. Most commands
 * are constructed with an argument named "Camera" holding the camera letter.
 */
public class CameraManImpl implements CameraMan {
    /**
     * Standard base64 alphabet: a character's index in this array is its 6-bit value, and
     * decodeImage uses that lookup to turn text into numbers.
     */
    private static byte[] BASE64_TRANSLATION = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
    /**
     * Passed as the timeout to every client.sendRequest call in this class, both from
     * remoteExecute and from takeSnapShot.
     */
    private static final long REQUEST_TIMEOUT = 10000l;

    private final Logger logger = Logger.getLogger(this.getClass());

    private final int cameraCount;
	private final String cameraManFilePath;
	private final String bitmapPath;
	private final boolean zoomEnabled;
	private final int port;
	private final InetAddress addr;
	private final boolean simulated;
	private final CameraManClient client;
    private final StageImpl stage;

	/**
	 * Null means the values are reloaded from CameraMan on next access. The constructor allocates
	 * zero-filled arrays, so until init() nulls them the update methods see non-null arrays, and
	 * getFocus and getZoom return 0.0 without asking the server.
	 */
	private double[] focusCache = null;
	private double[] zoomCache = null;
	/**
	 * Zero means the size is unknown and makes updateImageSizeCache query it; updateZoomCache also
	 * refreshes it.
	 */
	private int imageSize = 0;
    /**
     * Holds the image last returned by takeSnapShot for each camera, which saveSnapShot reads
     * back. In simulation, slot 0 holds the preloaded bitmap, or null if it could not be read.
     */
    private final Image[] imageCache;

    /**
     * Number of milliseconds takeSnapShot sleeps before reading a bitmap from disk. It is read
     * once from the configuration key DelayForDiskWrite, with a default of 200.
     */
    private int delayForDiskWrite = ActorUtils.getConfiguration().getInt("DelayForDiskWrite", 200);

    /**
     * Maps camera indexes to letters counted from 'A': index 0 gives 'A' and index 2 gives 'C'.
     * These letters name cameras in commands and in reply keys such as FocusB.
     */
    public static char toCameraLetter(int i) {
        return (char) ('A' + i);
    }

    /**
     * Inverse of toCameraLetter: 'C' - 'A' gives 2.
     */
    public static int toCameraIndex(char c) {
        return c - 'A';
    }


    /**
     * Constructor
     *
     * @param module camera man client module
     * @param stage stage whose position is updated after a manual center
     */
    public CameraManImpl(CameraManClientModule module, StageImpl stage) {
        client = module.getCameraManClient();
        this.stage = stage;

        cameraManFilePath = module.getCameraManFilePath();
        bitmapPath = module.getBitmapPath();
        zoomEnabled = module.isZoomEnabled();
        port = module.getPort();
        addr = module.getInetAddress();
        simulated = module.isSimulated();

        // Simulation reports a single camera, so only index 0 passes checkCamera.
        if (simulated) {
            cameraCount = 1;
        } else {
            cameraCount = module.getCameraCount();
        }

        focusCache = new double[cameraCount];
        zoomCache = new double[cameraCount];

        imageCache = new Image[cameraCount];

        // loadBitmap can also return null when no ImageIO reader accepts the file; either kind of
        // null makes takeSnapShot throw.
        if (simulated) {
            try {
                File sim = new File(module.getPluginPath(), "Simulated.bmp");
                imageCache[0] = loadBitmap(sim.getAbsolutePath());
            } catch (IOException ex) {
                imageCache[0] = null;    // Indicates "not found" in takeSnapShot
            }
        }
    }


    /**
     * The body is empty, so ensureConnection does no work either.
     */
    public void connect() throws IOException {
    }


    /** Ensures the connection to CameraMan by calling connect() */
    public void ensureConnection() throws IOException {
        connect();
    }


    /** Returns the number of cameras connect to the CameraMan */
    public int getCameraCount() { return cameraCount; }


    /** Sends a string of Tcl commands directly to CameraMan */
    public String remoteExecute(String command) throws IOException {
        // Simulation paths in the public methods must return before reaching this call.
        // takeSnapShot is the one request that calls client.sendRequest directly instead.
        if (simulated) {
            throw new IllegalStateException("Cannot remote execute in simulation mode");
        }

        String result = null;

        try {
            // The command text is parsed into TclParams before sending. Text that does not parse
            // is reported as IllegalArgumentException, not IOException, and the reply is turned
            // back into a string that callers parse again.
            TclParams options = new TclParams(command);
            TclParams response = (TclParams) client.sendRequest(options, REQUEST_TIMEOUT);
            result = response.toString();
        } catch (TclParseException e) {
            throw new IllegalArgumentException();
        }

        return result;
    }


	/** {@inheritDoc} */
	public void init() throws IOException {
        // Only the focus and zoom caches and imageSize are reset, so the next getter or setter
        // fetches them again; images in imageCache are kept.
        clearCache();
    }





 	/** {@inheritDoc} */
	public double getFocus(int camera) throws IOException {
        // There is no checkCamera call here, so an index outside 0 to cameraCount-1 ends in
        // ArrayIndexOutOfBoundsException rather than IOException. The same holds for getZoom.
        updateFocusCache();

        return focusCache[camera];
	}



	/** Returns the cached (virtual or physical) zoom value */
	public double getZoom(int camera) throws IOException {
        updateZoomCache();

        return zoomCache[camera];
	}


 	/** {@inheritDoc} */
	public int getImageSize(int camera) throws IOException {
        // The image size is one value shared by all cameras, so the camera argument has no effect.
        updateImageSizeCache();

        return imageSize;
	}



	/** {@inheritDoc} */
	public void setFocus(int camera, double focus) throws IOException {
        logger.info("Focusing camera " + toCameraLetter(camera));
        checkCamera(camera);
        // SetFocus carries a value for every camera, so the current values of the other cameras
        // must be loaded into the cache first.
        updateFocusCache();

        if (!simulated) {
            StringBuffer sb = new StringBuffer("SetFocus");

            // With two cameras, camera 1 set to 2.5 and a cache of [1.0, 1.0], the command is
            // "SetFocus FocusA = 1.0 FocusB = 2.5".
            for (int ii = 0; ii < cameraCount; ii++) {
                sb.append(" Focus");
                sb.append(toCameraLetter(ii));
                sb.append(" = ");

                if (camera == ii) {
                    sb.append(focus);
                } else {
                    sb.append(focusCache[ii]);
                }
            }

            remoteExecute(sb.toString());
        }

        // This line runs after a successful send and also in simulation, so later getFocus calls
        // return the new value without a round trip. If remoteExecute throws, the cache keeps the
        // old value.
        focusCache[camera] = focus;
	}



	/** Sets the virtual zoom value */
	public void setZoom(int camera, double zoom) throws IOException {
        logger.info("Zooming camera " + toCameraLetter(camera));
        checkCamera(camera);
        // This follows the same pattern as setFocus: one SetZoom command carries every camera's
        // zoom. For example, setting camera 0 to 2.0 with a cache of [1.0, 1.0] sends "SetZoom
        // ZoomA = 2.0 ZoomB = 1.0".
        updateZoomCache();

        if (!simulated) {
            StringBuffer sb = new StringBuffer("SetZoom");

            for (int ii = 0; ii < cameraCount; ii++) {
                sb.append(" Zoom");
                sb.append(toCameraLetter(ii));
                sb.append(" = ");

                if (camera == ii) {
                    sb.append(zoom);
                } else {
                    sb.append(zoomCache[ii]);
                }
            }

            remoteExecute(sb.toString());
        }

        zoomCache[camera] = zoom;
	}



	/** Requests the beam center from CameraMan and parses the response */
	public Point getBeamCenter(int camera) throws IOException {
        checkCamera(camera);

        if (simulated) {
            // The simulated center is fixed and does not depend on the camera or the zoom.
            return new Point(320, 240);
        }

        String response = remoteExecute("GetCenter Camera = " + toCameraLetter(camera));

        try {
            TclParams options = new TclParams(response);
            // The reply must hold integer CenterX and CenterY values; a parse failure becomes an
            // IOException that quotes the reply.
            return new Point(options.getInt("CenterX"), options.getInt("CenterY"));
        } catch (TclParseException e) {
            throw new IOException("Unable to parse GetCenter response (" + response + "): " + e.getMessage());
        }
	}



	/** Sends a GetLoopCenter request to CameraMan and parses the result */
	public Loop findLoop(int camera) throws IOException {
        checkCamera(camera);

        Loop loop = new Loop();

        if (simulated) {
            // The simulated loop is constant: center (120, 120), width 5 and a fixed list of 20
            // point values.
            loop.center = new Point(120, 120);
            loop.width = 5;
            loop.points = new int[] { 100, 100, 110, 90, 130, 90, 140, 100, 140, 130, 130, 150, 120, 180, 110, 150, 100, 130, 100, 100 };
        } else {
            String response = remoteExecute("GetLoopCenter Camera = " + toCameraLetter(camera));

            try {
                TclParams options = new TclParams(response);
                loop.center = new Point(options.getInt("X"), options.getInt("Y"));
                loop.width = options.getInt("Width");
                loop.points = options.getIntArray("LoopPoints");

                // An empty point list means loop finding failed. This IOException is not a
                // TclParseException, so it passes through the catch below unchanged.
                if (loop.points.length == 0) {
                    throw new IOException("LoopFinder failed to locate the loop center");
                }
            } catch (TclParseException e) {
                throw new IOException("Unable to parse GetLoopCenter response (" + response + "): " + e.getMessage());
            }
        }

		return loop;
	}



	/** Sends a GetBitmap request to CameraMan and returns the resulting image */
	public Image takeSnapShot(int camera) throws IOException {
        checkCamera(camera);

        Image image = null;

        if (simulated) {
            if (imageCache[0] == null) {
                throw new IOException("Unabled to read in simulated camera image");
            } else {
                return imageCache[0];
            }
        } else {
            TclParams options;

            try {
                // This request goes straight to client.sendRequest rather than remoteExecute, so
                // the reply stays a TclParams and can be checked for ImageData without parsing it
                // again. FilePath is cameraManFilePath with the camera letter inserted.
                options = new TclParams("GetBitmap TransferMode = TextSocket FilePath = \"" + convertPath(cameraManFilePath, camera) + "\" Camera = " + toCameraLetter(camera));
            } catch (TclParseException e) {
                throw new IllegalArgumentException();
            }

            TclParams response = (TclParams) client.sendRequest(options, REQUEST_TIMEOUT);

            // The reply takes one of two forms. With ImageData, the pixels arrive inline as
            // base64, and Horizontal, Vertical and Bytes give the width, height and bytes per
            // pixel. Without it, the image is read from disk.
            if (response.containsKey("ImageData")) {
                try {
                    image = decodeImage(response.getString("ImageData"),
                                        response.getInt("Horizontal"),
                                        response.getInt("Vertical"),
                                        response.getInt("Bytes"));
                } catch (TclParseException e) {
                    throw new IOException("Unable to parse GetBitmap response: " + e.getMessage());
                }
            } else {
                try {
                    // Sleep for a bit, make sure the disk write is complete
                    Thread.sleep(delayForDiskWrite);
                } catch (InterruptedException e) {
                }

                // The image is read from bitmapPath converted the same way, so camera 1 with
                // "cam.bmp" reads "camB.bmp". loadBitmap may return null, and that null is cached
                // and returned.
                image = loadBitmap(convertPath(bitmapPath, camera));
            }
        }

		// The image is cached so that saveSnapShot writes exactly the image last returned for this
		// camera. The simulated branch returns earlier and leaves this array unchanged.
		imageCache[camera] = image;
		return image;
	}



	/** {@inheritDoc} */
	public void saveSnapShot(int camera, File file) throws IOException {
        checkCamera(camera);

        try {
            // Without a prior takeSnapShot, the slot is null, writeJpeg fails, and its message
            // appears in this IOException.
            writeJpeg(imageCache[camera], file);
        } catch (Exception e) {
            throw new IOException("Failed to save snap shot: " + e.getMessage());
        }
	}



	/** Sends a ManualCenter request to CameraMan and moves the stage to the returned position */
	public void manualCenter(int camera, double phi, int pixelX, int pixelY, boolean horizontalOnly) throws IOException {
        checkCamera(camera);

        if (simulated) {
            return;
        }

		// HorizontalOnly is sent as ON or OFF, and phi is written in Double form, for example "Phi
		// = 90.0".
		String response = remoteExecute("ManualCenter Camera = " + toCameraLetter(camera) +
                                        " Phi = " + phi +
                                        " PixelX = " + pixelX +
                                        " PixelY = " + pixelY +
                                        " HorizontalOnly = " +
                                        (horizontalOnly ? "ON" : "OFF"));

        try {
            TclParams params = new TclParams(response);
            // The reply's integer X, Y and Z are passed directly to the stage; if parsing fails,
            // the stage is not moved.
            stage.setStagePosition(params.getInt("X"), params.getInt("Y"), params.getInt("Z"));
		} catch (TclParseException e) {
            throw new IOException("Unable to parse ManualCenter response (" + response + "): " + e.getMessage());
		}
	}



	/** Sends a Center request to CameraMan, ignores any response values */
	public void autoCenter(int camera, double phi) throws IOException {
        checkCamera(camera);

        if (simulated) {
            return;
        }

        // The reply is discarded, so only failures that remoteExecute reports as IOException reach
        // the caller.
        remoteExecute("Center Camera = " + toCameraLetter(camera) + " Phi = " + phi);
	}



    /** Throws an IOException if the given camera is out of bounds */
    private void checkCamera(int camera) throws IOException {
        // Valid indexes run from 0 to cameraCount-1. With two cameras, index 2 fails with the
        // message "Bad camera C (2)".
        if (camera >= 0 && camera < cameraCount) {
            return;
        }

        throw new IOException("Bad camera " + toCameraLetter(camera) + " (" + camera + ")");
    }



    /** Clear the camera value cache */
    private void clearCache() {
        focusCache = null;
        zoomCache = null;
        imageSize = 0;
    }



    /** Updates the focus cache array (one entry per camera) */
    private void updateFocusCache() throws IOException {
        // The cache is loaded once after each clear, with one GetFocus request that returns
        // FocusA, FocusB and so on for every camera. Without zoom support, or in simulation, every
        // camera gets focus 1.0 and no request is sent.
        if (focusCache == null) {
            focusCache = new double[cameraCount];

            if (!zoomEnabled || simulated) {
                for (int ii = 0; ii < cameraCount; ii++) {
                    focusCache[ii] = 1.0;
                }

                return;
            }

            String response = remoteExecute("GetFocus");

            try {
                TclParams options = new TclParams(response);

                for (int ii = 0; ii < cameraCount; ii++) {
                    focusCache[ii] = options.getDouble("Focus" + toCameraLetter(ii));
                }
            } catch (TclParseException e) {
                throw new IOException("Failed to parse focus information");
            }
        }
    }



    /** Updates the zoom cache array (one entry per camera) */
    private void updateZoomCache() throws IOException {
        // This loads all cameras the same way as updateFocusCache, using keys ZoomA, ZoomB and so
        // on from a single GetZoom request.
        if (zoomCache == null) {
            zoomCache = new double[cameraCount];

            if (!zoomEnabled || simulated) {
                for (int ii = 0; ii < cameraCount; ii++) {
                    zoomCache[ii] = 1.0;
                }

                return;
            }

            String response = remoteExecute("GetZoom");

            try {
                TclParams options = new TclParams(response);

                for (int ii = 0; ii < cameraCount; ii++) {
                    zoomCache[ii] = options.getDouble("Zoom" + toCameraLetter(ii));
                }

                // GetZoom replies also carry ImageSize, so loading the zoom cache fills imageSize
                // as well and spares updateImageSizeCache its own request.
                imageSize = options.getInt("ImageSize");
            } catch (TclParseException e) {
                throw new IOException("Failed to parse zoom information");
            }
        }
    }



    /** Updates the image size cache (not camera-specific). */
    private void updateImageSizeCache() throws IOException {
        // In simulation the size is 1. Otherwise GetZoom is sent only to read ImageSize, and the
        // zoom values in the reply are ignored.
        if (imageSize == 0) {
           if (simulated) {
                imageSize = 1;
                return;
            }

            String response = remoteExecute("GetZoom");

            try {
                TclParams options = new TclParams(response);
                imageSize = options.getInt("ImageSize");
            } catch (TclParseException e) {
                throw new IOException("Failed to parse image size information");
            }
        }
    }





    private byte decodeBase64(byte b) {
        for (byte ii = 0; ii < BASE64_TRANSLATION.length; ii++) {
            if (BASE64_TRANSLATION[ii] == b) {
                return ii;
            }
        }

        return -1;
    }

    // Decodes base64 pixel data into an RGB image; rows are stored bottom-up
    private Image decodeImage(String data, int width, int height, int bytesPerPixel) throws IOException {
        long ta = System.currentTimeMillis();
        byte[] pData = data.getBytes();
        // Each 4 base64 characters yield 3 bytes, so this is the most the data can produce.
        // Characters skipped below only shrink the output.
        byte[] buffer = new byte[(data.length() / 4) * 3];
        int bpos = 0;
        int tpos = 0;
        // Stays -1 until padding is seen; after that it counts the bytes of the final group that
        // must be dropped.
        int used = -1;
        byte[] temp = new byte[4];

        for (int ii = 0; ii < pData.length; ii++) {
            if (pData[ii] == '=') {
                // Example "QQ==": after two letters tpos is 2, so the first '=' sets used to 2 and
                // zero-fills the group. The group decodes to 3 bytes, 2 are dropped, 1 remains,
                // and the loop stops before reading the second '='.
                used = tpos == 0 ? 3 : 4 - tpos;

                while (tpos < 4) {
                    temp[tpos++] = 0;
                }
            } else {
                byte encoded = -1;

                // The alphabet is searched linearly. Characters that are not found, such as line
                // breaks, leave encoded at -1 and are ignored.
                for (byte jj = 0; jj < BASE64_TRANSLATION.length; jj++) {
                    if (BASE64_TRANSLATION[jj] == pData[ii]) {
                        encoded = jj;
                        break;
                    }
                }

                if (encoded != -1) {
                    temp[tpos++] = encoded;    // converts char to number 0 - 63
                }
            }

            if (tpos == 4) {
                byte plain;
                tpos = 0;
                // The four 6-bit values hold 24 bits, split into three bytes. For example, "TWFu"
                // gives values 19, 22, 5 and 46, which decode to the bytes 77, 97 and 110.
                plain = (byte) (((temp[0] << 2) & 255) | ((temp[1] >> 4) & 3));
                buffer[bpos++] = plain;
                plain = (byte) (((temp[1] << 4) & 255) | ((temp[2] >> 2) & 15));
                buffer[bpos++] = plain;
                plain = (byte) (((temp[2] << 6) & 255) | (temp[3] & 63));
                buffer[bpos++] = plain;

                if (used >= 0) {
                    bpos -= used;
                    break;
                }
            }
        }

        // A leftover partial group means the count of alphabet characters was not a multiple of
        // four.
        if (tpos != 0) {
            throw new IOException("Error reading image data: incomplete base64 encoding");
        }

        // The decoded length must equal width times height times bytes per pixel exactly, with no
        // row padding; for example, 640 by 480 at 3 bytes per pixel needs 921600 bytes.
        if ((width * height * bytesPerPixel) != bpos) {
            throw new IOException("Error reading image data: incomplete data");
        }

        bpos = 0;

        BufferedImage im = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

        // Rows are filled from the bottom up, so the first row in the data becomes the last row of
        // the image.
        for (int ii = height - 1; ii >= 0; ii--) {
            for (int jj = 0; jj < width; jj++) {
                int pixel = 0;

                // Bytes are packed low byte first. The first byte lands in bits 0-7, which
                // TYPE_INT_RGB reads as blue, then green, then red; bytes 0x10, 0x20, 0x30 give
                // 0x302010. A fourth byte goes into the alpha bits, which this image type ignores.
                for (int kk = 0; kk < bytesPerPixel; kk++) {
                    int value = buffer[bpos++] & 255;
                    int rgb = value << (kk * 8);
                    pixel |= rgb;
                }

                im.setRGB(jj, ii, pixel);
            }
        }

        long tb = System.currentTimeMillis();
        System.out.println("decoding took " + (tb - ta) + " ms");

        return im;
    }


    private int getBlockSize(String s) {
        String rest = s.substring(s.lastIndexOf('=') + 1);
        return Integer.parseInt(rest);
    }


	/**
	 * Reads the bitmap off disk with the first ImageIO reader that accepts it.
	 * Returns null if no image could be read.
	 */
	public static Image loadBitmap(String filename) throws IOException {
        File file = new File(filename);
        BufferedImage image = null;
        ImageReader reader = null;

        // ImageIO returns null when no installed stream provider accepts a File, and that case is
        // turned into an IOException here.
        ImageInputStream imageIn = ImageIO.createImageInputStream(file);

        if (imageIn == null) {
            throw new IOException("Couldn't create image input stream from file " + file.getPath());
        }

        // This is a global ImageIO setting, so it also affects every later ImageIO stream in the
        // process.
        ImageIO.setUseCache(false);

        try {
            Iterator iter = ImageIO.getImageReaders(imageIn);

            if (iter.hasNext()) {
                // Only the first matching reader is tried. If it throws while reading, the
                // exception propagates after the finally block closes the stream.
                reader = (ImageReader) iter.next();
            }

            if (reader != null) {
                // Setting seekForwardOnly to true lets the reader skip buffering earlier parts of
                // the stream, since only image 0 is read.
                reader.setInput(imageIn, true);
                image = reader.read(0, reader.getDefaultReadParam());
            }

            if (image == null) {
                if (reader != null) {
                    reader.dispose();
                }
                return null;
            }

            reader.dispose();
        } finally {
            imageIn.close();
        }

        return image;
	}


	public static Image loadBitmap_bak(String filename) throws IOException {
	   try {
        // Reads the file through JAI's stream operation and rethrows read errors with the file
        // name added.
        return JAI.create("stream", new FileSeekableStream(filename)).getAsBufferedImage();
	    } catch (IOException e) {
	       throw new IOException("Unable to read bitmap " + filename + ": " + e.getMessage());
	    }
	}


    private void writeJpeg(Image image, File file) throws Exception {
        try {
            // All failures are logged. IOExceptions are rethrown unchanged, while any other
            // exception, including these IllegalArgumentExceptions, becomes an IOException that
            // keeps only the file name.
            if (image == null) {
                throw new IllegalArgumentException("Image must not be null");
            }

            if (! (image instanceof BufferedImage)) {
                throw new IllegalArgumentException("Image must be a BufferedImage");
            }

            if (file.isDirectory()) {
                throw new IOException("No file specified in " + file.toString());
            }

            File parentFile = file.getParentFile();

            // Missing parent directories are created first, and the write stops if mkdirs fails.
            if (parentFile != null && !parentFile.exists()) {
                if (!parentFile.mkdirs()) {
                    throw new IOException("Cannot write image file " + file.getAbsolutePath());
                }
            }

            // use the ImageIO package
            RenderedImage rendered = (RenderedImage) image;
            Iterator iter = ImageIO.getImageWritersByFormatName("jpeg");
            // This takes the first JPEG writer. If none is installed, next() throws
            // NoSuchElementException, which the generic catch wraps.
            ImageWriter writer = (ImageWriter) iter.next();
            ImageOutputStream imageOut = ImageIO.createImageOutputStream(file);
            try {
                writer.setOutput(imageOut);
                writer.write(rendered);
                writer.dispose();
            } finally {
                if (imageOut != null) {
                    imageOut.close();
                }
            }

        } catch (IOException ex) {
            logger.error("Error writing " + file, ex);
            throw ex;
        } catch (Exception ex) {
            logger.error("Error writing " + file, ex);
            throw new IOException("Error writing " + file);
        }
    }




    /**
     * Builds a two-element Tcl list of the integers x and y in the given interpreter.
     */
    private TclObject pairOfIntegers(Interp interp, int x, int y) throws TclException {
        TclObject objPair = TclList.newInstance();
        TclList.append(interp, objPair, TclInteger.newInstance(x));
        TclList.append(interp, objPair, TclInteger.newInstance(y));
        return objPair;
    }

    // Appends the camera letter to the end of the path:
    // "C:\Temp\cam.bmp" -> "C:\Temp\cam" + camera + ".bmp"
    // "C:\Temp\cam" -> "C:\Temp\cam" + camera

    private static String convertPath(String path, int camera) {
        // The letter goes before the last dot in the path, so camera 1 with "cam.bmp" gives
        // "camB.bmp".
        int index = path.lastIndexOf('.');

        if (index == -1) {
            return path + toCameraLetter(camera);
        } else {
            return path.substring(0, index) + toCameraLetter(camera) + path.substring(index);
        }
    }


}
