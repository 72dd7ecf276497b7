package rentarel.ssi.singlextal.sample.swing.oldwizard;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.swing.JValidatingWizardScreen;
import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.singlextal.sample.swing.JNewProcDir;

/** A panel for creating a new processing directory.  It simply
  displays a single <PRE>JNewProcDir</PRE> in the center panel.
  
  @see rentarel.ssi.singlextal.sample.swing.JNewProcDir
*/
class JNewProcDirScreen extends JValidatingWizardScreen {
   private final JNewProcDir chooser;
         
   public JNewProcDirScreen() {
      // Starts at the working directory. setDirectories replaces it before the screen is shown.
      this.chooser = new JNewProcDir(new File("."));
      
      // Every change in the chooser re-runs the existence check. No warning exists before the
      // first change.
      chooser.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent evt) {
            changed();
         }
      });

      setLayout(new BorderLayout());
      add(chooser);
   }

   private void changed() {
      File dir = chooser.getProcessingDirectoryFile();
      
      // Clears this screen's earlier warning first, so picking a new, non-existent directory
      // removes the message.
      getWarningSupport().remove(JNewProcDirScreen.this);
      // An existing directory is only a warning, not an error. A null directory produces no
      // message here.
      if (dir != null && dir.exists()) {
         getWarningSupport().
         putWarning(JNewProcDirScreen.this, dir.toString() + " already exists.  " +
         "You should probably choose a directory that does not yet exist.");
      }      
   }
      
   /**
    * Called by the wizard model each time it moves forward to this screen, so earlier choices that
    * were revised are applied again.
    */
   void setDirectories(File sampleDirectory, File imageDirectory) {
      chooser.setSampleDirectory(sampleDirectory);
      chooser.setImageDirectory(imageDirectory);
   }
   
   public File getProcessingDirectoryFile() {
      return chooser.getProcessingDirectoryFile();
   }
   
   /**
    * The warnings from changed() go into the chooser's WarningSupport, the same set this screen
    * reports.
    */
   protected WarningSupport getWarningSupport() {
      return chooser.getWarningSupport();
   }
   
   /**
    @return the title for this wizard screen
    */
   public String getTitle() {
      return "Select a processing directory";
   }
   
   /**
    @return true if this component fills all the horizontal
    space allocated to it.
   */
   public boolean isFillHorizontal() {
      return true;
   }
   
   /**
    @return true if this component fills all the vertical
    space allocated to it.
    */
   public boolean isFillVertical() {
      return true;
   }
   
   /**
    This gives the screen a chance to do something based on
    how it was exited
    */
   protected void finish() {
   }
   
}
