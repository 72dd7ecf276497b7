package rentarel.ssi.director;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.event.SwingPropertyChangeSupport;

import rentarel.ssi.core.ModuleContext;
import rentarel.ssi.core.Status;
import rentarel.ssi.core.step.ScriptStep;
import rentarel.ssi.core.step.Step;
import rentarel.ssi.core.step.StepCaller;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.core.util.Scriptable;
import rentarel.ssi.director.peer.Peer;
import rentarel.ssi.director.peer.PeerCompletionHandler;
import rentarel.ssi.director.peer.PeerManager;
import rentarel.ssi.director.util.BeanWrapper;
import rentarel.ssi.grip.CompletionHandler;
import rentarel.ssi.grip.Instrument;

/**
 *  Arbitrates between the Job Queue, the instrument, and the local script
 *  interpreter in order to accomplish processing of multiple Jobs.
 */
public class JobController {
  /**
   * Simulated errors are enabled only when the system property debug.simulateerrors is set; any
   * value, even an empty one, turns them on.
   */
  public static final boolean DEBUG = System.getProperty("debug.simulateerrors") != null;
  private static Random rand = null;

  /**
   * Returns true with a chance of about percent in 100, and only in DEBUG mode. For example,
   * percent 25 passes for nextInt values 0 to 24, which is 25 of 100. A percent of 0 or less never
   * passes and 100 or more always does. The Random is created on first use.
   */
  public static boolean randomizeError (int percent) {
    if (!DEBUG) {
      return false;
    }

    if (rand == null) {
      rand = new Random();
    }

    return rand.nextInt(100) < percent;
  }

  protected static final int STOP_AT_END         = 0;
  protected static final int STOP_AFTER_JOB      = 1;
  protected static final int STOP_AFTER_STEP     = 2;
  protected static final int STOP_AFTER_ACTION   = 3;


  public static final String DATE_PATTERN = "yyyy-MM-dd,HH:mm:ss";

  /**
   * This bit is set on a job row while its sample is with a peer. submitSamplePerPeer skips rows
   * that carry it, and handleSampleCompletion clears it.
   */
  private static final int EXECUTING_MASK = 1;

  private final DirectorModule           module;
  private final Instrument               inst;
  private final JobQueue                 jobQueue;
  private final TclThread                tclThread;
  private final PeerManager              peerManager;
  private final SwingPropertyChangeSupport pcs = new SwingPropertyChangeSupport(this);
  private final Preferences              prefs = Preferences.userNodeForPackage(getClass());

  private boolean                        stopAfterAction = false;
  /**
   * These two flags are persisted in user preferences for this package. stopAfterAction is not
   * persisted, and start() resets it.
   */
  private boolean                        stopAfterStep   = prefs.getBoolean("stopAfterStep", false);
  private boolean                        dismountAtEnd   = prefs.getBoolean("dismountAtEnd", false);
  private boolean                        running = false;
  private String                         status  = null;
  private boolean                        localOnly = false;

  private final ScriptStep               dismountStep;    // Dismount crystal at end of run


  /**
   *  Constructor.
   *
   *  @param  module   Director module
   *  @param  inst     Instrument
   *  @param  context  Main context.
   */
  public JobController (DirectorModule module, Instrument inst, ModuleContext context) {
    context.getModuleManager();

    this.module = module;
    this.inst = inst;

    jobQueue = new JobQueue(this);

    tclThread = TclThread.getDefaultInstance();
    peerManager = module.getPeerManager();

    // In DEBUG mode the step only prints a message instead of sending the Dismount command.
    dismountStep = new ScriptStep("Dismount", tclThread, new Scriptable() {
      public String getScript () {
        return DEBUG ? "puts Dismounted" : "Dismount";
      }
    });

    // Track xtal status
    addPropertyChangeListener("running", new PropertyChangeListener() {
      // This reads the running field, not the event values, so every caller must assign running
      // before it fires the event.
      public void propertyChange (PropertyChangeEvent event) {
        if (running) {
          Status.enterBusyState("xtal");
        } else {
          Status.exitBusyState("xtal");
        }
      }
    });
  }


  /**
   *  Submits a sample to a peer.
   */
  private void submitSamplePerPeer () {
    // Precondition: at least one peer is free.
    assert !peerManager.areAllPeersBusy();

    for (int jobIndex = 0; jobIndex < jobQueue.getRowCount(); jobIndex++) {
      Job job = jobQueue.getJob(jobIndex);

      // If job is active and all fixed properties are filled...
      if (job.isReady()) {

        // Make sure there's a sample ready in the job
        for (int rowIndex = 0; rowIndex < job.getRowCount(); rowIndex++) {
          Sample sample = job.getSample(rowIndex);

          // If current sample is ready
          if (job.isRowReady(sample) && !job.isRowMaskToggled(rowIndex, EXECUTING_MASK)) {

            // For non-targeted job type
            if (!job.getType().isTargetable()) {
              if (peerManager.getBusyPeerCount() == 0) {
                localOnly = true;
                submitSample(peerManager.getLocalPeer(), job, sample, rowIndex);
              }

              // Return when job assigned or there are jobs still running
              return;
            }

            // Don't submit any sample if there is a non-targeted sample running
            if (localOnly) {
              return;
            }

            // Find matching peer
            Peer peer = peerManager.findMatchingPeer(sample.getTarget());

            // If no peer matches the sample's target, the sample stays unsubmitted and the scan
            // moves to the next row.
            if (peer != null) {
              // Assign sample target
              sample.setTarget(peer.getName());

              // Submit sample
              submitSample(peer, job, sample, rowIndex);
            }

            if (peerManager.areAllPeersBusy()) {
              return;
            }
          }
        }
      }
    }

    // If no peers are running a job...
    if (peerManager.getBusyPeerCount() == 0) {
      // Stop running
      Status.dispatchMessage("Completed all jobs.");
      Status.dispatchMessage("");
      running = false;
      pcs.firePropertyChange("running", true, false);
      updateStatus();
      emailAlert(false, "All jobs have completed successfully");

      // Dismount at end?
      if (getDismountAtEnd()) {
        // The dismount runs asynchronously. A failure is reported only as a status message built
        // from the step's "Error" value, if it has one.
        dismountStep.executeAndNotify(new StepCaller() {
          public void executionComplete (Step step, boolean success) {
            // If error
            if (!success) {
              Object messageObj = step.getValue("Error");

              if (messageObj != null) {
                Status.dispatchMessage(messageObj.toString(), "Error");
              }
            }
          }
        });
      }
    }
  }


  /**
   *  Submits a sample to a peer for processing.
   */
  private void submitSample (final Peer peer, final Job job, final Sample sample, int rowIndex) {
    // Mask job as executing
    job.toggleRowMask(rowIndex, EXECUTING_MASK, true);

    // Process sample
    peer.processSample(job, sample, new PeerCompletionHandler() {
      public void handleCompletion (boolean success, String resultScript) {
        if (success) {
          if (peer == peerManager.getLocalPeer()) {
            localOnly = false;
          }
        } else {
          // On failure the peer's result text becomes the sample status.
          sample.setStatus(resultScript);
        }

        handleSampleCompletion(job, sample, success);
      }
    });
  }


  /**
   *  Invoked when a sample has finished processing.
   */
  private void handleSampleCompletion (Job job, Sample sample, boolean success) {
    // If sample failed
    if (!success && !stopAfterAction) {
      // Notify the user
      Status.dispatchMessage("Sample had errors");
    }

    if (success) {
      sample.setActive(false);
    }

    for (int rowIndex = 0; rowIndex < job.getRowCount(); rowIndex++) {
      // Rows are matched by object identity, and the first row holding this sample is unmasked.
      if (job.getSample(rowIndex) == sample) {
        // Remove sample mask
        job.toggleRowMask(rowIndex, EXECUTING_MASK, false);
        break;
      }
    }

    // If job has no more ready or executing samples
    if (job.getReadyCount() == 0 && job.getExecutingCount() == 0) {
      job.setActive(false);

      // Generate post job?
      if (success && job.getPostJobParams().isActive()) {
        generatePostJob(job);
      }
    }

    if (success && !stopAfterStep && !stopAfterAction) {
      submitSamplePerPeer();
    } else {
      if (peerManager.getBusyPeerCount() == 0) {
        running = false;
        pcs.firePropertyChange("running", true, false);
        updateStatus();
        // The message names the stop reason, checked in priority order.
        if (stopAfterAction) {
          Status.dispatchMessage("Stopped job processing");
        } else if (stopAfterStep) {
          Status.dispatchMessage("Stopped job processing after step");
        } else {
          Status.dispatchMessage("Stopped job processing due to fatal error");
        }
        Status.dispatchMessage("");
      }
    }
  }


  /**
   *  Retrieves the main Director module.
   *
   *  @return  Director module
   */
  public DirectorModule getModule () {
    return module;
  }


  /**
   *  Determines if the controller is running.
   */
  public boolean isRunning () {
    return running;
  }


  /**
   *  Determines if the controller is in the process of stopping.
   */
  public boolean isStoppingAfterAction () {
    return stopAfterAction;
  }


  /**
   *  Determines if the controller will stop after the current step.
   */
  public boolean isStoppingAfterStep () {
    // A stop after the current action also implies stopping after the step, since it ends
    // processing sooner.
    return isStoppingAfterAction() || stopAfterStep;
  }


  /**
   *  Starts job processing.
   */
  public void start () {
    if (running) {
      throw new IllegalStateException("JobController is already running");
    }

    // If the goniometer, robot or stage is not initialized, the user is offered initialization and
    // start() is retried once it succeeds. Cancelling, or a failed initialization, leaves the
    // controller stopped.
    if (!inst.isGonioInitialized() || !inst.isRobotInitialized() || !inst.isStageInitialized()) {
      promptUserToInitialize(new Runnable() {
        public void run () {
          start();
        }
      });
      return;
    }

    // Start processing
    running = true;
    pcs.firePropertyChange("running", false, true);
    stopAfterAction = false;
    localOnly = false;
    updateStatus();
    submitSamplePerPeer();
  }


  /**
   *  Stop job processing.
   */
  public void stop () {
    // Repeated calls do nothing. running stays true until the busy peers report back through
    // handleSampleCompletion.
    if (!stopAfterAction) {
      stopAfterAction = true;

      updateStatus();

      // Ask the Peer Manager to pause processing.
      peerManager.pauseSystem();
    }
  }


  /**
   *  Retrieves stop-after-step setting.
   */
  public boolean getStopAfterStep () {
    return stopAfterStep;
  }


  /**
   *  Sets stop-after-step setting.
   */
  public void setStopAfterStep (boolean stopAfterStep) {
    if (this.stopAfterStep != stopAfterStep) {
      this.stopAfterStep = stopAfterStep;

      updateStatus();

      prefs.putBoolean("stopAfterStep", stopAfterStep);
    }
  }


  /**
   *  Updates the status property.
   */
  private void updateStatus () {
    // Status is null when not running. Otherwise stop-after-action takes priority over
    // stop-after-step. The event and message are sent only on a change, and a change to null fires
    // the event without a message.
    String oldStatus = this.status;

    if (!isRunning()) {
      this.status = null;
    } else if (stopAfterAction) {
      this.status = "Stopping...";
    } else if (stopAfterStep) {
      this.status = "Processing the current step only...";
    } else {
      this.status = "Processing all jobs...";
    }

    // Dispatch message
    if (status == null ? oldStatus != null : !status.equals(oldStatus)) {
      if (status != null) {
        Status.dispatchMessage(this.status);
      }

      // Fire event
      pcs.firePropertyChange("status", oldStatus, status);
    }
  }


  /**
   *  Gets a Dismount at end of job run flag.
   *
   *  @return  true to dismount at end
   */
  public boolean getDismountAtEnd () {
    return dismountAtEnd;
  }


  /**
   *  Sets a Dismount at end of job run flag.
   *
   *  @param  dismountAtEnd  true to dismount
   */
  public void setDismountAtEnd (boolean dismountAtEnd) {
    if (this.dismountAtEnd != dismountAtEnd) {
      this.dismountAtEnd = dismountAtEnd;

      prefs.putBoolean("dismountAtEnd", dismountAtEnd);

      // The old value is the negation because this fires only when the value actually changed.
      pcs.firePropertyChange("dismountAtEnd", !dismountAtEnd, dismountAtEnd);
    }
  }


  /**
   *  Retrieves a human-readable string describing what this controller is doing.
   */
  public String getStatus () {
    return status;
  }


  public void emailAlert (boolean error, String msg) {
    module.emailAlert(error, msg);
  }


  /**
   *  Gets the JobQueue.
   */
  public JobQueue getJobQueue () {
    return jobQueue;
  }


  /**
   *  Gets the TclThread.
   */
  public TclThread getTclThread () {
    return tclThread;
  }


  /**
   *  Gets the instrument.
   */
  public Instrument getInstrument () {
    return inst;
  }


  /**
   *  Adds a property change listener.
   */
  public void addPropertyChangeListener (String propertyName, PropertyChangeListener listener) {
    pcs.addPropertyChangeListener(propertyName, listener);
  }


  /**
   *  Removes a property change listener.
   */
  public void removePropertyChangeListener (String propertyName, PropertyChangeListener listener) {
    pcs.removePropertyChangeListener(propertyName, listener);
  }


/**
 * Prompt the user to initialize.
 *
 * @param callback Object which query/action to call after initialization.
 *
 * Prompts the user for confirmation. If confirmed, the system is initialized and
 * the callback is run once initialization succeeds.
 *
 */
  private void promptUserToInitialize (final Runnable callback) {
	// JOptionPane.OK_OPTION and YES_OPTION are both 0, so this check accepts OK. Cancel or closing
	// the dialog aborts.
	if (JOptionPane.showConfirmDialog(
      module.getParentFrame(), "<html>The system must be initialized before starting a Job.<br><br>Initialize now?", "Initialize?",
      JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)
      != JOptionPane.YES_OPTION) {
		return;
	}
	module.getGripModule().initialize(new CompletionHandler() {
      public void executionComplete (boolean success) {
        if (success) {
          callback.run();
        }
      }
    });
	return;
  }


  /**
   *  Generates a post job.
   */
  private void generatePostJob (final Job job) {
    PostJobParams postJobParams = job.getPostJobParams();

    assert postJobParams.isActive();

    // Any parameter error aborts generation, and the message lists each error on its own line.
    if (postJobParams.hasErrors()) {
      StringBuffer message = new StringBuffer("Unable to generate follow-up job due to errors on Sorting tab:\n");
      String[] errorStrings = postJobParams.getErrorStrings();

      for (int errorCount = 0; errorCount < errorStrings.length; errorCount++) {
        message.append(" - ");
        message.append(errorStrings[errorCount]);
        message.append('\n');
      }

      Status.dispatchMessage(message.toString(), "Error");
    } else {
      // Notify the user
      Status.dispatchMessage("Generating follow-up job");

      SampleInfo sampleInfo = job.getType().getSampleInfo();

      JobType jobType = postJobParams.getType();

      // Create job
      if (postJobParams.getName() == null) {
        throw new NullPointerException("PostJobParams name cannot be null");
      }

      if (jobType == null) {
        throw new NullPointerException("PostJobParams type cannot be null");
      }

      Job targetJob;

      try {
        targetJob = new Job(postJobParams.getName(), jobType, jobQueue);
        targetJob.setActive(true);

        if (postJobParams.getDirectory() != null && postJobParams.getDirectory().getPath().length() > 0) {
          targetJob.setDirectory(postJobParams.getDirectory());
        } else {
          targetJob.setDirectory(job.getDirectory());
        }
      } catch (Exception exception) {
        Status.dispatchMessage("Error creating follow-up " + jobType + " job \"" + postJobParams.getName() + "\": " + exception.getMessage(), "Error");
        return;
      }

      // Create sort order array
      final int sortByIndex = sampleInfo.getPropertyIndex(postJobParams.getSortByProperty());

      // Comparator that sorts indices by descending sort property value, nulls last
      Comparator comparator = new Comparator() {
        public int compare (Object object1, Object object2) {
          Integer index1 = (Integer) object1;
          Integer index2 = (Integer) object2;
          Sample sample1 = job.getSample(index1.intValue());
          Sample sample2 = job.getSample(index2.intValue());
          Comparable sortablePropertyValue1 = (Comparable) sample1.getProperty(sortByIndex);
          Comparable sortablePropertyValue2 = (Comparable) sample2.getProperty(sortByIndex);

          if (sortablePropertyValue1 == sortablePropertyValue2) {
            return 0;
          }

          if (sortablePropertyValue1 == null) {
            return 1;
          }

          if (sortablePropertyValue2 == null) {
            return -1;
          }

          return sortablePropertyValue1.compareTo(sortablePropertyValue2) * -1;
        }
        public boolean equals (Object object) {
          // Invalidate
          assert false;
          return false;
        }
      };

      // Row indices are sorted rather than samples, so the source job's rows are left in place.
      // sortOrder[k] is the row with the k-th highest value.
      Integer[] sortOrder = new Integer[job.getRowCount()];

      for (int counter = 0; counter < sortOrder.length; counter++) {
        sortOrder[counter] = new Integer(counter);
      }

      // Arrays.sort with a comparator is stable, so rows with equal values keep their source
      // order. A failure, such as values that cannot be compared, abandons the job before it is
      // queued.
      try {
        Arrays.sort(sortOrder, comparator);
      } catch (Exception exception) {
        Status.dispatchMessage("Sort failed: " + exception.getMessage());
        return;
      }

      // There is no cap unless maxSteps is both enabled and set. The cap counts rows added, not
      // rows scanned; with maxSteps 2, scanning continues until two rows pass the constraint.
      int maxSteps = Integer.MAX_VALUE;

      if (postJobParams.getUseMaxSteps() && postJobParams.getMaxSteps() != null) {
        maxSteps = postJobParams.getMaxSteps().intValue();
      }

      // Create constraint parameters
      int constrainByIndex = -1;
      Comparable constrainByValue = null;

      // The constraint applies only when it is enabled and both a property name and a value are
      // present.
      if (postJobParams.getUseConstraint()) {
        String constrainByPropertyName = postJobParams.getConstrainByProperty();

        if (constrainByPropertyName != null) {
          constrainByIndex = sampleInfo.getPropertyIndex(constrainByPropertyName);
          constrainByValue = (Comparable) postJobParams.getConstrainByValue();
        }
      }

      // Create array of property indices that should be automatically copied from the source job to the target job
      ArrayList copyProperties = new ArrayList();
      SampleInfo targetSampleInfo = postJobParams.getType().getSampleInfo();

      // Only non-static target properties are considered. One is copied when a source property has
      // the same name and exactly the same type.
      for (int propertyIndex = targetSampleInfo.getStaticPropertyCount(); propertyIndex < targetSampleInfo.getPropertyCount(); propertyIndex++) {
        int sourcePropertyIndex = sampleInfo.getPropertyIndex(targetSampleInfo.getPropertyName(propertyIndex));

        // If target property exists in source and types are compatible
        if (sourcePropertyIndex != -1 && sampleInfo.getPropertyType(sourcePropertyIndex).equals(targetSampleInfo.getPropertyType(propertyIndex))) {
          copyProperties.add(new Integer(propertyIndex));
        }
      }

      // For each sample in the source job (in order)...
      int rowCount = 0;

      for (int rowIndex = 0; rowIndex < sortOrder.length && rowCount < maxSteps; rowIndex++) {
        Sample sample = job.getSample(sortOrder[rowIndex].intValue());

        // If constraining property exists
        if (constrainByValue != null && constrainByIndex != -1) {
          // Get Comparable property value
          Object constrainByObj = sample.getProperty(constrainByIndex);

          if (constrainByObj == null) {
            continue;
          }

          // Check constraint
          if (constrainByValue.compareTo(constrainByObj) >= 0) {
            continue;
          }
        }

        // Add step
        Sample targetSample = (Sample) targetJob.createRow(rowIndex);
        targetSample.setActive(true);
        targetSample.setPosition(sample.getPosition());

        // Set target instrument
        if (targetJob.getType().isTargetable()) {
          targetSample.setTarget(postJobParams.getTargetInstrument());
        }

        // Copy compatible values
        for (int copyIndex = 0; copyIndex < copyProperties.size(); copyIndex++) {
          int targetIndex = ((Integer) copyProperties.get(copyIndex)).intValue();
          int sourceIndex = sampleInfo.getPropertyIndex(targetSampleInfo.getPropertyName(targetIndex));

          // A failed copy logs a warning and skips only that property.
          try {
            targetSample.setProperty(targetIndex, sample.getProperty(sourceIndex));
          } catch (Exception exception) {
            Status.dispatchMessage("Source property " + sampleInfo.getPropertyDisplayName(sourceIndex) + " is incompatible with target property " + targetSampleInfo.getPropertyDisplayName(targetIndex) + ": " + exception.getMessage(), "Warning");
            continue;
          }
        }

        // Copy explicitly set properties from the post job parameters bean
        Object paramsBean = postJobParams.getSampleBean();

        if (paramsBean != null) {
          BeanWrapper wrapper = jobType.getSampleBeanWrapper();

          for (int propertyIndex = 0; propertyIndex < wrapper.getPropertyCount(); propertyIndex++) {
            Object propertyValue = wrapper.getPropertyValue(paramsBean, propertyIndex);

            if (propertyValue != null) {
              try {
                wrapper.setPropertyValue(targetSample.getSampleBean(), propertyIndex, propertyValue);
              } catch (Throwable t) {
                Status.dispatchMessage("Property " + wrapper.getPropertyDisplayName(propertyIndex) + " could not be assigned the value " + propertyValue + ": " + t.getMessage(), "Warning");
                continue;
              }
            }
          }
        }

        // Attach sample
        targetJob.addSample(targetSample);
        rowCount++;
      }

      // Add job to queue
      jobQueue.append(targetJob, false, false);
    }
  }
}
