/*
 * Keeps one shared holder per preference name, backed by the imageViewerToolProperties node under
 * PrefProfile's root. Each register method looks the name up in a static map. On first use it
 * seeds a holder from the stored value or the given default, and attaches a listener that writes
 * every later change back to the node. Repeat calls return the same holder, so all users share
 * changes; a name already held as another type throws IllegalArgumentException.
 */
package rentarel.ssi.image.prefs;

import java.awt.Color;
import java.util.HashMap;
import java.util.prefs.Preferences;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.PrefProfile;

public class ImageViewerPreferences {

  private static Preferences PREFS;
  private static HashMap REGISTERED;
  static {
    PREFS = PrefProfile.root().node("imageViewerToolProperties");
    REGISTERED = new HashMap();
  }

  /**
   * Example: registering "grid" with red when the node lacks that key yields a red holder. A later
   * call with blue returns that same red holder, because the default only counts on first
   * registration.
   */
  public static MutableColor registerColor(String name, Color defaultColor) {
    MutableColor result;
    Object object = REGISTERED.get(name);
    if (object==null) {
      result = new MutableColor(getColor(name, defaultColor));
      addAndListen(name, result);
    }
    else if (object instanceof MutableColor) {
      result = (MutableColor) object;
    }
    else {
      throw new IllegalArgumentException("Property "+name+" does not currently point to a color");
    }
    return result;
  }

  public static MutableBoolean registerBoolean(String name, boolean defaultValue) {
    MutableBoolean result;
    Object object = REGISTERED.get(name);
    if (object==null) {
      result = new MutableBoolean(getBoolean(name, defaultValue));
      addAndListen(name, result);
    }
    else if (object instanceof MutableBoolean) {
      result = (MutableBoolean) object;
    }
    else {
      throw new IllegalArgumentException("Property "+name+" does not currently point to a boolean");
    }
    return result;
  }

  public static MutableInteger registerInt(String name, int defaultValue) {
    MutableInteger result;
    Object object = REGISTERED.get(name);
    if (object==null) {
      result = new MutableInteger(getInt(name, defaultValue));
      addAndListen(name, result);
    }
    else if (object instanceof MutableInteger) {
      result = (MutableInteger) object;
    }
    else {
      throw new IllegalArgumentException("Property "+name+" does not currently point to an integer");
    }
    return result;
  }

  /**
   * Entries are never removed, and the listener sits on the holder's strong list, so writes back
   * to the node continue for as long as the program runs.
   */
  private static void addAndListen(final String name, final MutableObject mutableObject) {
    REGISTERED.put(name, mutableObject);
    mutableObject.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent evt) {
        putValue(name, mutableObject.getObject());
      }
    });
  }

  /**
   * Colors are stored as the decimal string of getRGB, which getColor parses back with
   * Color.decode. Types without a typed Preferences setter fall back to toString.
   */
  private static void putValue(String name, Object value) {
    if (value instanceof Color) {
      PREFS.put(name, String.valueOf(((Color)value).getRGB()));
    }
    else if (value instanceof Boolean) {
      PREFS.putBoolean(name, ((Boolean)value).booleanValue());
    }
    else if (value instanceof Integer) {
      PREFS.putInt(name, ((Integer)value).intValue());
    }
    else if (value instanceof Double) {
      PREFS.putDouble(name, ((Double)value).doubleValue());
    }
    else {
      PREFS.put(name, value.toString());
    }
  }

  private static Color getColor(String name, Color defaultColor) {
    String defaultString = String.valueOf(defaultColor.getRGB());
    return Color.decode(PREFS.get(name, defaultString));
  }

  private static boolean getBoolean(String name, boolean defaultValue) {
    return PREFS.getBoolean(name, defaultValue);
  }

  private static int getInt(String name, int defaultValue) {
    return PREFS.getInt(name, defaultValue);
  }
}
