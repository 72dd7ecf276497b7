/*
 * A recipe step that collects a schedule of image scans on the instrument and stores that schedule
 * as XML bean properties. setInstrumentModule must run before any step is constructed, because it
 * fills the static instrument and codec that the template-scan field and the XML accessors read.
 * run passes the schedule and the last created editor to collect. collect applies recipe-variable
 * overrides, makes the templates absolute, optionally renumbers the scans, passes them to
 * addToSample, and runs the collection on its own thread. It then either joins that thread or, in
 * spawn mode, waits only for the first image. When useStrategy is set, finishing any step whose
 * name contains "strategy" reloads the schedule from the strategy file.
 */
package rentarel.ssi.instrument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

import rentarel.ssi.corex.instr.AxisPosition;
import rentarel.ssi.corex.instr.GonioState;
import rentarel.ssi.corex.recipe.AbstractStep;
import rentarel.ssi.corex.recipe.StepContext;
import rentarel.ssi.corex.recipe.event.StepEvent;
import rentarel.ssi.corex.recipe.event.StepListener;
import rentarel.ssi.corex.singlextal.CollectionAdapter;
import rentarel.ssi.corex.singlextal.CollectionEvent;
import rentarel.ssi.corex.singlextal.Instrument;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.corex.singlextal.ScanDescriptor;
import rentarel.ssi.corex.singlextal.ScanFactory;
import rentarel.ssi.corex.singlextal.ScanSet;
import rentarel.ssi.corex.singlextal.ScanTemplate;
import rentarel.ssi.corex.singlextal.ScanUtilities;
import rentarel.ssi.corex.singlextal.ScanXmlCodec;
import rentarel.ssi.corex.singlextal.Schedule;
import rentarel.ssi.corex.singlextal.ScheduleWorkspace;
import rentarel.ssi.corex.singlextal.swing.JScheduleEditor;
import rentarel.ssi.instrument.swing.CollectScheduleAction;
import rentarel.ssi.singlextal.sample.ImageDirectory;
import rentarel.ssi.singlextal.sample.RegisteredSampleDirectories;

public class CollectStep extends AbstractStep {
	protected static InstrumentModule module;
	protected static Instrument instrument;
	private static ScanXmlCodec scanCodec;
	private static ScanFactory scanFactory;
   private Schedule schedule = new Schedule();
   /**
    * When true, collect first shows a prompt seeded with the editor's selected scans, and the step
    * is registered as blocking in the recipe context.
    */
   private boolean prompt = false;
   private boolean autoNumber = true;
   /**
    * When true, collect returns once the first image arrives or the collection thread ends,
    * instead of waiting for the whole schedule.
    */
   private boolean spawn = false;
	private boolean useStrategy = false;
	/**
	 * A relative path here is resolved against the sample directory in readFile.
	 */
	private File strategyFile = new File("dtstrategy.sch");
	/**
	 * Holds the non-standard properties that are copied onto every scan read from the strategy
	 * file. It is built from the static instrument, which must therefore be set before
	 * construction.
	 */
	private Scan templateScan = instrument.getScanFactory().createScan();
   
   private boolean imageCollected = false;
   
   private final CollectionAdapter instrumentListener = new CollectionAdapter() {
		public void imageCollected(CollectionEvent e) {
			CollectStep.this.imageCollected();
      }
   };
   
	private final StepListener stepListener = new StepListener() {
		public void stepRunning(StepEvent ev) {
      }
		public void stepFinished(StepEvent ev) {
         // Matches a step whose text contains "strategy" in any letter case, for example "Run
         // Strategy". The reload happens only while useStrategy is on.
         if ((ev.getStep().toString().matches(".*[Ss][Tt][Rr][Aa][Tt][Ee][Gg][Yy].*")) && useStrategy) {
				CollectStep.this.updateStrategy();
         }
      }
		public void stepBlocksChanged(StepEvent ev) { }
	};
      
	//The last JScheduleEditor that was created; run() collects with it.
	private transient JScheduleEditor lastCreatedEditor = null;
	
	/**
	 * Gathers into one set the scans whose template's parent directory equals the current image
	 * directory's absolute directory, and adds that set to the directory. The set is added even if
	 * it is empty. Nothing happens when there is no current image directory.
	 */
	static void updateImageSets(Schedule schedule) {
		ImageDirectory currentImageDirectory = RegisteredSampleDirectories.instance().getSingleton().getSample().getCurrentImageDirectory();
		ScanSet set = new ScanSet();
		if (currentImageDirectory != null) {
			File absTemplateFile = currentImageDirectory.getAbsoluteDirectory();
			for (int i=0; i<schedule.size(); i++) {
				Scan s = schedule.get(i);
				if (s.getTemplate().getParentFile().equals(absTemplateFile))
					set.add(new ScanDescriptor(s));
			}
			currentImageDirectory.addScanSet(set);
		}
	}
	
	public static void setInstrumentModule(InstrumentModule module) {
		CollectStep.module = module;
		CollectStep.instrument = module.instrument;
		CollectStep.scanCodec = module.getInstrument().getScanXmlCodec();
	}
	
   public CollectStep() {
      super("Collect Images");
   }
   
   protected CollectStep(String s) {
   	super(s);
   }
   
   public JScheduleEditor createScheduleEditor() {
      JScheduleEditor editor = module.createScheduleEditor();
      editor.setSchedule(schedule);
      this.lastCreatedEditor = editor;
      return editor;
   }
   
   /**
    * Collects with the editor most recently made by createScheduleEditor. A null editor only
    * matters when prompt is on. Runtime errors are printed and rethrown so that the recipe still
    * sees the failure.
    */
   public void run() {

   	try {
   		collect(schedule, lastCreatedEditor);
   	} catch (RuntimeException e) {
          e.printStackTrace();
          throw e;
   	}
   }
   
   protected void collect(Schedule schedule, JScheduleEditor editor) {
      if (prompt) {
         // The schedule returned by the prompt replaces the local one; null means the user
         // canceled, which fails the step.
         schedule = CollectScheduleAction.prompt(editor.getSelectedScans(), editor.getSchedule(), SwingUtilities.getRoot(editor));
         if (schedule == null)
            throw new RuntimeException("Step canceled");
      }
      
      if (schedule != null) {
         // check for variables that will override the scheduled exposure time
         Double scanExpTime = (Double)getStepContext().getRecipeVariables().get("${expTime}");
         if (scanExpTime != null) {
         	for (Iterator i = schedule.iterator(); i.hasNext();) {
         		Scan s = (Scan)i.next();
         		s.setExpTime(new BigDecimal(scanExpTime.doubleValue()));
         	}
         }
         
         // check for variables that will override the scheduled detector distance
         Double scanDistance = (Double)getStepContext().getRecipeVariables().get("${distance}");
         if (scanDistance != null) {
         	for (Iterator i = schedule.iterator(); i.hasNext();) {
         		Scan s = (Scan)i.next();
         		GonioState cameraState = s.getDetGonio();
         		// Only the detector goniometer's distance axis is replaced; the other axes keep
         		// their scheduled values.
         		cameraState.setPosition(cameraState.getDistance(), new AxisPosition(new BigDecimal(scanDistance.doubleValue())));
         	}
         }
         
         // check for variables that will override the scheduled image prefix
         String scanPrefix = (String)getStepContext().getRecipeVariables().get("${imageName}");
         if (scanPrefix != null) {
         	// A prefix containing "??" is parsed as a scan template and reduced to its parent
         	// directory joined with its base.
         	if (scanPrefix.indexOf("??") > -1) {
	         	ScanTemplate template = ScanTemplate.createFromTemplate(scanPrefix);
	         	scanPrefix = new File(template.getParentFile(), template.getBase()).toString();
         	}
         	for (Iterator i = schedule.iterator(); i.hasNext();) {
         		Scan s = (Scan)i.next();
         		ScanTemplate template = s.getTemplate();
         		
         		File scanPrefixFile = new File(scanPrefix);
               // deriveBase returns the name unchanged here; subclasses may override it to
               // decorate the base.
               String decoratedBase = deriveBase(scanPrefixFile.getName());
         		
                 ScanTemplate newTemplate;
                 // A bare name keeps each scan's directory and swaps only the base. An absolute
                 // parent replaces the directory. A relative parent is resolved under the scan's
                 // current directory: "sub/xtal" on a scan in /data/a gives directory /data/a/sub
                 // with base xtal.
                 if (scanPrefixFile.getParentFile() == null) {
                    newTemplate = template.deriveWithNewBase(decoratedBase);
	            } else {
	            	File newParent = scanPrefixFile.getParentFile();
	            	if (newParent.isAbsolute())
	            		newTemplate = template.deriveWithNewParent(newParent.toString())
	            								.deriveWithNewBase(decoratedBase);
	            	else
	            		newTemplate = template.deriveWithNewParent(new File(template.getParent(), newParent.toString()).toString())
	            								.deriveWithNewBase(decoratedBase);
	            }
         		
         		s.setTemplate(newTemplate);
         	}
         }
         
         // Check that all the scan templates are based at absolute paths
         Schedule absSched = CollectScheduleAction.deriveAbsolute(schedule);
         for (Iterator i = absSched.iterator(); i.hasNext();) {
            Scan s = (Scan)i.next();
            if (!s.getTemplate().toFile().isAbsolute())
               throw new RuntimeException("Scan template " + s.getTemplate().toString() + " is not an absolute path");
         }
         
         // Auto-numbering passes the schedule through a workspace so that the scans' image file
         // names no longer overlap.
         if (autoNumber) {
            ScheduleWorkspace workspace = new ScheduleWorkspace(absSched);
            ScanUtilities.fixOverlappingFilenames(workspace);
            absSched = workspace.getSchedule();
         }
         CollectScheduleAction.addToSample(absSched);
         
         // The listener is added, and the flag reset, before the thread starts, so the first image
         // cannot slip by unseen.
         if (spawn) {
         	instrument.addCollectionListener(instrumentListener);
         }
         CollectThread t = new CollectThread(absSched);
         imageCollected = false;
         t.start();
         // Without spawn, the step blocks until the whole schedule finishes; an interrupt removes
         // the listener and fails the step.
         if (!spawn)
         	try { t.join(); } catch (InterruptedException e) {
         		instrument.removeCollectionListener(instrumentListener);
         		throw new RuntimeException(e); 
         	};
         // With spawn, the collection keeps running after the wait, so its exception is seen here
         // only if it has already failed.
         if (spawn)
         	waitForImage(t);
         instrument.removeCollectionListener(instrumentListener);
         
         Exception e = t.getException();
         if (e != null)
            throw new RuntimeException("Could not collect schedule", e);
         // An aborted instrument state after collection fails the step even when no exception was
         // raised.
         Instrument.State state = instrument.getState();
         if (state == Instrument.ABORTED)
         	throw new RuntimeException("Collection was aborted");
      }
   }
   
   protected String deriveBase(String newBase) {
      return newBase;
   }
   
   public void abort() {
      module.getInstrument().abort();
   }
   
   /**
    * Runs instrument.collect away from the calling thread and stores any exception instead of
    * letting it escape, so collect can rethrow it wrapped.
    */
   private static class CollectThread extends Thread {
      private final Schedule schedule;
      private Exception exception = null;
      
      public CollectThread(Schedule s) {
         super("Collect images");
         this.schedule = s;
      }
      
      public void run() {
         try {
            instrument.collect(schedule);
         } catch (Exception e) {
            exception = e;
         }
      }
      
      public Exception getException() {
         return exception;
      }
   }

   /**
    * Waits on this object's monitor in one-second slices and rechecks both conditions, so a thread
    * that has ended is noticed even without a notify. Interrupts are swallowed and the loop goes
    * on.
    */
   private synchronized void waitForImage(Thread t) {
	   while (( t.isAlive() ) && (! imageCollected))
	     try {super.wait(1000);} catch (InterruptedException e) {}
   }

   /**
    * Called from the collection listener; it sets the flag and wakes waitForImage under the same
    * monitor.
    */
   private synchronized void imageCollected() {
	   this.imageCollected = true;
	   super.notify();
   }   
   
	/**
	 * A step that is already in prompt mode is registered as blocking once its context arrives.
	 * setPrompt reaches the context directly, so the context must be set before setPrompt is
	 * called.
	 */
	public void setStepContext(StepContext s) {
		super.setStepContext(s);
		if (getPrompt())
			getStepContext().getRecipeContext().addBlockingStep(this);
		s.getRecipeContext().addStepListener(stepListener);
	}
	
	public void setPrompt(boolean b) {
		boolean oldPrompt = prompt;
		prompt = b;
		firePropertyChange("prompt", oldPrompt, b);
		if (b)
			getStepContext().getRecipeContext().addBlockingStep(this);
		else
			getStepContext().getRecipeContext().removeBlockingStep(this);
	}
   
   public void setAutoNumber(boolean b) {
      boolean oldAutoNumber = autoNumber;
      autoNumber = b;
      firePropertyChange("autoNumber", oldAutoNumber, b);
   }
   
   public boolean getPrompt() {
      return prompt;
   }
   
   public boolean getAutoNumber() {
      return autoNumber;
   }
   
	public void setUseStrategy(boolean b) {
	    boolean oldVal = useStrategy;
	    useStrategy = b;
	    firePropertyChange("useStrategy", oldVal, b);
	}
	
	public boolean getUseStrategy() {
		return useStrategy;
	}
   
	public void setSpawn(boolean b) {
	    boolean oldVal = spawn;
	    spawn = b;
	    firePropertyChange("spawn", oldVal, b);
	}
	
	public boolean getSpawn() {
		return spawn;
	}
   
   Schedule getSchedule() {
      return schedule;
   }
   
   /**
    * Serializes with the static codec. An IOException is logged, and whatever bytes were written,
    * possibly none, are returned.
    */
   public String getScheduleXml() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try {
         scanCodec.toXml(schedule, bytes);
      } catch (IOException e) {
         Logger.getLogger(getClass()).warn("Unable to serialize schedule", e);
      }
      return bytes.toString();
   }
   
   /**
    * getBytes uses the platform default charset. Parse failures are logged and leave the current
    * schedule as it was.
    */
   public void setScheduleXml(String value) {
      ByteArrayInputStream bytes = new ByteArrayInputStream(value.getBytes());
      if (scanCodec == null)
      	throw new IllegalStateException("Unable to de-serialize schedule XML: An instrument module is probably not loaded.");
      try {
         setSchedule(scanCodec.createScheduleFromXML(bytes));
      } catch (SAXException e) {
         Logger.getLogger(getClass()).warn("Unable to de-serialize schedule XML", e);
      } catch (IOException e) {
         Logger.getLogger(getClass()).warn("Unable to de-serialize schedule XML", e);
      }
   }
   
   /**
    * The field changes at once on the calling thread, while the editor update and the property
    * event run on the Swing event thread, directly if this call is already on that thread.
    */
   private void setSchedule(final Schedule newSchedule) {
      schedule = newSchedule;
      
      Runnable r = new Runnable() {
         public void run() {
            if (CollectStep.this.lastCreatedEditor != null)
            CollectStep.this.lastCreatedEditor.setSchedule(newSchedule);
            // Passing null as the old value makes the property event fire even when the schedule
            // object is unchanged.
            firePropertyChange("schedule", null, schedule);
         }
      };
      if (SwingUtilities.isEventDispatchThread())
         r.run();
      else
         SwingUtilities.invokeLater(r);
   }
   
   /**
    * Wraps the single template scan in a one-scan schedule so that the schedule codec can
    * serialize it.
    */
   public String getTemplateScheduleXml() {
   	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
   	try {
   		Schedule s = new Schedule();
   		s.add(templateScan);
   		instrument.getScanXmlCodec().toXml(s, bytes);
	} catch (IOException e) {
		Logger.getLogger(getClass()).warn("Unable to serialize schedule", e);
	}
	return bytes.toString();
   }
  
   Scan getTemplateScan() {
   	return templateScan;
   }
   
   /**
    * Keeps only the first scan of the parsed schedule; parse errors are logged and leave the
    * previous template in place.
    */
   public void setTemplateScheduleXml(String value) {
   	ByteArrayInputStream bytes = new ByteArrayInputStream(value.getBytes());
   	try {
   		templateScan = instrument.getScanXmlCodec().createScheduleFromXML(bytes).get(0);
		} catch (SAXException e) {
			Logger.getLogger(getClass()).warn("Unable to de-serialize schedule XML", e);
		} catch (IOException e) {
			Logger.getLogger(getClass()).warn("Unable to de-serialize schedule XML", e);
		}
   }
  
  /**
   * Any failure while reading the strategy file, including a missing file, is logged and leaves
   * the schedule unchanged.
   */
  private void updateStrategy() {
  	try {
  		setSchedule(readFile(strategyFile));
  	} catch (Exception e) {
  		Logger.getLogger(getClass()).debug("Unable to update strategy in collection step: ", e);
  		Logger.getLogger(getClass()).warn("Unable to update strategy in collection step", e);
  	}
  }

   private Schedule readFile(File f) throws FileNotFoundException, SAXException, IOException {
		if (! f.isAbsolute())
			f = new File(InstrumentModule.getSampleDirectory().getSampleDirectory(), f.toString());
		FileInputStream in = new FileInputStream(f);
		Schedule inputSchedule;
		try {
			inputSchedule = instrument.getScanXmlCodec().createScheduleFromXML(in);
		} finally {
			in.close();
		}
		Schedule mergedSchedule = new Schedule();

   	// Each scan read from the file takes the template's value for every non-standard property, so
   	// the step's own settings survive a strategy reload.
   	Set s = getNonStandardKeys();
		for (Iterator i = inputSchedule.iterator(); i.hasNext();) {
			Scan scan = (Scan) i.next();
			for(String key : (Set<String>) s) 
				scan.setProperty(key, templateScan.getProperty(key));
			mergedSchedule.add(scan);
		}
		
		// The first scan is set to start at 1, and findNonOverlappingStart picks a start from it.
		// Every scan then gets that same start, and fixOverlappingFilenames separates any that
		// still collide.
		if (mergedSchedule.size() > 0) {
			ScheduleWorkspace workspace = new ScheduleWorkspace(mergedSchedule);
			Scan scan = mergedSchedule.get(0);
			scan.setStartImageNumber(new Integer(1));
			int start = ScanUtilities.findNonOverlappingStart(scan);
			for(int i=0;i<mergedSchedule.size();i++)
				mergedSchedule.get(i).setStartImageNumber(new Integer(start));
			ScanUtilities.fixOverlappingFilenames(workspace);
		}
		
		return mergedSchedule;
	}
   
   /**
    * Leaves out scanTemplateParent so that readFile never overwrites that property on the scans it
    * loads.
    */
   Set getNonStandardKeys() {
   	Set s = templateScan.getNonStandardPropertyNames();
   	s.remove("scanTemplateParent");
   	return s;
   }
}
