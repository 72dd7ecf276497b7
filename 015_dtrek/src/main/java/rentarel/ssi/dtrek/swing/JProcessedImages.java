/*
 * An auto-updating image view titled "Processed Images", with its settings in this package's
 * preferences node and a visible update-frequency control, defaulting to 1.
 */
package rentarel.ssi.dtrek.swing;

import java.util.prefs.Preferences;

import rentarel.ssi.image.JUpdatingImages;

public class JProcessedImages extends JUpdatingImages
{
  private static final Preferences 
    PREFS = Preferences.userNodeForPackage(JProcessedImages.class);

  public JProcessedImages()
  {
    this(1);
  }

  public JProcessedImages(int frequency)
  {
    super(frequency, PREFS, "Processed Images", 5);
    setFrequencyVisible(true);
  }

}
