package rentarel.ssi.corex.singlextal;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import rentarel.ssi.core.Status;
import rentarel.ssi.corex.instr.Axis;
import rentarel.ssi.corex.instr.AxisPosition;
import rentarel.ssi.corex.instr.Choices;
import rentarel.ssi.corex.instr.DefaultGonioState;
import rentarel.ssi.corex.instr.GonioConfig;
import rentarel.ssi.corex.instr.GonioState;
import rentarel.ssi.corex.instr.GonioType;
import rentarel.ssi.corex.instr.Validator;

/**
 * @job is to describe a collection of scans for a particular rotation axis along with other properties relating to
 *      these scans like image number start and exposure time.
 */
public final class Scan
{
    private static long INST_NUM = 0;


    public final static String ROT_AXIS_PROPERTY = "rotAxis";

    public final static String IMAGE_WIDTH_PROPERTY = "imageWidth";

    public final static String IMAGE_STEP_PROPERTY = "imageStep";
    
    public final static String START_ANGLE_PROPERTY = "startAngle";
    
    public final static String END_ANGLE_PROPERTY = "endAngle";

    public final static String EXP_TIME_PROPERTY = "expTime";

    public final static String SCAN_TEMPLATE_PROPERTY = "scanTemplate";

    public final static String NUM_IMAGES_PROPERTY = "numberImages";

    public final static String START_IMAGE_NUMBER_PROPERTY = "startImageNumber";

    public final static String GONIO_POS_PROPERTY_INFIX = "GonioPos";


    private final static Logger LOGGER = Logger.getLogger(Scan.class);


    private final static BigDecimal ZERO = new BigDecimal("0");
    private final static AxisPosition AXIS_ZERO = new AxisPosition(ZERO);


    private final static ScanTemplate DEFAULT_TEMPLATE =
        ScanTemplate.createFromTemplate("Image????.img");
    
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    
    private GonioState startCrysGonio = null, endCrysGonio = null;


    private final Map goniometers = new HashMap();

    
    private final Map values = new HashMap();

    
    private final Map validators = new HashMap();


    private Thread notifyingListeners = null;


    private final Object notifyingLock = new Object();


    /**
     * This number appears only in the mutation-guard messages, where it identifies the scan.
     */
    private final long instanceNumber = INST_NUM++;


    private final Map adapters = new HashMap();

    
    /**
     * One adapter serves every GonioPos name. The helpers derive the gonio and axis from the
     * property name each time.
     */
    private final PropertyAdapter axisAdapter = new PropertyAdapter()
    {
        public Object getProperty(String property, Scan scan)
        {
            return getGonioPos(property, scan);
        }


        public String getPropertyValid(String property, Object newValue, Scan scan)
        {
            return getGonioPosValid(property, newValue, scan);
        }


        public void setPropertyInScan(String property, Object newValue, Scan scan)
        {
            setGonioPos(property, newValue, scan);
        }
    };


    /**
     * Constructor with the given crystal and detector goniometer configs, using default positions.
     * 
     * @param crysConfig   the crystal goniometer config (used for both start and end states)
     * @param detConfig    the detector goniometer config
     */
    public Scan(GonioConfig crysConfig, GonioConfig detConfig)
    {
        // The default scan rotates about the first moveable crystal axis with width 0.5, exposure
        // 10 and first image 1. The config must have at least one moveable axis, or indexing
        // throws. Start and end states both come from the crystal config.
        this(
            DefaultGonioState.createWithDefaultValues(crysConfig, null),
            DefaultGonioState.createWithDefaultValues(crysConfig, null),
            DefaultGonioState.createWithDefaultValues(detConfig, null),
            crysConfig.getMoveableAxes()[0],
            new BigDecimal("0.5"),
            new BigDecimal(10),
            new Integer(1),
            DEFAULT_TEMPLATE);

        // With width 0.5 this places the end one image past the start, which gives one image. It
        // runs after validators are installed, so the end is validated.
        setEndAngle(getStartAngle().add(new BigDecimal("0.5")));
    }


    /**
     * Full Constructor
     * 
     * @param start            the start crystal goniometer state
     * @param end              the end crystal goniometer state
     * @param det              the detector goniometer state
     * @param rotAxis          the rotation axis
     * @param imageWidth       the image width (also used as the image step)
     * @param expTime          the exposure time
     * @param imageStartNumber the start image number
     * @param template         the scan template
     */
    public Scan(
        GonioState start, GonioState end, GonioState det,
        Axis rotAxis, BigDecimal imageWidth, 
        BigDecimal expTime, Integer imageStartNumber,
        ScanTemplate template)
    {
        startCrysGonio = start;
        endCrysGonio = end;
        goniometers.put(GonioType.CRYSTAL, start);
        goniometers.put(GonioType.DETECTOR, det);
        
        start.addPropertyChangeListener(
            new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent evt)
                {
                    // This keeps every non-rotation crystal axis of the end state equal to the
                    // start state. Only the rotation axis differs between start and end. The
                    // rotation axis is looked up at event time, so it follows setRotAxis.
                    if (!evt.getPropertyName().equals(getRotAxis().getName()))
                    {
                        Axis  end_axis = endCrysGonio.getGonioConfig().getAxis(evt.getPropertyName());
                        endCrysGonio.setPosition(end_axis, (AxisPosition)evt.getNewValue());
                    }
                }
            }
        );
        
        values.put(ROT_AXIS_PROPERTY, rotAxis);
        values.put(IMAGE_WIDTH_PROPERTY, imageWidth);
        values.put(IMAGE_STEP_PROPERTY, imageWidth);
        values.put(EXP_TIME_PROPERTY, expTime);
        values.put(SCAN_TEMPLATE_PROPERTY, template);
        values.put(START_IMAGE_NUMBER_PROPERTY, imageStartNumber);

        initValidators();
        initAdapters();
    }

    
    /**
     * Copy Constructor
     * 
     * @param existingScan     a scan to copy
     */
    public Scan(Scan existingScan)
    {
        // The maps are copied entry by entry, so values are shared with the original scan. The
        // adapters can be shared because each call receives the scan it acts on.
        values.putAll(existingScan.values);
        validators.putAll(existingScan.validators);
        adapters.putAll(existingScan.adapters);
        
        // Gonio states are copied so that moving axes on the copy leaves the original alone.
        startCrysGonio = new DefaultGonioState(existingScan.startCrysGonio);
        endCrysGonio = new DefaultGonioState(existingScan.endCrysGonio);
        
        goniometers.put(GonioType.CRYSTAL, startCrysGonio);
        goniometers.put(GonioType.DETECTOR, new DefaultGonioState(existingScan.getDetGonio()));

        startCrysGonio.addPropertyChangeListener(
            new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent evt)
                {
                    if (!evt.getPropertyName().equals(getRotAxis().getName()))
                    {
                        Axis  end_axis = endCrysGonio.getGonioConfig().getAxis(evt.getPropertyName());
                        endCrysGonio.setPosition(end_axis, (AxisPosition)evt.getNewValue());
                    }
                }
            });
    }

    
    private void initAdapters()
    {
        Axis[] axes;
        
        axes = getCrysGonio().getGonioConfig().getMoveableAxes();
        for (int i = 0; i < axes.length; i++)
        {
            adapters.put(getPropertyName(GonioType.CRYSTAL, axes[i]), axisAdapter);
        }
        
        axes = getDetGonio().getGonioConfig().getMoveableAxes();
        for (int i = 0; i < axes.length; i++)
        {
            adapters.put(getPropertyName(GonioType.DETECTOR, axes[i]), axisAdapter);
        }
        
        // Gonio axis changes are re-fired as this scan's GonioPos properties, so scan listeners
        // see axis moves made directly on a gonio state.
        getCrysGonio().addPropertyChangeListener(
            new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent evt)
                {
                    final Axis    axis = getCrysGonio().getGonioConfig().getAxis(evt.getPropertyName());
                    final String name = getPropertyName(GonioType.CRYSTAL, axis);
                    firePropertyChange(name, evt.getOldValue(), evt.getNewValue());
                }
            });
        getDetGonio().addPropertyChangeListener(
            new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent evt)
                {
                    final Axis    axis = getDetGonio().getGonioConfig().getAxis(evt.getPropertyName());
                    final String name = getPropertyName(GonioType.DETECTOR, axis);
                    firePropertyChange(name, evt.getOldValue(), evt.getNewValue());
                }
            });
    }
    

    private void initValidators()
    {
        putValidator(ROT_AXIS_PROPERTY, rotAxisValidator);
        putValidator(IMAGE_WIDTH_PROPERTY, imageWidthValidator);
        putValidator(IMAGE_STEP_PROPERTY, imageStepValidator);
        putValidator(START_ANGLE_PROPERTY, startAngleValidator);
        putValidator(END_ANGLE_PROPERTY, endAngleValidator);
        putValidator(NUM_IMAGES_PROPERTY, numImagesValidator);
        putValidator(START_IMAGE_NUMBER_PROPERTY, startImageNumberValidator);
        putValidator(EXP_TIME_PROPERTY, expTimeValidator);
        putValidator(SCAN_TEMPLATE_PROPERTY, scanTemplateValidator);
    }
    
    
    /**
     * Returns the goniometer state property name the given axis of the given type.
     * 
     * @return Returns the name of the property associated with the given axis under the given goniometer.
     */
    public static String getPropertyName(GonioType type, Axis axis)
    {
        // Names are the type text, then "GonioPos", then the axis name. getGonioState recovers the
        // type from the text before the infix with GonioType.valueOf, so the type text must
        // round-trip through valueOf.
        return type.toString()  +  GONIO_POS_PROPERTY_INFIX
               +  axis.getName();
    }
    
    
    /**
     * Extracts the axis name from the goniometer state property name of the given axis of the given type. See
     * getPropertyName().
     * 
     * @return Returns the axis name associated with the given goniometer state property name.
     */
    public static String getAxisNameFromPropertyName(String propName)
    {
        // The name must contain the infix. The axis name is everything after its first occurrence.
        int  ndx = propName.indexOf(GONIO_POS_PROPERTY_INFIX);
        return propName.substring(ndx+GONIO_POS_PROPERTY_INFIX.length());
    }


    /**
     * Associates the given validator with the given property name. Any previously associated validator is returned (or
     * null if there are none).
     */
    public Object putValidator(String propertyName, Validator validator)
    {
        return validators.put(propertyName, validator);
    }


    /**
     * Returns the validator associated with the given property or null if the property has no validator.
     */
    public Validator getValidator(String propertyName)
    {
        return (Validator)validators.get(propertyName);
    }

   
    /**
     * Returns the value of the property with the given name or null if the property is not set. Besides the
     * *_PROPERTY names, goniometer positions can be specified as well. They are available as the goniometer type
     * followed by GONIO_POS_PROPERTY_INFIX and the axis name (see getPropertyName()).
     */
    public Object getProperty(String propertyName)
    {
        final Object      value;
        
        // Adapter-backed GonioPos names take precedence. Start angle, end angle and number of
        // images are not kept in values. They are read live from the crystal gonio states.
        if (adapters.containsKey(propertyName))
        {
            final PropertyAdapter adapter = (PropertyAdapter)adapters.get(propertyName);
            
            value = adapter.getProperty(propertyName, this);
        }
        else if (propertyName.equals(START_ANGLE_PROPERTY))
        {
            AxisPosition   pos;
            // The crystal gonio returned by getCrysGonio is this start state, so a CRYSTAL
            // GonioPos name for the rotation axis reads the start angle.
            pos = startCrysGonio.getPosition(getRotAxis());
            value = pos.getPosition();
        }
        else if (propertyName.equals(END_ANGLE_PROPERTY))
        {
            AxisPosition   pos;
            pos = endCrysGonio.getPosition(getRotAxis());
            value = pos.getPosition();
        }
        else if (propertyName.equals(NUM_IMAGES_PROPERTY))
        {
            value = getNumImages();
        }
        else
        {
            value = values.get(propertyName);
        }
        
        return value;
    }
    
    
    /**
     * Return the crystal GonioState object.
     * 
     * @return the crystal GonioState object.
     */
    public GonioState getCrysGonio()
    {
        return ((GonioState)goniometers.get(GonioType.CRYSTAL));
    }


    /**
     * Return the detector GonioState object.
     * 
     * @return the detector GonioState object.
     */
    public GonioState getDetGonio()
    {
        return ((GonioState)goniometers.get(GonioType.DETECTOR));
    }


    /**
     * Returns the GonioState appropriate for the given GonioType.
     * 
     * @param type
     *        the type of goniometer
     * @return the GonioState appropriate for the given GonioType
     */
    public GonioState getGonio(GonioType type)
    {
        final GonioState    gonio = ((GonioState)goniometers.get(type));
        
        // Only CRYSTAL and DETECTOR states are stored. Any other type throws
        // IllegalArgumentException.
        if (gonio == null)
        {
            throw new IllegalArgumentException("Unknown goniometer type: "  +  type);
        }
        
        return gonio;
    }
    
    
    /*************************************************************************
      Accessors
     ************************************************************************/
    /**
     * Returns the ROT_AXIS_PROPERTY value
     * 
     * @return the ROT_AXIS_PROPERTY value
     */
    public Axis getRotAxis()
    {
        return (Axis) getProperty(ROT_AXIS_PROPERTY);
    }


    /**
     * Returns the IMAGE_WIDTH_PROPERTY value
     * 
     * @return the IMAGE_WIDTH_PROPERTY value
     */
    public BigDecimal getImageWidth()
    {
        return getValueDouble(IMAGE_WIDTH_PROPERTY);
    }


    /**
     * Returns the IMAGE_STEP_PROPERTY value
     * 
     * @return the IMAGE_STEP_PROPERTY value
     */
    public BigDecimal getImageStep()
    {
        return getValueDouble(IMAGE_STEP_PROPERTY);
    }
    
    /**
     * @return the START_ANGLE_PROPERTY value
     */
    public BigDecimal getStartAngle()
    {
        return getValueDouble(START_ANGLE_PROPERTY);
    }
	
    /**
     * @return the angle for the given imageNumber
     * 		(Note: This does not correspond to the the goniometer position. Use getGonio(...) for this.)
     */
    public BigDecimal getAngle(int imageNumber)
    {
    	// Angles advance by the image step from the start image. Start image 1, start 10, step
    	// 0.5 puts image 5 at 10 + 0.5 * 4 = 12.
    	int n = imageNumber - getStartImageNumber().intValue();
    	
    	return getStartAngle().add(getImageStep().multiply(new BigDecimal(n)));
    }
	
    
    /**
     * @return the END_ANGLE_PROPERTY value
     */
    public BigDecimal getEndAngle()
    {
        return getValueDouble(END_ANGLE_PROPERTY);
    }


    /**
     * Returns the EXP_TIME_PROPERTY value
     * 
     * @return the EXP_TIME_PROPERTY value
     */
    public BigDecimal getExpTime()
    {
        return getValueDouble(EXP_TIME_PROPERTY);
    }


    /**
     * Returns the SCAN_TEMPLATE_PROPERTY value
     * 
     * @return the SCAN_TEMPLATE_PROPERTY value
     */
    public ScanTemplate getTemplate()
    {
        return (ScanTemplate) getProperty(SCAN_TEMPLATE_PROPERTY);
    }

	
    /**
     * Returns the START_IMAGE_NUMBER_PROPERTY value
     * 
     * @return the START_IMAGE_NUMBER_PROPERTY value
     */
    public Integer getStartImageNumber()
    {
        return getValueInteger(START_IMAGE_NUMBER_PROPERTY);
    }

	
    /**
     * @return the NUM_IMAGES_PROPERTY value
     */
    public Integer getNumImages()
    {
        // The count is derived from the rotation-axis angles, never stored. When end equals start,
        // a zero width gives 1 and any other width gives 0. Otherwise it is the number of images
        // that fit between the angles.
        int  n;
    	
        if (getEndAngle().subtract(getStartAngle()).compareTo(ZERO) == 0)
        {
            if (getImageWidth().compareTo(ZERO) == 0)
            {
                n = 1;
            }
            else
            {
                n = 0;
            }
        }
        else
        if (getImageWidth().compareTo(getImageStep()) == 0)
        {
            // With width equal to step the count is range / width; start 0, end 5, width 0.5 gives
            // 10. ROUND_UNNECESSARY throws ArithmeticException unless the range is an exact
            // multiple of the width. The end angle validator keeps it on such a boundary.
            n = getEndAngle().subtract(getStartAngle()).divide(getImageWidth(), 0, BigDecimal.ROUND_UNNECESSARY).intValue();
        }
        else
        {
            // With width and step different, each image after the first adds one step: (range -
            // width) / step + 1. Start 0, end 7, width 1, step 2 gives (7 - 0 - 1) / 2 + 1 = 4.
            // This also throws ArithmeticException if the end is off a boundary.
            n = getEndAngle().subtract(getStartAngle())
                    .subtract(getImageWidth())
                    .divide(getImageStep(), 0, BigDecimal.ROUND_UNNECESSARY).add(new BigDecimal(1))
                    .intValue();
        }
        return new Integer(n);
    }

        
    /**
     * Returns null (the value is valid or the property has no validator) or a description of why newValue
     * is invalid for the given property.
     */
    public String getPropertyValid(String property, Object newValue)
    {
        String  result = null;
        
        // Adapter names are checked by their gonio state. Other properties without a validator are
        // reported valid (null).
        if (adapters.containsKey(property))
        {
            final PropertyAdapter adapter;
                    
            adapter = (PropertyAdapter)adapters.get(property);
            result = adapter.getPropertyValid(property, newValue, this);
        }
        else
        {
            if (validators.containsKey(property))
            {
                Validator validator = (Validator)validators.get(property);
                    
                result = validator.getValid(newValue, this);
            }
        }
        
        return result;
    }
    
    /**
     * @return null (isValid) or a description of why this rot axis is invalid
     */
    public String getRotAxisValid(Axis newAxis)
    {
        return getPropertyValid(ROT_AXIS_PROPERTY, newAxis);
    }

    /**
     * @return null (isValid) or a description of why this image width is invalid
     */
    public String getImageWidthValid(Object image_width)
    {
        return getPropertyValid(IMAGE_WIDTH_PROPERTY, image_width);
    }

    /**
     * @return null (isValid) or a description of why this image step is invalid
     */
    public String getImageStepValid(Object image_step)
    {
        return getPropertyValid(IMAGE_STEP_PROPERTY, image_step);
    }
    

    /**
     * @return null (isValid) or a description of why this startAngle is invalid
     */
    public String getStartAngleValid(Object startAngle)
    {
        return getPropertyValid(START_ANGLE_PROPERTY, startAngle);
    }

    
    /**
     * @return null (isValid) or a description of why this endAngle is invalid
     */
    public String getEndAngleValid(Object endAngle)
    {
        return getPropertyValid(END_ANGLE_PROPERTY, endAngle);
    }


    /**
     * @return null (isValid) or a description of why this num_images is invalid
     */
    public String getNumImagesValid(Object num_images)
    {
        return getPropertyValid(NUM_IMAGES_PROPERTY, num_images);
    }


    /**
     * @return null (isValid) or a description of why this start image number is invalid
     */
    public String getStartImageNumberValid(Object imgNumber)
    {
        return getPropertyValid(START_IMAGE_NUMBER_PROPERTY, imgNumber);
    }

    
    /**
     * @return null (isValid) or a description of why this exp_time is invalid
     */
    public String getExpTimeValid(Object exp_time)
    {
        return getPropertyValid(EXP_TIME_PROPERTY, exp_time);
    }

    
    /*************************************************************************
      Mutators
     ************************************************************************/
    public void setAll(Scan otherScan)
    {
        // Each value goes through setProperty, so it is validated and fires events as if a user
        // set it. Failures are reported through Status instead of aborting the copy.
        for (Iterator iter = otherScan.values.keySet().iterator(); iter.hasNext();)
        {
            Object    key = iter.next();
            Object    val = otherScan.values.get(key);
            
            try
            {
                setProperty(key.toString(), val);
            }
            catch (IllegalArgumentException e)
            {
                Status.dispatchMessage(e.getMessage());
            }
        }
        
        // Crystal axes are matched by name, so the other scan may use a different config. Axes
        // this config lacks are reported and skipped.
        GonioState  oCrysBegin = otherScan.startCrysGonio, oCrysEnd = otherScan.endCrysGonio;
        GonioConfig oCrysC = oCrysBegin.getGonioConfig(), myCrysC = startCrysGonio.getGonioConfig();
        Axis[]      axes = oCrysC.getAxes();
        for (int j = 0; j < axes.length; j++)
        {
            String    axisName = axes[j].getName();
            Axis      myAxis = myCrysC.getAxis(axisName);
            
            if (myAxis == null)
            {
                Status.dispatchMessage("Axis " + axisName + " doesn't exist");
            }
            else
            {
                try
                {
                    startCrysGonio.setPosition(myAxis, oCrysBegin.getPosition(axes[j]));
                }
                catch (IllegalArgumentException e)
                {
                    Status.dispatchMessage(e.getMessage());
                }
                
                try
                {
                    endCrysGonio.setPosition(myAxis, oCrysEnd.getPosition(axes[j]));
                }
                catch (IllegalArgumentException e)
                {
                    Status.dispatchMessage(e.getMessage());
                }
            }
        }
        
        try
        {
            // The start and end angles are re-applied through the setters. The end is then checked
            // against this scan's width and step, and the number-of-images event fires.
            setStartAngle(otherScan.getStartAngle());
            setEndAngle(otherScan.getEndAngle());
        }
        catch (IllegalArgumentException e)
        {
            Status.dispatchMessage(e.getMessage());
        }

        GonioState  myDetC, oDetC;
        
        myDetC = (GonioState)goniometers.get(GonioType.DETECTOR);
        oDetC  = (GonioState)otherScan.goniometers.get(GonioType.DETECTOR);

        GonioConfig oDetConfig = oDetC.getGonioConfig(), myDetConfig = myDetC.getGonioConfig();
        Axis[]      det_axes = oDetConfig.getAxes();
        for (int j = 0; j < det_axes.length; j++)
        {
            String    axisName = det_axes[j].getName();
            Axis      myAxis = myDetConfig.getAxis(axisName);

            if (myAxis == null)
            {
                Status.dispatchMessage("Axis " + axisName + " doesn't exist");
                continue;
            }
            try
            {
                myDetC.setPosition(myAxis, oDetC.getPosition(det_axes[j]));
            }
            catch (IllegalArgumentException e)
            {
                Status.dispatchMessage(e.getMessage());
            }
        }
        try
        {
            // Distance and 2-theta are copied here, after the axis loop, through their own
            // accessors.
            myDetC.setPosition(myDetC.getDistance(), oDetC.getDistancePos());
        }
        catch (IllegalArgumentException e)
        {
            Status.dispatchMessage(e.getMessage());
        }
        try
        {
            myDetC.setPosition(myDetC.get2Theta(), oDetC.get2ThetaPos());
        }
        catch (IllegalArgumentException e)
        {
            Status.dispatchMessage(e.getMessage());
        }
    }

    
    /**
     * Sets the value of the given property. See getProperty for more information about available property names.
     */
    public void setProperty(String propertyName, Object value)
    {
        if (adapters.containsKey(propertyName))
        {
            final PropertyAdapter   adapter;
            final Object            oldValue;
            
            adapter = (PropertyAdapter)adapters.get(propertyName);
            
            oldValue = adapter.getProperty(propertyName, this);
            adapter.setPropertyInScan(propertyName, value, this);
            firePropertyChange(propertyName, oldValue, value);
        }
        else
        if (propertyName.equals(IMAGE_WIDTH_PROPERTY))
        {
            setImageWidth(value);
        }
        else
        if (propertyName.equals(IMAGE_STEP_PROPERTY))
        {
            setImageStep(value);
        }
        else
        if (propertyName.equals(START_ANGLE_PROPERTY))
        {
            setStartAngle(value);
        }
        else
        if (propertyName.equals(END_ANGLE_PROPERTY))
        {
            setEndAngle(value);
        }
        else
        if (propertyName.equals(NUM_IMAGES_PROPERTY))
        {
            setNumImages(value);
        }
        else
        if (propertyName.equals(ROT_AXIS_PROPERTY))
        {
            setRotAxis((Axis) value);
        }
        else
        {
            setPropertyImpl(propertyName, value);
        }
    }

    
    private void setPropertyImpl(String property, Object value)
    {
    	synchronized(notifyingLock)
    	{
    		if (notifyingListeners != null)
    		{
    			throw new IllegalStateException("Attempt to mutate in notification: " +
    					"cur = ["+Thread.currentThread().getName()+"]  notifying = ["+notifyingListeners.getName()+"]" +
    					"  scan="+instanceNumber);
    		}
    	}

        Object  oldValue = values.get(property);
        
        //Validate the new value before accepting it
        if (oldValue == null || !oldValue.equals(value))
        {
            // Validation runs only when the value actually changes, so re-setting the current
            // value always succeeds. A null value removes the key, and getProperty then returns
            // null for it.
            if (validators.containsKey(property))
            {
                Validator   validator = (Validator) validators.get(property);
                String      invalidMsg = validator.getValid(value, this);
                
                if (invalidMsg != null)
                {
                    throw new IllegalArgumentException(invalidMsg);
                }
            }
            if (value != null)
            {
                values.put(property, value);
            }
            else
            {
                values.remove(property);
            }
            
            firePropertyChange(property, oldValue, value);
        }
        //Fire a property change even if the new value equals the old
        else
        {
            // PropertyChangeSupport drops events whose old and new values are equal and non-null.
            // This re-fire therefore reaches listeners only when both values are null.
            firePropertyChange(property, oldValue, value);
        }
    }
	

    /**
     * Sets the ROT_AXIS_PROPERTY value
     * 
     * @param rotAxis
     *        The new ROT_AXIS_PROPERTY value.
     */
    public void setRotAxis(Axis rotAxis)
    {
        getRotAxis();
        BigDecimal start_angle = getStartAngle();
        BigDecimal end_angle = getEndAngle();

    	// The old angles are read before the axis switch, because start and end angles are read
    	// from whichever axis is current. The switch goes first so that the new axis counts as the
    	// rotation axis. Otherwise the start-gonio listener would copy the start angle onto the
    	// end gonio.
    	setPropertyImpl(ROT_AXIS_PROPERTY, rotAxis);
    	
        //Set the start angle for the new axis
        if (getPropertyValid(START_ANGLE_PROPERTY, start_angle) == null)
        {
            // The old start angle carries over to the new axis only if that axis allows it.
            // Otherwise the new axis keeps its position, and the event reports the angle change to
            // listeners.
            startCrysGonio.setPosition(rotAxis, new AxisPosition(start_angle));
        }
        else
        {
        	firePropertyChange(START_ANGLE_PROPERTY, start_angle, getStartAngle());
        }

        //Set the end angle for the new axis
        if (getPropertyValid(END_ANGLE_PROPERTY, end_angle) == null)
        {
            endCrysGonio.setPosition(rotAxis, new AxisPosition(end_angle));
        }
        else
        {
            firePropertyChange(END_ANGLE_PROPERTY, end_angle, getEndAngle());
        }
    }
    
    
    /**
     * Sets the IMAGE_WIDTH_PROPERTY value
     * 
     * @param image_width
     *        The new IMAGE_WIDTH_PROPERTY value.
     */
    public void setImageWidth(Object image_width)
    {
        Integer oldNum = getNumImages();
        
        // The width is validated against the current step before the step is overwritten. Setting
        // the width always resets the step to match it.
        setPropertyImpl(IMAGE_WIDTH_PROPERTY, image_width);

        //Make the imageStep the same by default
        setPropertyImpl(IMAGE_STEP_PROPERTY, image_width);

        adjustEndAngle();
        firePropertyChange(NUM_IMAGES_PROPERTY, oldNum, getNumImages());
    }

    
    /**
     * Sets the IMAGE_STEP_PROPERTY value
     * 
     * @param image_step
     *        The new IMAGE_STEP_PROPERTY value.
     */
    public void setImageStep(Object image_step)
    {
        Integer oldNum = getNumImages();
        
        setPropertyImpl(IMAGE_STEP_PROPERTY, image_step);

        adjustEndAngle();
        firePropertyChange(NUM_IMAGES_PROPERTY, oldNum, getNumImages());
    }

    
    /**
     * @param newStart the new start angle
     */
    public void setStartAngle(Object newStart)
    {
        synchronized(notifyingLock)
        {
            if (notifyingListeners != null)
            {
                throw new IllegalStateException("Attempt to mutate in notification: " +
                        "cur = ["+Thread.currentThread().getName()+"]  notifying = ["+notifyingListeners.getName()+"]" +
                        "  scan="+instanceNumber);
            }
        }
    	
        // The start is stored on the rotation axis of the start gonio rather than in values. The
        // equality short-cut uses equals, so a String or a BigDecimal of different scale (0.5 vs
        // 0.50) never matches, and the value is revalidated.
        if (startCrysGonio.getPosition(getRotAxis()).isKnown() &&
            newStart.equals(startCrysGonio.getPosition(getRotAxis()).getPosition()))
        {
            return;
        }
        
        String validationError = getStartAngleValid(newStart);
        
        if (validationError != null)
        {
            throw new IllegalArgumentException(validationError);
        }
        
        Integer          oldNum = getNumImages();
        BigDecimal    oldVal = getStartAngle();
        
        // The value is converted through its text, so any Number or numeric String is accepted.
        // Text that does not parse throws NumberFormatException.
        startCrysGonio.setPosition(getRotAxis(), new AxisPosition(new BigDecimal(newStart.toString())));

        firePropertyChange(START_ANGLE_PROPERTY, oldVal, newStart);

        // Moving the start can push the end off an image boundary. The end is re-snapped before
        // the count event, so listeners see the final number of images.
        adjustEndAngle();
        
        firePropertyChange(NUM_IMAGES_PROPERTY, oldNum, getNumImages());
    }

	
    /**
     * @param end
     */
    public void setEndAngle(Object end)
    {
        // The equality test never matches a String, because getEndAngle returns a BigDecimal.
        // String input therefore always goes on to validation.
        if (end.equals(getEndAngle()))
        {
            return;
        }

        Integer oldNum = getNumImages();
        
        setEndAngleInternal(end);

        firePropertyChange(NUM_IMAGES_PROPERTY, oldNum, getNumImages());
    }

	
    /**
     * @param num
     */
    public void setNumImages(Object num)
    {
    	String validationError = getNumImagesValid(num);
    	
    	if (validationError != null)
    	{
    		throw new IllegalArgumentException(validationError);
    	}
    	
    	BigDecimal  numImages = new BigDecimal(num.toString());
        BigDecimal      start_angle = getStartAngle();
    	BigDecimal      img_width = getImageWidth();
    	BigDecimal      img_step = getImageStep();
    	
    	// end = start + step * (n - 1) + width, the inverse of getNumImages. Start 0, step 0.5,
    	// width 0.5, n = 10 gives 5.0.
    	BigDecimal      end_angle = start_angle.add( img_step.multiply(numImages.subtract(new BigDecimal(1))).
                                                     add(img_width) );
    	
        // Passed as a String, this skips both equality short-cuts, so the end is always validated
        // and set.
        setEndAngle(end_angle.toString());
    }
    
    
    
    private void setEndAngleInternal(Object end)
    {
        synchronized(notifyingLock)
        {
            if (notifyingListeners != null)
            {
                throw new IllegalStateException("Attempt to mutate in notification: " +
                        "cur = ["+Thread.currentThread().getName()+"]  notifying = ["+notifyingListeners.getName()+"]" +
                        "  scan="+instanceNumber);
            }
        }

        if (endCrysGonio.getPosition(getRotAxis()).isKnown() &&
            end.equals(endCrysGonio.getPosition(getRotAxis()).getPosition()))
        {
            return;
        }

		String validationError = getEndAngleValid(end);
		
		if (validationError != null)
		{
			throw new IllegalArgumentException(validationError);
		}

		BigDecimal  oldVal = getEndAngle();
		
        endCrysGonio.setPosition(getRotAxis(), new AxisPosition(new BigDecimal(end.toString())));

        firePropertyChange(END_ANGLE_PROPERTY, oldVal, end);
    }
	

    /**
     * @param startImageNumber
     */
    public void setStartImageNumber(Object startImageNumber)
    {
        setPropertyImpl(START_IMAGE_NUMBER_PROPERTY, startImageNumber);
    }


    /**
     * @param expTime
     */
    public void setExpTime(Object expTime)
    {
        setPropertyImpl(EXP_TIME_PROPERTY, expTime);
    }


    /**
     * @param template
     */
    public void setTemplate(ScanTemplate template)
    {
        setPropertyImpl(SCAN_TEMPLATE_PROPERTY, template);
    }


    /**
     * Add a listener for any property of this scan.
     */
    public void addPropertyChangeListener(PropertyChangeListener l)
    {
        pcs.addPropertyChangeListener(l);
    }


    /**
     * Add a listener for the named property of this scan.
     */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener l)
    {
        pcs.addPropertyChangeListener(propertyName, l);
    }


    /**
     * Remove the given listener for any property of this scan.
     */
    public void removePropertyChangeListener(PropertyChangeListener l)
    {
        pcs.removePropertyChangeListener(l);
    }


    /**
     * Remove the given listener for the named property of this scan.
     */
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener l)
    {
        pcs.removePropertyChangeListener(propertyName, l);
    }


    /**
     * Fire an event indicated the named property changed from the given old value to the given new value.
     */
    protected void firePropertyChange(String property, Object old, Object val)
    {
        //While listeners are notified, the setters reject attempts to mutate the scan.
        
    	synchronized(notifyingLock)
    	{
        	// While listeners run, setPropertyImpl, setStartAngle and setEndAngleInternal throw
        	// IllegalStateException. This applies to calls from any thread, including listeners
        	// that try to change this scan.
        	notifyingListeners = Thread.currentThread();
    	}
    		
    	try
		{
    		pcs.firePropertyChange(property, old, val);
		}
    	finally
		{
    		// The guard is cleared in finally, so a listener that throws does not leave the scan
    		// permanently rejecting changes.
    		synchronized(notifyingLock)
    		{
    			notifyingListeners = null;
    		}
		}
    }

    /**
     * This method should be called after the image width, image step or start angle changes to ensure that the
     * end angle is still valid.
     */
    private void adjustEndAngle()
    {
        // This runs after width, step or start change. A still-valid end is left untouched. An
        // invalid one is snapped to a boundary, bypassing setEndAngle's number-of-images event;
        // callers fire that event themselves.
        if (getEndAngleValid(getEndAngle()) != null)
        {
            //The current endAngle is no longer valid.

            BigDecimal start = getStartAngle();
            BigDecimal end = getEndAngle();
            BigDecimal img_width = getImageWidth();
            BigDecimal img_step = getImageStep();

            // With the start past the end, the end becomes start + width, giving one image. If
            // that position is not allowed, the end falls back to the start.
            if (start.compareTo(end) > 0)
            {
                BigDecimal test_end = start.add(img_width);
                
                if (getEndAngleValid(test_end) == null)
                {
                    setEndAngleInternal(test_end);
                }
                else
                {
                    //Image width too big for current start angle
                    setEndAngleInternal(start);
                }
            }
            else
            {
                // ROUND_DOWN truncates toward zero, so the end snaps to the last boundary not
                // beyond it. Start 0, end 5.3, width 1, step 1 gives (5.3 - 1 - 0) / 1 = 4.3,
                // truncated to 4, plus 1 = 5 images, with end 0 + 4 * 1 + 1 = 5.
                BigDecimal num = end.subtract(img_width).subtract(start).
                    divide(img_step, 0, BigDecimal.ROUND_DOWN).add(new BigDecimal(1));

                // A range shorter than one image can truncate to 0 images. Unless the range is
                // empty, this keeps at least one image. Start 0, end 0.3, width 2, step 1 gives
                // -1.7 to -1, plus 1 = 0, forced to 1, so the end becomes 2.
                if (num.equals(ZERO) && !end.equals(start))
                {
                    num = new BigDecimal(1);
                }

                setEndAngleInternal(start.add(num.subtract(new BigDecimal(1)).
                                              multiply(img_step)).add(img_width));
            }
        }  
    }

    private BigDecimal getValueDouble(String property)
    {
        final Object value = getProperty(property);
        final BigDecimal    result;
        
        if (value == null)
        {
            result = null;
        }
        else
        if (value instanceof BigDecimal)
        {
            result = (BigDecimal)value;
        }
        else
        if (value instanceof Double)
        {
            // new BigDecimal(double) keeps the exact binary value, so a Double 0.1 becomes
            // 0.1000000000000000055511151231257827… That value does not equal BigDecimal 0.1 and
            // will not divide exactly by a step.
            result = new BigDecimal(((Double) value).doubleValue());
        }
        else
        {
            // Any other type is parsed from its text. Non-numeric text throws
            // NumberFormatException.
            result = new BigDecimal(value.toString());
        }
        
        return result;
    }


    private Integer getValueInteger(String property)
    {
        final Object value = getProperty(property);
        final Integer    result;

        if (value == null)
        {
            result = null;
        }
        else
        if (value instanceof Integer)
        {
            result = (Integer)value;
        }
        else
        {
            // The text must be a plain integer; "1.0" throws NumberFormatException.
            result = new Integer(value.toString());
        }
        
        return result;
    }
    
    
    /**
     * Returns null or the goniometer state associated with the given name.
     */
    private static GonioState getGonioState(String name, Scan scan)
    {
        final GonioType   type;
        
        // Only names registered in adapters reach here, and all of them contain the infix.
        type = GonioType.valueOf(name.substring(0, name.indexOf(GONIO_POS_PROPERTY_INFIX)));
        if (type == null)
        {
            return null;
        }
        else
        {
            return scan.getGonio(type);
        }
    }
    

    /**
     * Returns null or the axis associated with the given name.
     */
    private static Axis getAxis(String name, GonioConfig config)
    {
        int  ndx = name.indexOf(GONIO_POS_PROPERTY_INFIX);
        return config.getAxis(name.substring(ndx+GONIO_POS_PROPERTY_INFIX.length()));
    }
        
    
    /**
     * Return a position object with value the value of the axis associated with the given name.
     */
    private static Object getGonioPos(String propName, Scan scan)
    {
        final GonioState  gonio = getGonioState(propName, scan);
        return gonio.getPosition(getAxis(propName, gonio.getGonioConfig()));
    }


    /**
     * Sets the value of the goniometer position property associated with the given axis name to the given value.
     * The value must be either an axis position object or a string that represents a number.
     */
    private static void setGonioPos(String propName, Object value, Scan scan)
    {
        final GonioState              gonio = getGonioState(propName, scan);
        final Axis                    axis = getAxis(propName, gonio.getGonioConfig());
        final AxisPosition  p = (value instanceof AxisPosition) ? (AxisPosition)value : new AxisPosition(value.toString());
        
        gonio.setPosition(axis, p);
    }


    /**
     * Returns null or a description of the problem with the proposed axis value for the given property name.
     * The value must be either an axis position object or a string that represents a number.
     */
    private static String getGonioPosValid(String propName, Object value, Scan scan)
    {
        final GonioState  gonio = getGonioState(propName, scan);
        final Axis        axis  = getAxis(propName, gonio.getGonioConfig());
        final AxisPosition    pos   = AxisPosition.valueOf(value);
        
        if (pos == null)
	    {
            return axis.getName() + " must be a number";
        }
        else
	    {
            return gonio.getPositionValid(axis, pos);
        }
    }
    
    
    /**
     * Tests for logical equivalence between two scan objects. Two Scans are equal if they are equal apart from
     * their rotation angles (see equalsMinusRotAngles()) and also have the same start angle, end angle and start
     * image number.
     */
    public boolean equals(Object obj)
    {
        if (!equalsMinusRotAngles(obj))
        {
            return false;
        }
        
        Scan    other = (Scan)obj;
        // BigDecimal.equals is scale-sensitive, so start angles of 5.0 and 5 make two scans
        // unequal.
        return getStartAngle().equals(other.getStartAngle()) && getEndAngle().equals(other.getEndAngle())
               && getStartImageNumber().equals(other.getStartImageNumber());
    }
    

    /**
     * Returns true if this scan is equal to the given scan, ignoring the start and
     * end positions associated with the rotation axis for this scan.
     */
    public boolean equalsMinusRotAngles(Object obj)
    {
        if (!(obj instanceof Scan))
        {
            return false;
        }
        
        Scan     other = (Scan) obj;
        
        // Sizes are compared before any keys are skipped. Both scans must therefore hold the same
        // number of entries, including a start image number.
        if (values.size() != other.values.size())
        {
            return false;
        }
        
        try 
    	{
            for (Iterator iter = values.entrySet().iterator(); iter.hasNext();)
        	{
            	Map.Entry entry = (Map.Entry) iter.next();
            	Object    key = entry.getKey();
            	Object    val;
            	
                if (key.equals(START_IMAGE_NUMBER_PROPERTY))
    			{
                    continue;
    			}

                if (key.equals(NUM_IMAGES_PROPERTY))
    			{
                    continue;
    			}

                val = entry.getValue();
            	
            	// A null entry matches only a key the other scan holds with a null value, not a
            	// missing key.
            	if (val == null)
            	{
            		if (other.values.get(key) == null && other.values.containsKey(key))
            		{
            			continue;
            		}
            		else
            		{
                        return false;
            		}
            	}
            	
            	if (!val.equals(other.values.get(key)))
            	{
                    return false;
            	}
        	}
    	}
        catch (ClassCastException ex)
    	{
            // A value whose equals throws is treated as a mismatch rather than propagated.
            return false;
    	}
        catch (NullPointerException ex)
    	{
            return false;
    	}

        GonioConfig oConfig = this.startCrysGonio.getGonioConfig();
        Axis[]      axes = oConfig.getAxes();

        for (int j = 0; j < axes.length; j++)
	    {
        	final Axis      axis = axes[j];
	    	
	    	// Only the start state is compared, because the listener keeps the end state's
	    	// non-rotation axes equal to it. The rotation axis is skipped because its angles
	    	// belong to equals().
	    	if (axis.equals(getRotAxis()))
	    	{
	    		continue;
	    	}
	    	
	        if (!startCrysGonio.getPosition(axis).equals(other.startCrysGonio.getPosition(axis)))
	        {
	            return false;
	        }
	    }

        // Detector equality is left to the GonioState implementation.
        return ((GonioState)goniometers.get(GonioType.DETECTOR)).
        				equals(((GonioState)other.goniometers.get(GonioType.DETECTOR)));
    }

	
    public String toString()
    {
    	int start = this.getStartImageNumber().intValue();
    	// The last image number is start + count - 1; start 1 with 10 images shows 1-10.
    	int end = start + getNumImages().intValue() - 1;
    	
        return "Scan = [template: " + this.getTemplate() + "" + ", imageNumbers: "
                + start + "-" + end + ", angles: " + getStartAngle() + " - " + getEndAngle() + "]";
    }


    /*************************************************************************
      Utility
     ************************************************************************/
    /**
     * Returns a set of names of the non-standard properties of this scan. These properties are represented entirely
     * by what is set (obviously...).
     */
    public Set getNonStandardPropertyNames()
    {
        final Set    names = new HashSet();
        
        names.add(ROT_AXIS_PROPERTY);
        names.add(IMAGE_WIDTH_PROPERTY);
        names.add(IMAGE_STEP_PROPERTY);
        names.add(START_ANGLE_PROPERTY);
        names.add(END_ANGLE_PROPERTY);
        names.add(EXP_TIME_PROPERTY);
        names.add(SCAN_TEMPLATE_PROPERTY);
        names.add(NUM_IMAGES_PROPERTY);
        names.add(START_IMAGE_NUMBER_PROPERTY);

        // These are keys held in values beyond the standard names. Start angle, end angle and
        // number of images never appear here, because they are never stored in values.
        final Set    allNames = new HashSet(values.keySet());
        
        allNames.removeAll(names);
        
        return allNames;
    }
    
    
    /*************************************************************************
      Internal Support
     ************************************************************************/
    private final static Validator rotAxisValidator = new Validator()
    {
        public String getValid(Object obj, Object owner)
        {
            // A wrong type throws, instead of returning a message. Only ROT-type axes of the
            // crystal config are accepted.
            if (!(obj instanceof Axis))
            {
                throw new IllegalArgumentException("value must be of type Axis");
            }

            Axis  axis = (Axis)obj;
            
            for (Iterator iter = getValidChoices(owner).iterator(); iter.hasNext();)
            {
                Object choice = iter.next();
                
                if (axis.equals(choice))
                {
                    return null;
                }
            }

            return "Rotation axis is not one of the valid axes";
        }

        
        public Choices getValidChoices(Object owner)
        {
            Scan          scan = (Scan) owner;
            GonioConfig   config = scan.startCrysGonio.getGonioConfig();
            return new Choices(config.getAxes(Axis.ROT));
        }
    };
    

    private final static Validator imageWidthValidator = new Validator.DoubleValidator("Image width")
    {
        public String getValid(BigDecimal width, Object owner)
        {
            if (width.compareTo(ZERO) <= 0)
            {
                return "Image width must be greater than zero";
            }

            Scan    scan = (Scan) owner;
            BigDecimal first = scan.getStartAngle();
            BigDecimal last;

            // The check is that the end of the first image (or, when step differs, first + step +
            // width) is a position the end gonio allows. Start 10, width 1 checks 11; with step 2
            // it checks 13.
            if (scan.getImageStep().compareTo(width) == 0)
            {
                last = first.add(width);
            }
            else
            {
                last = first.add(scan.getImageStep()).add(width);
            }

            //Check for validity of end position
            return scan.endCrysGonio.getPositionValid(scan.getRotAxis(), new AxisPosition(last));
        }
    };
    
    
    private final static Validator imageStepValidator = new Validator.DoubleValidator("Image step")
    {
        public String getValid(BigDecimal imgStep, Object owner)
        {
            if (imgStep.compareTo(ZERO) <= 0)
            {
                return "Image step must be greater than zero";
            }

            Scan   scan = (Scan) owner;
            BigDecimal    first = scan.getStartAngle();
            BigDecimal    last;

            // This mirrors the width check, using the current width.
            if (scan.getImageWidth().compareTo(imgStep) == 0)
            {
                last = first.add(imgStep);
            }
            else
            {
                last = first.add(imgStep).add(scan.getImageWidth());
            }

            // Check for validity of end position
            return scan.endCrysGonio.getPositionValid(scan.getRotAxis(), new AxisPosition(last));
        }
    };
    
    
    private final static Validator startAngleValidator = new Validator.DoubleValidator("Start angle")
    {
        public String getValid(BigDecimal start, Object owner)
        {
            Scan scan = (Scan) owner;

            return scan.startCrysGonio.getPositionValid(scan.getRotAxis(), new AxisPosition(start));
        }
    };
    
    
    private final static Validator endAngleValidator = new Validator.DoubleValidator("End angle")
    {
        public String getValid(BigDecimal end, Object owner)
        {
            String  errMsg = null;
            Scan    scan = (Scan) owner;


            // This rejects any end where end - start - width is not a whole number of steps. The
            // check runs before the start/end order check, so a misaligned end below the start
            // gets the suggestion message, not the order message. An end equal to the start passes
            // when the width is a whole number of steps.
            try
            {
                // Throws ArithmeticException if end does not fall on an image boundary
                end.subtract(scan.getStartAngle()).subtract(scan.getImageWidth()).divide(
                    scan.getImageStep(), 0, BigDecimal.ROUND_UNNECESSARY);

                if (scan.getStartAngle().compareTo(end) > 0)
    				errMsg = "End angle must be greater than start angle";
                else
                {
                    errMsg = scan.endCrysGonio.getPositionValid(scan.getRotAxis(), new AxisPosition(end));
                }
            }
            catch (ArithmeticException ex)
    		{
                // The message suggests the boundaries on either side of the rejected end. Boundary
                // i is start + i * step + width. Start 0, width 1, step 1, end 2.5 stops at i = 2
                // with next 3, and prev is 2.
                int  i;
                BigDecimal  prev = ZERO, nextEnd = ZERO;
                
                //Find the next imageStep point
                for (i = 0; i >= 0; i++)
                {
                    nextEnd = scan.getStartAngle().add(scan.getImageStep().multiply(new BigDecimal(i))).
                    			   add(scan.getImageWidth());
                    if (nextEnd.compareTo(end) > 0)
                    {
                        prev = scan.getStartAngle().add(scan.getImageStep().multiply(new BigDecimal(i-1))).
                        					add(scan.getImageWidth());

                        // At i = 0 the "previous" boundary can fall below the start when width <
                        // step. The two suggestions then become the first two boundaries instead.
                        // Start 0, width 0.5, step 1, end 0.2 suggests 0.5 and 1.5.
                        if (prev.compareTo(scan.getStartAngle()) < 0)
                        {
                            prev = nextEnd;
                            nextEnd = scan.getStartAngle().add(scan.getImageStep().multiply(new BigDecimal(i+1))).
                                                    add(scan.getImageWidth());
                        }
                        break;
                    }
                }
                
                errMsg = "\"End Angle\" is an illegal value."
                    + " ( Example: " + prev + " [deg]"
                    + " or " + nextEnd + " [deg]"
                    + " )";
    		}

            return errMsg;
        }
    };


    private final static Validator numImagesValidator = new Validator.IntegerValidator("Number of images")
    {
    	public String getValid(int n, Object owner)
    	{
        	Scan    scan = (Scan) owner;
        	String  errMsg = null;
    		
    		if (n < 1)
    		{
        		errMsg = "Number of images must be greater than zero";
    		}  		
    		else
    		{
            	BigDecimal  numImages = new BigDecimal(n);
            	BigDecimal  start = scan.getStartAngle();
            	BigDecimal  img_width = scan.getImageWidth();
            	// The end is built as in setNumImages, so the count is accepted only when that end
            	// passes the end angle validator.
            	BigDecimal  end = start.add(scan.getImageStep().multiply(numImages.subtract(new BigDecimal(1))).add(img_width));
        		
                errMsg = scan.getEndAngleValid(end);
        	}
            return errMsg;
    	}    		
    };
    
    
    private final static Validator startImageNumberValidator = new Validator.IntegerValidator("Start image number")
    {
    	public String getValid(int startImageNumber, Object owner)
    	{
    		String errMsg = null;
    		
    		// Image numbering starts at 1; 0 and negatives are rejected.
    		if (startImageNumber < 1)
    		{
        		errMsg = "Start image number must be greater than zero";
    		}
            return errMsg;
    	}
    };
    

    private final static Validator expTimeValidator = new Validator.DoubleValidator("Exposure time")
    {
    	public String getValid(BigDecimal expTime, Object owner)
    	{
    		String errMsg = null;
    		
    		if (expTime.signum() < 0)
    		{
        		errMsg = "Exposure time must be greater than or equal to zero";
    		}
            return errMsg;
    	}
    };
    

    private final static Validator scanTemplateValidator = new Validator()
    {
    	private final Choices choices = Choices.createInfinite("template????.img");
    	
        public String getValid(Object value, Object owner)
        {
            // Any ScanTemplate is accepted. Other types throw IllegalArgumentException.
            if (!(value instanceof ScanTemplate))
            {
                throw new IllegalArgumentException("value must be of type ScanTemplate");
            }

            return null;
        }


        public Choices getValidChoices(Object owner)
        {
            return choices;
        }
    };

    
    
    /**
     * This maps a property name to its own get, validate and set logic in place of the values map.
     */
    public interface PropertyAdapter
    {
        public Object getProperty(String propertyName, Scan scan);
        public void setPropertyInScan(String propertyName, Object value, Scan scan);
        public String getPropertyValid(String propertyName, Object value, Scan scan);
    }
}
