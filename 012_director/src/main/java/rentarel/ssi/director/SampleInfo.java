package rentarel.ssi.director;

import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.util.HashMap;
import java.util.HashSet;

import rentarel.ssi.actor.robot.Position;
import rentarel.ssi.director.util.BeanWrapper;
import rentarel.ssi.director.util.ParseUtilities;
import rentarel.ssi.director.util.PropertyInterface;

/**
 * Index space for sample properties. Static properties not shadowed by a bean property come first,
 * compacted; bean properties follow in bean order.
 */
public class SampleInfo implements PropertyInterface
{
   /**
    * These constants are positions in the PROPERTY_* arrays, not property indices. Use
    * getPropertyIndex to translate them. All four arrays must keep the same order.
    */
   protected final static int ACTIVE = 0;
   protected final static int POSITION = 1;
   protected final static int STATUS = 2;
   protected final static int NAME = 3;
   protected final static int TARGET = 4;
   private final static String[] PROPERTY_NAMES = new String[] {
      "active", "position", "status", "name", "target"
   };
   private final static String[] PROPERTY_DISPLAY_NAMES = new String[] {
      "Active", "Position", "Status", "Sample Name", "Target Instrument"
   };
   private final static Class[] PROPERTY_TYPES = new Class[] {
      Boolean.class, Position.class, String.class, String.class, String.class
   };
   private final static boolean[] PROPERTY_EDITABLE = new boolean[] {
      true, true, false, true, true
   };
   private final static Position[] POSITION_VALUES;
   static
   {
      assert PROPERTY_NAMES.length == PROPERTY_TYPES.length;
      
      // Ordered magnitude-major, so (mag, pos) sits at (mag - 1) * MAX_POS + (pos - 1). For
      // example, mag 2, pos 3 is at MAX_POS + 2.
      POSITION_VALUES = new Position[Position.MAX_MAG * Position.MAX_POS];
      int index = 0;
      for (int mag = 1; mag <= Position.MAX_MAG; mag++)
      {
         for (int pos = 1; pos <= Position.MAX_POS; pos++)
         {
            POSITION_VALUES[index++] = new Position(mag, pos);
         }
      }
   }
   
   private final BeanWrapper beanWrapper;
   private final int [] staticToArrayLookup;
   private final HashMap nameToIndexMap = new HashMap();
   private final int staticCount;
   private final int [] arrayToIndexLookup;

   public Object createBean()
      throws Exception
   {
      return beanWrapper.newInstance();
   }
   
   public SampleInfo(DirectorModule module, JobType jobType, BeanWrapper beanWrapper)
   {
      this.beanWrapper = beanWrapper;
      
      // Figure out if there are any conflicts between our static property names
      // and dynamic bean property names
      HashSet beanPropertyNames = new HashSet();
      for (int i = 0; i < beanWrapper.getPropertyCount(); i++)
         beanPropertyNames.add(beanWrapper.getPropertyName(i));
      int length = PROPERTY_NAMES.length;
      staticToArrayLookup = new int[length];
      arrayToIndexLookup = new int[length];
      int removedCount = 0;
      for (int i = 0; i < length; i++)
      {
         // Skip our static property if it conflicts
         if (beanPropertyNames.contains(PROPERTY_NAMES[i]))
         {
            removedCount++;
            continue;
         }

         // Store the property in our map and save the static property index
         int staticIndex = i - removedCount;
         nameToIndexMap.put(PROPERTY_NAMES[i], new Integer(staticIndex));
         // Entries beyond staticCount stay unused when properties were removed.
         staticToArrayLookup[staticIndex] = i; 
      }
      staticCount = length - removedCount;
      
      // Add the bean properties to our map
      for (int i = 0; i < beanWrapper.getPropertyCount(); i++)
      {
         int index = i + staticCount;
         nameToIndexMap.put(beanWrapper.getPropertyName(i), new Integer(index));
      }
      
      // Build lookup table that maps between array index and property index
      for (int i = 0; i < length; i++)
         arrayToIndexLookup[i] = getPropertyIndex(PROPERTY_NAMES[i]);
   }

   public boolean isStaticProperty(int index)
   {
      return index < staticCount;
   }

   public int getStaticPropertyCount()
   {
      return staticCount;
   }

   public int getPropertyCount()
   {
      return nameToIndexMap.size();
   }
   
   public int getPropertyIndex(String name)
   {
      Integer integer = (Integer) nameToIndexMap.get(name);
      // Unknown names give -1.
      return integer == null ? -1 : integer.intValue();
   }
   
   public int getPropertyIndex(int index)
   {
      return arrayToIndexLookup[index];
   }
 
   public Class getPropertyType(int index)
   {
      if (index < staticCount)
         return PROPERTY_TYPES[staticToArrayLookup[index]];
      return beanWrapper.getPropertyType(index - staticCount);
   }
   
   public String getPropertyName(int index)
   {
      if (index < staticCount)
         return PROPERTY_NAMES[staticToArrayLookup[index]];
      return beanWrapper.getPropertyName(index - staticCount);
   }
   
   public String getPropertyDisplayName(int index)
   {
      if (index < staticCount)
         return PROPERTY_DISPLAY_NAMES[staticToArrayLookup[index]];
      return beanWrapper.getPropertyDisplayName(index - staticCount);
   }

   public boolean isPropertyEditable(int index)
   {
      if (index < staticCount)
         return PROPERTY_EDITABLE[staticToArrayLookup[index]];
      PropertyDescriptor descriptor = getPropertyDescriptor(index);
      // A bean property is editable only if it has a setter.
      if (descriptor.getWriteMethod() == null)
         return false;
      return true;
   }

   public Object [] getPropertyEnumeration(int index)
   {
      if (index < staticCount)
      {
         // Among static properties only position offers a fixed list of values.
         if (staticToArrayLookup[index] == POSITION)
            return POSITION_VALUES;
      }
      else
      {
         Class clazz = getPropertyDescriptor(index).getPropertyEditorClass();
         if (clazz != null)
         {
            try
            {
               PropertyEditor editor = (PropertyEditor) clazz.newInstance();
               return editor.getTags();
            }
            catch (Exception ex)
            {
               ex.printStackTrace();
            }
         }
      }
      return null;
   }
   
   public Object getPropertyValue(Object owner, int index)
   {
      Sample sample = (Sample) owner;
      if (index < staticCount)
      {
         if (index == ACTIVE) return sample.isActive();
         if (index == POSITION) return sample.getPosition();
         if (index == STATUS) return sample.getStatus();
         if (index == NAME) return sample.getName();
         if (index == TARGET) return sample.getTarget();
      }
      return beanWrapper.getPropertyValue(sample.getSampleBean(), index - staticCount);
   }

   public void setPropertyValue(Object owner, int index, Object value)
      throws Throwable
   {
      // We don't support static properties yet, all dynamic properties
      // go to the underlying bean
      if (index < staticCount)
      {
         throw new UnsupportedOperationException("not yet implemented");
      }
      if (index == getPropertyIndex(NAME))
      {
         String name = (String) value;
         if (name != null && (name.indexOf('*') > -1 || name.indexOf('?') > -1))
            throw new IllegalArgumentException("Sample name contains illegal characters (*,?)");
      }
      beanWrapper.setPropertyValue(owner, index - staticCount, value);
   }

   /**
    * Parses the value of a property as a specific data type, given its index
    * and text, then returns the result or throws an exception.
    * 
    * @param index the index of the property
    * @param value a value to be parsed
    * @return the value of the property represented as a specific data type
    */
   public Object parsePropertyValue(int index, Object value)
   {
      // Explicitly clear the property value
      if (value == null)
         return null;
      
      // See what type this property uses
      Class type;
      if (index < staticCount)
         type = PROPERTY_TYPES[staticToArrayLookup[index]];
      else
         type = beanWrapper.getPropertyType(index - staticCount);
      
      // Convert value type to property type
      if (type.equals(value.getClass()))
         return value;

      // Need to specially handle Position values
      if (type.equals(Position.class))
         return Position.valueOf(value.toString());
      
      // Attempt to convert value to the target type
      return ParseUtilities.convertObjectType(value, type);
   }
   
   private PropertyDescriptor getPropertyDescriptor(int index)
   {
      // Static properties have no descriptor.
      if (index < staticCount) return null;
      return beanWrapper.getPropertyDescriptor(index - staticCount);
   }
}
