/*
 * Holds the settings for a follow-up job attached to a parent job and checks them as they change.
 * Errors go into the parent job's WarningSupport, keyed by the property they concern, so hasErrors
 * and getErrorStrings report the parent's whole error set. Each setter stores its value, reruns
 * the check for that field and marks the parent modified. setActive either reruns every check or
 * clears every key. Sort, constraint and step checks do nothing while inactive, and sort and
 * constraint properties are looked up in the parent job type's sample info.
 */
package rentarel.ssi.director;

import java.io.File;

import rentarel.ssi.core.swing.WarningSupport;

public class PostJobParams {
        private final Job parentJob;
        private final WarningSupport warningSupport;
        /**
         * While false, the sort, constraint and step checks are skipped, and setActive clears all
         * seven error keys.
         */
        private boolean active = false;
        private String sortByProperty = null;
        private boolean useConstraint = false;
        private String constrainByProperty = null;
        private Object constrainByValue = null;
        private boolean useMaxSteps = false;
        private Integer maxSteps = null;
        private String name = null;
        private JobType type = null;
        private File directory = null;
        private String targetInstrument = null;
        private Object sampleBean = null;
        /**
         * Set by the first call to setActive and never cleared.
         */
        private boolean modifiedSinceCreation = false;

public PostJobParams(Job parentJob)
{
        this.parentJob = parentJob;
        // The parent's WarningSupport is used here, so errors recorded by this object are also
        // seen through the parent job.
        this.warningSupport = parentJob.getWarningSupport();
}

public boolean hasErrors()
{
        return warningSupport.hasErrors();
}

public String[] getErrorStrings()
{
        WarningSupport.Message[] messages = warningSupport.getErrors();
        // Produces one string per error message via String.valueOf, and an empty array when there
        // are no errors.
        String[] strings = new String[messages.length];
        for (int i = 0; i < messages.length; i++)
                strings[i] = String.valueOf(messages[i]);
        return strings;
}

public boolean isActive()
{
        return active;
}

public void setActive(boolean active)
{
        this.active = active;

        // Activation does not mark the parent modified, unlike the field setters.
        validate();
}

public String getSortByProperty()
{
        return sortByProperty;
}

public void setSortByProperty(String sortByProperty)
{
        this.sortByProperty = sortByProperty;
        validateSortByProperty();
        parentJob.setModified(true);
}

public boolean getUseConstraint()
{
        return useConstraint;
}

public void setUseConstraint(boolean useConstraint)
{
        this.useConstraint = useConstraint;
        validateConstraint();
        parentJob.setModified(true);
}

public String getConstrainByProperty()
{
        return constrainByProperty;
}

public void setConstrainByProperty(String constrainByProperty)
{
        this.constrainByProperty = constrainByProperty;
        validateConstraint();
        parentJob.setModified(true);
}

public Object getConstrainByValue()
{
        return constrainByValue;
}

public void setConstrainByValue(Object constrainByValue)
{
        this.constrainByValue = constrainByValue;
        validateConstraint();
        parentJob.setModified(true);
}

public boolean getUseMaxSteps()
{
        return useMaxSteps;
}

public void setUseMaxSteps(boolean useMaxSteps)
{
        this.useMaxSteps = useMaxSteps;
        validateMaxSteps();
        parentJob.setModified(true);
}

public Integer getMaxSteps()
{
        return maxSteps;
}

public void setMaxSteps(Integer maxSteps)
{
        this.maxSteps = maxSteps;
        validateMaxSteps();
        parentJob.setModified(true);
}

public JobType getType()
{
        return type;
}

public void setType(JobType type)
{
        // Acts only on a real change: null to a type, a type to null, or to a type that is not
        // equal to the current one. Setting the same type again keeps the current sample bean and
        // leaves the parent unmodified.
        if ((type == null && this.type != null) || (type != null && !type.equals(this.type))) {
                this.type = type;
                // The old bean belongs to the previous type, so it is dropped before a fresh one
                // is made from the new type's sample wrapper.
                this.sampleBean = null;
                if (type != null) {
                        try {
                                // If creation fails, the exception is dropped and sampleBean stays
                                // null.
                                sampleBean = type.getSampleBeanWrapper().newInstance();
                        } catch (Exception ex) {
                        }
                }
                validateType();
                parentJob.setModified(true);
        }
}

public String getName()
{
        return name;
}

public void setName(String name)
{
        // Surrounding blanks are trimmed and an all-blank name becomes null. For example, " Run2 "
        // is stored as "Run2", and "   " is stored as null, which then fails the required-name
        // check.
        if (name != null) {
                name = name.trim();
                if (name.length() == 0) name = null;
        }
        this.name = name;
        validateJobProperties();
        parentJob.setModified(true);
}

public File getDirectory()
{
        return directory;
}

public void setDirectory(File directory)
{
        this.directory = directory;
        validateJobProperties();
        parentJob.setModified(true);
}

public String
getTargetInstrument()
{
	return targetInstrument;
}

public void
setTargetInstrument(String instrument)
{
	// No check runs for the instrument.
	this.targetInstrument = instrument;
	parentJob.setModified(true);
}

public Object getSampleBean()
{
        return sampleBean;
}

private void validateSortByProperty()
{
        // Nothing is recorded while inactive; setActive(true) runs this check later.
        if (!active) return;
        if (sortByProperty == null)
                warningSupport.putError("sortByProperty",
                                        "Sort property is required.");
        else {
                // The property is checked against the parent job's type, not the type chosen for
                // the follow-up job.
                SampleInfo sampleInfo = parentJob.getType().getSampleInfo();
                int propertyIndex = sampleInfo.getPropertyIndex(sortByProperty);
                if (propertyIndex == -1 ||
                    !isComparableType(sampleInfo.getPropertyType(
                                              propertyIndex))) {
                        // The key is removed only once the property is found and has a comparable
                        // type.
                        warningSupport.putError("sortByProperty",
                                                "Invalid sort property '" +
                                                sortByProperty + "'.");
                } else
                        warningSupport.remove("sortByProperty");
        }
}

private void validateConstraint()
{
        if (!active) return;
        // Both keys are cleared first, so only the errors found in this pass remain.
        warningSupport.remove("constrainByProperty");
        warningSupport.remove("constrainByValue");
        if (useConstraint) {
                SampleInfo sampleInfo = parentJob.getType().getSampleInfo();
                if (constrainByProperty == null) {
                        warningSupport.putError("constrainByProperty",
                                                "Constraint property is required.");
                } else {
                        int propertyIndex;
                        if ((propertyIndex = sampleInfo.getPropertyIndex(constrainByProperty)) == -1 ||
                            !isComparableType(sampleInfo.getPropertyType(propertyIndex)))
                                warningSupport.putError("constrainByProperty",
                                                        "Invalid constraint property '" +
                                                        constrainByProperty +
                                                        "'.");
                        else {
                                if (constrainByValue != null) {
                                        try {
                                                // On success, the stored value is replaced by what
                                                // parsePropertyValue returns for that property, so
                                                // later checks see that result instead of the raw
                                                // input.
                                                constrainByValue =
                                                        sampleInfo.parsePropertyValue(
                                                                propertyIndex,
                                                                constrainByValue);
                                        } catch (Exception ex) {
                                                // Builds "Constraint has a bad <display name> value:
                                                // <message>.", or, when the exception has no
                                                // message, a text that ends with "value.".
                                                StringBuffer buf = new StringBuffer(
                                                                "Constraint has a bad " +
                                                                sampleInfo.getPropertyDisplayName(
                                                                        propertyIndex) +
                                                                " value");
                                                if (ex.getMessage() == null)
                                                        buf.append(".");
                                                else {
                                                        buf.append(": ");
                                                        buf.append(ex.
                                                                getMessage());
                                                        buf.append('.');
                                                }
                                                warningSupport.putError(
                                                        "constrainByValue",
                                                        buf.toString());
                                        }
                                }
                                // A failed parse leaves the old non-null value in place, so only
                                // the bad-value error is recorded. The required error appears only
                                // when no value was given.
                                if (constrainByValue == null)
                                        warningSupport.putError(
                                                "constrainByValue",
                                                "Constraint value is required.");
                        }
                }
        }
}

private void validateMaxSteps()
{
        if (!active) return;
        warningSupport.remove("maxSteps");
        if (useMaxSteps) {
                // Examples: null gives the required error, 0 or -3 gives the greater-than-zero
                // error, and 1 passes.
                if (maxSteps == null) {
                        warningSupport.putError("maxSteps",
                                                "Maximum steps value is required.");
                } else if (maxSteps.intValue() <= 0) {
                        warningSupport.putError("maxSteps",
                                                "Maximum steps value must be greater than zero.");
                }
        }
}

private void validateJobProperties()
{
        // Unlike the sort, constraint and step checks, this one does not look at active, so
        // setting a blank name records the error even while inactive.
        if (name == null)
                warningSupport.putError("name",
                                        "Follow-up job name is required.");
        else
                warningSupport.remove("name");
                
        // The directory has no rule, so any value, null included, leaves no error.
        warningSupport.remove("directory");
}

private void validateType()
{
        // Like the name check, this runs whether or not active is set.
        if (type == null)
                warningSupport.putError("type",
                                        "Follow-up job type is required.");
        else
                warningSupport.remove("type");
}

private void validate()
{
        // Any call to setActive, with true or false, counts as a change since creation.
        modifiedSinceCreation = true;
        if (!active) {
                // Deactivating removes every key this class records, including type and name,
                // which are otherwise checked even while inactive.
                warningSupport.remove("sortByProperty");
                warningSupport.remove("constrainByProperty");
                warningSupport.remove("constrainByValue");
                warningSupport.remove("maxSteps");
                warningSupport.remove("name");
                warningSupport.remove("type");
                warningSupport.remove("directory");
        } else {
                validateSortByProperty();
                validateConstraint();
                validateMaxSteps();
                validateType();
                validateJobProperties();
        }
}

public boolean getModifiedSinceCreation()
{
        return modifiedSinceCreation;
}

public boolean isComparableType(Class c)
{
        // Number subclasses and String pass, such as Integer and Double. Boolean fails, and so
        // does a primitive such as int.class, because it is not assignable to Number.
        return (Number.class.isAssignableFrom(c) ||
                       c.equals(String.class));
}

}
