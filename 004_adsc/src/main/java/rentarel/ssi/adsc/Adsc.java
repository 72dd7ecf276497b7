package rentarel.ssi.adsc;

import java.io.File;
import java.io.IOException;

import javax.swing.event.ChangeEvent;

import rentarel.ssi.adsc.swing.JAdscScheduleEditor;
import rentarel.ssi.core.Status;
import rentarel.ssi.core.comm.TclStreamBroadcaster;
import rentarel.ssi.core.comm.TclStreamEvent;
import rentarel.ssi.core.tcl.KeyNotFoundException;
import rentarel.ssi.core.tcl.TclParseException;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.corex.instr.ShutterState;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.corex.singlextal.ScanFactory;
import rentarel.ssi.corex.singlextal.ScanTclCodec;
import rentarel.ssi.corex.singlextal.ScanUtilities;
import rentarel.ssi.corex.singlextal.ScanXmlCodec;
import rentarel.ssi.corex.singlextal.swing.JScheduleEditor;
import rentarel.ssi.instrument.AttenuatorState;
import rentarel.ssi.instrument.BeamStopState;
import rentarel.ssi.instrument.BinMode;
import rentarel.ssi.instrument.InstrServerProxy;
import rentarel.ssi.instrument.TclInstrument;
import rentarel.ssi.instrument.TclShutterState;

/**
 * Instrument class for ADSC diffractometer
 */
public class Adsc extends TclInstrument {

	/**
	 * State for the monitored shutter.
	 */
	protected TclShutterState shutter;
	/**
	 * State for the monitored beam stop.
	 */
	protected BeamStopState beamStop;
	/**
	 * State for the monitored attenuator.
	 */
	protected AttenuatorState attenuator;
	/**
	 * Array of bin modes.
	 */
	protected final BinMode[] binModes;

	private final AdscScanFactory scanFactory;

	private final AdscScanXmlCodec xmlCodec;

	private final AdscScanTclCodec tclCodec;

	/**
	 * Constructor
	 * 
	 * @param name
	 *            an arbitrary name for the instrument
	 * @param proxy
	 *            InstrServerProxy for this instrument
	 * @param thread
	 *            the TclThread for running Server commands
	 */
	public Adsc(final String name, final InstrServerProxy proxy,
			final TclThread thread) throws IOException, TclParseException {

		// The superclass constructor must run first, because proxy, crysGonio, detGonio and
		// initInstrumentParameters come from it and are used below.
		super(name, proxy, thread);

        // One broadcaster is shared by the shutter, beam stop and attenuator states.
        final TclStreamBroadcaster broadcaster = proxy
        .createTclStreamBroadcaster();

        shutter = new TclShutterState(broadcaster, thread,
                initInstrumentParameters);
        beamStop = new BeamStopState(broadcaster, thread,
                initInstrumentParameters);
        attenuator = new AttenuatorState(broadcaster, thread,
                initInstrumentParameters);

		// binModes must be assigned before scanFactory is built. The factory keeps its own copy,
		// so later edits to this array do not change the modes a scan offers.
		binModes = new BinMode[] { BinMode.ONExONE, BinMode.TWOxTWO };

		scanFactory = new AdscScanFactory(crysGonio.getGonioConfig(),
				detGonio.getGonioConfig(), binModes);

        // Both codecs take the factory, so they must be built after it.
        xmlCodec = new AdscScanXmlCodec(scanFactory);
        tclCodec = new AdscScanTclCodec(scanFactory);
    }

    public ScanFactory getScanFactory() {
    	return scanFactory;
    }

    public ScanTclCodec getScanTclCodec() {
    	return tclCodec;
    }

    public ScanXmlCodec getScanXmlCodec() {
    	return xmlCodec;
    }

    public ShutterState getShutter() {
    	return shutter;
    }
	/**
	 * Returns a new JScheduleEditor for this instrument.
	 * @return a JScheduleEditor
	 * @see JScheduleEditor
	 */
	public JScheduleEditor createScheduleEditor() {
		return JAdscScheduleEditor.create(scanFactory);
	}

    /**
     * Stops collection after the current image.
     */
    public void stopCollection() {
		proxy.sendImmediately("StopAfterImage");
    }
    
	/**
	 * Returns a boolean indicating whether this instrument supports stopping
	 * collections.
	 * 
	 * @return true since this instrument supports stopping collections
	 */
	public boolean supportsStopCollection() {
		return true;
	}
	
    /**
     * Wakes a waiting collectionFinished once the last image of the scan
     * has been collected.
     */
    protected synchronized void imageCollected(final File imageFile,
                                               final Scan scan) {
        super.imageCollected(imageFile, scan);
        // Only an exact match with the scan's end image number wakes the waiter. notify is legal
        // here because this method holds the same monitor as collectionFinished.
        if( scan != null && lastCollectedImage == ScanUtilities.getEndImageNumber(scan)){
            notify();
        }
    }
    
    /**
     * Waits until all scheduled image have been collected before concluding
     * the scan.  With ADSC some images may still be processing when
     * the X-ray turn off, so we have to wait for all the images to come in
     * before we can end the scan.
     */
    protected synchronized void collectionFinished(final TclStreamEvent event) {
        // Are we waiting for images to be collected?
        if (collectingScan != null
            && lastCollectedImage < ScanUtilities.getEndImageNumber(collectingScan)) {
            // wait releases this object's monitor, so imageCollected can run and notify while the
            // scan is still open.
            try {
                final String result = event.getResult().getString("Result");
                // Only a "Success" result waits for outstanding images. Any other result ends the
                // scan at once.
                if (result.equals("Success")) {
                    // Tell status bar to display that message
                    Status.enterBusyState("xray");
                    Status.dispatchMessage("Waiting for images", "StatusBar");
                    // But only wait a maximum of 60 seconds
                    try {
                        wait(60000L);
                    } finally {
                        Status.exitBusyState("xray");
                    }
                }
            } catch (final KeyNotFoundException e) {
                // Shouldn't happen
                e.printStackTrace();
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
        }
        // This runs in every case: with no wait, after notify, after the timeout, or after an
        // exception.
        super.collectionFinished(event);
    }

    private synchronized void waitForImages() {
    }

	public BeamStopState getBeamStop() {
		return beamStop;
	}

	public AttenuatorState getAttenuator() {
		return attenuator;
	}

	public BinMode[] getBinModes() {
		// A copy is returned so callers cannot alter this instrument's modes.
		return binModes.clone();
	}

	protected String getInitScript() {
		return new InitModel().getScript();
	}

	public void stateChanged(final ChangeEvent event) {
	}
}
