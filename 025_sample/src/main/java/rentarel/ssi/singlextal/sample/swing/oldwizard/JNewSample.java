package rentarel.ssi.singlextal.sample.swing.oldwizard;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.singlextal.sample.JDirectoryChooser;
import rentarel.ssi.singlextal.sample.JSampleChooserTree;
import rentarel.ssi.singlextal.sample.SampleUtilities;

/** A panel for choosing a new sample directory.  Currently, this is
    simply a JDirectoryChooser treeified.
    
    <P>On a directory change, it reports an error if no directory
    is selected or if the directory is already a sample directory.
    
    @see JDirectoryChooser
    @see JSampleChooserTree
*/
   class JNewSample extends JValidatingPanel {
      /**
       * A directory tree chooser that marks existing samples with the sample icon.
       */
      private final JDirectoryChooser chooser = new JDirectoryChooser(new JSampleChooserTree(), "Sample directory:");
      
      JNewSample() {
         chooser.setCurDirIcon(new ImageIcon(JSampleChooserTree.sampleUrl));
         chooser.setNewDirLabelString("New Sample");
         
         // Validates again on every directory change.
         chooser.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
               changed();
            }
         });

         setLayout(new BorderLayout());
         add(chooser);
      }
      
      /**
       * Listeners go directly on the inner chooser, so they receive the same change events that
       * drive this panel's validation.
       */
      public void addChangeListener(ChangeListener listener) {
         chooser.addChangeListener(listener);
      }
      
      public void removeChangeListener(ChangeListener listener) {
         chooser.removeChangeListener(listener);
      }
      
      public void setSampleDirectory(File f) {
         chooser.setDirectory(f);
      }
      
      public File getSampleDirectory() {
         return chooser.getDirectory();
      }
      
      private void changed() {
         File sampleDir = chooser.getDirectory();
         // Drops this panel's previous errors before checking again, so a corrected choice clears
         // them.
         warningSupport.remove(this);
         String warning = null;
         // Both cases are errors rather than warnings: either no directory is chosen, or it
         // already holds a sample.
         if (sampleDir == null) {
            warningSupport.putError(this, "No directory selected");
         } else if (SampleUtilities.isSample(sampleDir)) {
            warningSupport.putError(this, sampleDir + " is already a sample directory");
         }
      }
      
   }
