/*
 * Identifies a sample slot in one of two ways. It is either a numbered magazine and position,
 * bounded by counts read from the robot configuration, or a special pin named by a code and a
 * label. Numbered positions have a null code, and special pins store -1 for both numbers; equals
 * and hashCode follow the same split. The string form is mag_pos or code_label, and valueOf parses
 * that back.
 */
package rentarel.ssi.actor.robot;

import java.io.Serializable;

import rentarel.ssi.actor.ActorUtils;
import rentarel.ssi.core.util.Configuration;

/**
 * Represents a location on the magazine.
 */
public final class Position implements Serializable {

  public static final int MIN_MAG = 1;
  public static final int MAX_MAG;
  public static final int MIN_POS = 1;
  public static final int MAX_POS;

  static {
      // Read once when the class loads, defaulting to 5 magazines of 12 positions; later
      // configuration changes do not affect these bounds.
      Configuration config = ActorUtils.getConfiguration();
      MAX_MAG = config.getInt("dewarMagazineCount", 5);
      MAX_POS = config.getInt("dewarPositionCount", 12);
  }

  private final int mag;
  private final int pos;

  private final String code;
  private final String label;

  public Position(int mag, int pos) {
      // pos is checked before mag, so when both are out of range the message names pos.
      if (pos > MAX_POS) {
          throw new IllegalArgumentException("pos " + pos
              + " greater than Position.MAX_POS");
      } else if (pos < MIN_POS) {
          throw new IllegalArgumentException("pos " + pos
              + " less than Position.MIN_POS");
      }

      if (mag > MAX_MAG) {
          throw new IllegalArgumentException("mag " + mag
              + " greater than Position.MAX_MAG");
      } else if (mag < MIN_MAG) {
          throw new IllegalArgumentException("mag " + mag
              + " less than Position.MIN_MAG");
      }

      this.mag = mag;
      this.pos = pos;
      this.code = null;
      this.label = mag + "_" + pos;
  }

  /**
   * Create a special pin
   */
  public Position(String code, String label) {
      this.mag = -1;
      this.pos = -1;
      this.code = code;
      this.label = label;
  }

  public int getMag() {
      return mag;
  }

  public int getPos() {
      return pos;
  }

  public String getCode() {
      return code;
  }

  public String getLabel() {
      return label;
  }

  public boolean isSpecialPin() {
      return code != null;
  }

  public String toString() {
      return code == null ? label : code + '_' + label;
  }

  public String toLongString() {
      return code == null ? "Magazine " + mag + ", Position " + pos
          : "special pin " + label;
  }

  public static Position valueOf(String s) {
      // Splits at the first underscore. "3_7" gives magazine 3, position 7, while "A_7" fails to
      // parse and becomes a special pin with code A and label 7. Numeric parts that are out of
      // range, such as "9_1" with 5 magazines, throw IllegalArgumentException instead of falling
      // back to a special pin.
      int i = s.indexOf('_');
      if (i == -1) {
          throw new NumberFormatException();
      }

      String ms = s.substring(0, i);
      String ps = s.substring(i + 1);

      try {
          int m = Integer.parseInt(ms);
          int p = Integer.parseInt(ps);
          return new Position(m, p);
      } catch (NumberFormatException e) {
          return new Position(ms, ps);
      }
  }

  public boolean equals(Object obj) {
      if (obj == this) {
          return true;
      } else if (!(obj instanceof Position)) {
          return false;
      }

      Position rhs = (Position) obj;
      if (code == null) {
          if (rhs.code != null) {
              return false;
          } else {
              return rhs.mag == mag && rhs.pos == pos;
          }
      } else {
          return code.equals(rhs.code) && label.equals(rhs.label);
      }
  }

  public int hashCode() {
      if (code == null) {
          // Position 2_5 hashes to 31*2+5 = 67.
          return 31 * mag + pos;
      }
      return 31 * code.hashCode() + label.hashCode();
  }

  public Position createNext() {
      // With 12 positions, 2_12 advances to 3_1, and the last slot of the last magazine gives
      // null. On a special pin pos is -1, so this builds position 0 and the constructor throws.
      if (pos == MAX_POS) {
          if (mag == MAX_MAG) {
              return null;
          }
          return new Position(mag + 1, MIN_POS);
      } else {
          return new Position(mag, pos + 1);
      }
  }

}
