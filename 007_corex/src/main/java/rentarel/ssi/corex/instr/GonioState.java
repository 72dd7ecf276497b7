/*
 * Describes a goniometer's axis positions against its configuration, leaving storage, validation
 * and change notification to subclasses. equals and toString walk the configuration's axis array
 * and read each position through getPosition, so both rely on the subclass answering for every
 * configured axis. The named-axis helpers look an axis up by a name pattern and then read its
 * position, returning null when no axis is found.
 */
package rentarel.ssi.corex.instr;

import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class GonioState {


  public abstract GonioConfig getGonioConfig();

  /**
   * Returns the axis position.
   */
	public abstract AxisPosition getPosition(Axis a);

  public abstract String getPositionValid(Axis a, AxisPosition p);

	public abstract void setPosition(Axis a, AxisPosition p);

  public abstract void setAxisPositions(Map positions);

  public abstract void addPropertyChangeListener(PropertyChangeListener listener);

  public abstract void removePropertyChangeListener(PropertyChangeListener listener);


  /**
   * Two states are equal when their configurations are equal and every configured axis holds equal
   * positions in both; the axis list comes from this state's configuration, which was first
   * checked equal to the other's.
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof GonioState)) {
      return false;
    }

    GonioState o = (GonioState) obj;
    if (!getGonioConfig().equals(o.getGonioConfig()))
      return false;

    Axis[] axes = getGonioConfig().getAxes();
    for(int i = 0; i < axes.length; i++) {
      if (!getPosition(axes[i]).equals(o.getPosition(axes[i])))
        return false;
    }

    return true;
  }


	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("GonioState = [");
		Axis[] axes = getGonioConfig().getAxes();
		for(int i = 0; i < axes.length; i++) {
			Axis a = axes[i];
      AxisPosition p = getPosition(a);
			buf.append(a.getName() + ": " + p.toString() + ", ");
		}
		// Strips the trailing ", " left by the last axis; with no axes the result is just
		// "GonioState = []".
		if (axes.length > 0)
			buf.setLength(buf.length() - 2);
		buf.append("]");
		return buf.toString();
	}

  /*
   ------------------------------------------------------------------------------------------
   * Helper Methods for specific axes
   ------------------------------------------------------------------------------------------
   */

  private static final String DIST_PATTERN =  ".*[Dd]ist.*";
  /**
   * Name patterns for the helpers below: distance takes any name containing "Dist" or "dist",
   * 2-theta any name containing "heta" or "wing", and phi, chi and omega each accept three
   * spellings.
   */
  private static final String TWOTHETA_PATTERN  =  ".*(heta|wing).*";
  private static final String PHI_PATTERN  =  "(phi|Phi|PHI)";
  private static final String CHI_PATTERN = "(chi|Chi|CHI)";
  private static final String OMEGA_PATTERN = "(omega|Omega|OMEGA)";

  public Axis getDistance() {
    // The pattern is compiled again on each call; which axis is picked when several names match is
    // decided by getAxis.
    return getGonioConfig().getAxis(Pattern.compile(DIST_PATTERN));
  }

  public Axis get2Theta() {
    return getGonioConfig().getAxis(Pattern.compile(TWOTHETA_PATTERN));
  }

  public Axis getPhi() {
    return getGonioConfig().getAxis(Pattern.compile(PHI_PATTERN));
  }

  public Axis getChi() {
    return getGonioConfig().getAxis(Pattern.compile(CHI_PATTERN));
  }

  public Axis getOmega() {
    return getGonioConfig().getAxis(Pattern.compile(OMEGA_PATTERN));
  }

  public AxisPosition getDistancePos() {
    Axis a = getDistance();
    // Stays null when no axis matches, so callers of these position helpers must handle null.
    AxisPosition p = null;
    if (a != null) {
      p = getPosition(a);
    }
    return p;
  }

  public AxisPosition get2ThetaPos() {
    Axis a = get2Theta();
    AxisPosition p = null;
    if (a != null) {
      p = getPosition(a);
    }
    return p;
  }

  public AxisPosition getPhiPos() {
    Axis a = getPhi();
    AxisPosition p = null;
    if (a != null) {
      p = getPosition(a);
    }
    return p;
  }

  public AxisPosition getChiPos() {
    Axis a = getChi();
    AxisPosition p = null;
    if (a != null) {
      p = getPosition(a);
    }
    return p;
  }

  public AxisPosition getOmegaPos() {
    Axis a = getOmega();
    AxisPosition p = null;
    if (a != null) {
      p = getPosition(a);
    }
    return p;
  }
}
