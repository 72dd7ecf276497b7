package rentarel.ssi.singlextal.sample.swing.nodes;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.tree.TreeNode;

import org.apache.log4j.Logger;

import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.corex.singlextal.ScanDescriptor;
import rentarel.ssi.corex.singlextal.ScanTemplate;
import rentarel.ssi.explorer.DataNode;
import rentarel.ssi.explorer.ExplorationException;
import rentarel.ssi.image.ImageNode;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;
import rentarel.ssi.jdtrektools.ScanCodec;
import rentarel.ssi.singlextal.sample.swing.JScanInfo;

/** A DataNode representing a scan, whose children
  are the images of the scan.
*/
public class ScanNode extends DataNode {
   private Icon openIcon = UIManager.getIcon("Tree.openIcon");
   private Icon closedIcon = UIManager.getIcon("Tree.closedIcon");

   private final ScanDescriptor scan;
   private final ScanTemplate scanTemplate;
   private final int start;
   private final int end;
   private final int num;
   
   private JPanel panel;
      
   /** Constructs a ScanNode from a ScanDescriptor.
       
   @param   parent the parent node.
   @param   descriptor info describing this scan.
   */
   public ScanNode(DataNode parent, ScanDescriptor descriptor) {
      super(parent);
      scan = descriptor;
      scanTemplate = scan.getTemplate();
      start = scan.getStartNum();
      num = scan.getNumFiles();
      // end is inclusive: with start 5 and num 3, the images are 5, 6 and 7, so end is 7.
      end = start + num - 1;
      setOpenIcon(openIcon);      
      setClosedIcon(closedIcon);      
   }

   /** Determines whether this node may have children.
   Scans have their images as children.
   */
   public boolean isLeaf() {
      return false;
   }

   /**
    @return the number of children (the number of images in the scan).
   */
   public int getChildCount() {
      return num;
   }

   public void refresh() throws ExplorationException {
      super.refresh();
      // A fresh panel is made before anything can fail, so a failed refresh still leaves an empty
      // panel for getComponent to return.
      panel = new JPanel();

      // A negative count leaves the panel empty. A count of zero still reads the header of image
      // start.
      if (num < 0) return;
      
      File file = scanTemplate.buildFile(start);
      
      // Try to create a header from this image, and create a scan from that
      // header.   This enables us to display information about the scan.
      
      try {
         DtHeader header = DtHeader.readHeader(file);
         header.updateFilenameInfo(file);
         Scan scan = ScanCodec.create(header);
         // The image count comes from the descriptor, because the header is read from the first
         // image only.
         scan.setNumImages(new Integer(num));
         JScanInfo info = new JScanInfo(scan);
         panel.add(info);
      }
      catch (FileNotFoundException ex) {  
         panel.add(new JLabel(file.getName() + " does not exist"));
      } catch (IOException ex) {
         throw new ExplorationException(ex.getMessage(), ex);
      } catch (DtFormatException ex) {
         throw new ExplorationException(ex.getMessage(), ex);
      }

   }

   /**
    @return a JComponent showing information about the scan.
   */
   public JComponent getComponent() {
      // The panel is built on first request. If that fails, the warning is logged and the empty
      // panel is returned. With assertions enabled, the failure also stops here.
      if (panel == null) {
         try { refresh(); }
         catch (ExplorationException ex) {
            Logger.getLogger(ScanNode.class).warn(ex.getMessage(), ex);
            assert false;
         }
      }
      return panel;
   }

   /**
    @return a TreeNode containing either an ImageNode for the image, or
    a node describing why the image could not be shown.
    */
   public TreeNode getChildAt(int index) {
      // Index 0 maps to image number start, so with start 5, index 2 builds the file for image 7.
      File file = scanTemplate.buildFile(start + index);
      
      // A missing or unreadable image becomes a placeholder node rather than an exception, so the
      // tree can still list every index.
      if (!file.exists()) {
         return new IllegalImageNode(this, file, "This image has been moved or deleted");
      }

      try
      {
         return new ImageNode(this, file);
      }
            
      catch (ExplorationException ex) {
         Logger.getLogger(ScanNode.class).warn(ex.getMessage(), ex);
         Logger.getLogger(ScanNode.class).debug(ex.getMessage(), ex);
         return new IllegalImageNode(this, file, "This image is illegal: " + ex.getMessage());         
      }
   }
      
   /** Returns a String representation of this ScanNode.
   Specifically, this is the name of the scan template and the
   range of image numbers.
    */
   public String toString() {
      // For example "name [5 - 7]".
      return scanTemplate.getName() + " [" + start + " - " + end + "]";
   }
   
   /**
    * Stands in for an image that could not be opened, showing its file name above the reason.
    */
   private class IllegalImageNode extends DataNode {
      private final File file;
      private final String msg;
      
      public IllegalImageNode(DataNode parent, File file, String msg) {
         super(parent);
         this.file = file;
         this.msg = msg;
      }

      /** Returns a String representation of this node.
      Specifically, this is the name of the image file which this node
      represents
       */
      public String toString() {
         return file.getName();
      }
      public JComponent getComponent() {
         JPanel panel = new JPanel(new BorderLayout());
         panel.add(new JLabel(file.getName(), SwingConstants.CENTER), BorderLayout.NORTH);
         panel.add(new JLabel(msg, SwingConstants.CENTER));
         return panel;
      }
   }
}
