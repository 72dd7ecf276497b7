/*
 * Builds and runs a Tcl script for one d*TREK processing step: the script first sets the d*TREK
 * working directory to the processing directory, then appends either the user's custom command or
 * the subclass's run script. The header file name is stored as a property of the
 * ProcessingDirectory rather than in the step. A listener on that directory passes header changes
 * on as "header" property events of the step. The custom flag, custom command and resolution are
 * bean properties that fire change events when set.
 */
package rentarel.ssi.dtrek;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.util.List;

import rentarel.ssi.core.CommandModel;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.corex.recipe.steps.TclStep;
import rentarel.ssi.singlextal.ProcessingStep;
import rentarel.ssi.singlextal.sample.ProcessingDirectory;

/**
 * DtrekSteps are ProcessingSteps that run d*TREK commands as Tcl scripts.
 * 
 * The script is built by getScript; the DtrekProxy PROXY is used to abort a
 * running step.
 */
public abstract class DtrekStep extends ProcessingStep implements CommandModel {

	/**
	 * Proxy used to abort running d*TREK commands.
	 */
	public static final DtrekProxy PROXY = DtrekProxy
			.getInstance("TclThread");

	public static final String DT_HEADER_PROP = "d*TREK header";

	private String customCommand = "";

	private boolean custom = false;

	/**
	 * Every new step starts with the corner instance of Resolution until setResolution replaces
	 * it.
	 */
	private Resolution resolution = Resolution.cornerInstance();

	static {
		// Marks the "header" bean property transient so bean encoders skip it, because its value
		// lives in the processing directory and not in the step.
		try {
			final PropertyDescriptor[] propDesc = Introspector.getBeanInfo(
					DtrekStep.class).getPropertyDescriptors();
			for (int i = 0; i < propDesc.length; i++) {
				PropertyDescriptor pd = propDesc[i];
				if (pd.getName().equals("header")) {
					pd.setValue("transient", Boolean.TRUE);
				}
			}
		} catch (IntrospectionException e) {
		}
	}

	/**
	 * Relays the directory's header property as this step's "header" event, passing the old and
	 * new values on exactly as the directory reports them.
	 */
	private final PropertyChangeListener procDirListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			assert evt.getPropertyName().equals(DT_HEADER_PROP);
			firePropertyChange("header", evt.getOldValue(), evt.getNewValue());
		}
	};

	@Override
	public void setProcessingDirectory(ProcessingDirectory pd) {
		// Detaches from the previous directory first, so a replaced directory no longer forwards
		// its header changes to this step.
		if (getProcessingDirectory() != null) {
			getProcessingDirectory().removePropertyChangeListener(
					DT_HEADER_PROP, procDirListener);
		}
		super.setProcessingDirectory(pd);
		if (getProcessingDirectory() != null) {
			getProcessingDirectory().addPropertyChangeListener(DT_HEADER_PROP,
					procDirListener);
			// The old value is null so listeners always see the header of the newly attached
			// directory as a change.
			firePropertyChange("header", null, getHeader());
		}
	}

	protected DtrekStep(String id) {
		super(id);
	}

	protected abstract File getDefaultHeader();

	/**
	 * Without a processing directory, the header is resolved against the current directory ".".
	 */
	public File getHeaderAbsolute() {
		if (this.getProcessingDirectory() == null) {
			return getHeaderAbsolute(new File("."));
		}
		return getHeaderAbsolute(this.getProcessingDirectory()
				.getAbsoluteDirectory());
	}

	/**
	 * @return the header file, resolved against the given directory if it is
	 *         not absolute.
	 */
	public File getHeaderAbsolute(File absolute) {
		File f = getHeader();
		if (!f.isAbsolute()) {
			// For example, directory "/data/proc" and header "x.head" give "/data/proc/x.head"; an
			// absolute header is returned unchanged.
			f = new File(absolute, f.toString());
		}
		return f;
	}

	/**
	 * Appends the current resolution's arguments to the given command argument list.
	 */
	public void addResln(List list) {
		getResolution().addToArgList(list);
	}

	public boolean isCustom() {
		return custom;
	}

	public String getCustomCommand() {
		return customCommand;
	}

	/**
	 * Falls back to "dtprocess.head" both when there is no directory and when the directory has no
	 * header property set.
	 */
	public final File getHeader() {
		final ProcessingDirectory pd = getProcessingDirectory();
		if (pd == null) {
			return new File("dtprocess.head");
		}
		return new File(pd.getProperty(DT_HEADER_PROP, "dtprocess.head"));
	}

	public Resolution getResolution() {
		return resolution;
	}

	public void setCustom(boolean newValue) {
		final boolean oldValue = custom;
		custom = newValue;
		firePropertyChange("custom", oldValue, custom);
	}

	public void setCustomCommand(String newValue) {
		final String oldValue = customCommand;
		customCommand = newValue;
		firePropertyChange("customCommand", oldValue, customCommand);
	}

	public final void setHeader(File newValue) {
		ProcessingDirectory pd = getProcessingDirectory();
		getHeader();
		pd.setProperty(DT_HEADER_PROP, newValue.toString());
	}

	public void setResolution(Resolution r) {
		Resolution oldValue = resolution;
		resolution = r;
		this.firePropertyChange("resolution", oldValue, resolution);
	}

	public final String getScript() {
		final StringBuffer sb = new StringBuffer();
		String path = null;
		if (this.getProcessingDirectory() != null) {
			path = this.getProcessingDirectory().getAbsoluteDirectory()
					.toString();
		}
		// The working directory line must come first so the command that follows runs in the
		// processing directory.
		sb.append("dtsetworkingdir " + tclQuote(String.valueOf(path)) + "\n");
		sb.append(this.getCommandLine());
		return sb.toString();
	}

	/**
	 * Wraps the text in double quotes and puts a backslash before each backslash, dollar sign,
	 * bracket or double quote so Tcl does no substitution; for example C:\a$b becomes "C:\\a\$b".
	 */
	private static String tclQuote(String s) {
		final StringBuffer q = new StringBuffer("\"");
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			if ("\\$[]\"".indexOf(c) >= 0) {
				q.append('\\');
			}
			q.append(c);
		}
		return q.append('"').toString();
	}

	public String getCommandLine() {
		// When custom is set, the user's command text is used verbatim and the subclass run script
		// is ignored.
		if (isCustom()) {
			return getCustomCommand();
		} else {
			return getRunScript();
		}
	}

	protected abstract String getRunScript();

	public void run() {
		if (getProcessingDirectory() == null) {
			throw new RuntimeException("No sample is available");
		}
		// A processing directory is required; the whole script runs on the shared Tcl thread named
		// "d*TREK", with this step passed along to TclStep.runTcl.
		TclStep.runTcl(TclThread.getInstance("d*TREK"), getScript(), this);
	}

	public void abort() {
		// Aborts through the static proxy shared by all steps, not through any state of this step.
		PROXY.abort();
	}
}
