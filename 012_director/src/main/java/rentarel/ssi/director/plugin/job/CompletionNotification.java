/*
 * Holds the outcome of one job step as an immutable value: the sample it concerns plus an optional
 * warning message and throwable, or an optional error message and throwable. The static factories
 * decide which slots get filled, so a success fills none, a warning fills only the warning pair
 * and an error only the error pair. hasError and hasWarning each test either member of their pair.
 */
package rentarel.ssi.director.plugin.job;

/**
  * An immutable class that jobs can use to specify what kind of failure or
  * success they experienced.  This is to aid in the job pipeline taking advance
  * of the information snapshotted on job completion.
  */
public final class CompletionNotification 
{
    private final Object sample;    
    private final Throwable et;
    private final String error;
    private final Throwable wt;
    private final String warning;
    
    public static CompletionNotification createSuccess(Object sample)
    {
        return new CompletionNotification(sample, null, null, null, null);
    }
    
    public static CompletionNotification createWarning(Object sample, String msg)
    {
        return new CompletionNotification(sample, msg, null, null, null);
    }
    
    public static CompletionNotification createWarning(Object sample, String msg, Throwable wt)
    {
        return new CompletionNotification(sample, msg, wt, null, null);
    }
    
    public static CompletionNotification createError(Object sample, String errorMsg)
    {
        return new CompletionNotification(sample, null, null, errorMsg, null);
    }

    public static CompletionNotification createError(Object sample, String errorMsg, Throwable et)
    {
        return new CompletionNotification(sample, null, null, errorMsg, et);
    }

    /**
     * The parameter order here (warning, wt, error, et) differs from the field order, so each
     * factory must pass values by position with care; swapping them would report a warning as an
     * error.
     */
    private CompletionNotification(Object sample, String warning, Throwable wt, String error, Throwable et)
    {
        this.sample = sample;
        this.et = et;
        this.error = error;
        this.wt = wt;
        this.warning = warning;
    }
    
    public Object getSample()
    {
        return sample;
    }
    
    public boolean hasError() 
    {
        // Either slot counts, so createError(sample, null, et) is still an error even though it
        // has no message.
        return et != null || error != null;
    }

    public boolean hasWarning() 
    {
        // As with errors, a warning made with only a throwable still reports true.
        return wt != null || warning != null;
    }
    
    public Throwable getError()
    {
        return et;
    }

    public String getErrorMessage() 
    {
        return error;
    }

    public Throwable getWarning()
    {
        return wt;
    }

    public String getWarningMessage() 
    {
        return warning;
    }
}
