/*
 * Tcl command that reads a file name argument and passes it, as a File, to the Displayable given
 * at construction.
 */
package rentarel.ssi.image;

import java.io.File;
import java.io.IOException;

import rentarel.ssi.core.tcl.Command;
import rentarel.ssi.core.tcl.TclCommandArgs;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * Tcl command that displays the named image file through a Displayable.
 */
public class DisplayImageCommand extends Command {
    private final Displayable displayable;

    public DisplayImageCommand(Displayable displayable) {
        this.displayable = displayable;
    }

    /**
     * The argument is read under the name Filename through TclCommandArgs. An IOException from
     * display becomes a TclException carrying its message, so the failure reaches the Tcl script
     * as an error.
     */
    protected void execute(Interp interp, TclObject[] args) throws TclException {
        TclCommandArgs targs = new TclCommandArgs(interp, args);
        String filename = targs.getString(interp, "Filename");
        try {
            displayable.display(new File(filename));
        }
        catch (IOException e) {
            throw new TclException(interp, "DisplayImage failed: " + e.getMessage());
        }
    }
}
