/*
 * Keeps the list of d*TREK processing steps run for a sample, newest first, as a Swing list model
 * whose entries are Step objects. The shared instance from getLinked listens for finished
 * processes and adds a step for each. It also follows the current sample's processing directory:
 * on a change it writes the old steps to history.xml in the old directory and refills itself from
 * the new directory's history.xml through ProcessingHistoryXmlCodec. setSteps and add keep the
 * step list and the log-name map in agreement and fire the list events that views rely on.
 */
package rentarel.ssi.dtrek;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractListModel;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

import rentarel.ssi.core.ExitHookContext;
import rentarel.ssi.core.ExitHookManager;
import rentarel.ssi.core.SwingExitHook;
import rentarel.ssi.core.util.DateUtils;
import rentarel.ssi.singlextal.sample.ProcessingDirectory;
import rentarel.ssi.singlextal.sample.RegisteredSampleDirectories;
import rentarel.ssi.singlextal.sample.Sample;
import rentarel.ssi.singlextal.sample.SampleDirectory;

public class ProcessingHistory extends AbstractListModel {
	private static final Logger LOGGER = Logger.getLogger(ProcessingHistory.class);

	/**
	 * Created on the first getLinked call; it is the object the linked listener keeps refilling,
	 * so views bound to it see later directory switches without rebinding.
	 */
	private static ProcessingHistory LINKED = null;

	public static void main(String[] args) {
		File sampleDir = null;
		System.out.println("done");
	}

	/**
	 * Lazily builds the listener and returns its history; the listener's constructor has already
	 * loaded the history for the current sample, so the result is never empty of setup.
	 */
	public static ProcessingHistory getLinked() {
		if (LINKED == null) {
			LINKED = new LinkedProcessingHistory().history;
		}
		return LINKED;
	}

	private File directory;

	/**
	 * Steps in display order, index 0 being the most recently added one.
	 */
	private final LinkedList steps = new LinkedList();

	/**
	 * Maps a step's log file name to its Step so a repeated log name can be found; when two steps
	 * share a name, the one put last wins.
	 */
	private final HashMap stepsByLog = new HashMap();

	/**
	 * Empty history rooted at the working directory, used for the linked history before any
	 * directory is known.
	 */
	private ProcessingHistory() {
		this(new File("."));
	}

	public ProcessingHistory(File directory) {
		this.directory = directory;
	}
	
	/**
	 * Used by the codec to build a history from parsed steps; the steps are copied rather than
	 * shared.
	 */
	ProcessingHistory(File directory, List history) {
		this.directory = directory;
		setSteps(history);
	}
	
	/**
	 * Replaces all steps with copies of the given ones and rebuilds the log map, then fires the
	 * size-change event followed by a change over the whole new range. For example, going from 5
	 * steps to 3 fires a removal of 3..4 and then a change of 0..2, and going from 2 to 4 fires an
	 * addition of 2..3 and a change of 0..3. An empty list fires only the removal, or nothing when
	 * the model was already empty.
	 */
	private void setSteps(List history) {
		int oldsize = steps.size();
		steps.clear();
		stepsByLog.clear();

		for (Iterator stepIt = history.iterator(); stepIt.hasNext();) {
			Step step = new Step((Step) stepIt.next());
			steps.add(step);
			stepsByLog.put(step.getLog(), step);
		}

		int newsize = steps.size();
		if (oldsize < newsize) {
			fireIntervalAdded(this, oldsize, newsize - 1);
		} else if (oldsize > newsize) {
			fireIntervalRemoved(this, newsize, oldsize - 1);
		}
		if (history.size() > 0) {
			fireContentsChanged(this, 0, newsize - 1);
		}
	}
	
	private void setProcessingDirectory(File directory) {
		this.directory = directory;
	}
	
	public File getProcessingDirectory() {
		return directory;
	}

	/**
	 * Walks steps newest first; the codec writes them in this order and reads them back in
	 * document order, so a save and load keeps the order.
	 */
	Iterator iterator() {
		return steps.iterator();
	}

	private void add(DtProcess exe) {
		add(exe, exe.getLogFilename(), exe.getOutputFilename());
	}

	/**
	 * Puts a new step at the top. If a step with the same log name already exists, its log and
	 * header names switch to whatever versioned files DtProcess reports, if any, and a change
	 * event is fired for that row. The older row then keeps pointing at its renamed files while
	 * the new step takes the plain names.
	 */
	private void add(DtProcess exe, String log, String header) {
		if (stepsByLog.containsKey(log)) {
			Step oldStep = (Step) stepsByLog.get(log);
			File versioned = DtProcess.LOG_FILE_VERSION
					.versionedAs(new File(directory, log));
			if (versioned != null) {
                oldStep.setLog(versioned.getName());
			}
			if (header != null) {
				versioned = DtProcess.HEADER_FILE_VERSION
						.versionedAs(new File(directory, header));
				if (versioned != null) {
					oldStep.setHeader(versioned.getName());
				}
			}
			int idx = steps.indexOf(oldStep);
			fireContentsChanged(this, idx, idx);
		}

		Step step = new Step(exe, new Date(System.currentTimeMillis()), log, header);
		steps.add(0, step);
		stepsByLog.put(log, step);

		fireIntervalAdded(this, 0, 0);
	}

	public Object getElementAt(int index) {
		return steps.get(index);
	}

	public int getSize() {
		return steps.size();
	}

	/**
	 * Resolves the stored name against the current processing directory, so after a directory
	 * switch the same index points into the new directory.
	 */
	public File getLog(int idx) {
		Step step = (Step) steps.get(idx);
		return new File(directory, step.getLog());
	}

	public File getHeader(int idx) {
		Step step = (Step) steps.get(idx);

		// Steps recorded without a header, or read from XML without one, give null here rather
		// than a File.
		if (step.getHeader() == null) {
			return null;
		}

		return new File(directory, step.getHeader());
	}

	private void list() {
		for (Iterator it = steps.iterator(); it.hasNext();) {
			System.out.println(it.next());
		}
	}

	/**
	 * Connects the single history to the application: it hears d*TREK process events, follows the
	 * singleton sample directory's sample and that sample's current processing directory, and
	 * saves on exit.
	 */
	private static class LinkedProcessingHistory implements DtrekListener {
		private ProcessingHistory history = null;

		private LinkedProcessingHistory() {
			DtrekStep.PROXY.addDtrekListener(this);

			// On exit the steps are written to the current processing directory, but only when a
			// sample with such a directory is set.
			ExitHookManager.INSTANCE.addSwingHook(new SwingExitHook() {
				public boolean exit(ExitHookContext context) {
					if (history != null && getCurProcDir() != null) {
						saveHistory(getCurProcDir().getAbsoluteDirectory());
					}
					return true;
				}
			});

			// When the sample directory moves to another sample, the listeners move with it and
			// the history switches directories.
			sampleDirectory.addPropertyChangeListener(
					"sample",
					new PropertyChangeListener() {
						public void propertyChange(PropertyChangeEvent evt) {
							LinkedProcessingHistory.this.setSample(sampleDirectory.getSample());
						}
					});

			// Field initializers run before this body, so sampleDirectory and sampleListener are
			// already set here; this first call is what creates the history.
			setSample(sampleDirectory.getSample());
		}

		private final SampleListener sampleListener = new SampleListener();
		private final SampleDirectory sampleDirectory = RegisteredSampleDirectories.instance().getSingleton();
		
		private Sample sample;

		private ProcessingDirectory getCurProcDir() {
			if (sample == null) {
				return null;
			}
			return sample.getCurrentProcessingDirectory();
		}

		/**
		 * Moves the processing-directory listener from the old sample to the new one and passes
		 * both samples' current directories, either possibly null, to procDirChanged.
		 */
		private void setSample(Sample sample) {
			File oldDirectory = null;
			File newDirectory = null;
			if (this.sample != null) {
				if (this.sample.getCurrentProcessingDirectory() != null) {
					oldDirectory = this.sample.getCurrentProcessingDirectory().getAbsoluteDirectory(); 
				}
				this.sample.removePropertyChangeListener(
						"curProcessingDirectory", sampleListener);
			} 	
			
			this.sample = sample;

			if (this.sample != null) {
				if (this.sample.getCurrentProcessingDirectory() != null) {
					newDirectory = this.sample.getCurrentProcessingDirectory().getAbsoluteDirectory(); 
				}
				this.sample.addPropertyChangeListener(
						"curProcessingDirectory", sampleListener);
			}

			procDirChanged(oldDirectory, newDirectory);
		}

		/**
		 * Reacts to the current sample choosing another processing directory, turning the old and
		 * new values into absolute directories, or null when unset.
		 */
		private class SampleListener implements PropertyChangeListener {
			public void propertyChange(PropertyChangeEvent evt) {
				assert (evt.getPropertyName().equals(
						"curProcessingDirectory"));

				ProcessingDirectory oldProcDir = (ProcessingDirectory) evt
						.getOldValue();
				ProcessingDirectory newProcDir = (ProcessingDirectory) evt
						.getNewValue();

				File oldDirectory = oldProcDir == null ? null : oldProcDir
						.getAbsoluteDirectory();
				File newDirectory = newProcDir == null ? null : newProcDir
						.getAbsoluteDirectory();

				procDirChanged(oldDirectory, newDirectory);
			}
		}

		/**
		 * Saves the current steps under the old directory, except on the first call when the
		 * history is only being created. It then loads the new directory's history.xml, using "."
		 * when no directory is given.
		 */
		private void procDirChanged(File oldDirectory, File newDirectory) {
			if (history == null) {
				history = new ProcessingHistory();
			} else {
				saveHistory(oldDirectory);
			}

			if (newDirectory == null) {
				newDirectory = new File(".");
			}

			ProcessingHistory newHistory = null;
			try {
				// Any read failure leaves an empty history for the new directory; parse and I/O
				// errors are logged.
				newHistory = ProcessingHistoryXmlCodec.createFromXML(new File(newDirectory, "history.xml"));
			} catch (SAXException se) {
				LOGGER.warn("Unable to de-serialize d*TREK processing history", se);
				newHistory = new ProcessingHistory(newDirectory);
			} catch (FileNotFoundException fnfe) {
				newHistory = new ProcessingHistory(newDirectory);
			} catch (IOException ie) {
				LOGGER.warn("Unable to de-serialize d*TREK processing history", ie);
				newHistory = new ProcessingHistory(newDirectory);
			}

			assert (newHistory != null);

            // The loaded history only carries the steps: they are copied into the shared instance
            // so that its identity, and the listeners attached to it, stay the same.
            history.setProcessingDirectory(newDirectory);
            history.setSteps(newHistory.steps);
		}

		/**
		 * Creates the directory when absent and writes history.xml into it; a null directory saves
		 * nothing, and write failures are only logged.
		 */
		private void saveHistory(File directory) {
			if (directory == null) {
				return;
			}

			if (!directory.exists()) {
				directory.mkdirs();
			}

			try {
				ProcessingHistoryXmlCodec.toXml(history, new File(directory,
						"history.xml"));
			} catch (IOException e) {
				LOGGER.warn("Unable to save d*TREK processing history", e);
			}
		}

		private String inputHeader = null;

		/**
		 * Remembers the second argument as the input header when it contains "head", such as a
		 * name ending in .head; any other run clears it.
		 */
		public void processStarted(DtrekEvent evt) {
			String[] args = evt.getArgs();
			if (args.length > 1 && args[1].indexOf("head") > -1) {
				inputHeader = args[1];
			} else {
				inputHeader = null;
			}
		}

		/**
		 * A run that writes no output but read a header is recorded with that input header;
		 * otherwise the process's own output file, possibly null, becomes the header.
		 */
		public void processFinished(DtrekEvent evt) {
			DtProcess exe = evt.getExe();
			if (exe.getOutputFilename() == null && inputHeader != null) { // no
																			// write
																			// process
																			// executed
				history.add(exe, exe.getLogFilename(), inputHeader);
			} else {
				history.add(exe);
			}
		}
	}

	/**
	 * One history row: which process ran, when, and the log and header file names relative to the
	 * history's directory. The names change when older files get versioned.
	 */
	public static class Step {
		private final DtProcess process;
		private final Date date;
		private String log;
		private String header;

		Step(DtProcess process, Date date, String log, String header) {
			this.process = process;
			this.date = date;
			this.log = log;
			this.header = header;
		}

		/**
		 * Used by setSteps so each history holds its own mutable name fields; the process and date
		 * references are shared.
		 */
		private Step(Step step) {
			this.process = step.process;
			this.date = step.date;
			this.log = step.getLog();
			this.header = step.getHeader();
		}

		public String getHeader() {
			return header;
		}

		public void setHeader(String header) {
			this.header = header;
		}

		public String getLog() {
			return log;
		}

		public void setLog(String log) {
			this.log = log;
		}

		DtProcess getProcess() {
			return process;
		}

		Date getDate() {
			return date;
		}

		/**
		 * Row text shown by a default list renderer: the process name and the formatted date.
		 */
		public String toString() {
			return process.getName() + " (" + DateUtils.getDateString(date) + ")";
		}
	}
}
