package rentarel.ssi.instrument.config;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The configuration file screen of the -config wizard.
 */
public class ConfigImportScreenTest {

  @Test
  public void defaultFileLeavesNextEnabled() {
    ConfigImportScreen screen = new ConfigImportScreen("MSCServDetIMCA.configuration");
    assertFalse(screen.getWarningSupport().hasErrors());
  }
}
