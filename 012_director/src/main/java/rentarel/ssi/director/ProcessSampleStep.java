/*
 * Runs one sample's job as a series of actions chosen by the sample's job type plugin, handled one
 * at a time on the Swing event dispatch thread. executeAndNotify stores the sample, job bean and
 * output directory. execute then resets the plugin with a fresh pipeline, and processNextAction
 * keeps asking the plugin for the next action name. A name matching one of the four built-in
 * script steps runs that step with the shared TclThread; any other name goes to the plugin's
 * performCustomAction, and each completion leads back into processNextAction. The run ends when
 * the plugin returns null, a stop was requested, or next throws, and the caller is then notified
 * later on the event dispatch thread.
 */
package rentarel.ssi.director;

import java.io.File;
import java.util.HashMap;

import javax.swing.SwingUtilities;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import rentarel.ssi.core.step.ScriptStep;
import rentarel.ssi.core.step.Step;
import rentarel.ssi.core.step.StepCaller;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.core.util.Scriptable;
import rentarel.ssi.director.plugin.job.CompletionHandler;
import rentarel.ssi.director.plugin.job.CompletionNotification;
import rentarel.ssi.director.plugin.job.JobPipeline;
import rentarel.ssi.grip.Instrument;

public class ProcessSampleStep extends Step
{
   /**
    * Script step that records its status text on the current sample and writes the sample log
    * before running its script.
    */
   private class BuiltInStep extends ScriptStep
   {
      private final String status; 
      
      public BuiltInStep(String name, String status,  Scriptable scriptable)
      {
         super(name, tclThread, scriptable);
         this.status = status;
      }

      @Override
      protected void execute()
      {
         sample.setStatus(status);
         sample.writeLog();
         super.execute();
      }
   }
   
   private final Instrument inst;
   private final TclThread tclThread;
   private final ScriptStep mountStep;
   private final ScriptStep centerStep;
   private final ScriptStep takeBeforeImagesStep;
   private final ScriptStep takeAfterImagesStep;
   /**
    * Keys are the built-in step names, so an action name from the job plugin equal to "Mount",
    * "Center", "TakeBeforeImages" or "TakeAfterImages" runs that step instead of a custom action.
    */
   private final HashMap actionMap = new HashMap();

   private final Logger logger = Logger.getLogger(ProcessSampleStep.class);
   /**
    * Per-run state: replaced at the start of each run and read by the built-in scripts and the
    * action loop.
    */
   private DefaultJobPipeline pipeline = null;
   private Sample sample = null;
   private Object jobBean = null;
   private File dir = null;
   /**
    * Set by stop and checked only when the next action arrives, so an action already running is
    * not interrupted by it.
    */
   private boolean stopping = false;
            
   public ProcessSampleStep(Instrument inst, TclThread tclThread)
   {
      super("ProcessSampleStep");
      this.inst = inst;
      this.tclThread = tclThread;
      // Construct built-in steps
      mountStep = new BuiltInStep("Mount", "Mounting...", new Scriptable() {
         public String getScript()
         {
            if (JobController.randomizeError(5))
               return "error \"Mount failed\"";
            return "Mount Position = " + getSample().getPosition() + " DryOnFailure = false";
         }
      }) {
         // Reports success without running the script when the mounted position already equals the
         // sample's, or when nothing is mounted and the sample has no position; notifyCaller here
         // is the mount step's own method, not the enclosing class's deferred one.
         @Override
         protected void execute()
         {
            // Skip mount step if hand is already correct
            Instrument inst = ProcessSampleStep.this.inst;
            if (inst.getMountedPosition() == null)
            {
               if (ProcessSampleStep.this.getSample().getPosition() == null)
               {
                  notifyCaller(true);
                  return;
               }
            }
            else if (inst.getMountedPosition().equals(ProcessSampleStep.this.sample.getPosition()))
            {
               notifyCaller(true);
               return;
            }
            // Hand was the wrong position or nothing was mounted; execute mount step
            super.execute();
         }
      };
      centerStep = new BuiltInStep("Center", "Centering...", new Scriptable() {
         public String getScript()
         {
            if (JobController.randomizeError(10))
               return "error \"Center failed\"";
            
            return "Center";
         }
      });
      takeBeforeImagesStep = new BuiltInStep("TakeBeforeImages", "Taking before images...", new Scriptable() {
         public String getScript()
         {
            if (JobController.randomizeError(5))
               return "error \"Take Before Images failed\"";
            return "TakeBeforeImages Path = \"" + ProcessSampleStep.this.dir + "\"";
         }
      });
      takeAfterImagesStep = new BuiltInStep("TakeAfterImages", "Taking after images...", new Scriptable() {
         public String getScript()
         {
            if (JobController.randomizeError(5))
               return "error \"Take After Images failed\"";
            return "TakeAfterImages Path = \"" + ProcessSampleStep.this.dir + "\"";
         }
      });

      // Setup built-in steps
      centerStep.setLevel(Level.WARN);
      takeBeforeImagesStep.setLevel(Level.WARN);
      takeAfterImagesStep.setLevel(Level.WARN);
      actionMap.put(mountStep.getName(), mountStep);
      actionMap.put(centerStep.getName(), centerStep);
      actionMap.put(takeBeforeImagesStep.getName(), takeBeforeImagesStep);
      actionMap.put(takeAfterImagesStep.getName(), takeAfterImagesStep);
   }

   /**
    * Does nothing unless this step is executing; otherwise it sets the stop flag, and abortJob
    * also calls abort on the sample's job type.
    */
   public void stop(boolean abortJob)
   {
      if (isExecuting())
      {
         stopping = true;
         if (abortJob)
         {
            sample.getJobType().abort();
         }
      }
   }

   public Sample getSample()
   {
      return sample;
   }
   
   /**
    * dir must be non-null because it is embedded in the image scripts; the job log appender is
    * registered for this sample before the inherited executeAndNotify starts the step.
    */
   public void executeAndNotify(Sample sample, Object jobBean, File dir, StepCaller caller)
   {
      assert dir != null;
      this.sample = sample;
      this.jobBean = jobBean;
      this.dir = dir;
      JobLogAppender.register(sample, dir);
      executeAndNotify(caller);
   }
   
   /**
    * Every completion of this step is posted to the event dispatch thread, so the caller hears
    * back after the current call returns rather than inside it.
    */
   protected void notifyCaller(final boolean success)
   {
      // Queue the completion notification on the event dispatch thread.
      SwingUtilities.invokeLater(new Runnable() {
         public void run()
         {
            ProcessSampleStep.super.notifyCaller(success);
         }
      });
   }

   protected void execute()
   {
      assert sample != null;
      logger.debug("Executing...");

      // Skip this sample if it has a bad value
      if (sample.hasBadValue())
      {
         // Invalid data and a failing reset both end with success, leaving the reason in the
         // sample's status.
         sample.setStatus("Skipped due to invalid data");
         sample.writeLog();
         notifyCaller(true);
         return;
      }

      // Reset the job plugin with its description
      pipeline = new DefaultJobPipeline(sample, jobBean);
      // A new pipeline and a cleared stop flag for each run, so nothing from an earlier sample or
      // stop carries over.
      this.stopping = false;
      try
      {
         sample.getJobType().reset(pipeline);
      }
      catch (Exception e)
      {
         sample.setStatus(e.getMessage());
         sample.writeLog();
         notifyCaller(true);
         return;
      }
      processNextAction();
   }

   /**
    * Handles one action, then continues by calling itself again once that action completes, either
    * directly or from a callback.
    */
   private void processNextAction()
   {
      // We're supposed to always get called from the event dispatch thread.
      assert SwingUtilities.isEventDispatchThread();
      
      // Get the next action from the job plugin
      try
      {
         String action = sample.getJobType().next(pipeline);
         // Cleared only after next() returns, so the plugin can still read the previous action's
         // error when it chooses this action.
         pipeline.clearLastError(); // remove any previous error to avoid confusion
         pipeline.setLastAction(action);
         logger.debug("Processing next action " + action);

         // Let job plugin terminate the job by returning null
         if (action == null)
         {
            // A null action ends the run with success, even when a stop was requested.
            finishPipeline(pipeline, sample);
            notifyCaller(true);
            return;
         }
         
         // Check if we requested for job control to be stopped
         if (stopping)
         {
            // A stop request finishes the plugin's pipeline and fails this step with Error
            // "Stopped".
            finishPipeline(pipeline, sample);
            putValue("Error", "Stopped");
            notifyCaller(false);
            return;
         }
         
         // See if it's one of our built in steps
         Step step = (Step) actionMap.get(action);
         if (step != null)
         {
            logger.debug("Executing as built-in action");
            step.executeAndNotify(new StepCaller() {
               public void executionComplete(Step step, boolean success)
               {
                  if (success)
                  {
                     logger.debug("Action succeeded");
                  }
                  else
                  {
                     logger.debug("Action failed");
                     Object value = step.getValue("Error");
                     // Example: a Center failure with no Error value gives "Center failed".
                     String message = value == null ? step.getName() + " failed" : value.toString();
                     pipeline.setLastError(message);
                  }
                  processNextAction();                  
               }
            });
            return;
         }
         
         // It's a custom action, let the job plugin execute it
         final JobType type = sample.getJobType();
         try
         {
            pipeline.clearLastError(); // remove any previous error to avoid confusion in custom action
            logger.debug("Executing as custom action");
            if (!type.performCustomAction(action, dir, pipeline, new CompletionHandler(sample) {
               public void handleCompletion(CompletionNotification notification)
               {
                  // Notify listeners that the sample changed
                  sample.fireSampleChanged();
                  // When both are flagged, only the warning is recorded, as the last warning, and
                  // no error is set.
                  if (notification.hasError() || notification.hasWarning())
                  {
                     if (notification.hasWarning())
                     {
                        String message = createCustomActionErrorMessage(
                              notification.getWarningMessage(), notification.getWarning(),
                              action, type);
                        logger.warn(action + " action failed: "+message);
                        pipeline.setLastWarning(message);
                     }
                     else
                     {
                        String message = createCustomActionErrorMessage(
                              notification.getErrorMessage(), notification.getError(),
                              action, type);
                        logger.warn(action + " action failed: "+message);
                        pipeline.setLastError(message);
                     }
                  }
                  else
                  {
                     logger.debug("Action succeeded");
                  }
                  
                  // Continue with the next action on the event dispatch thread
                  SwingUtilities.invokeLater(new Runnable() {
                     public void run()
                     {
                        processNextAction();
                     }
                  });
               }
            }))
            {
               // Job already finished
               logger.debug("Action succeeded synchronously");
               processNextAction();
               return;
            }            
         }
         catch (Throwable e)
         {
            // Attempting to execute the custom action resulted in an exception
            String message = createCustomActionErrorMessage(null, e, action, type);
            logger.warn(action + " action failed synchronously: "+message, e);
            pipeline.setLastError(message);
            processNextAction();
            return;
         }
      }
      catch (Exception e)
      {
         // The next method of the job plugin returned an error. Let the caller know.
         logger.debug("Job control stopped by job plugin");
         // An exception from next() ends the run: its message, or its toString when it has none,
         // becomes the Error value and the caller is told of failure.
         String message = e.getMessage();
         if (message == null)
         {
            logger.warn("Unexpected exception caught (no message) while calling the next method of "+
               sample.getJobType() + " job plugin", e);
            message = e.toString();
         }
         putValue("Error", message);
         notifyCaller(false);
         return;
      }
   }
   
   /**
    * Prefers the throwable's message over the given one. If the result is null or empty, it falls
    * back to the throwable's class name, or to "<action> failed" when there is no throwable.
    * Example: a warning message "low signal" with no warning throwable gives "low signal"; action
    * "Scan" with neither gives "Scan failed".
    */
   private String createCustomActionErrorMessage(String message, Throwable e,
      String action, JobType type)
   {
      String errorMessage = message;
      if (e != null)
         errorMessage = e.getMessage();
      if (errorMessage == null || errorMessage.length() == 0)
      {
         logger.warn("Unexpected exception caught (no message) while executing the "+
            action + " action of "+type+" job plugin", e);
         errorMessage = e != null ? e.getClass().getName() : action + " failed";
      }
      return errorMessage;
   }

   private void finishPipeline(JobPipeline pipeline, Sample sample)
   {
      sample.getJobType().finish(pipeline);
   }
}
