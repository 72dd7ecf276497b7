/*
 * Connects a single-crystal instrument model to an instrument server reached through a Tcl proxy,
 * turning server messages into scan and image events and building Tcl scripts that drive the
 * hardware. The constructor loads the instrument parameters and builds two goniometers from them.
 * It then subscribes to the server's stream messages. CollectImages start and finish set and clear
 * collectingScan, which the ImageCollected, ImageTaken and UID handlers read to resolve relative
 * image names, number images and build progress events. Commands go to the server either through
 * the shared TclThread, as queued or awaited script events, or directly through the proxy.
 * Listener events are always re-fired on the Swing event thread.
 */
package rentarel.ssi.instrument;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

import rentarel.ssi.core.Status;
import rentarel.ssi.core.comm.TclServerProxy;
import rentarel.ssi.core.comm.TclStreamAdapter;
import rentarel.ssi.core.comm.TclStreamEvent;
import rentarel.ssi.core.comm.TclStreamListener;
import rentarel.ssi.core.swing.JSmartDialog;
import rentarel.ssi.core.tcl.KeyNotFoundException;
import rentarel.ssi.core.tcl.TclEvalEvent;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.core.tcl.ValueFormatException;
import rentarel.ssi.core.util.FileVersion;
import rentarel.ssi.corex.instr.DefaultGonioState;
import rentarel.ssi.corex.instr.GonioConfig;
import rentarel.ssi.corex.instr.GonioState;
import rentarel.ssi.corex.instr.GonioType;
import rentarel.ssi.corex.instr.InstrumentException;
import rentarel.ssi.corex.singlextal.CollectionAdapter;
import rentarel.ssi.corex.singlextal.CollectionEvent;
import rentarel.ssi.corex.singlextal.Instrument;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.corex.singlextal.Schedule;
import rentarel.ssi.instrument.config.SourceConfig;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;
import rentarel.ssi.jdtrektools.ScanCodec;

import tcl.lang.TCL;

/**
 * Implementation of a generic Instrument.
 */
public abstract class TclInstrument extends Instrument {


  /**
   * Server stream message types this instrument listens for; both carry an ImageName parameter.
   */
  private static final String IMAGE_COLLECTED = "ImageCollected", IMAGE_TAKEN = "ImageTaken";


  protected final InstrServerProxy proxy;
  protected final TclThread tclThread;
  protected final TclParams initInstrumentParameters;


  /**
   * Scan the server is currently collecting; set when a CollectImages command starts executing and
   * reset to null when it finishes, and read by the stream handlers on other threads.
   */
  protected Scan collectingScan = null;
  private boolean collecting = false;

  /**
   * Sequence number of the newest image reported for collectingScan, or -1 before the first one;
   * collectionStarted resets it and collectionFinished passes it on.
   */
  protected int lastCollectedImage = -1;

  /**
   * Cleared only after a successful Setup script, so a failed setup is tried again on the next
   * collect.
   */
  private boolean needsSetup = true;
  private final ThumbnailWriter thumbnailWriter = new ThumbnailWriter();
  /**
   * Monitor used by ImageTakenCheck threads whose scan is null, so those checks also run one at a
   * time.
   */
  private final Object imageTakenLock = new Object();


  public TclInstrument(String name, InstrServerProxy proxy, TclThread tclThread) throws
                  FileNotFoundException, IOException, TclParseException
  {

    super(name);

    this.proxy = proxy;
    this.tclThread = tclThread;

    // Offline, the parameters come from the file that a previous online run wrote in
    // getInstrumentParameters; online, they are fetched from the server and that file is
    // refreshed.
    if (proxy.isOffline())
    {
      this.initInstrumentParameters = TclParams.unmodifiable
        (getCachedInstrumentParameters());
    }
    else
    {
      this.initInstrumentParameters =  TclParams.unmodifiable
        (getInstrumentParameters(proxy));
    }

    // Create two gonios from initial instrument parameters
    this.crysGonio = createGonio
      (initInstrumentParameters, GonioType.CRYSTAL, proxy, tclThread);
    this.detGonio = createGonio
      (initInstrumentParameters, GonioType.DETECTOR, proxy, tclThread);

    // Maps the proxy's connection state onto the instrument state; any proxy state other than the
    // three listed becomes UNKNOWN.
    ChangeListener listener = new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        TclServerProxy.State s = TclInstrument.this.proxy.getState();
        if (s == TclServerProxy.AVAILABLE) {
          TclInstrument.this.setState(Instrument.IDLE);
        } else if (s == TclServerProxy.IN_USE) {
          TclInstrument.this.setState(Instrument.IN_USE);
        } else if (s == TclServerProxy.ABORTED) {
          TclInstrument.this.setState(Instrument.ABORTED);
        } else {
          TclInstrument.this.setState(Instrument.UNKNOWN);
        }
      }
    };
    proxy.addChangeListener(listener);
    // Called once by hand so the instrument state matches the proxy before any change arrives.
    listener.stateChanged(new ChangeEvent(this));

    proxy.addTclStreamListener(IMAGE_COLLECTED, new TclStreamAdapter()
    {
      public void tclStringReceived(TclStreamEvent e)
      {
        try
        {
          TclParams p = e.getTclString();
          
          String fileName = p.getString("ImageName");

          // collectingScan may be null here, in which case the scan is rebuilt from the image
          // header later on.
          imageCollected(fileName, collectingScan);
        }
        catch (KeyNotFoundException ex)
        {
          Status.dispatchMessage
            ("ImageCollected command from server is illegal: " +
             ex.getMessage(), "Error");
        }
      }
    });
    
    proxy.addTclStreamListener(IMAGE_TAKEN, new TclStreamAdapter()
    {
      public void tclStringReceived(TclStreamEvent e)
      {
        imageTaken(e);
      }
    });

    // The executing and executed callbacks of CollectImages bracket a scan: they set and clear
    // collectingScan.
    proxy.addTclStreamListener("CollectImages", new TclStreamAdapter()
    {
      public void executing(TclStreamEvent e)
      {
        collectionStarted(e);
      }

      public void executed(TclStreamEvent e)
      {
        collectionFinished(e);
      }
    });

    addCollectionListener(new CollectionAdapter()
    {
      public void scanCollecting(CollectionEvent e)
      {
        // Need to start new thumbnails next.
        thumbnailWriter.scanStarted();
      }
    });

    proxy.addTclStreamListener("UID", new TclStreamAdapter()
    {
      public void tclStringReceived(TclStreamEvent e)
      {
        uid(e);
      }
    });
  }

  /**
   * A relative image name is resolved against the directory of the collecting scan's template;
   * with no scan it stays relative to the process working directory.
   */
  private synchronized void imageCollected(String fileName, Scan scanInfo)
  {
    File f = new File(fileName);
    if (f.isAbsolute() == false && collectingScan != null)
    {
      f = new File(collectingScan.getTemplate().getParentFile(), fileName);
    }
    imageCollected(f, scanInfo);
  }
  
  
  /**
   * Records the image's sequence number while a scan is collecting, then fires the image event on
   * the Swing thread. With no scan given, a Scan is rebuilt from the image's header and file name;
   * if reading or parsing fails, a status message is sent and no event is fired.
   */
  protected synchronized void imageCollected(File f, Scan scanInfo)
  {
    if (collectingScan != null)
    {
      lastCollectedImage = collectingScan.getTemplate().getSeqNum(f);
    }
    
    // May be called from a background thread, so fire the event on the Swing thread.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        Scan scan = scanInfo;
        if (scan == null)
        {
          try
          {
            DtHeader header = DtHeader.readHeader(f);
            header.updateFilenameInfo(f.toString());  // get info from the image name
            scan = ScanCodec.create(header);
          }
          catch (IOException ex)
          {
            Status.dispatchMessage("Error creating scan from image: " + ex.getMessage());
          }
          catch (DtFormatException ex)
          {
            Status.dispatchMessage("Error creating scan from image: " + ex.getMessage());
          }
        }

        if (scan != null)
        {
          fireImageCollected(scan, f);
        }
      }
    });
  }

  /**
   * Reads the image name and its expected byte size, resolves a relative name like imageCollected
   * does, and hands the wait for the file to a background thread so the stream thread is not
   * blocked. A missing key or bad number is reported as a status error.
   */
  private void imageTaken(TclStreamEvent evt)
  {
    try
    {
      TclParams p = evt.getTclString();
      String name = p.getString("ImageName");
      long size = p.getInt("Size");

      Scan scan = collectingScan;
      File file = new File(name);
      if (file.isAbsolute() == false && scan != null)
      {
        file = new File(scan.getTemplate().getParentFile(), name);
      }
      new ImageTakenCheck(file, size, scan).start();
    }
    catch (KeyNotFoundException ex)
    {
      Status.dispatchMessage
        (IMAGE_COLLECTED + " command from server is illegal: " +
         ex.getMessage(), "Error");

    }
    catch (ValueFormatException ex)
    {
      Status.dispatchMessage
        (IMAGE_COLLECTED + " command from server is illegal: " +
         ex.getMessage(), "Error");

    }
  }
  
  /**
   * Low-priority thread that waits for an image file to reach its reported size before announcing
   * it as collected.
   */
  private class ImageTakenCheck extends Thread
  {
    
    private final File file;
    private final long size;
    private final Scan scan;
    
    private ImageTakenCheck(File file, long size, Scan scan)
    {
      super("ImageTakenCheck: " + file.toString());
      this.file = file;
      this.size = size;
      this.scan = scan;
      setPriority(MIN_PRIORITY);
    }
    
    public void run()
    {
      // Locks on the scan, or on the shared lock when there is none, so checks for the same scan
      // run one after another rather than in parallel.
      synchronized (scan != null ? scan : imageTakenLock)
      {
        // Compares with collectingScan as it stands when the lock is finally obtained, which may
        // be later than when the image was taken.
        if (scan != collectingScan)  // If we collected another scan, ignore this image.
        {
          return;
        }

        // Poll for the expected file size for up to 2 minutes and notify the user if the
        // image doesn't show up within that time.
        boolean hasSeen8 = false, hasSeen15 = false, hasSeen30 = false, hasSeen45 = false;

        long millisElapsed = 0;

        boolean found = false;
        // Polls once per second for at most 120 iterations. For example, with a size of 4,000,000
        // bytes the file counts as present once its length exceeds 3,960,000 bytes.
        while (!found && millisElapsed < 120000)
        {
          if ((double) file.length() / size > 0.99)
          { // close enough as the file length is not always exactly the reported size
            found = true;
          }
          else
          {
            // Take snapshots of top at several intervals.
            if (millisElapsed > 8000 && !hasSeen8)
            {
              top(new File(file.toString() + "_8"));
              hasSeen8 = true;
            }
            if (millisElapsed > 15000 && !hasSeen15)
            {
              top(new File(file.toString() + "_15"));
              hasSeen15 = true;
            }
            if (millisElapsed > 30000 && !hasSeen30)
            {
              top(new File(file.toString() + "_30"));
              hasSeen30 = true;
            }
            if (millisElapsed > 45000 && !hasSeen45)
            {
              top(new File(file.toString() + "_45"));
              hasSeen45 = true;
            }
          }
          try
          {
            Thread.sleep(1000);
          }
          catch (InterruptedException ex)
          {
            // An interruption is only reported; the loop keeps counting and polling.
            Status.dispatchMessage("Error in image collected check thread: " + ex.getMessage());
          }
          millisElapsed += 1000;
        }
        
        if (found)
        {
          imageCollected(file, scan);
        }
        else
        {
          Status.dispatchMessage
            (file.toString() + " was not written to disk within 2 minutes of the read",
             "Error");
        }
      }
    }
    
    /**
     * Does nothing unless the system property top.if.no.image is exactly "true". When it is, this
     * runs one batch iteration of the top command, copies its output into a versioned text file
     * named after the log file, and appends the names of the active threads.
     */
    private void top(File log)
    {
      String res = System.getProperty("top.if.no.image");
      if (res != null && res.equals("true"))
      {
        try
        {
          final Process p = Runtime.getRuntime().exec(new String[]{"top", "-b", "-n", "1"});
          final InputStream in = p.getInputStream();
          try
          {
          
          File outFile = new File("/data/rentarel/TOP/" + log.getName() + ".txt");
          // Versions the target name so that repeated snapshots with the same name do not
          // overwrite each other.
          FileVersion.INCREASING_INFIX.version(outFile);
          final FileWriter out = new FileWriter(outFile);
          try
          {
          
          boolean reading = true;
          // Busy-loops until exitValue stops throwing, which shows the process has ended, and
          // copies whatever output is already buffered on each pass.
          while (reading)
          {
            try
            {
              p.exitValue();
              reading = false;  // no exception, process is done
            }
            catch (IllegalThreadStateException ex)
            {
              // Keep going...
            }
            if (in.available() > 0)
            {
              byte[] buffer = new byte[in.available()];
              in.read(buffer);
              out.write(new String(buffer));
            }
          }

          // activeCount is an estimate, so array slots that enumerate leaves empty stay null and
          // are skipped below.
          Thread[] threads = new Thread[Thread.activeCount()];
          Thread.enumerate(threads);
          out.write("\n\n------------------\n");
          out.write("Active threads:\n");
          for (int i = 0; i < threads.length; ++i)
          {
            if (threads[i] != null)
            {
              out.write(threads[i].getName() + "\n");
            }
          }
          }
          finally
          {
            out.close();
          }
          }
          finally
          {
            in.close();
            p.getOutputStream().close();
            p.getErrorStream().close();
          }
        }
        catch (IOException ex)
        {
          ex.printStackTrace();
        }
      }
    }
  }

  /**
   * Turns a UID progress message into a collection-update event, but only while a scan is
   * collecting, because getCollectionState reads collectingScan.
   */
  private void uid(TclStreamEvent streamEvent)
  {
    if (collectingScan == null)  // don't care when we aren't collecting a scan
    {
      return;
    }
    try
    {
      // A null result means the message lacked a usable field or had not yet reached the scan's
      // first image; such messages are dropped without notice.
      final CollectionEvent event = getCollectionState(streamEvent.getTclString());
      if (event != null)
      {
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            fireCollectionUpdate(event);
          }
        });
      }
    }
    catch (TclParseException ex)
    {
      // Don't bring up a rude dialog box on an annoying UID problem
      Logger.getLogger(TclInstrument.class).warn("UID command from server is illegal", ex);
    }
  }
  
  /**
   * Builds a goniometer of the given type: the axes and their positions are parsed from the
   * instrument parameters into a plain state, which is then wrapped so it can talk to the server
   * through a new stream broadcaster and the Tcl thread.
   */
  private static GonioState createGonio(TclParams instrumentInfo, GonioType type,
                                        TclServerProxy proxy, TclThread thread)
    throws TclParseException
  {
    DefaultTclGonioState.BuilderParser parser =
      new DefaultTclGonioState.BuilderParser(type);
    GonioConfig config = new GonioConfig("Default", parser.parseAxes(instrumentInfo));
    GonioState state = new DefaultGonioState(config);
    state.setAxisPositions(parser.parsePositions(instrumentInfo));
    state = new DefaultTclGonioState(state, proxy.createTclStreamBroadcaster(),
                                     type, thread);

    return state;
  }


  /**
   * The abort is sent to the server only when the instrument is not already in the ABORTED state.
   */
  public void abort() 
  {
    assert getState() != ABORTED;

    if (getState() != ABORTED)
    {
      proxy.abort();
    }
  }
  
  public void resetAbort()
  {
    proxy.resetAbort();
  }
  
  /**
   * Adds a TclStreamListener for all types of incoming TclStrings.
   *
   * @param l Listener to be notified of events.
   */
  public void addTclStreamListener(TclStreamListener l)
  {
    proxy.addTclStreamListener(l);
  }

  /**
   * Adds a TclStreamListener for a particular type of incoming TclString,
   * spefied by <code>type</code>.
   *
   * @param type Type of incoming TclString for which notification is
   * requested.
   * @param l Listeners to notify on incoming TclStrings of type
   * <code>type</code>.
   */
  public void addTclStreamListener(String type, TclStreamListener l)
  {
    proxy.addTclStreamListener(type, l);
  }

  /**
   * Removes a TclStreamListener that was previously registed by
   * <code>addTclStreamListener(TclStreamListener)->.
   *
   * @param l Listeners to remove.
   */
  public void removeTclStreamListener(TclStreamListener l)
  {
    proxy.removeTclStreamListener(l);
  }

  /**
   * Removes a TclStreamListener that was previously registered by
   * <code>addTclStreamListener(String, TclStreamListener)->.
   *
   * @param type Message type specified in previous registration call.
   * @param l Listeners to remove.
   */
  public void removeTclStreamListener(String type, TclStreamListener l)
  {
    proxy.removeTclStreamListener(type, l);
  }

  public TclThread getTclThread()
  {
    return tclThread;
  }

  public TclServerProxy getProxy()
  {
    return proxy;
  }

  /* ---------------------------- Instrument parameter reading -------------------------------- */

  protected final TclParams getInstrumentParameters(TclServerProxy p) throws IOException
  {
    // Captures the OnGetInstrumentParameters reply that the server sends while the request below
    // executes.
    class ParamGetter extends TclStreamAdapter
    {
      private TclParams params;
      public void tclStringReceived(TclStreamEvent e)
      {
        assert(e.getTclString().getCommand().equals("OnGetInstrumentParameters"));
        params = e.getTclString();
      }
    }


    String typestring = "OnGetInstrumentParameters";
    ParamGetter pg = new ParamGetter();
    p.addTclStreamListener(typestring, pg);
    TclParams request = new TclParams();
    request.setCommand("GetInstrumentParameters");
    // Blocks until the request finishes; the listener is removed right after, so only a reply that
    // arrives before execute returns is captured.
    TclParams result = p.execute(request);
    p.removeTclStreamListener(typestring, pg);

    try
    {
      // Fails when no reply was captured or when the server reports Failed; a result with no
      // Result key also fails through the catch below.
      if ((pg.params == null) || (result.getString("Result").equals("Failed") == true))
      {
        throw new IOException("Error in getting instrument parameters from instrument server");
      }
    }
    catch(KeyNotFoundException ex)
    {
      throw new IOException("Error in getting instrument parameters from instrument server: " + ex);
    }
    
    try
    {
      // Caches the parameters as their string form so that an offline start can rebuild them. A
      // write failure is only logged, because the parameters are already in hand.
      File paramFile = new File(System.getProperty("config.dir"), "offline.configuration");

      BufferedWriter bw = new BufferedWriter
        (new OutputStreamWriter(new FileOutputStream(paramFile)));
      try
      {
        bw.write(pg.params.toString());
      }
      finally
      {
        bw.close();
      }
    }
    catch (IOException ex)
    {
      // Don't care, already have the parameters. Just return them...
      Logger.getLogger(getClass()).debug("Could not save to offline.configuration", ex);
    }

    return pg.params;
  }
  
  /**
   * Reads the first line of the cache file and parses it, so the cache works only while the saved
   * parameter string fits on one line. A missing file throws FileNotFoundException, and an
   * unparsable line throws TclParseException.
   */
  protected final TclParams getCachedInstrumentParameters() throws
    FileNotFoundException, IOException, TclParseException
  {
    File paramFile = new File(System.getProperty("config.dir"), "offline.configuration");
    BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(paramFile)));
    String s;
    try
    {
      s = br.readLine();
    }
    finally
    {
      br.close();
    }

    return new TclParams(s);
  }


  /**
   * Queues an asynchronous DoDirectBeamShots action at the tail of the Tcl thread's queue and
   * returns without waiting.
   */
  public void takeDirectBeamShots(boolean initializeFirst, double time, int numCycles)
  {
    InstrTclParams params = new InstrTclParams();
    params.setAction("DoDirectBeamShots");
    params.putBoolean("InitializeFirst", initializeFirst);
    params.putDouble("Time", time);
    params.putInt("NumCycles", numCycles);

    params.setAsync(true);

    TclEvalEvent e = new TclEvalEvent(tclThread, this, params.toString());
    tclThread.queueEvent(e, TCL.QUEUE_TAIL);
  }

  /**
   * Sends one asynchronous exposure and readout. The shutterOpen flag chooses the value of
   * ShutterState, Open or Closed.
   */
  public void exposeAndRead(boolean shutterOpen, double time, int binMode, boolean dezingerMode)
  {
    InstrTclParams etr = new InstrTclParams();
    etr.setAction("ExposeAndRead");
    etr.putDouble("Time", time);
    etr.putInt("BinMode", binMode);
    etr.putBoolean("DezingerMode", dezingerMode);

    if (shutterOpen)
      etr.putString("ShutterState", "Open");
    else
      etr.putString("ShutterState", "Closed");

    etr.setAsync(true);

    tclThread.eval(etr.toString(), this);
  }



  /**
   * Opens the shutter for the given time and shows a modal dialog whose button closes it early.
   * The method must be called on the Swing event thread, and the parent's root must be a Frame or
   * a Dialog, because any other root fails the cast.
   */
  public void openShutter(int time, Component parentComponent)
  {
    final InstrTclParams tcl = new InstrTclParams();
    tcl.setAction("OpenShutterAndWait");
    tcl.putInt("Time", time);
    tcl.setAsync(false);

    final JButton closeShutter = new JButton("Close shutter");
    closeShutter.setBackground(Color.red);

    closeShutter.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        TclParams params = new TclParams();
        params.setCommand("CloseShutter");
        // sendImmediately goes straight to the proxy instead of through the Tcl thread, which is
        // busy running the synchronous OpenShutterAndWait.
        proxy.sendImmediately(params);
      }
    });

    Component root = SwingUtilities.getRoot(parentComponent);
    final JDialog dlg;
    if (root instanceof Frame)
      dlg = new JDialog((Frame) root, "Close Shutter");
    else
      dlg = new JSmartDialog((Dialog) root, "Close Shutter");
    dlg.setModal(true);

    // The window's close box is disabled, so the dialog closes only when the server reports that
    // OpenShutterAndWait has executed.
    dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    dlg.getContentPane().add(closeShutter);
    dlg.pack();
    dlg.setSize(250, 150);
    dlg.setLocationRelativeTo(root);

    dlg.setAlwaysOnTop(true);

    addTclStreamListener("OpenShutterAndWait", new TclStreamAdapter()
    {
      public void executed(TclStreamEvent event)
      {
        assert(event.getResult().getCommand().matches(".*CommandFinished"));
        assert(event.getTclString().getCommand().equals("OpenShutterAndWait"));
        dlg.setVisible(false);
        // The listener removes itself so that a later openShutter call does not hide this dialog
        // again.
        removeTclStreamListener("OpenShutterAndWait", this);
      }
    });

    assert(SwingUtilities.isEventDispatchThread());

    // The script is posted to run after setVisible below has entered the modal loop, so the finish
    // event cannot arrive before the dialog is showing.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        tclThread.eval(tcl.toString(), TclInstrument.this);
      }
    });

    dlg.setVisible(true);
  }

  /* ---------------------------------------------------------------------------------------------
   * Data collection methods
   */


  protected synchronized void collectionStarted(TclStreamEvent e)
  {
    try
    {
      TclParams schedParam = e.getTclString();
      Scan s = getScanTclCodec().createScan(schedParam.getTclParams("Scan1"));
      s.setTemplate(s.getTemplate().deriveWithNewParent(proxy.getCwd().toString()));
      collectingScan = s;
      lastCollectedImage = -1;
      
      final Scan scan = s;
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          fireScanCollecting(scan);
        }
      });
    }
    catch (TclParseException ex)
    {
      Status.dispatchMessage
        ("Unable to collect scan: " + ex.getMessage(), "Error");
    }
  }

  /**
   * Captures and clears the collecting scan, then fires scanCollected with the last image number,
   * which is -1 when no image was reported during the scan.
   */
  protected synchronized void collectionFinished(TclStreamEvent e)
  {
    final Scan scan = collectingScan;
    collectingScan = null;
    final int img = lastCollectedImage;

    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        fireScanCollected(scan, img);
      }
    });
  }




  /**
   * Runs the scan on the Tcl thread and blocks until the script completes, turning any script
   * error into an InstrumentException. The caller must hold collectLock. The template must be an
   * absolute path, because the collection script changes the server's working directory to the
   * template's directory.
   */
  protected void collect(Scan scan) throws InstrumentException
  {
    // running lock held on instrument by collectLock from collect().
    assert(Thread.holdsLock(collectLock));

    File template = scan.getTemplate().toFile();
    if (template.isAbsolute() == false)
    {
      throw new InstrumentException("Scan template " + scan.getTemplate().toString() +
				    " is not an absolute path");
    }
    
		if (needsSetup)
		{
			// The first collection runs a Setup action with the wavelength taken from
			// SourceConfig.
			String script = "Instrument Action = Setup TargetElement = " +
        SourceConfig.getWavelength(1.54178);
			TclEvalEvent e = new TclEvalEvent(tclThread, this, script);
			tclThread.queueEventAndWait(e);
			if (e.hadError())
			{
				throw new InstrumentException(e.getErrorMessage());
			}
			needsSetup = false;
		}

    String cmd = createCollectionScript(scan, true);
    TclEvalEvent tevent = new TclEvalEvent(tclThread, this, cmd);

    tclThread.queueEventAndWait(tevent);

    if (tevent.hadError())
    {
      throw new InstrumentException(tevent.getErrorMessage());
    }
  }

  /**
   * Waits until the initialization script has run. When already on the Tcl thread, the event goes
   * to the head of the queue so it runs before any events that are already waiting.
   */
  public void initialize(boolean initializeFirst)
  {
		TclEvalEvent e = new TclEvalEvent(tclThread, this, getInitScript(initializeFirst));

    if (tclThread.isCurrentThread())
    {
      tclThread.queueEventAndWait(e, TCL.QUEUE_HEAD);
    }
    else
    {
      tclThread.queueEventAndWait(e);
    }
	}
  
  /**
   * Queues the same initialization script without waiting for it to run.
   */
  public void initializeLater(boolean initializeFirst)
  {
		tclThread.eval(getInitScript(initializeFirst), this);
	}
  
  /**
   * With initializeFirst set, the subclass's script runs unconditionally. Otherwise it is wrapped
   * in a Tcl if command and runs only when the server's NeedsInitialization action returns true.
   */
  private String getInitScript(boolean initializeFirst)
  {
    String cmd = "";
    if (initializeFirst)
    {
      cmd = getInitScript();
    }
    else
    {
      cmd = "if [Instrument Action = NeedsInitialization] { \n" +
        getInitScript() +
        " \n}\n";
    }
    return cmd;
  }
  
  
  protected abstract String getInitScript();

  /**
   * Builds two server commands: one changes the working directory to the template's directory, and
   * one runs CollectImages with a one-scan schedule encoded by the scan codec. The directory is
   * wrapped in braces so that a path containing spaces stays one Tcl word. With waitForCompletion
   * true the command options read Async = OFF, so the command returns only when collection ends.
   */
  protected String createCollectionScript(Scan scan, boolean waitForCompletion)
    throws InstrumentException
  {

    File dir = scan.getTemplate().getParentFile();
    assert dir.isAbsolute();

    Schedule sched = new Schedule();
    sched.add(scan);

    TclParams par = getScanTclCodec().toTcl(sched);
    String cmd = "Instrument Action = ChangeWorkingDirectory Directory = {" + dir + "}\n" +
      "Instrument Action = CollectImages CommandOptions = { " + "Async = " +
      (waitForCompletion ? "OFF" : "ON") + " } " + par;

    return "# Collect images\n" + cmd;
  }

  /**
   *  Extracts the current collection state upon receiving a TclString of type UID.
   */
  private CollectionEvent getCollectionState(TclParams params) throws TclParseException
  {
    assert params.getCommand().equals("UID");

    Date imageFinish = null;
    Date scanFinish = null;
    File imageFile = null;
    int imageOf = -1;

    if (params.containsKey("ImageFinish"))
    {
      // A time can arrive as five list elements or as one space-separated string. A single string
      // is split on spaces, and any token count other than five leaves the time null.
      String[] s = params.getStringArray("ImageFinish");
      if (s.length == 1)
      {
        Pattern pat = Pattern.compile(" ");
        s = pat.split(s[0]);
      }
      if (s.length == 5)
      {
        imageFinish = getDate(s);
      }
    }
    if (params.containsKey("ScanFinish"))
    {
      String[] s = params.getStringArray("ScanFinish");
      if (s.length == 1)
      {
        Pattern pat = Pattern.compile(" ");
        s = pat.split(s[0]);
      }
      if (s.length == 5)
      {
        scanFinish = getDate(s);
      }
    }
    if (params.containsKey("CurrentImageName"))
    {
      imageFile = new File(params.getString("CurrentImageName"));
    }
    int startImageNumber = collectingScan.getStartImageNumber();
    if (params.containsKey("ImageOf"))
    {
      String[] s = params.getStringArray("ImageOf");
      if (s.length > 0)
      {
        // ImageOf counts from 1 within the scan and is shifted onto the scan's own numbering. For
        // example, with a start image number of 10, ImageOf "3" gives image 12, while "0" gives 9
        // and is then rejected.
        imageOf = Integer.parseInt(s[0]) + startImageNumber - 1;
      }
    }
    if (imageFinish != null && scanFinish != null && imageFile != null &&
        imageOf >= startImageNumber)  // ignoring if it isn't showing the first image yet.
    {
      return new CollectionEvent(this, collectingScan, imageFinish, scanFinish, imageFile, imageOf);
    }
    return null;
  }

  private  static final List DAYS_OF_WEEK = Arrays.asList(new String[]{
    "Sun", "Mon", "Tue", "Wed", "Thur", "Fri", "Sat"
  });
  private static final List MONTHS = Arrays.asList(new String[]{
    "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
  });

  /**
   * Parses the five tokens: weekday, month abbreviation, day, h:mm and AM or PM. For example, "Mon
   * Mar 4 3:45 PM" gives month index 2 (the zero-based Calendar value for March), day 4 and hour 3
   * % 12 + 12 = 15. "12:10 AM" gives hour 0. The result is 15:45 on 4 March of the current year,
   * in the default time zone.
   */
  private Date getDate(String[] tokens)
  {
    assert tokens.length == 5;
    // Not using the day of week (tokens[0]).
    int month = MONTHS.indexOf(tokens[1]);
    int dayOfMonth = Integer.parseInt(tokens[2]);
    String time = tokens[3];
    int hour = Integer.parseInt(time.substring(0, time.indexOf(':')));
    int mins = Integer.parseInt(time.substring(time.indexOf(':') + 1, time.length()));
    int ampmAdjust = (tokens[4].equals("AM")) ? 0 : 12;
    hour = (hour % 12) + ampmAdjust;
    // Assume the current year.
    int year = Calendar.getInstance().get(Calendar.YEAR);

    return new GregorianCalendar(year, month, dayOfMonth, hour, mins).getTime();
  }

}
