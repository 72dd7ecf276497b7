/*
 * Immutable holder for one row of a Laue solution table: the Laue class plus the other columns,
 * each kept as the string it was given. getRmerge chooses between the raw and scaled values and
 * removes their enclosing characters.
 */
package rentarel.ssi.dtrek.laue;

import rentarel.ssi.corex.crystal.Laue;

/**
 * The data associated with a single laue solution.
 */
public class Result {
  private final Laue laue;
  private final String axis;
  private final String lattUsed;
  private final String numUnique;
  private final String nonIndex;
  private final String calcMult;
  private final String obsMult;
  private final String rmergeRaw;
  private final String rmergeScaled;
  private final String incresFrac;
  private final String pass;

  public Result(Laue laue, String axis, String ltt, String uniq, String nidx,
          String calc, String obs, String rraw, String rscl, String inc, String pass) {
    this.laue = laue;
    this.axis = axis;
    this.lattUsed = ltt;
    this.numUnique = uniq;
    this.nonIndex = nidx;
    this.calcMult = calc;
    this.obsMult = obs;
    this.rmergeRaw = rraw;
    this.rmergeScaled = rscl;
    this.incresFrac = inc;
    this.pass = pass;
  }

  public String getAxis() {
    return axis;
  }

  public String getCalcMult() {
    return calcMult;
  }

  public String getIncresFrac() {
    return incresFrac;
  }

  public String getLattUsed() {
    return lattUsed;
  }

  public Laue getLaue() {
    return laue;
  }

  public String getNonIndex() {
    return nonIndex;
  }

  public String getNumUnique() {
    return numUnique;
  }

  public String getObsMult() {
    return obsMult;
  }

  public String getPass() {
    return pass;
  }

  public String getRmergeRaw() {
    return rmergeRaw;
  }

  public String getRmergeScaled() {
    return rmergeScaled;
  }

  /**
   * Uses the scaled value when its first character is '[', otherwise the raw one, then drops the
   * first and last characters; for example rmergeScaled "[0.052]" gives "0.052". rmergeScaled must
   * be non-empty and the chosen string at least two characters long, or a
   * StringIndexOutOfBoundsException is thrown.
   */
  public String getRmerge() {
    String rmerge = rmergeRaw;

    if (rmergeScaled.charAt(0) == '[') {
      rmerge = rmergeScaled;
    }
    return rmerge.substring(1, rmerge.length() - 1);
  }

}
