/*
 * Bundles the objects a d*TREK run needs: the input and output visualizations, the Tcl thread, the
 * proxy, the image and working directories, the header file, the parent frame and the header list
 * model. Every field is set once in the constructor and handed out unchanged by the getters.
 */
package rentarel.ssi.dtrek;

import java.awt.Frame;

import javax.swing.ListModel;

import rentarel.ssi.core.Visualization;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.core.util.MutableDirectory;
import rentarel.ssi.core.util.MutableFile;

public class RunContext {
	private final Visualization inputVis;
	private final Visualization outputVis;
	private final TclThread tclThread;
	private final DtrekProxy proxy;
	private final MutableDirectory imageDir;
	private final MutableDirectory workingDir;
	private final MutableFile header;
	private final Frame parentFrame;
	private final ListModel headerListModel;

	/**
	 * Stores the given references as they are, without null checks. The mutable directory and file
	 * objects are therefore shared with the caller, so a change made through either side is seen
	 * by the other.
	 */
	public RunContext(
			Visualization inputVis, 
			Visualization outputVis, 
			TclThread tclThread,
			DtrekProxy proxy,
			final MutableDirectory imageDir, 
			final MutableDirectory workingDir,
			final MutableFile header,  
			final Frame parentFrame,
			ListModel headerListModel) {
		this.inputVis = inputVis;
		this.outputVis = outputVis;
		this.tclThread = tclThread;
		this.proxy = proxy;
		this.imageDir = imageDir;
		this.workingDir = workingDir;
		this.header = header;
		this.parentFrame = parentFrame;
		this.headerListModel = headerListModel;
	}
	
	/**
	 * @return Returns the header.
	 */
	public MutableFile getHeader() {
		return header;
	}
	/**
	 * @return Returns the headerListModel.
	 */
	public ListModel getHeaderListModel() {
		return headerListModel;
	}
	/**
	 * @return Returns the imageDir.
	 */
	public MutableDirectory getImageDir() {
		return imageDir;
	}
	/**
	 * @return Returns the inputVis.
	 */
	public Visualization getInputVis() {
		return inputVis;
	}
	/**
	 * @return Returns the outputVis.
	 */
	public Visualization getOutputVis() {
		return outputVis;
	}
	/**
	 * @return Returns the parentFrame.
	 */
	public Frame getParentFrame() {
		return parentFrame;
	}
	/**
	 * @return Returns the proxy.
	 */
	public DtrekProxy getProxy() {
		return proxy;
	}
	/**
	 * @return Returns the tclThread.
	 */
	public TclThread getTclThread() {
		return tclThread;
	}
	/**
	 * @return Returns the workingDir.
	 */
	public MutableDirectory getWorkingDir() {
		return workingDir;
	}
}
