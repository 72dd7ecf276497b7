package rentarel.ssi.singlextal.sample.swing.oldwizard;

import java.awt.BorderLayout;
import java.io.File;

import rentarel.ssi.core.swing.JValidatingWizardScreen;
import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.singlextal.sample.swing.JNewImageSet;

/** A panel for creating a new image set.  It simply
  displays a single <PRE>JNewImageSet</PRE> in the center panel.
  
  @see rentarel.ssi.singlextal.sample.swing.JNewImageSet
*/
class JNewImageSetScreen extends JValidatingWizardScreen {
   /**
    * The only content of this screen. Its validation messages are the ones this screen reports.
    */
   private final JNewImageSet chooser;
      
   public JNewImageSetScreen() {
      // Starts at the working directory. The wizard model points it at the chosen sample directory
      // before the screen is shown.
      this.chooser = new JNewImageSet(new File("."));
      
      setLayout(new BorderLayout());
      add(chooser);
   }
   
   void setSampleDirectory(File f) {
      chooser.setSampleDirectory(f);
   }
   
   public File getImageDirectory() {
      return chooser.getImageDirectory();
   }
   
   /**
    * Uses the chooser's WarningSupport, so warnings raised inside JNewImageSet are the ones the
    * wizard sees for this screen.
    */
   protected WarningSupport getWarningSupport() {
      return chooser.getWarningSupport();
   }
   
   /**
    @return the title for this wizard screen
    */
   public String getTitle() {
      return "Select an image directory";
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
