package rentarel.ssi.singlextal.sample.swing.oldwizard;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.swing.JValidatingWizardScreen;
import rentarel.ssi.core.swing.WarningSupport;

/** A panel for creating a new sample.  It simply
  displays a single <PRE>JNewSample</PRE> in the center panel.
*/
class JNewSampleScreen extends JValidatingWizardScreen {
   private final JNewSample chooser;
   

   public JNewSampleScreen(File initialDir) {
      this.chooser = new JNewSample();
      // The directory is set before the listener is registered, so this change does not reach
      // changed(). The explicit call below checks the initial directory.
      chooser.setSampleDirectory(initialDir);
      
      chooser.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent evt) {
            changed();
         }
      });
      changed();
      
      setLayout(new BorderLayout());
      add(chooser);
   }
   
   private void changed() {
      File sampleDir = chooser.getSampleDirectory();
      
      // Entries are keyed by this screen, so this removes only the "already exists" warning, not
      // the errors JNewSample keys by itself.
      getWarningSupport().remove(JNewSampleScreen.this);
      // An existing directory is only a warning. Whether it is already a sample is checked as an
      // error in JNewSample.
      if (sampleDir != null && sampleDir.exists()) {
         getWarningSupport().
         putWarning(JNewSampleScreen.this, sampleDir.toString() + " already exists.  " +
         "You should probably choose a directory that does not yet exist.");
      }
   }
   
   protected WarningSupport getWarningSupport() {
      return chooser.getWarningSupport();
   }
   
   File getSampleDirectory() {
      return chooser.getSampleDirectory();
   }
   
   /**
    @return the title for this wizard screen
    */
   public String getTitle() {
      return "Select a sample directory";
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
