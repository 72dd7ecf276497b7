package rentarel.ssi.director.plugin.job;

/**
  * A class that is instantiated once and passed to a job on each invocation.
  * This allows the job plugin to modify some of the contents of what the 
  * pipeline is currently working on to improve the information returned to the
  * user in various table views.
  */
public interface JobPipeline
{
    public Object getJob();
    
    public Object getSample();
    
    public String getSampleName();
    
    /**
     * The last error and warning stay set until cleared. JobPlugin.next reads them to choose the
     * sample status shown to the user.
     */
    public boolean hasLastError();
    
    public String getLastError();

    public void clearLastError();

    public boolean hasLastWarning();
    
    public String getLastWarning();
    
    public void clearLastWarning();
    
    public String getLastAction();
    
    public void setSampleStatus(String status);
    
    public void logInfo(String msg);
}
