/*
 * Tests the configuration file screen and the finish step of the configuration wizard model. The
 * cases are a default file with no errors, an error when the plugin directory has no default, and
 * a dialog from finish when the configuration directory cannot be created. The last test saves
 * config.dir first and restores or clears it in finally.
 */
package rentarel.ssi.instrument.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rentarel.ssi.core.ConfigurationContext;
import rentarel.ssi.core.wizard.DefaultWizardModel;
import rentarel.ssi.core.wizard.WizardModel;
import rentarel.ssi.core.wizard.WizardScreen;

/**
 * The configuration file screen of the -config wizard.
 */
public class ConfigImportScreenTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void defaultFileLeavesNextEnabled() {
    // With no context set, the screen built for this file name reports no errors.
    ConfigImportScreen screen = new ConfigImportScreen("MSCServDetIMCA.configuration");
    assertFalse(screen.getWarningSupport().hasErrors());
  }

  @Test
  public void pluginWithoutDefaultFileSaysThereIsNoValidDefault() {
    System.setProperty("config.dir", "config");
    ConfigImportScreen screen = new ConfigImportScreen("MSCServDetIMCA.configuration");
    // A context whose plugin directory does not exist, so the screen finds no default file and its
    // first error says so.
    screen.setContext(new ConfigurationContext(null) {
      public File getPluginDirectory() {
        return new File("no-such-plugin");
      }
    });
    assertTrue(screen.getWarningSupport().getErrors()[0].getMessage().startsWith("There is no valid default"));
  }

  @Test
  public void finishSaysWhenTheFilesCannotBeCopiedIntoTheConfigurationDirectory() throws Exception {
    // Needs a display, because finish shows a dialog.
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    final File plugin = tmp.newFolder("plugin");
    // The two files the model copies: the server file named in the constructor and the instrument
    // file returned below.
    new File(plugin, "Server.configuration").createNewFile();
    new File(plugin, "Instr.configuration").createNewFile();
    String configDir = System.getProperty("config.dir");
    // the configuration directory would lie below a plain file, so it cannot be made
    System.setProperty("config.dir", new File(tmp.newFile("file"), "config").getPath());
    try {
      final AbstractConfigModel model = new AbstractConfigModel("Server.configuration") {
        protected WizardScreen createSpecificInstrumentChooser(File serverConfig) {
          return null;
        }

        protected WizardModel createConfigModel(File serverFile, File instrumentSpecificFile) {
          return new DefaultWizardModel(new WizardScreen[0]);
        }

        protected String getInstrConfigFileName(WizardScreen specificInstrScreen) {
          return "Instr.configuration";
        }
      };
      model.setContext(new ConfigurationContext(null) {
        public File getPluginDirectory() {
          return plugin;
        }
      });
      // Steps from the first model to the next one before finish is called.
      model.getNextModel(model.getFirstModel());
      // finish runs on its own thread, leaving the test thread free to find and dispose of the
      // dialog it shows.
      Thread finish = new Thread() {
        public void run() {
          model.finish();
        }
      };
      finish.start();
      JDialog shown = null;
      // Polls every 100 ms for up to five seconds; if several dialogs are showing, the last one in
      // the window list is taken.
      for (int i = 0; i < 50 && shown == null; i++) {
        Thread.sleep(100);
        Window[] windows = Window.getWindows();
        for (int j = 0; j < windows.length; j++) {
          if (windows[j] instanceof JDialog && windows[j].isShowing()) {
            shown = (JDialog) windows[j];
          }
        }
      }
      assertNotNull("finish says that the files were not copied", shown);
      final JDialog dialog = shown;
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          dialog.dispose();
        }
      });
      // Disposing of the dialog lets finish go on, and the join waits up to five seconds for it.
      finish.join(5000);
    } finally {
      if (configDir == null) {
        System.clearProperty("config.dir");
      } else {
        System.setProperty("config.dir", configDir);
      }
    }
  }
}
