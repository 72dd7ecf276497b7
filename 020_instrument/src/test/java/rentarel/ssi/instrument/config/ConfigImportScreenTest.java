package rentarel.ssi.instrument.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import rentarel.ssi.core.ConfigurationContext;

/**
 * The configuration file screen of the -config wizard.
 */
public class ConfigImportScreenTest {

  @Test
  public void defaultFileLeavesNextEnabled() {
    ConfigImportScreen screen = new ConfigImportScreen("MSCServDetIMCA.configuration");
    assertFalse(screen.getWarningSupport().hasErrors());
  }

  @Test
  public void pluginWithoutDefaultFileSaysThereIsNoValidDefault() {
    System.setProperty("config.dir", "config");
    ConfigImportScreen screen = new ConfigImportScreen("MSCServDetIMCA.configuration");
    screen.setContext(new ConfigurationContext(null) {
      public File getPluginDirectory() {
        return new File("no-such-plugin");
      }
    });
    assertTrue(screen.getWarningSupport().getErrors()[0].getMessage().startsWith("There is no valid default"));
  }
}
