package rentarel.ssi.image;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Dimension2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.media.jai.ImageLayout;
import javax.media.jai.InterpolationNearest;
import javax.media.jai.JAI;
import javax.media.jai.ParameterBlockJAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;

import rentarel.ssi.corex.singlextal.ScanTemplate;
import rentarel.ssi.imageio.CcdImageReaderSpi;
import rentarel.ssi.imageio.CcdImageWriter;
import rentarel.ssi.imageio.MARCCDImageReaderSpi;
import rentarel.ssi.imageio.MarImageReaderSpi;
import rentarel.ssi.imageio.RaxisImageReaderSpi;
import rentarel.ssi.imageio.RaxisImageWriter;
import rentarel.ssi.imageio.RentarelImageReader;
import rentarel.ssi.imageio.SsiMetadata;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;

/**
 * Gathers some ImageIO utilities into one class. Most methods are 
 * static so that they can be used easily as helper methods.
 */

public class ImageUtilities {

  /**
   * Registers Rentarel image file readers
   */
  static {
    // register the Rentarel image reader(s)
    IIORegistry.getDefaultInstance().registerServiceProvider(
        new CcdImageReaderSpi());
    // These registrations run when the class loads, before any read. Without them,
    // ImageIO.getImageReaders would not find readers for these formats.
    IIORegistry.getDefaultInstance().registerServiceProvider(
        new MarImageReaderSpi());
    MARCCDImageReaderSpi marccdSpi = new MARCCDImageReaderSpi();
    IIORegistry.getDefaultInstance().registerServiceProvider(marccdSpi);
    IIORegistry.getDefaultInstance().registerServiceProvider(
        new RaxisImageReaderSpi());
    // MAR CCD images begin with a TIFF linkage, which the JDK's TIFF reader also claims but cannot read
    Iterator tiffReaders = ImageIO.getImageReadersByFormatName("tiff");
    while (tiffReaders.hasNext()) {
      IIORegistry.getDefaultInstance().setOrdering(ImageReaderSpi.class, marccdSpi,
          ((ImageReader)tiffReaders.next()).getOriginatingProvider());
    }
  }

  public static final ImageFormat JPG = new ImageFormat("jpg"); 
  public static final ImageFormat PNG = new ImageFormat("png");
  
  /**
   * Tool to permit testing of class
   * @param args (ignored)
   * @throws Exception
   */
  public static void main(String[] args) 
  throws Exception {
    File file = new File("C:/data/cytidine0001.img");
    IIOImage image = ImageUtilities.readImage(file, null);
    ImageUtilities.writeRentarelImage(image, new File(file + "_new"));
    
    System.exit(0);
  }
  
  /**
   * Calculates a scale factor needed to make a Dimension occupy 
   * the space of the given Dimension2D
   * @param target The target Dimension
   * @param source The source Dimension2D
   */
  public static double calcScaleFactor(Dimension2D target, Dimension2D source) {
    // Fits the whole source inside the target and keeps its aspect ratio. For example, a 100x100
    // target and 400x200 source give min(0.25, 0.5) = 0.25, i.e. 100x50. A zero source dimension
    // yields infinity.
    return Math.min(target.getWidth()/source.getWidth(), 
                     target.getHeight()/source.getHeight());
  }

  /**
   * Creates a scaling RenderedOp from a RenderedImage. This is useful when 
   * constructing thumbnails, etc.
   * @param img The RenderedImage which provides the source
   * @param scale The scale factor
   * @return The scaled RenderOp
   */
  public static RenderedOp createScaleOp(RenderedImage img, double scale) {
    final int tileSize = 128;
    ParameterBlockJAI pb = new ParameterBlockJAI("scale");
    pb.setSource(img, 0);
    pb.setParameter("xScale", (float)scale); //$NON-NLS-1$
    pb.setParameter("yScale", (float)scale); //$NON-NLS-1$
    // Nearest-neighbour interpolation copies pixel values without blending them.
    pb.setParameter("interpolation", new InterpolationNearest()); //$NON-NLS-1$
    
    // The result is laid out in 128x128 tiles.
    ImageLayout layout = new ImageLayout().setTileWidth(tileSize).setTileHeight(tileSize);
    return JAI.create("scale", pb, new RenderingHints(JAI.KEY_IMAGE_LAYOUT, layout)); //$NON-NLS-1$
  }


  /**
   * Saves the image in the prescribed format at its own size.
   * @throws IOException
   */
  public static void saveAs(RenderedImage img, File imageFile, 
      ImageFormat format, ImageWriteParam wparam)
  throws IOException {
    ImageUtilities.saveAs(img, imageFile, format, wparam, 
        img.getWidth(), img.getHeight());
  }
  
  /**
   * Writes an image in an alternate file format
   * This is a little complicated, since I can use java.awt.image.BufferedImage 
   * (and not the stuff in java.awt.image.renderedimage) or the 
   * javax.media.jai.* stuff. However, I have a tool that does the resizing
   * which uses javax.image.renderedimage and this is the currently used
   * one.
   * At this point, I am creating a buffered image, scaling the 
   * rendered image,and then using ImageIO for the format writing.
   */
  public static void saveAs(RenderedImage img, File imageFile, 
      ImageFormat format, ImageWriteParam wparam,
      int width, int height)
  throws IOException {
    try {
    RenderedImage newImg;
    if (img instanceof PlanarImage) {
      newImg = (PlanarImage)img;
    } else {
      newImg = PlanarImage.wrapRenderedImage(img);
    }

    // Rescale original to desired size
    double scaleFactor = calcScaleFactor(new Dimension(width, height), 
        new Dimension(img.getWidth(), img.getHeight()));
    JImagePanel rcp = new JImagePanel();
    rcp.setImage(ImageUtilities.createScaleOp(img, scaleFactor));

    // From the marvelous Java Image I/O Tutorial
    // Create a buffered image using the default color model
    int type = BufferedImage.TYPE_3BYTE_BGR; // for JPEG
    BufferedImage bufferedImage = new BufferedImage(width, height, type);

    // Copy image to buffered image
    Graphics g = bufferedImage.createGraphics();

    // Paint the image onto the buffered image
    rcp.paintComponent(g);
    Iterator iter = ImageIO.getImageWritersByFormatName(format.toString());
    // next() throws NoSuchElementException when ImageIO has no writer for the format.
    ImageWriter writer = (ImageWriter)iter.next();
    IIOImage ioi = new IIOImage(bufferedImage, null, null);
    ImageOutputStream ios = ImageIO.createImageOutputStream(imageFile);
    try {
      writer.setOutput(ios);
      writer.write(null, ioi, wparam);
    } finally {
      writer.dispose();
      if (ios != null) {
        ios.close();
      }
    }
    } catch (OutOfMemoryError e) {
      // Running out of memory is reported as an I/O failure so callers handle it on the normal
      // error path.
      throw new IOException("Ran out of memory while trying to save " + imageFile);
    }
  }

  /**
   * Gets the thumbnail associated with a file. The thumbnail must
   * be built using buildThumbnail.
   * @param file the image file
   * @return the thumbnail (or null if no thumbnail is available)
   * @throws IOException
   */
  public static IIOImage getThumbnail(File file)
  throws IOException {
    File thumbfile = ScanTemplate.buildThumbnail(file);
    // A missing thumbnail file yields null, not an exception.
    if (!thumbfile.exists()) {
      return null;
    }
    
    return readImage(thumbfile, null);
  }
  
  /** 
   * Writes a single thumbnail. This must be done with a valid image
   * existing (the dt file must exist).
   * @param template the scan
   * @param run the run
   * @param param the read params used to read in the image
   * @throws IOException
   * @see {@link #getThumbnail(File)}
   * @see {@link #writeThumbnail(ScanTemplate, int, IIOImage)}
   */
  public static void writeThumbnail(ScanTemplate template, int run, 
      ImageReadParam param) 
  throws IOException  {
    File file = template.buildFile(run);
    File thumbfile = template.buildThumbnail(run);
    
    // Change input to thumbnail (desired image)
    RenderedImage img = 
      readImage(file, 1, null, param, null).getRenderedImage();
    
    final int tileSize = 100;
    // The thumbnail is fitted inside a 100x100 box.
    saveAs(img, thumbfile, JPG, null, tileSize, tileSize);
  }
  
  /**
   * Writes a single thumbnail from an image already read in.
   * @param template the scan
   * @param run the run
   * @param img the image to write as thumbnail
   * @throws IOException
   */
  public static void writeThumbnail(ScanTemplate template, int run, IIOImage img) 
  throws IOException  {
    File thumbfile = template.buildThumbnail(run);
    
    final int tileSize = 100;
    saveAs(img.getRenderedImage(), thumbfile, JPG, null, tileSize, tileSize);
  }
  
  /**
   * Reads image at full scale with the default read parameters.
   * @param imageFilename the filename of the image
   * @param dest the destination image (or null)
   * @return the IIOImage read
   * @throws IOException on file reading failure
   */
  public static IIOImage readImage(File imageFilename, BufferedImage dest)
  throws IOException {
    return readImage(imageFilename, 1, null, null, dest);
  }

  /**
   * Reads image.
   * @param imageFile the filename of the image to be read
   * @param scale subsampling factor to use
   * @param region region to acquire
   * @param rip the image read param
   * @param dest the destination image, used only by Rentarel readers (or null)
   * @return the read image, or null if it couldn't be read
   * @throws IOException on file reading failure
   */
  public static IIOImage readImage(File imageFile, int scale, Rectangle region, 
      ImageReadParam rip, BufferedImage dest) 
  throws IOException {
    BufferedImage resultImage = null;    
    IIOMetadata metadata = null;

    ImageReader reader = null;

    // ImageIO returns null when no input stream provider accepts the file.
    ImageInputStream iis = ImageIO.createImageInputStream(imageFile);
    if (iis == null) {
      throw new IOException("Couldn't create image input stream from file " + 
          imageFile.getPath());
    }
    try {
    // This is a JVM-wide ImageIO setting: it turns off the disk cache for every later ImageIO
    // stream, not just this one.
    ImageIO.setUseCache(false);
    Iterator readers = ImageIO.getImageReaders(iis);
    if (readers.hasNext()) {
      // Only the first reader that claims the stream is tried.
      reader = (ImageReader)readers.next();
    } 
    if (reader != null) {
      reader.setInput(iis, true);
      int imageIndex = 0;

      if (rip == null) {
        // A caller-supplied rip is modified in place, with subsampling, destination and region set
        // on it.
        rip = reader.getDefaultReadParam(); 
      }
      // A scale of 1 reads every pixel; 2 reads every second row and column, so a 1000x1000 image
      // becomes 500x500.
      rip.setSourceSubsampling(scale, scale, 0, 0);
      if (dest != null && 
          reader instanceof RentarelImageReader) {
        // Only Rentarel readers are given the destination; other readers allocate their own image.
        rip.setDestination(dest);
      }

      if ( region != null ) {
        rip.setSourceRegion(region);
      } 

      // Only a single image is read here
      resultImage = reader.read(imageIndex, rip);
    } 
     
    if ( resultImage == null ) {
      // Clean up the image reader 
      if (reader != null) {
        reader.dispose();         
      }
      return null;
    }

    // Metadata must be fetched before dispose releases the reader.
    metadata = reader.getImageMetadata(0);
    reader.dispose();

    // Put the file name on this info  
    updateDtHeader(metadata, imageFile.getPath());
    
    return new IIOImage(resultImage, null, metadata);
    } finally {
      iis.close();
    }
  }
  
  /**
   * Determine whether the image file can be read with the microstrategies
   * established in the static block of this class
   * @param imageFile the file, possible image file
   * @return true if the file may be an image file (not definitive
   * since the ImageReaders may still fail, but at least this is 
   * a high-level test.
   */
  public static boolean isReadableImage(File imageFile) {
    ImageInputStream iis = null;
    try {
      iis = ImageIO.createImageInputStream(imageFile);
    } catch (IOException e) {
      // not considered an error here, so just report it
      // as simply not acquirable
    }
    if (iis != null) {
      // This only checks that a reader claims the format; nothing is decoded.
      try {
        return ImageIO.getImageReaders(iis).hasNext();
      } finally {
        try {
          iis.close();
        } catch (IOException e) {
          // nothing more to do for a closing failure here
        }
      }
    }
    return false;
  }
  
  /**
   * Updates the filename information in the image header
   * @param metadata the metadata to be updated
   * @param filename the filename of the image
   *
   */
  private static void updateDtHeader(IIOMetadata metadata, String filename) {
    DtHeader dtHeader = SsiMetadata.getDtHeader(metadata);
    if (dtHeader != null) {
      dtHeader.updateFilenameInfo(filename);
    }
  }
  
  /**
   * Writes the image as a Rentarel image file. The writer is chosen from
   * the DETECTOR_NAMES entry of the header; nothing is written if the
   * entry is missing.
   * @param image the image to write out
   * @param output the image output
   * @throws IOException
   * @throws DtFormatException
   */
  public static void writeRentarelImage(IIOImage image, File output)
  throws IOException, DtFormatException {
    DtHeader header = SsiMetadata.getDtHeader(image.getMetadata());
    if (header == null) {
      // A missing header ends the write with a message-less IOException.
      throw new IOException();
    }
    
    ImageWriter imageWriter = null;
    final String keyname = "DETECTOR_NAMES";
    // Without a DETECTOR_NAMES entry, the method returns and nothing is written.
    if (header.containsKey(keyname)) {
      String detectorName = header.get(keyname);
      // Matching is exact and case-sensitive. CCD_ and A4_ share the CCD writer, and any other
      // name throws IllegalArgumentException.
      if (detectorName.equals(new String("CCD_"))) {
        imageWriter = new CcdImageWriter();
      } else if (detectorName.equals(new String("A4_"))) {
        imageWriter = new CcdImageWriter();
      }  else if (detectorName.equals(new String("RX_"))) {
        imageWriter = new RaxisImageWriter();
      } else {
        throw new IllegalArgumentException();
      }
      
      // Set up the output for the writer
      ImageOutputStream output2 = ImageIO.createImageOutputStream(output);
      if (output2 == null) {
        throw new IOException("Unable to write to " + output);
      }
      imageWriter.setOutput(output2);
      try {
        imageWriter.write(image);
      } finally {
        imageWriter.dispose();
        output2.close();
      }
    }
  }  
  
  /**
   * Class which adds an extension if necessary
   */
  public static class ImageFormat {
    private final String name;
    
    /**
     * The constructor is private, so JPG and PNG are the only formats. The name doubles as the
     * ImageIO format name.
     */
    private ImageFormat(String name) {
      this.name = name;
    }
    
    public String ensureExtension(String filename) {
      final String ext = "." + name;
      // The check is case-sensitive: "scan" becomes "scan.jpg", but "scan.JPG" becomes
      // "scan.JPG.jpg".
      if (!filename.endsWith(ext)) {
        return filename + ext;
      }
      return filename;
    }
    
    public File ensureExtension(File file) {
      final String ext = "." + name;
      final String filename = file.getAbsolutePath();
      // When the extension is added, the returned File is absolute; otherwise the given File is
      // returned as it was.
      if (!filename.endsWith(ext)) {
        file = new File(filename + ext);
      }
      return file;
    }

    public String toString() {
      return name;
    }
  }
}
