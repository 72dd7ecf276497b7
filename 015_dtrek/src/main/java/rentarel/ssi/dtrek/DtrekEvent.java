/*
 * Describes one d*TREK run to DtrekListener callbacks, with the proxy as the event source. The
 * first constructor builds finish events, which carry only the exit value. The second builds start
 * events, which carry the argument list, a tee of the process output and the process input stream.
 * The fields that do not apply to a kind of event are left null.
 */
package rentarel.ssi.dtrek;

import java.io.File;
import java.io.OutputStream;
import java.util.EventObject;

import rentarel.ssi.core.comm.TeeStreamFactory;

public class DtrekEvent extends EventObject{

    private final DtProcess exe;
    private final String[] args;
    private final TeeStreamFactory inputStreamFactory;
    private final OutputStream outputStream;
    private final int exitValue;
    private final File workingDir;

    public DtrekEvent(
            DtrekProxy proxy, File workingDir, DtProcess exe, int exitValue) {
        super(proxy);

        this.exe = exe;
        this.inputStreamFactory = null;
        this.outputStream = null;
        this.workingDir = workingDir;
        this.args = null;
        this.exitValue = exitValue;
    }

    public DtrekEvent(
            DtrekProxy proxy, File workingDir, DtProcess exe, String[] args,
            TeeStreamFactory inputStreamFactory, OutputStream outputStream) {
        super(proxy);

        this.exe = exe;
        this.inputStreamFactory = inputStreamFactory;
        this.outputStream = outputStream;
        this.workingDir = workingDir;
        // Args are copied here and again in getArgs, so listeners cannot alter the proxy's array
        // or each other's copies.
        this.args = args.clone();
        // Start events have no exit status, so -1 fills the field; getExitValue only means
        // something on processFinished events.
        this.exitValue = -1;
    }

    public DtProcess getExe() {
        return exe;
    }

    public TeeStreamFactory getInputStreamFactory() {
        return inputStreamFactory;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public DtrekProxy getProxy() {
        // The cast holds because both constructors pass a DtrekProxy to super.
        return (DtrekProxy)getSource();
    }

    public File getWorkingDirectory() {
        return workingDir;
    }

    public int getExitValue() {
        return exitValue;
    }

    public String[] getArgs() {
        // Finish events hold null args, so null is returned for them instead of a copy.
        return (args == null ? null : args.clone());
    }
}
