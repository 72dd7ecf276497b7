/*
 * Runs a fixed four-screen wizard in order: an optional info screen, the sample directory, the
 * image directory, then the processing directory. `next()` passes each chosen directory forward
 * into the following screen. `finish()` builds the `Sample`, `ImageDirectory` and
 * `ProcessingDirectory` objects, creates any missing directories, writes the sample and keeps it.
 * `showNewSampleWizard` blocks on a modal dialog, then reads that kept sample to return its
 * directory.
 */
package rentarel.ssi.singlextal.sample.swing.oldwizard;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.prefs.Preferences;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import rentarel.ssi.core.swing.JHeadingPanel;
import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.core.util.FileUtils;
import rentarel.ssi.core.wizard.AbstractWizardModel;
import rentarel.ssi.core.wizard.JWizard;
import rentarel.ssi.core.wizard.WizardEvent;
import rentarel.ssi.core.wizard.WizardListener;
import rentarel.ssi.core.wizard.WizardScreen;
import rentarel.ssi.singlextal.sample.ImageDirectory;
import rentarel.ssi.singlextal.sample.ProcessingDirectory;
import rentarel.ssi.singlextal.sample.Sample;

/** A wizard model for creating a new sample, image set, and 
    processing directory.  Use <PRE>showNewSampleWizard()</PRE>
    to show the wizard in a modal dialog.
    
   @see JWizard
*/
class NewSampleWizardModel extends AbstractWizardModel {
   /**
    * The info screen; it is the only screen with no previous screen, and `hasPrev` depends on
    * that.
    */
   private final InfoScreen message;
   private final JNewSampleScreen sample;
   private final JNewImageSetScreen imageSet;
   private final JNewProcDirScreen jprocDir;
   
   /**
    * The screen being shown; change it only through `setCur` so listeners get a "currentScreen"
    * event.
    */
   private WizardScreen cur;
   private Sample createdSample = null;  // The newly created sample.
   
   /**
    * Returns null when the dialog closes without `finish()` having run, such as on cancel, because
    * `createdSample` is then still null.
    */
   public static File showNewSampleWizard(Component parentComponent, File initialParentDir) {
      NewSampleWizardModel model = new NewSampleWizardModel(initialParentDir);
            
      Frame owner;
      if (parentComponent instanceof Frame) {
         owner = (Frame) parentComponent;
      } else {
         // Yields null when no Frame encloses the component, so the dialog then has no Frame
         // owner.
         owner = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, parentComponent);
      }
      
      final JDialog dlg = new JDialog(owner, "New Sample Wizard", true);
      JWizard wizard = new JWizard(dlg, model);
      wizard.addWizardListener(new WizardListener() {
         public void wizardEvent(WizardEvent evt) {
            if (evt.getType() == WizardEvent.EVENT_CANCELLED) {
               dlg.dispose();
            } else if (evt.getType() == WizardEvent.EVENT_FINISHED) {
               dlg.dispose();
            }
         }
      });
      dlg.getContentPane().add(wizard);
      
      dlg.pack();
      dlg.setLocationRelativeTo(null);
      
      // The dialog is modal, so this call blocks until the wizard listener disposes it on cancel
      // or finish.
      dlg.setVisible(true);
      
      Sample newSample = model.getSample();
      if (newSample != null) return newSample.getSampleDirectory();
      else                   return null;
   }
   
   /**
    Creates a new WizardModel to create a new sample.
    */
   public NewSampleWizardModel(File initialParentDir) {
      this.message = new InfoScreen();
      message.setPreferredSize(new Dimension(50,50));
      
      this.sample = new JNewSampleScreen(initialParentDir);
      this.imageSet = new JNewImageSetScreen();
      this.jprocDir = new JNewProcDirScreen();
      
      sample.setWizardModel(this);
      imageSet.setWizardModel(this);
      jprocDir.setWizardModel(this);
      
      // Must follow creation of every screen, because `setCur` and the navigation tests compare
      // `cur` against these fields.
      reset();
   }

   /**
    @return false
    */
   public boolean isEmpty() {
      return false;
   }

   /**
    @return true unless the processing directory screen is showing
   */
   public boolean hasNext() {
      return cur != jprocDir;
   }

   /**
    @return true unless the info screen is showing
   */
   public boolean hasPrev() {
      return cur != message;
   }
   
   public WizardScreen getCurrentScreen()
   throws NoSuchElementException
   {
      return cur;
   }

   /**
    * Directories are pushed forward on each step, not earlier, so stepping back, changing the
    * sample directory and pressing next again gives the later screens the new value.
    */
   public void next() throws NoSuchElementException {
      if (cur == message) setCur(sample);
      else if (cur == sample) {
         imageSet.setSampleDirectory(sample.getSampleDirectory());
         setCur(imageSet);
      } else if (cur == imageSet) {
         jprocDir.setDirectories(sample.getSampleDirectory(), imageSet.getImageDirectory());
         setCur(jprocDir);
      } else {
         // Reached only when the processing directory screen is current, which `hasNext` already
         // reports as false.
         throw new NoSuchElementException();
      }
   }

   public void prev() throws NoSuchElementException {
      if (cur == jprocDir) {
         setCur(imageSet);
      } else if (cur == imageSet) {
         setCur(sample);
      } else if (cur == sample) {
         setCur(message);
      } else {
         // Reached only when the info screen is current.
         throw new NoSuchElementException();
      }
   }

   /** Called by JWizard if the user hits the Finish button
   */
   public void finish() {
      // If the image or processing directory lies under the sample directory, it is replaced by
      // what `FileUtils.getChild` returns for it. It is then passed with `sampleDir` into the
      // directory objects, whose `getAbsoluteDirectory()` is used below.
      File sampleDir = sample.getSampleDirectory();
      File imageDir = imageSet.getImageDirectory();
      if (FileUtils.isChild(imageDir, sampleDir))
         imageDir = FileUtils.getChild(imageDir, sampleDir);
      File procDir = jprocDir.getProcessingDirectoryFile();
      if (FileUtils.isChild(procDir, sampleDir))
         procDir = FileUtils.getChild(procDir, sampleDir);
      Sample sample = new Sample(sampleDir);
      ImageDirectory imageSet = new ImageDirectory(imageDir, sampleDir);
      ProcessingDirectory processingDir = new ProcessingDirectory(procDir, imageSet, sampleDir);
      
      // Each `mkdirs` creates any missing parent directories as well; its boolean result is not
      // checked.
      if (!sampleDir.exists()) sampleDir.mkdirs();
      if (!imageSet.getAbsoluteDirectory().exists()) imageSet.getAbsoluteDirectory().mkdirs();
      if (!processingDir.getAbsoluteDirectory().exists()) processingDir.getAbsoluteDirectory().mkdirs();
      
      sample.addImageDirectory(imageSet);
      sample.addProcessingDirectory(processingDir);
      
      // On a write failure the user sees an error dialog, but `createdSample` is still set
      // afterwards, so the caller still receives the sample directory.
      try {
         sample.write();
      } catch (IOException IOEx) {
         JOptionPane.showMessageDialog(null, "Failed to write sample: " +
           IOEx.getMessage(), "Write Failure", JOptionPane.ERROR_MESSAGE);
      }
      createdSample = sample;
      
      // Saves the info screen's checkbox to preferences; this happens only on finish, because
      // `cancel()` does nothing.
      message.finish();
   }

  public Sample getSample() {
    return createdSample;
  }

   public void reset() {
      // Skips the info screen when the stored preference turned it off, so the wizard starts at
      // the sample screen.
      if (message.showScreen()) setCur(message);
      else               setCur(sample);

   }
   
   private void setCur(WizardScreen cur) {
      WizardScreen oldCur = this.cur;
      this.cur = cur;
      // `getCurrentScreen()` returns the new `cur`. Under `PropertyChangeSupport` rules, no event
      // fires if the old and new screens are the same non-null object.
      pcs.firePropertyChange("currentScreen", oldCur, getCurrentScreen());
   }
   
   /**
    This is called if the user hits 'Cancel'.
    Does nothing.
    */
   public void cancel() {
   }
   
   /** Gets the preferred screen size.  This just aggregates
    information from the contained screens.
    */
   public Dimension getPreferredScreenSize() {
      // Takes the widest width and tallest height separately. For example, 400x300 and 500x200
      // give 500x300, so every screen fits without resizing.
      Dimension retVal = new Dimension();
      WizardScreen[] screens = {message, sample, imageSet, jprocDir};
      for (int i = 0; i < screens.length; i++) {
         Dimension cur = screens[i].getPreferredSize();
         retVal.width = Math.max(retVal.width, cur.width);
         retVal.height = Math.max(retVal.height, cur.height);
      }
      return retVal;
   }
   
   private static class InfoScreen extends WizardScreen {
      /**
       * Read once, when the screen is built, from the user preferences node for this class's
       * package. It defaults to true when the key has never been stored.
       */
      private final boolean showScreen = 
         Preferences.userNodeForPackage(getClass()).getBoolean("showInfoScreen", true);
      
      private final JCheckBox checkBox;
   
      public InfoScreen() {
         String message = ("<html>A <b>sample</b> consists of 3 things:<ul>" +
            "<li>A sample directory - this is the \"home\" directory for the sample." +
            "<li>An image directory - this is where the images reside.  It should be a " +
            "sub-directory of the sample directory, though this is not required." +
            "<li>A processing directory - this is where the processing files (log, state, etc) go.  " +
            "It should also be a sub-directory of the sample directory." +
            "</ul></html>");
         JPanel center = new JPanel();
         center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
         center.add(new JLabel(message));
         
         setLayout(new BorderLayout());
         add(center);
         
         checkBox = new JCheckBox("Show this screen next time", showScreen);
         JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
         southPanel.add(checkBox);
         add(southPanel, BorderLayout.SOUTH);
      }

      /**
       @return the title for this wizard screen
       */
      public String getTitle() {
         return "Samples";
      }

      public JComponent getTitlePanel() {
         // Uses a new `WarningSupport` of its own, so this heading never shows warnings from the
         // other screens.
         return new JHeadingPanel("Samples", new WarningSupport());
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
      
      public boolean showScreen() {
         return showScreen;
      }
      
      /**
       Stores whether this screen should be shown next time.
       */
      protected void finish() {
         // Read again by the next wizard's `InfoScreen` through the same package node and key.
         Preferences.userNodeForPackage(getClass()).putBoolean("showInfoScreen", checkBox.isSelected());
      }
   }
}
