package rentarel.ssi.singlextal.sample.swing.nodes;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import rentarel.ssi.core.swing.JTextStreamPanel;
import rentarel.ssi.explorer.DataNode;
import rentarel.ssi.explorer.ExplorationException;

/** A node in the explorer tree which represents a text file on disk.
 A JTextStreamPanel is used to display the text.
 @see JTextStreamPanel
 */
public class TextFileNode extends DataNode {
   private final static Logger LOGGER =   
         Logger.getLogger(TextFileNode.class);

   private final File file;
   
   /**
    * Stays null until the first refresh or getComponent call.
    */
   private JComponent component = null;
   
   public TextFileNode(DataNode parent, File file) {
      super(parent);
      this.file = file;
   }

   public void refresh() throws ExplorationException {
      super.refresh();
      createComponent();
   }
   
   /**
    * Builds a new panel on every call. If the file is missing, the error is logged and the panel
    * shows only the file name label.
    */
   private void createComponent() {
      JPanel panel = new JPanel(new BorderLayout());

      try {
         panel.add(new JTextStreamPanel(new FileInputStream(file), "Monospaced", true));
      } catch (FileNotFoundException ex) {
         LOGGER.warn(ex.getMessage());
         LOGGER.debug(ex.getMessage(), ex);
      }

      panel.add(new JLabel(file.getName()), BorderLayout.NORTH);
      
      component = panel;
   }

   /**
    * A text file never has children.
    */
   public boolean isLeaf() {
      return true;
   }
   
   /**
    @return a JComponent containing a Swing component which 
    represents the current state of the data.
    */
   public JComponent getComponent() {
      if (component == null) {
         createComponent();
      }
      
      return component;
   }
   
   /** Returns a String representation of this TextFileNode.
   Specifically, this is the name of the file which this node
   represents
    */
   public String toString() {
      return file.getName();
   }

}
