/*
 * Base class for job plugins that step through a fixed list of action names, handing out one name
 * per call to next until the list runs out. The cursor curAction is shared: reset rewinds it and
 * next reads and advances it, so reset must run before a fresh pass. Each call to next also copies
 * the pipeline's last warning and then its last error into the sample status.
 */
package rentarel.ssi.director.plugin.job;

/** 
  * The base implementation of a job plugin.
  * 
  * All jobs receive a JobPipeline object where they can record state values
  * for a job so that they can be immediately displayed to the user.
  */
public abstract class JobPlugin 
{
    public static final String MOUNT_ACTION = "Mount";
    public static final String CENTER_ACTION = "Center";
    public static final String TAKE_BEFORE_IMAGES_ACTION = "TakeBeforeImages";
    public static final String TAKE_AFTER_IMAGES_ACTION = "TakeAfterImages";
    
    public static final String[] DEFAULT_ACTION_LIST = { 
        MOUNT_ACTION, 
        CENTER_ACTION, 
        TAKE_BEFORE_IMAGES_ACTION,
        "ProcessSample", 
        TAKE_AFTER_IMAGES_ACTION
    };
    
    private final String name;
    /**
     * Index in actionList of the next action to hand out; it climbs from 0 up to
     * actionList.length.
     */
    private int curAction = 0;

    protected final String[] actionList;
    
    public JobPlugin(String name)
    {
        // With an empty list, the very first call to next returns null.
        this(name, new String[0]);
    }
    
    public JobPlugin(String name, String[] actionList)
    {
        this.name = name;
        this.actionList = actionList;
    }
    
    public String getName() 
    {
        return name;
    }
    
    public abstract Class getJobClass(); 
    
    public abstract Class getSampleClass();
    
    public abstract void abort();
    
    public abstract boolean isTargetable();
    
    public void reset(JobPipeline pipeline) throws Exception 
    {
        curAction = 0;
    }

    public String next(JobPipeline pipeline) throws Exception 
    {
        if (pipeline.hasLastWarning()) {
            pipeline.setSampleStatus(pipeline.getLastWarning());
        }
        // Checked after the warning, so when both are present the status ends up showing the error
        // text.
        if (pipeline.hasLastError()) {
            pipeline.setSampleStatus(pipeline.getLastError());
        }
        if (curAction >= actionList.length) {
            // "Done" is written only when no error or warning is still pending, so those messages
            // stay visible.
            if (!pipeline.hasLastError() && !pipeline.hasLastWarning()) {
                pipeline.setSampleStatus("Done");
            }
            return null;
        }
        else {
            // Post-increment: with DEFAULT_ACTION_LIST the calls return "Mount", "Center" and so
            // on, and the sixth call returns null.
            return actionList[curAction++];
        }
    }
    
    public void finish(JobPipeline pipeline) 
    {
        // do nothing
    }
}
