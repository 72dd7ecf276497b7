/*
 * Runs d*TREK executables as child processes and notifies listeners of each run. exec blocks the
 * calling thread until the process ends. It starts the process in the working directory and fires
 * start events carrying a tee of standard output and the process input. It then drains standard
 * output and standard error on their own threads, waits, fires finish events, and returns the
 * finished Process. General listeners are notified before those registered for the specific
 * DtProcess. processLock guards the running process and the aborted flag, which abort changes from
 * another thread.
 */
package rentarel.ssi.dtrek;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EventListener;
import java.util.HashMap;

import rentarel.ssi.core.Status;
import rentarel.ssi.core.comm.StreamGobbler;
import rentarel.ssi.core.comm.TeeStreamFactory;
import rentarel.ssi.core.util.WeakListenerList;

/**
 * <p> Runs d*TREK processes and notifies registered listeners when they
 * start and finish.
 * </p>
 */
public class DtrekProxy {
    
    /**
     * One proxy per name: getInstance creates it on the first request and returns the same object
     * afterwards.
     */
    private static final HashMap<String, DtrekProxy> INSTANCES =
        new HashMap<String, DtrekProxy>();
    
    /**
     * While null, Runtime.exec starts children in the current process's working directory.
     */
    private File workingDir;

    /**
     * This is the d*TREK process that this proxy manages.
     */
    private Process process;

    /**
     * Guards process and aborted, because abort runs on a different thread from the one blocked in
     * exec.
     */
    private final Object processLock = new Object();

    private final WeakListenerList listeners = new WeakListenerList();
    /**
     * Listeners that hear only runs of one particular DtProcess, in addition to the general list.
     */
    private HashMap<DtProcess,WeakListenerList> childListeners =
        new HashMap<DtProcess,WeakListenerList>();
    private boolean aborted = false;
    
    public static DtrekProxy getInstance(String name) {
        DtrekProxy p = INSTANCES.get(name);
        
        if (p == null) {
            p = new DtrekProxy();
            INSTANCES.put(name, p);
        }
        
        return p;
    }

    private DtrekProxy() {
    }

    /**
     * Calculates whether the d*TREK proxy object is available
     */
    public boolean isAvailable() {
        boolean isAvailable = false;
        try {
            // Each check spawns dtfind and destroys it at once. An IOException, such as when the
            // executable cannot be found, means unavailable.
            Runtime.getRuntime().exec(new String[] {"dtfind"}).destroy();
            isAvailable = true;
        } catch (IOException ex) {
        }
        return isAvailable;
    }

    /**
     * Starts a d*TREK process with the specified command-line arguments.
     * @param args the command-line arguments (first must be process name).
     * @exception IOException is thrown if the d*TREK process cannot be started.
     */
    public synchronized Process exec(String[] args) throws IOException {
        // The flag is cleared before each run so that isAborted reflects only the current one.
        // Because exec is synchronized, runs on one proxy never overlap, while abort, which takes
        // only processLock, can still get in.
        synchronized (processLock) {
            aborted = false;
        }

        if (args == null || args.length < 1) {
            throw new IllegalArgumentException("args must have at least one element");
        }

        return execLocal(args);
    }

    public boolean isAborted() {
        synchronized (processLock) {
            return aborted;
        }
    }

    private Process execLocal(String[] args) throws IOException {
        //Executes the d*TREK executable with the specified command-line args
        Process process = null;
        synchronized (processLock) {
            // The process is published under the lock so that abort can destroy it while this
            // thread waits.
            this.process = Runtime.getRuntime().exec(args, null, workingDir);
            if (this.process == null) {
                throw new IOException(
                    "Unable to start the process " + args[0] +
                    ": exec() returned null");
            }
        }

        // Matches args[0] against the known processes ignoring case; for example, "DTINDEX" yields
        // DtProcess.DTINDEX.
        DtProcess dtProcess = DtProcess.valueOf(args[0]);
        // The tee is created before the start event and read only afterwards, so listeners can
        // attach to it before any output is consumed.
        final TeeStreamFactory factory =
            new TeeStreamFactory(
                this.process.getInputStream(), "d*TREK output");

        //Fire process started event before the output is read
        fireProcessStarted(workingDir, dtProcess, args, factory,
                this.process.getOutputStream());

        //Start a thread to process the standard output
        new Thread() {
            public void run() {
                // Output is read on its own thread so this thread can block in waitFor. The
                // StreamGobbler below empties standard error so the child does not stall on a full
                // pipe.
                factory.startReading();
            }
        }.start();

        //Start a thread to drain the standard error
        new StreamGobbler(this.process.getErrorStream()).start();

        //Wait for the process to finish
        Status.enterBusyState("d*TREK");

        Status.dispatchMessage("Running " + dtProcess.getName(), "StatusBar");

        // Finish events fire inside waitFor, before the busy state ends.
        waitFor(this.process, dtProcess, workingDir);

        Status.exitBusyState("d*TREK");

        // Keeps a local reference so that the field can be cleared, after which abort no longer
        // touches a finished process.
        process = this.process;
        synchronized (processLock) {
            this.process = null;
        }

        return process;
    }

    /**
     * Sets the working directory of the d*TREK process to the specified dir.
     */
    public void setWorkingDirectory(File dir) {
        workingDir = dir;
    }

    private void waitFor(Process process, DtProcess dtProcess, File dir) {
        boolean finished = false;
        // Interruptions are swallowed and the wait retried. exitValue throws
        // IllegalThreadStateException while the process is still running, so the loop ends only
        // once it has really exited.
        while (!finished) {
            try {
                process.waitFor();
            } catch (InterruptedException ex) {
            }
            try {
                process.exitValue();
                finished = true;
            } catch(IllegalThreadStateException ex) {
                finished = false;
            }
        }

        // dir is the working directory captured at start, so a later setWorkingDirectory does not
        // change what the finish event reports.
        fireProcessFinished(dir, dtProcess, process.exitValue());
    }

    /**
     * Destroys the running process from another thread, which makes the
     * waiting waitFor() return.
     */
    public void abort() {
        synchronized (processLock) {
            // aborted is set even when nothing is running; the next exec clears it again.
            // Destroying the process ends the wait in exec, and DtrekCommand then checks isAborted
            // when the exit value is nonzero.
            aborted = true;
            if (process != null) {
                process.destroy();
            }
        }
    }

    public void addDtrekListener(DtrekListener l) {
        listeners.add(l);
    }
    
    public void addDtrekListener(DtProcess p, DtrekListener l) {
        // The per-process list is created on the first add for that process.
        WeakListenerList wll = childListeners.get(p);
        if (wll == null) {
            wll = new WeakListenerList();
            childListeners.put(p, wll);
        }
        wll.add(l);
    }

    public void addDtrekListenerWeak(DtrekListener l) {
        listeners.addWeak(l);
    }
    
    public void addDtrekListenerWeak(DtProcess p, DtrekListener l) {
        WeakListenerList wll = childListeners.get(p);
        if (wll == null) {
            wll = new WeakListenerList();
            childListeners.put(p, wll);
        }
        wll.addWeak(l);
    }

    public void removeDtrekListener(DtrekListener l) {
        listeners.remove(l);
    }
    
    public void removeDtrekListener(DtProcess p, DtrekListener l) {
        // Removing from a process that has no list does nothing.
        WeakListenerList wll = childListeners.get(p);
        if (wll != null) {
            wll.remove(l);
        }
    }

    public void removeDtrekListenerWeak(DtrekListener l) {
        listeners.removeWeak(l);
    }
    
    public void removeDtrekListenerWeak(DtProcess p, DtrekListener l) {
        WeakListenerList wll = childListeners.get(p);
        if (wll != null) {
            wll.removeWeak(l);
        }
    }

    protected void fireProcessStarted(
            File dir, DtProcess dtProcess, String[] args,
            TeeStreamFactory inputStreamFactory,
            OutputStream outputStream) 
    {
        // Each list gets its own event object; the general list is notified first, then the list
        // for this DtProcess if one exists.
        fireProcessStarted(dir, dtProcess, args, inputStreamFactory,
        	outputStream, listeners);
        WeakListenerList child = childListeners.get(dtProcess);
        if (child != null) {
            fireProcessStarted(dir, dtProcess, args, inputStreamFactory,
        	outputStream, child);
        }
    }
    
    private void fireProcessStarted(
            File dir, DtProcess dtProcess, String[] args,
            TeeStreamFactory inputStreamFactory,
            OutputStream outputStream, WeakListenerList wll)
    {
        // The listener array is fetched once, before any callback runs.
        EventListener[] list = wll.getListenerList();
        DtrekEvent event =
            new DtrekEvent(this, dir, dtProcess, args, inputStreamFactory,
                outputStream);
        for (int i = 0 ; i < list.length ; ++i) {
            ((DtrekListener)list[i]).processStarted(event);
        }
    }

    protected void fireProcessFinished(File dir, DtProcess dtProcess,
                                       int exitValue)
    {
        fireProcessFinished(dir, dtProcess, exitValue, listeners);
        WeakListenerList child = childListeners.get(dtProcess);
        if (child != null) {
            fireProcessFinished(dir, dtProcess, exitValue, child);
        }
    }
    
    protected void fireProcessFinished(File dir, DtProcess dtProcess,
                                       int exitValue, WeakListenerList wll)
    {
        EventListener[] list = wll.getListenerList();
        // Finish events carry only the directory, process and exit value; args and streams stay
        // null.
        DtrekEvent event =
            new DtrekEvent(this, dir, dtProcess, exitValue);

        for (int i = 0 ; i < list.length ; ++i) {
            ((DtrekListener)list[i]).processFinished(event);
        }
    }
}
