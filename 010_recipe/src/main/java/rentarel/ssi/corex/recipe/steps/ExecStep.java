package rentarel.ssi.corex.recipe.steps;

import java.io.IOException;

import rentarel.ssi.core.Status;
import rentarel.ssi.core.comm.StreamGobbler;
import rentarel.ssi.corex.recipe.AbstractStep;

/**
 * Step that runs an external command line and waits for it to end. Its output goes to standard
 * output and standard error. A command that cannot start, ends with a non-zero status or is
 * aborted fails the step.
 */
public class ExecStep extends AbstractStep {
    private String command = "";
    /**
     * The running process, or null. Guarded by this object's monitor.
     */
    private Process process = null;
    private boolean abort = false;

    public ExecStep() {
        super("Run command");
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        String old = this.command;
        this.command = command;
        firePropertyChange("command", old, command);
    }

    public void run() {
        Process p;
        synchronized (this) {
            abort = false;
            Status.dispatchMessage("Running " + command);
            try {
                process = Runtime.getRuntime().exec(command);
            }
            catch (IOException e) {
                throw new RuntimeException("Unable to run " + command + ": " + e.getMessage(), e);
            }
            p = process;
        }
        new StreamGobbler(p.getInputStream(), System.out).start();
        new StreamGobbler(p.getErrorStream(), System.err).start();
        int status;
        try {
            status = p.waitFor();
        }
        catch (InterruptedException e) {
            p.destroy();
            throw new RuntimeException(e);
        }
        finally {
            synchronized (this) {
                process = null;
            }
        }
        if (abort) {
            throw new RuntimeException(command + " was aborted");
        }
        if (status != 0) {
            throw new RuntimeException(command + " ended with status " + status);
        }
    }

    /**
     * Stops the running command; without one this has no effect.
     */
    public synchronized void abort() {
        if (process != null) {
            abort = true;
            process.destroy();
        }
    }
}
