package rentarel.ssi.corex.crystal;

import java.util.ArrayList;
import java.util.Iterator;

public class Laue {

 /**
  * All of the {@link Laue} members -- static initialization
  */
  private static final ArrayList all = new ArrayList(7);

 /**
  * Return all {@link Laue}s.
  * @return all {@link Laue}s.
  */
  public static Laue[] getAll() { return (Laue[])all.toArray(new Laue[all.size()]); }

 /**
  * Given the spacegroup number, return the equivalent Laue group.
  * @param s the spacegroup number.
  * @return the equivalent {@link Laue}.
  */
  static Laue valueOf(int s) {
    // Stays null for any number outside 1 to 230, so callers must handle a null result.
    Laue ret = null;
    if (s >= 1 && s <= 2) {
      ret = L_1bar;  // -1
    } else if (s >= 3 && s <= 15) {
      ret = L_2overM;  // 2/m
    } else if (s >= 16 && s <= 74) {
      ret = L_MMM; // mmm
    } else if (s >= 75 && s <= 88) {
      ret = L_4overM; // 4/m
    } else if (s >= 89 && s <= 142) {
      ret = L_4overMMM; // 4/mmm
    } else if (s >= 143 && s <= 148) {
      ret = L_3bar;  // -3
    } else if (s == 150 || s == 152 || s == 154 || s == 155 ||
               s == 156 || s == 158 || s == 160 || s == 161 ||
               s >= 164 && s <= 167) {
      // Trigonal numbers 149 to 167 do not form contiguous ranges. Each one is listed by hand,
      // either here for -3m1 or in the next branch for -31m.
      ret = L_3barM1; //   -3m1
    } else if (s == 149 || s == 151 || s == 153 || s == 157 ||
               s == 159 || s == 162 || s == 163) {
      ret = L_3bar1M; //   -31m
    } else if (s >= 168 && s <= 176) {
      ret = L_6overM; //    6/m
    } else if (s >= 177 && s <= 194) {
      ret = L_6overMMM; //    6/mmm
    } else if (s >= 195 && s <= 206) {
      ret = L_M3bar; //    m-3
    } else if (s >= 207 && s <= 230) {
      ret = L_M3barM; //    m-3m
    }
    return ret;
  }

 /**
  * Given an acceptable name and/or alias, lookup the {@link Laue}.
  * @param s the name or the alias.
  * @return the matching {@link Laue} or null if not found.
  */
  public static Laue valueOf(String s) {
    for (Iterator i = all.iterator(); i.hasNext(); ) {
      final Laue Laue = (Laue)i.next();
      // Exact, case-sensitive match on either the standard name or the ASCII alias. A null
      // argument matches nothing, so the result is null.
      if (Laue.name.equals(s) || Laue.alias.equals(s)) {
        return Laue;
      }
    }
    return null;
  }

 /**
  * The point groups
  */
  public static final Laue L_1bar  = new Laue("-1", "LAUE_1_BAR");
  /**
   * The order of these declarations sets the order that getAll returns.
   */
  public static final Laue L_2overM  = new Laue("2/m", "LAUE_2_OVER_M");
  public static final Laue L_MMM  = new Laue("mmm", "LAUE_MMM");
  public static final Laue L_4overM  = new Laue("4/m", "LAUE_4_OVER_M");
  public static final Laue L_4overMMM  = new Laue("4/mmm", "LAUE_4_OVER_MMM");
  public static final Laue L_3bar  = new Laue("-3", "LAUE_3_BAR");
  public static final Laue L_3barM1  = new Laue("-3m1", "LAUE_3_BAR_M_1");
  public static final Laue L_3bar1M  = new Laue("-31m", "LAUE_3_BAR_1_M");
  public static final Laue L_6overM  = new Laue("6/m", "LAUE_6_OVER_M");
  public static final Laue L_6overMMM  = new Laue("6/mmm", "LAUE_6_OVER_MMM");
  public static final Laue L_M3bar  = new Laue("m-3", "LAUE_M_3_BAR");
  public static final Laue L_M3barM  = new Laue("m-3m", "LAUE_M_3_BAR_M");

  /**
   * the standard name: the one in the international tables.  Use this if you have a choice.
   */
  private final String name;
  /**
   * the alias -- the name consisting of ascii characters only.
   */
  private final String alias;

 /**
  * Return the name: The standard names from the international tables
  */
  @Override
  public String toString() {
    return name;
  }

 /**
  * Return the name: The standard names from the international tables
  */
  public String getName() { return name; }

  /** The spacegroups that are a part of this point group. */
  private ArrayList spaceGroups = new ArrayList(231);

 /**
  * Private constructor for the statics above.  Each is added to the all list.
  */
  private Laue(String n, String a) {
    name = n;
    alias = a;
    // Relies on all being declared above the constants. Static initializers run in textual order,
    // so moving it below them would leave it null here.
    all.add(this);
  }

 /**
  * Return the spacegroups
  * @return the spacegroups that are part of this point group.
  */
  public SpaceGroup [] getSpacegroups() {
    return (SpaceGroup[])spaceGroups.toArray(new SpaceGroup[spaceGroups.size()]);
  }

 /**
  * Add a spacegroup
  * @param s the spacegroup that is part of this point group.
  */
  void add(SpaceGroup s) {
    // No duplicate check and no synchronization, so adding the same spacegroup twice lists it
    // twice.
    spaceGroups.add(s);
  }
}
