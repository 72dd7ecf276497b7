package rentarel.ssi.image;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.IIOImage;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import rentarel.ssi.core.PrefProfile;
import rentarel.ssi.core.Status;
import rentarel.ssi.core.swing.JSmartFrame;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.singlextal.ScanTemplate;

/**
 * This class displays a scaled preview of the image stored in a file if that file is
 * an image and can be loaded using the ImageUtilities class.
 *<p>
 * If no image is supplied, this thumbnail loads itself in another thread and displays
 * an error image if nothing could be loaded.
 * 
 */
public class JThumbnail extends JPanel {
   private static final URL loadingUrl;
   private static final URL errorUrl;
   
   static {
      loadingUrl = JThumbnail.class.getResource("/rentarel/ssi/image/images/Loading100.gif");  
      errorUrl = JThumbnail.class.getResource("/rentarel/ssi/image/images/ErrorLoading100.gif");
   }
   
   // types of labels the thumbnail supports.
   public static final LabelType LABEL_NONE     = new LabelType("None");
   /**
    * The label constructor compares these constants by identity. A separately created LabelType
    * with the same name shows no label.
    */
   public static final LabelType LABEL_NUMBER   = new LabelType("Number");
   public static final LabelType LABEL_FILENAME = new LabelType("Filename");
   public static final LabelType LABEL_FILEPATH = new LabelType("Filepath");
   
   private final static int SIZE = 100;
   private final static Cursor DEFAULT = Cursor.getDefaultCursor();
   private final static Cursor HAND = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
   
   private final File full;
   private final JPanel imagePanel;
   private boolean hyperlink = true;
   private boolean loaded = false;

   public JThumbnail(File file) {
      this(file, SIZE, SIZE, LABEL_NUMBER);
   }
   
   public JThumbnail(File file, int w, int h) {
      this(file, w, h, LABEL_NUMBER);
   }
   
   public JThumbnail(File file, LabelType label) {
      this(file, SIZE, SIZE, label);
   }

   /**
    * @param ri Rendered image that can optionally be used to display a thumbnail.  If this parameter
    *    is null then the file image is used.
    */
   public JThumbnail(RenderedImage ri, File file) {
      this(ri, file, SIZE, SIZE, LABEL_NUMBER);
   }

   private JThumbnail(File file, int w, int h, LabelType label) {
      this(null, file, w, h, label);
   }

   /**
    * @param ri Rendered image that can optionally be used to display a thumbnail.  If this parameter
    *    is null then the file image is used.
    */
   public JThumbnail(RenderedImage ri, final File full, final int w, final int h, LabelType label) {
      imagePanel = new JPanel(new GridLayout(1,1));
      JLabel labelComponent = null;
      if (label == LABEL_NUMBER) {
         ScanTemplate t = ScanTemplate.createFromFilename(full.getName());
         labelComponent = new JLabel(String.valueOf(t.getSeqNum(full)));
      }
      else if (label == LABEL_FILENAME) {
         labelComponent = new JLabel(full.getName());
      }
      else if (label == LABEL_FILEPATH) {
         labelComponent = new JLabel(full.toString());
      }
         
      // The image cell is exactly w by h. The label, if any, goes in the fourth row.
      setLayout(new TableLayout(new double[][] { { 2, w, 2 }, { 0, h, 0, TableLayout.PREFERRED, 0}} ));
      add(imagePanel, "1 1 f f");
      if (labelComponent != null) add(labelComponent, "1 3 c f");
      this.full = full;
      this.setToolTipText(full.toString());
      this.addMouseListener(new MouseListener() {
         // A left click always opens the full view. The hyperlink flag only controls the hand
         // cursor.
         public void mouseClicked(MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON1) {
               showFull();
            }
         }
         public void mouseEntered(MouseEvent e) {
            if (hyperlink) JThumbnail.this.setCursor(HAND);
         }
         public void mouseExited(MouseEvent e) {
            JThumbnail.this.setCursor(DEFAULT);
         }
         public void mousePressed(MouseEvent e) { }
         public void mouseReleased(MouseEvent e) { }
      });
      // When an image is supplied, no loader thread is started.
      if (ri != null) {
         setImage(createImagePanel(ri, w, h));
         loaded = true;
      }
      
      if (!loaded) {
         // load the image in another thread to try to prevent locking up the ui.
         new Thread(new Runnable() {
            public void run() {
               loadImage(full, w, h);
            }
            }).start();
      }
   }
   
   /**
    * This runs on a worker thread. The panel is built here but handed to the event thread only
    * through invokeLater.
    */
   private void loadImage(File f, int w, int h) {
      // read the image
      IIOImage iioImage = null;
      try {
         iioImage = ImageUtilities.getThumbnail(f);
      } catch (IOException ex) {
      }
      // I/O failures are swallowed. If neither the thumbnail nor the full read produces an image,
      // the error icon is shown.
      if (iioImage == null) {
         // failed to load a thumbnail image.  Try loading the full image of the file.
         try {
            iioImage = ImageUtilities.readImage(f, null);
         }
         catch (IOException ex) {
            // unable to load an image from the file
         }
      }
      final JPanel ip = new JPanel(new BorderLayout());
      if (iioImage != null) {
         RenderedImage image = iioImage.getRenderedImage();
         // An embedded thumbnail is preferred over the full image.
         if (iioImage.getNumThumbnails() > 0) {
            image = iioImage.getThumbnail(0);
         }
         ip.add(createImagePanel(image, w, h));
      }
      else {
         // no image to display so show the default error message
         ip.add(new JLabel(new ImageIcon(errorUrl)));
      }
      loaded = true;
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            setImage(ip);
         }
      });
   }
   
   private JImagePanel createImagePanel(RenderedImage ri, int maxWidth, int maxHeight) {
      Dimension size = new Dimension(ri.getWidth(), ri.getHeight());
      RenderedOp scaled = ImageUtilities.createScaleOp(ri,
         ImageUtilities.calcScaleFactor(new Dimension(maxWidth, maxHeight), size));
         
      JImagePanel ip = new JImagePanel();
      ip.setImage(PlanarImage.wrapRenderedImage(scaled));
      return ip;
   }
   /**
    * This must run on the event thread. The replaced content is removed first, so the one-cell
    * grid holds only the new component.
    */
   private void setImage(JComponent image) {
      imagePanel.removeAll();
      imagePanel.add(image);
      imagePanel.revalidate();
   }
   
   private void showFull() {
      try {
         final ImageHelper helper = new ImageHelper();
         helper.updateImage(full);
         final JSmartFrame frame = new JSmartFrame(full.toString(), PrefProfile.root().node("thumbnailDisplay"));
         frame.getContentPane().add(helper.createCompleteView());
         frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
         frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
               helper.dispose();
            }
         });
         // The frame is packed before fitOnScreen, so the viewport has a real size to fit against.
         frame.pack();
         // The image is set on the event thread after updateImage returns, so the fit is queued
         // behind it.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               helper.getDisplay().fitOnScreen();
            }
         });
         frame.setVisible(true);
      }
      catch (IOException ex) {
         // Read failures are only reported as a status message, and no frame is shown.
         Status.dispatchMessage("Unable to open image: " + ex.getMessage());
      }
   }

   public void setHyperlink(boolean f) {
      this.hyperlink = f;
   }

   // type-safe enumeration class
   public static class LabelType {
      private final String name;

      public LabelType(String name) {
         this.name = name;
      }

      public String toString() {
         return name;
      }
   }
}
