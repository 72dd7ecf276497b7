package rentarel.ssi.image;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import rentarel.ssi.core.util.ListenerList;
import rentarel.ssi.image.prefs.MutableColor;
import rentarel.ssi.imageio.ColorLookup;

/**
 *  This class contains all the properties for rendering an image.  When any
 *  one of these settings changes, one or more PropertyChangeEvents are fired
 *  to notify the GUI component that it must do a re-render.
 */
public class DisplayProperties {
    public static final String CLAMPS_PROPERTY = "Clamps";
    public static final String INVERT_CHANGED_PROPERTY = "invert";
    public static final String SAT_COLOR_PROPERTY = "Saturated pixel color";

    //  The color that saturated pixels should appear as...
    public static final MutableColor SAT_COLOR = new MutableColor(Color.RED);
    //****
    //  Default global display property.  This keeps track of global values
    //  for things like inverted inages which could be set by the user.
    //****
    private static final DisplayProperties ROOT = new DisplayProperties();

    /**
     * Mean and standard deviation are unpacked. The clamps, the clamp limits and the saturation
     * hold packed values.
     */
    private final double meanIntensity, stdDev, defaultSaturation, minClamp, maxClamp;
    private double clampLow, clampHigh, saturation;

    private final RentarelPacking packing;
    private final ColorLookup colorLookup;

    //  We maintain a separate variable for invert since it's a user
    //  setting that doesn't affect the rendering of the image per se.
    //  When this is null, the root display property setting is used.
    private Boolean invert = null;

    //  This is fired everytime a rendering property is changed.
    private final PropertyChangeSupport pcSupport = new PropertyChangeSupport(this);
    private final ListenerList listeners = new ListenerList();

    /**
     *  Creates a new DisplayProperties that has no contrast and is
     *  inverted.  This only exists to serve as a root User
     *  preference which all other DisplayProperties get their default
     *  inverted/non-inverted color look from.
     */
    private DisplayProperties() {
        // The root defaults to inverted, so every instance whose invert is still null renders
        // inverted.
        invert = Boolean.TRUE;
        meanIntensity = stdDev = defaultSaturation = minClamp = maxClamp = 0.0;
        packing = new RentarelPacking();
        // The root has no ColorLookup and zero statistics. It only supplies the invert default.
        colorLookup = null;
    }

    /**
     *  Create display properties by manually setting the mean
     *  intensity, std. deviation, and saturation(maximum value).
     *  The low/high clamps are calculated based on those values
     *  (the low clamp is at mean - 1.5 std devs and the high clamp
     *  is at mean + 5 std devs.)  A default RentarelPacking is used.
     *
     *  @param meanIntensity            The mean/average intensity for
     *                                  the image.
     *  @param stdDev                   Standard deviation of the image.
     *  @param saturation               The maximum intensity to display.
     */
    public DisplayProperties(double meanIntensity, double stdDev, double saturation) {
        this(meanIntensity, stdDev, saturation, new RentarelPacking());
    }

    /**
     *  Create display properties by manually setting the mean
     *  intensity, std. deviation, and saturation(maximum value).
     *  The low/high clamps are calculated based on those values.
     *  This is usually used in conjunction with ImageUtil's getStatistics
     *  to create a set of reasonable display defaults, and the packing
     *  argument is the packing mode used to collect the image.
     *
     *  @param meanIntensity            The mean/average intensity for
     *                                  the image.
     *  @param stdDev                   Standard deviation of the image.
     *  @param saturation               The maximum intensity to display.
     *  @param packing                  The packing mode used to collect
     *                                  the image pixel values.
     */
    public DisplayProperties(double meanIntensity, double stdDev, double saturation,
                                RentarelPacking packing)
    {
        this.meanIntensity = meanIntensity;
        this.stdDev = stdDev;
        defaultSaturation = saturation;
        this.packing = packing;
        minClamp = 0;
        // The slider range ends at mean + 15 std devs. With mean 100 and sd 20 this is 400 before
        // packing, and the int cast truncates fractions.
        maxClamp = packing.safePack((int)(meanIntensity + 15 * stdDev));
        // Sets the clamps and saturation before the ColorLookup is built from this object. With
        // mean 100 and sd 20 the low clamp is max(0, 70) = 70 and the high clamp is 200, both
        // before packing.
        reset();

        colorLookup = new ColorLookup(packing);
        colorLookup.updateColors(this);
    }

    /**
     *  Create a new DisplayProperties that is a duplicate of the
     *  argument displayProperty.  The given DisplayProperties is
     *  used to get information about the packing mode, the clamp
     *  limits, and the mean, maxium values.
     */
    public DisplayProperties(DisplayProperties dp, boolean updateColors) {
        // Clamps are not copied and stay 0.0, and invert stays null so it follows ROOT. Callers
        // copy the clamps and invert with setAll. Saturation is copied here.
        meanIntensity = dp.meanIntensity;
        stdDev = dp.stdDev;
        defaultSaturation = dp.defaultSaturation;
        minClamp = dp.minClamp;
        maxClamp = dp.maxClamp;
        saturation = dp.saturation;
        packing = dp.packing;
        colorLookup = new ColorLookup(packing);

        // Passing false lets the caller fill in the clamps before any colors are built.
        if(updateColors)
            colorLookup.updateColors(this);
    }

    /**
     *  Reset to the defaults.  Only the clamps and the saturation
     *  are set to their defaults.  This method fires a single
     *  property change event afterwards.
     */
    public void reset() {
        // A negative low clamp is floored at 0 before packing, and the int casts truncate
        // fractions.
        clampLow = packing.safePack((int)Math.max(0, (meanIntensity - 1.5 * stdDev)));
        clampHigh = packing.safePack((int)(meanIntensity + 5 * stdDev));
        // The event below has a null property name. It reaches only listeners registered for all
        // properties, not those registered for CLAMPS_PROPERTY.
        saturation = packing.safePack((int)defaultSaturation);

        //  The second arg is the supposed to be the previous value, but
        //  we don't know what that should be so we'll just set it to
        //  null.
        pcSupport.firePropertyChange(null, null, null);
    }

    /**
     *  Sets everything to the other DisplayProperty including clamps and invert
     */
    public void setAll(DisplayProperties dp) {
        // Saturation is not copied. A null invert is copied as it is, so this object then follows
        // ROOT.
        clampLow = dp.clampLow;
        clampHigh = dp.clampHigh;
        invert = dp.invert;

        //  The second arg is the supposed to be the previous value, but
        //  we don't know what that should be so we'll just set it to
        //  null.
        pcSupport.firePropertyChange(null, null, null);
    }

    /**
     *  Get the high clamp.
     *
     *  @return     The packed version of the high clamp.
     */
    public double getClampHigh() { return clampHigh; }

    /**
     *  Get the low clamp.
     *
     *  @return     The packed version of the low clamp.
     */
    public double getClampLow() { return clampLow; }

    /**
     *  Check if we should invert this image
     *
     *  @return     True if the image should be inverted.
     */
    public boolean isInvert() {
        // Null means setInvert was never called here, or a null was copied in, so the ROOT default
        // applies.
        if(invert == null)
            return ROOT.invert.booleanValue();
        return invert.booleanValue();
    }

    /**
     *  Set the high clamp and notify all property change listeners.
     *
     *  @param d        The packed version of the high clamp to set.
     */
    public void setClampHigh(double d) {
        double od = clampHigh;
        clampHigh = d;
        // PropertyChangeSupport drops the event when the old and new values are equal, so setting
        // the same clamp again notifies nobody.
        pcSupport.firePropertyChange(CLAMPS_PROPERTY, new Double(od), new Double(d));
    }

    /**
     *  Set the low clamp and notify all property change listeners.
     *
     *  @param d        The packed version of the low clamp to set.
     */
    public void setClampLow(double d) {
        double od = clampLow;
        clampLow = d;
        pcSupport.firePropertyChange(CLAMPS_PROPERTY, new Double(od), new Double(d));
    }

    /**
     *  Set the high and low clamps and notify all property change
     *  listeners.  All arguments should be packed.
     *
     *  @param low      Packed low clamp to set
     *  @param high     Packed high clamp to set to.
     */
    public void setClamps(double low, double high) {
        // With null old and new values the event always fires, even if neither clamp changed.
        clampLow = low;
        clampHigh = high;

        //  Don't fire off old/new double values since we messed up between
        //  the low and high clamps.  Just tell them it changed...
        pcSupport.firePropertyChange(CLAMPS_PROPERTY, null, null);
    }

    /**
     *  Set the high and low clamps, packing them first.
     *
     *  @param low      Unpacked low clamp to set
     *  @param high     Unpacked high clamp to set to.
     */
    public void setClampsUnpacked(double low, double high) {
        // Values are truncated before packing, so 12.9 is packed as 12.
        clampLow = packing.safePack((int)low);
        clampHigh = packing.safePack((int)high);
        pcSupport.firePropertyChange(CLAMPS_PROPERTY, null, null);
    }

    /**
     *  Set whether the image is supposed to be inverted or not.  This
     *  value is only for storing the information...  The GUI is
     *  responsible for rendering the image in an inverted fashion if
     *  isInvert() returns true.
     *
     *  @param inv      Set to true if the image is inverted, false
     *                  otherwise.
     */
    public void setInvert(boolean inv) {
        // The old value is the effective one, including the ROOT fallback, so no event fires when
        // inv matches what isInvert() already returned. After this call the instance no longer
        // follows ROOT.
        boolean oldInvert = ROOT.invert.booleanValue();
        if(invert != null)
            oldInvert = invert.booleanValue();

        invert = (inv ? Boolean.TRUE : Boolean.FALSE);
        pcSupport.firePropertyChange(INVERT_CHANGED_PROPERTY, oldInvert, inv);
    }

    /**
     *  Get the maximum display clamp.
     *
     *  @return     The packed maximum allowable display clamp value.
     */
    public double getMaxClamp() { return maxClamp; }

    /**
     *  Get the minumum display clamp.
     *
     *  @return     The minimum display clamp value.
     */
    public double getMinClamp() { return minClamp; }

    /**
     *  Get the saturation level (packed value).
     *
     *  @return     The packed value for the display maximum.
     */
    public double getSaturation() {
        return saturation;
    }

    /**
     *  Get the ColorLookup used to render the image.
     *
     *  @return     The ColorLookup used to convert image intensities
     *              into colors.
     */
    public ColorLookup getColorLookup() {
        return colorLookup;
    }

    /**
     *  This returns a basic string representation of this
     *  object.
     */
    public String toString() {
        StringBuffer b = new StringBuffer("DisplayProperties: [");

        b.append("meanInt = " + meanIntensity);
        b.append(" sd = " + stdDev);
        b.append(" sat = " + saturation);
        b.append(" lowClamp = " + clampLow);
        b.append(" highClamp = " + clampHigh);
        b.append("] (All values are packed except for standard deviation and mean intensity)");


        return b.toString();
    }

    ///////////////////////////////////////////////////////
    //                                                   //
    // Listener registration: the following methods let  //
    // listeners be notified of changes to the display   //
    // properties.  Each one passes along the            //
    // equivalent call to pcSupport.                     //
    //                                                   //
    ///////////////////////////////////////////////////////
    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcSupport.addPropertyChangeListener(l);
    }
    public void addPropertyChangeListener(String prop, PropertyChangeListener l) {
        pcSupport.addPropertyChangeListener(prop, l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcSupport.removePropertyChangeListener(l);
    }
    public void removePropertyChangeListener(String prop, PropertyChangeListener l) {
        pcSupport.removePropertyChangeListener(prop, l);
    }
}
