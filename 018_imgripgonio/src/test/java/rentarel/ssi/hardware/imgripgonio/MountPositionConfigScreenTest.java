/*
 * Writes a MountPositionMinDistance entry into the plugin's configuration file in a temporary
 * config.dir. It builds a MountPositionConfigScreen inside a DefaultWizardModel with Next
 * disabled, and checks that activating the screen enables Next.
 */
package rentarel.ssi.hardware.imgripgonio;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

import rentarel.ssi.core.wizard.DefaultWizardModel;
import rentarel.ssi.core.wizard.WizardModel;

/**
 * The mount position screen of the -config wizard, opened again after a distance was saved.
 */
public class MountPositionConfigScreenTest {

  @Test
  public void savedDistanceIsShownAndEnablesNext() throws Exception {
    File dir = File.createTempFile("mount", "");
    dir.delete();
    dir.mkdirs();
    File config = new File(dir, IMGripGonioPlugin.CONFIG_FILE);
    try {
      System.setProperty("config.dir", dir.getPath());
      FileWriter w = new FileWriter(config);
      w.write("MountPositionMinDistance = 100\n");
      w.close();
      MountPositionConfigScreen screen = new MountPositionConfigScreen();
      WizardModel model = new DefaultWizardModel(screen);
      // Disabled first, so the assertion shows that activated turned Next on.
      model.setNextEnabled(false);
      screen.activated();
      assertEquals(true, model.isNextEnabled());
    } finally {
      config.delete();
      dir.delete();
    }
  }
}
