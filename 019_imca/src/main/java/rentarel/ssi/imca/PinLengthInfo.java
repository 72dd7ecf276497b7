/*
 * Holds the configured pin lengths and their actuator offsets, and restores the selected one from
 * robot state. It turns the selection into a Tcl SetPinLength script carrying the absolute Z. Z is
 * the configured base position plus the selected offset, and the constructor also stores it in the
 * Tcl variable Z.
 */
package rentarel.ssi.imca;

import rentarel.ssi.actor.ActorUtils;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.core.util.Configuration;
import rentarel.ssi.core.util.Scriptable;

/**
 * Contains information about the possible lengths for the pin.
 * The actuator moves a fixed amount per length, where we must
 * take into account the current base Z position of the gonio.
 */
public class PinLengthInfo implements Scriptable {
  /**
   * Declared before baseZ, because field initializers run in order and baseZ reads this
   * configuration.
   */
  private final Configuration config = Configuration.fromFile("IMCA.configuration");
  private final String[] labels;
  private final double[] offsets;
  private int currentPinIndex = 0;
  private final double baseZ = config.getDouble("BaseZPosition", 0.0);

  public PinLengthInfo() {
    int numLengths = config.getInt("PinLengths", 1);
    labels = new String[numLengths];
    offsets = new double[numLengths];
    for (int i = 0; i < numLengths; i++) {
      // Configuration keys are numbered from 1, so index 0 reads PinLength1 and PinOffset1.
      labels[i] = config.get("PinLength"+(i+1), "18mm");
      offsets[i] = config.getDouble("PinOffset"+(i+1), 0.0);
    }
    currentPinIndex = ActorUtils.getRobotStateConfiguration().getInt("pinLengthIndex", 0);
    // A stored index outside the configured list falls back to the first pin.
    if (this.currentPinIndex  < 0 || this.currentPinIndex  >= numLengths) {
      this.currentPinIndex = 0;
    }
    // For example, BaseZPosition 10.0 and an offset of 2.5 give Z = 12.5.
    final double realZ = this.baseZ + getCurrentPinOffset();
    TclThread.getDefaultInstance().setVar("Z", new Double(realZ), this);
  }

  public int getPinCount() {
    return labels.length;
  }
  public String getPinLabel(int index) {
    return labels[index];
  }
  public double getPinOffset(int index) {
    return offsets[index];
  }
  public int getCurrentPinIndex() {
    return this.currentPinIndex;
  }
  public double getCurrentPinOffset() {
    return offsets[this.currentPinIndex];
  }
  /**
   * Saves the index to robot state; Z is recomputed only in getScript and is not pushed to the Tcl
   * variable here.
   */
  public void setCurrentPinIndex(int index) {
    this.currentPinIndex = index;
    ActorUtils.getRobotStateConfiguration().setInt("pinLengthIndex", index);
  }

  /**
   * With the example above and index 1, this yields "SetPinLength Z = 12.5 Index = 1".
   */
  public String getScript() {
    final double realZ = this.baseZ + getCurrentPinOffset();
    return "SetPinLength" +
            " Z = " + realZ +
            " Index = " + getCurrentPinIndex();
  }
}
