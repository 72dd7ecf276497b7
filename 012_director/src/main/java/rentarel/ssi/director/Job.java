/*
 * Job presents a list of Sample rows as a Swing table, taking its columns from the job type's
 * SampleInfo, and reports its own changes to the owning JobQueue. The sampleChanged callback, for
 * which each Sample is created with this job as listener, refires table events, marks the job
 * modified, checks whether the job's readiness changed and keeps a single "steps" error in
 * WarningSupport in step with the rows. The job can be written to and read from delimited text: a
 * header line of property names, then one line per sample.
 */
package rentarel.ssi.director;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

import rentarel.ssi.core.WorkingDirectoryModule;
import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.director.event.SampleChangeListener;
import rentarel.ssi.director.util.ConcurrentProcessTableModel;

/**
 * A Job is a collection of Samples to process.
 */
public class Job extends ConcurrentProcessTableModel implements SampleChangeListener {
	/**
	 * Error key and text kept in WarningSupport; addSample only ever adds it, while sampleChanged
	 * adds or removes it after rescanning every row.
	 */
	private static final String STEP_TAB_ERROR_MSG = "One or more samples on the Steps tab have invalid data";
	private static final String STEP_TAB_ERROR_CODE = "steps";

	/*
	 * Member
	 */
	private final JobQueue jobQueue;
	private final SampleInfo sampleInfo;
	/**
	 * Created lazily by log and named after the job; setName resets it so the next log call uses
	 * the new name.
	 */
	private Logger logger = null;
	private final WarningSupport ws = new WarningSupport();

	// properties
	private boolean active = false;
	private String name;
	private String status = null;
	private File file = null;
	private File directory;
	
	private final JobType type;
	private final Object jobBean;
	
	/**
	 * Starts true so a new job counts as unsaved; setters and sample changes set it, and only
	 * setModified clears it.
	 */
	private boolean modified = true;
	private final PostJobParams postJobParams = new PostJobParams(this);

	/*
	 * Constructor
	 */
	public Job(String name, JobType type, JobQueue jobQueue) throws Exception {
		this.jobQueue = jobQueue;
		this.type = type;
		this.sampleInfo = type.getSampleInfo();
		this.name = name;
		jobBean = type.getJobBeanWrapper().newInstance();
		// The default directory is a subdirectory named after the job inside the working
		// directory; setName does not change it.
		directory = new File(WorkingDirectoryModule.getInstance().getWorkingDirectory(), name);

		// Any change in warnings is reported as a STATUS change because getStatus returns a fixed
		// text while errors exist; false tells the queue readiness did not change.
		ws.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				Job.this.jobQueue.propertyChanged(Job.this, JobInfo.STATUS, false);
			}
		});
	}

	public JobQueue getJobQueue() {
		return jobQueue;
	}
	
	public Object getJobBean() {
		return jobBean;
	}
	
	public boolean wasJustCreated(){
		// True only while the job has no rows and no file has been set.
		return getRowCount() == 0 && file == null;
	}

	public boolean hasErrors() {
		return ws.hasErrors();
	}

	/**
	 * Returns true if the job is active and there is at least one sample that is ready to be processed.
	 */
	public boolean isReady() {
		return isActive() && getReadyCount() > 0;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		if (active != this.active) {
			// Readiness is captured before the flip so the queue learns whether it changed;
			// activating a job holding two ready samples turns isReady from false to true, so true
			// is passed.
			boolean ready = isReady();
			this.active = active;
			modified = true;
			jobQueue.propertyChanged(this, JobInfo.ACTIVE, ready != isReady());
		}
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		// A null name throws NullPointerException here.
		if (!name.equals(this.name)) {
			logger = null;
			this.name = name;
			modified = true;
			jobQueue.propertyChanged(this, JobInfo.NAME, false);
		}
	}

	public String getStatus() {
		if (ws.hasErrors()) {
			return "Has errors (select job for more info...)";
		} else {
			return status;
		}
	}

	public void setStatus(String status) {
		// Null-safe equality check; setting the same status, including null over null, fires no
		// event and does not mark the job modified.
		if (status == null) {
			if (this.status == null) {
				return;
			}
		} else if (status.equals(this.status)) {
			return;
		}
		this.status = status;
		modified = true;
		jobQueue.propertyChanged(this, JobInfo.STATUS, false);
	}

	public JobType getType() {
		return type;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File value) {
		this.file = value;
	}

	public File getDirectory() {
		return directory;
	}

	public void setDirectory(File value) {
		this.directory = value;
	}

	public boolean getModified() {
		return modified;
	}

	public void setModified(boolean value) {
		if (modified != value) {
			this.modified = value;
		}
	}

	public PostJobParams getPostJobParams() {
		return postJobParams;
	}

	public WarningSupport getWarningSupport() {
		return ws;
	}

	public Sample getSample(int i) {
		return (Sample) getRow(i);
	}

	public void addSample(Sample sample, int index) {
		// A bad sample raises the error on insertion; clearing it is left to sampleChanged.
		if (sample.hasBadValue()) {
			ws.putError(STEP_TAB_ERROR_CODE, STEP_TAB_ERROR_MSG);
		}
		add(index, sample);
	}

	public void addSample(Sample sample) {
		if (sample.hasBadValue()) {
			ws.putError(STEP_TAB_ERROR_CODE, STEP_TAB_ERROR_MSG);
		}
		add(sample);
	}

	/*
	 * TableModel implementation
	 */

	public int getColumnCount() {
		return sampleInfo.getPropertyCount();
	}

	public String getColumnName(int column) {
		return sampleInfo.getPropertyDisplayName(column);
	}

	public Class getColumnClass(int column) {
		return sampleInfo.getPropertyType(column);
	}

	public Object getValueAt(int row, int column) {
		return getSample(row).getProperty(column);
	}

	public boolean isCellEditable(int row, int column) {
		return getSample(row).isPropertyEditable(column);
	}

	public void setValueAt(Object value, int row, int column) {
		getSample(row).setProperty(column, value);
	}

	/*
	 * ConcurrentProcessTableModel implementation
	 */

	protected Object createRow(int i) {
		// Builds an empty Sample listened to by this job; the override cannot throw checked
		// exceptions, so they are wrapped.
		Object row;
		try {
			row = new Sample(type, this);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return row;
	}

	protected boolean isRowReady(Object row) {
		return ((Sample) row).isReady();
	}

	protected void setRowDone(Object row, boolean done) {
		((Sample) row).setActive(!done);
	}

	/*
	 * SampleChangeListener implementation
	 */

	public void sampleChanged(Sample sample, int property, boolean readyStateChanged, boolean badValueChanged) {
		// Scans all rows rather than just the changed one, so the error is removed only when no
		// row has a bad value.
		boolean hasBadValue = false;
		boolean ready = isReady();
		for (int i = 0; i < getRowCount(); ++i) {
			if (getSample(i).hasBadValue()) {
				hasBadValue = true;
			}
			if (sample == getRow(i)) {
				modified = true;
				if (readyStateChanged) {
					fireReadyStateChanged(i);
				}
				// A property of -1 means the whole row changed, so the full row is refreshed
				// instead of one cell.
				if (property == -1) {
					fireTableRowsUpdated(i, i);
				} else {
					fireTableCellUpdated(i, property);
				}
			}
		}
		if (ready != isReady()) {
			// -1 as the property with true tells the queue this job's readiness changed.
			jobQueue.propertyChanged(this, -1, true);
		}
		if (hasBadValue) {
			ws.putError(STEP_TAB_ERROR_CODE, STEP_TAB_ERROR_MSG);
		} else {
			ws.remove(STEP_TAB_ERROR_CODE);
		}
	}

	/*
	 * Methods
	 */

	public void log(Object o) {
		if (logger == null) {
			logger = Logger.getLogger(getClass().getName() + "." + name);
		}
		logger.info(o);
	}

	/**
	 * Writes the job to the specified Writer, with values delimited by the given separator character.
	 */
	public void write(Writer out, int separator) throws IOException {
		// Null values are written as empty fields; with properties name and volume and separator
		// ',', a sample with a null volume gives the line "s1,".
		PrintWriter pw = new PrintWriter(out);
		for (int i = 0; i < sampleInfo.getPropertyCount(); ++i) {
			pw.write(sampleInfo.getPropertyName(i));
			if (i < sampleInfo.getPropertyCount() - 1) {
				pw.write(separator);
			}
		}
		pw.println();
		for (int i = 0; i < getRowCount(); ++i) {
			for (int j = 0; j < sampleInfo.getPropertyCount(); ++j) {
				Object value = getValueAt(i, j);
				if (value != null) {
					pw.write(value.toString());
				}
				if (j < sampleInfo.getPropertyCount() - 1) {
					pw.write(separator);
				}
			}
			pw.println();
		}
		pw.flush();
	}

	/**
	 * Reads a job from the specified Reader, with values delimited by the given separator character.
	 */
	public void read(Reader in, int separator) throws IOException {
		// Blank lines are skipped and lines starting with # never become the header or a sample;
		// the first other line is the header, and every line after it is a sample.
		String sep = Character.toString((char)separator);
		BufferedReader reader = new BufferedReader(in);
		ArrayList headers = new ArrayList();
		int[] indices = null;
		String line = reader.readLine();
		while (line != null) {
			if (line.length() != 0) {
				if (line.charAt(0) == '#') {
					int j = line.indexOf(separator);
					if (j != -1) {
						line = line.substring(0, j).trim();
					}
					j = line.indexOf('=');
					if (j != -1) {
						String name = line.substring(1, j).trim();
						String s = line.substring(j + 1).trim();
						if (s.length() > 0) {
						}
					}
				} else if (indices == null) {
					readLine(line, sep, headers);
					indices = new int[headers.size()];
					// Each header column is mapped to a property index; an empty header field maps
					// to -1 so that column is ignored.
					for (int i = 0; i < headers.size(); ++i) {
						String s = (String)headers.get(i);
						if (s == null) {
							indices[i] = -1;
						} else {
							indices[i] = sampleInfo.getPropertyIndex(s);
						}
					}
				} else {
					// The header list is reused as the field buffer for each sample line.
					headers.clear();
					readLine(line, sep, headers);
					try {
						Sample sample = new Sample(type, this);
						// Fields past the header's width are ignored, and missing trailing fields
						// leave those properties as the new Sample has them.
						for (int i = 0; i < Math.min(indices.length, headers.size()); ++i) {
							String s = (String)headers.get(i);
							if (indices[i] != -1 && s != null) {
								sample.parseProperty(indices[i], s);
							}
						}
						addSample(sample);
					} catch (Exception ex) {
						// Any failure stops reading; samples added before it stay in the job.
						throw new IOException("Unable to create Sample object: " + ex);
					}
				}
			}
			line = reader.readLine();
		}
	}

	public void read(File file) throws IOException {
		FileReader reader = new FileReader(file);
		try {
			// The extension check is case-sensitive, so "data.CSV" is read as tab-separated.
			if (file.getName().endsWith(".csv")) {
				read(reader, ',');
			} else {
				read(reader, '\t');
			}
		} finally {
			reader.close();
		}
	}

	private void readLine(String line, String sep, ArrayList headers) {
		// Separators are returned as tokens so empty fields show up: a separator where a value is
		// expected adds null, and the separator after a value is skipped. "a,,b" gives [a, null,
		// b], ",a" gives [null, a], and "a," gives just [a].
		StringTokenizer st = new StringTokenizer(line, sep, true);
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			if (s.equals(sep)) {
				headers.add(null);
			} else {
				headers.add(s);
				if (st.hasMoreTokens()) {
					st.nextToken();
				}
			}
		}
	}
}
