package rentarel.ssi.director;

import java.io.File;

import rentarel.ssi.director.util.BeanWrapper;
import rentarel.ssi.director.util.ParseUtilities;
import rentarel.ssi.director.util.PropertyInterface;

/**
 *  Retrieves information about a job by reading from a Job and its Sample properties.
 */
public class JobInfo implements PropertyInterface {
  /**
   * These indices address the parallel arrays below, which must keep the same order and length.
   * Index STATIC_COUNT and above map to bean wrapper properties. For example, with 5 static
   * properties, index 7 is bean property 2.
   */
  protected static final int ACTIVE        = 0;
  protected static final int NAME          = 1;
  protected static final int TYPE          = 2;
  protected static final int STATUS        = 3;
  protected static final int DIRECTORY     = 4;

  private static final String[] PROPERTY_NAMES = {
    "active",
    "name",
    "type",
    "status",
    "directory" };
  private static final String[] PROPERTY_DISPLAY_NAMES = {
    "Active",
    "Name",
    "Type",
    "Status",
    "Directory" };
  private static final Class[] PROPERTY_TYPES = {
    Boolean.class,
    String.class,
    String.class,
    String.class,
    File.class };
  private static final boolean[] PROPERTY_EDITABLE = {
    true,     //ACTIVE
    true,     //NAME
    false,    //TYPE
    false,    //STATUS
    true };   //DIRECTORY

  private static final int STATIC_COUNT = PROPERTY_NAMES.length;

  private final BeanWrapper beanWrapper;


  /**
   *  Constructor.
   *
   *  @param  beanWrapper  Bean wrapper
   */
  public JobInfo (BeanWrapper beanWrapper) {
    this.beanWrapper = beanWrapper;
  }


  /**
   *  Retrieves the number of properties.
   */
  public int getPropertyCount () {
    return STATIC_COUNT + beanWrapper.getPropertyCount();
  }


  /**
   *  Retrieves the index for the specified property.
   *
   *  @param  propertyName  The name (case-sensitive) of the property to find the index for
   */
  public int getPropertyIndex (String propertyName) {
    // Static names are checked first, so a bean property with the same name as a static one cannot
    // be reached by name.
    for (int counter = 0; counter < STATIC_COUNT; counter++) {
      if (PROPERTY_NAMES[counter].equals(propertyName)) {
        return counter;
      }
    }

    // With no static match, the bean wrapper's index is shifted past the static properties.
    return beanWrapper.getPropertyIndex(propertyName) + STATIC_COUNT;
  }


  /**
   *  Retrieves the property name.
   *
   *  @param  propertyIndex        The index of the property
   */
  public String getPropertyName (int propertyIndex) {
    return (propertyIndex < STATIC_COUNT)
        ? PROPERTY_NAMES[propertyIndex]
        : beanWrapper.getPropertyName(propertyIndex - STATIC_COUNT);
  }


  /**
   *  Retrieves the property display name.
   *
   *  @param  propertyIndex        The index of the property
   */
  public String getPropertyDisplayName (int propertyIndex) {
    return (propertyIndex < STATIC_COUNT)
        ? PROPERTY_DISPLAY_NAMES[propertyIndex]
        : beanWrapper.getPropertyDisplayName(propertyIndex - STATIC_COUNT);
  }


  /**
   *  Retrieves the class type of the property at the given index.
   *
   *  @param  propertyIndex        The index of the property
   */
  public Class getPropertyType (int propertyIndex) {
    return (propertyIndex < STATIC_COUNT)
          ? PROPERTY_TYPES[propertyIndex]
          : beanWrapper.getPropertyType(propertyIndex - STATIC_COUNT);
  }


  /**
   *  Determines wheher or not the property is editable.
   *
   *  @param  propertyIndex        The index of the property
   */
  public boolean isPropertyEditable (int propertyIndex) {
    return (propertyIndex < STATIC_COUNT)
        ? PROPERTY_EDITABLE[propertyIndex]
        : beanWrapper.isPropertyEditable(propertyIndex - STATIC_COUNT);
  }


  /**
   *  Retrieves a property value from an object.
   *
   *  @param  object         The object to retrieve property value from
   *  @param  propertyIndex  The index of the property
   */
  public Object getPropertyValue (Object object, int propertyIndex) {
    Job job = (Job) object;

    if (propertyIndex < STATIC_COUNT) {
      if (propertyIndex == ACTIVE) {
        return job.isActive();
      } else if (propertyIndex == NAME) {
        return job.getName();
      } else if (propertyIndex == TYPE) {
        return job.getType().toString();
      } else if (propertyIndex == STATUS) {
        return job.getStatus();
      } else if (propertyIndex == DIRECTORY) {
        return job.getDirectory();
      }
    }

    return beanWrapper.getPropertyValue(job.getJobBean(), propertyIndex - STATIC_COUNT);
  }


  /**
   *  Sets a property value on an object.
   *
   *  @param  object         Object to set property value into
   *  @param  propertyIndex  The index of the property
   *  @param  value          The value to set
   */
  public void setPropertyValue (Object object, int propertyIndex, Object value) throws Throwable {
    Job job = (Job) object;

    // For ACTIVE the value must be a non-null Boolean, and a null name is allowed. For DIRECTORY
    // the value must be a non-null File.
    if (propertyIndex == ACTIVE) {
      job.setActive(((Boolean) value).booleanValue());
    } else if (propertyIndex == NAME) {
      job.setName(value == null ? null : value.toString());
    } else if (propertyIndex == DIRECTORY) {
      File file = (File) value;

      // A file is replaced by the folder holding it. For example, /data/run1/job.log becomes
      // /data/run1.
      if (file.isFile()) {
        file = file.getParentFile();
      }

      job.setDirectory(file);
    } else if (propertyIndex < STATIC_COUNT) {
      // TYPE and STATUS are read-only, matching PROPERTY_EDITABLE.
      throw new UnsupportedOperationException("Cannot set a read only property");
    } else {
      beanWrapper.setPropertyValue(job.getJobBean(), propertyIndex - STATIC_COUNT, value);
    }
  }


  /**
   *  Parses a value into a property value.
   *
   *  @param  propertyIndex  Index of the property
   *  @param  obj            The value to parse
   *  @return  The property value
   */
  public Object parsePropertyValue (int propertyIndex, Object obj) {
    return ParseUtilities.convertObjectType(obj, getPropertyType(propertyIndex));
  }


  /**
   *  Gets the valid values for a property.
   *
   *  @param  object         The object
   *  @param  propertyIndex  The index of the property
   *  @return  Enumerated valid values, or null if data type should be evaluated instead
   */
  public String[] getPropertyEnumeration (Object object, int propertyIndex) {
    Job job = (Job) object;

    // Static properties have no enumeration, so null tells the editor to rely on the property
    // type.
    if (propertyIndex < STATIC_COUNT) {
      return null;
    }

    return beanWrapper.getPropertyEnumeration(job.getJobBean(), propertyIndex - STATIC_COUNT);
  }
}
