package rentarel.ssi.instrument;

/**
 * A Step that assumes all scans should be collected
 * with screen images.
 */
public class ScreenStep extends CollectStep {

  public ScreenStep() {
    super("Screen Images");
  }

  /**
   * Keeps screen images apart: base "xtal" becomes "xtal_screen".
   */
  protected String deriveBase(String base) {
    return base + "_screen";
  }
}
