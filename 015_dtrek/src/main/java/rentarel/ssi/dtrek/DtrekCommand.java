/*
 * Bridges Tcl commands to DtrekProxy, choosing the action from the name the command was invoked
 * under. dtsetworkingdir changes the proxy's working directory. Any other name runs the d*TREK
 * executable of that name and turns a nonzero exit into a TclException whose message tells an
 * abort apart from a failure.
 */
package rentarel.ssi.dtrek;

import java.io.File;
import java.io.IOException;

import rentarel.ssi.core.tcl.Command;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

public class DtrekCommand  extends Command{

    protected final DtrekProxy proxy;

    public DtrekCommand(DtrekProxy proxy) {
        this.proxy = proxy;
    }

    protected void execute(Interp interp, TclObject[] objv)
            throws TclException {

        // objv[0] is the invoked command name, so args forms a full command line with the
        // executable first.
        String[] args = new String[objv.length];
        for (int i = 0 ; i < args.length ; ++i) {
            args[i] = objv[i].toString();
        }

        if (args[0].equals("dtsetworkingdir")) {
            //Set the working directory of the d*Trek proxy.
            proxy.setWorkingDirectory(new File(args[1]));
        } else {
            try {
                // exec blocks until the process has exited, so exitValue below returns at once
                // rather than throwing.
                Process p = proxy.exec(args);
                if (p.exitValue() != 0) {
                    // isAborted reports whether abort was called during this run, because exec
                    // clears the flag at its start.
                    if (proxy.isAborted()) {
                        throw new TclException(interp,
                            "d*TREK process was aborted");
                    } else {
                        throw new TclException(interp, "d*TREK process failed");
                    }
                }
            } catch (IOException ex) {
                throw new TclException(interp, ex.toString());
            }
        }
    }
}
