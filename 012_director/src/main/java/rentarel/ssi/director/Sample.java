/*
 * Holds one sample row whose property indexes come from SampleInfo. Static properties are kept in
 * a local array, while bean properties are parsed and written into the plugin bean. A value that
 * fails to parse is kept as a bad value together with its message, and while any bad value exists
 * the status reads as the first one's message. An optional SampleChangeListener is told about each
 * change and about shifts in the first bad value.
 */
package rentarel.ssi.director;

import java.util.Arrays;

import org.apache.log4j.Logger;

import rentarel.ssi.actor.robot.Position;
import rentarel.ssi.director.event.SampleChangeListener;

public  class Sample
{
   // Instance Variables
   private final JobType jobType;
   private final SampleInfo info;
   private final Object bean;
   /**
    * Sized to the static property count, while the bad-value arrays cover every property index.
    */
   private final Object [] properties;
   private final Object [] badValues;               // values that could not be parsed
   private final String [] badValueMessages;        // messages for any parsing errors
   /**
    * Lowest property index holding a bad value, or -1 when there is none; recomputed on each
    * setProperty.
    */
   private int firstBadValue = -1;
   private SampleChangeListener changeListener = null;

   private static final Logger LOGGER = Logger.getLogger(Sample.class);

   public Sample(JobType jobType, SampleChangeListener changeListener)
      throws Exception
   {
      this.jobType = jobType;
      info = jobType.getSampleInfo();
      this.changeListener = changeListener;
      properties = new Object[info.getStaticPropertyCount()];
      badValues = new Object[info.getPropertyCount()];
      Arrays.fill(badValues, null);
      badValueMessages = new String[info.getPropertyCount()];
      Arrays.fill(badValueMessages, null);
      bean = info.createBean();
      int activeIndex = info.getPropertyIndex(SampleInfo.ACTIVE);
      // When "active" is a static property it starts as false, so a new sample reports inactive.
      if (info.isStaticProperty(activeIndex))
         properties[activeIndex] = Boolean.FALSE;
   }

   public JobType getJobType()
   {
      return jobType;
   }

   public int getPropertyCount()
   {
      return info.getPropertyCount();
   }
   
   public String getPropertyName(int index)
   {
      return info.getPropertyName(index);
   }
   
   public Class getPropertyType(int index)
   {
      return info.getPropertyType(index);
   }
   
   public int getPropertyIndex(String name)
   {
      return info.getPropertyIndex(name);
   }

   public boolean hasBadValue()
   {
      return firstBadValue != -1;
   }
   
   public boolean isBadValue(int index)
   {
      if (!hasBadValue()) return false;
      // While any bad value exists, the status column also counts as bad, since getProperty shows
      // the error message there.
      if (index == info.getPropertyIndex(SampleInfo.STATUS))
         return true;
      return badValues[index] != null;
   }
   
   /**
    * Lookup order: a stored bad value first, then the static array, then the bean through
    * SampleInfo.
    */
   public Object getProperty(int index)
   {
      // See if we have a bad value for this property
      if (badValues[index] != null)
         return badValues[index];
      
      // Return our own properties if we have any, otherwise use the bean
      if (info.isStaticProperty(index))
      {
         // Example: if only index 6 holds a bad value, firstBadValue is 6 and the status returns
         // badValueMessages[6].
         if (index == info.getPropertyIndex(SampleInfo.STATUS) && firstBadValue != -1)
            return badValueMessages[firstBadValue];
         return properties[index];
      }
      else
         return info.getPropertyValue(this, index);
   }
   
   /**
    * Readiness is read before the change, so the listener learns whether it flipped.
    */
   public void setProperty(int index, Object value)
   { 
      // Record ready state
      boolean ready = isReady();
      
      // Update the property
      if (info.isStaticProperty(index))
      {
         // See if the property is unchanged
         if (value == null)
         {
            if (properties[index] == null) return;
         }
         else
         {
            if (value.equals(properties[index])) return;
         }
         properties[index] = value;
         // Reset any bad value for this property
         badValues[index] = null;
         badValueMessages[index] = null;
      }
      else
      {
         // See if the property is unchanged
         Object property = getProperty(index);
         // For bean properties the comparison is against getProperty, so re-entering the same bad
         // value is also ignored.
         if (value == null)
         {
            if (property == null) return;
         }
         else
         {
            if (value.equals(property)) return;
         }
         // Attempt to parse and update the model value
         Object badValue;
         String message;
         try
         {
            // A parse or setter failure keeps the raw value and its message as a bad value instead
            // of throwing; a message-less exception becomes "Caught from Sample plugin: " plus its
            // text, and success clears both.
            info.setPropertyValue(bean, index, info.parsePropertyValue(index, value));
            badValue = null;
            message  = null;
         }
         catch (Throwable e)
         {
            badValue = value;
            message  = e.getMessage();
            if (message == null)
               message  = "Caught from Sample plugin: "+e;
         }
         badValues[index] = badValue;
         badValueMessages[index] = message;
      }

      // Notify change listener, if any, that something changed
      if (changeListener != null)
         changeListener.sampleChanged(this, index, ready != isReady(), false);

      // Update firstBadValue and notify listener if it changed
      int firstBadValue = this.firstBadValue;
      int firstBadIndex;
      // Linear scan for the lowest non-null bad value; the status index is reported only when that
      // index moves, for example from -1 to 4 or from 4 back to -1.
      for (firstBadIndex = 0;
           firstBadIndex < badValues.length && badValues[firstBadIndex] == null;
           firstBadIndex++) {}
      this.firstBadValue = firstBadIndex == badValues.length ? -1 : firstBadIndex;
      if (this.firstBadValue != firstBadValue && changeListener != null)
         changeListener.sampleChanged(this, info.getPropertyIndex(SampleInfo.STATUS), false, true);
   }

   public void parseProperty(int index, String text)
   {
      // The conversion runs outside setProperty's try, so any exception it throws reaches the
      // caller.
      setProperty(index, info.parsePropertyValue(index, text));
   }

   public boolean isPropertyEditable(int index)
   {
      return info.isPropertyEditable(index);
   }

   public void fireSampleChanged()
   {
      // Index -1, which getPropertyIndex uses for no property, marks a change not tied to a single
      // property.
      if (changeListener != null)
         changeListener.sampleChanged(this, -1, false, false);
   }
   
   public Object getSampleBean()
   {
      return bean;
   }
   
   /**
    * Readiness is just the active flag.
    */
   public boolean isReady()
   {
      return isActive();
   }

   public boolean isActive()
   {
      Object property = getProperty(info.getPropertyIndex(SampleInfo.ACTIVE));
      if (property == null)
         return false;
      return ((Boolean) property).booleanValue();
   }
   
   public void setActive(boolean active)
   {
      setProperty(info.getPropertyIndex(SampleInfo.ACTIVE), active ? true : false);
   }
   
   public Position getPosition()
   {
      return (Position) getProperty(info.getPropertyIndex(SampleInfo.POSITION));
   }
   
   public void setPosition(Position position)
   {
      setProperty(info.getPropertyIndex(SampleInfo.POSITION), position);
   }
   
   public String getStatus()
   {
      Object property = getProperty(info.getPropertyIndex(SampleInfo.STATUS));
      return property == null ? null : property.toString();
   }
   
   public String getName()
   {
      Object property = getProperty(info.getPropertyIndex(SampleInfo.NAME));
      return property == null ? null : property.toString();
   }
   
   public void setStatus(String status)
   {
      setProperty(info.getPropertyIndex(SampleInfo.STATUS), status);
   }
   
   public void setName(String name)
   {
      setProperty(info.getPropertyIndex(SampleInfo.NAME), name);
   }
   
   public String getTarget()
   {
      Object property = getProperty(info.getPropertyIndex(SampleInfo.TARGET));
      return property == null ? null : property.toString();
   }
   
   public void setTarget(String target)
   {
      setProperty(info.getPropertyIndex(SampleInfo.TARGET), target);
   }
   
   /**
    * Comma-separated position, status, an empty field, then the bean's text, with null parts left
    * empty; for example, position P, status "Done" and bean B give "P,Done,,B".
    */
   public String toString()
   {
      StringBuffer buffer = new StringBuffer();
      Position position = getPosition();
      Object property = getProperty(info.getPropertyIndex(SampleInfo.STATUS));
      if (position != null)
         buffer.append(position);
      buffer.append(',');
      if (property != null)
         buffer.append(property);
      buffer.append(',');
      buffer.append(',');
      if (bean != null)
         buffer.append(bean);
      return buffer.toString();
   }
   
   private void log(Object message)
   {
      LOGGER.info(message);
   }
   
   /**
    * Logs toString() at INFO through the class logger.
    */
   public void writeLog()
   {
      log(this);
   }
}
