/*
 * Deletes every backup file that DtFileHelper finds in a d*TREK processing directory and logs the
 * outcome. The Tcl entry point reads the interpreter variable dtprocdir and passes it to the
 * string overload, which does all the work.
 */
package rentarel.ssi.dtrek;

import java.io.File;

import org.apache.log4j.Logger;

import rentarel.ssi.core.tcl.Command;
import rentarel.ssi.dtrek.swing.DtFileHelper;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

public class DtPurgeBackupsCommand extends Command{

    /**
     * Tcl arguments are ignored; the directory comes only from the dtprocdir variable in the
     * calling interpreter.
     */
    protected void execute(Interp interp, TclObject[] objv) throws TclException {
        execute(interp.getVar("dtprocdir", 0).toString());
    }

    /**
     * This method deletes all backup files from the given d*TREK processing
     * directory
     */
    public void execute(String dtprocdir) {
        //Delete backup files
        String[] files = DtFileHelper.getAllBackups(new File(dtprocdir));
        // Names are gathered space-separated so that each outcome is logged as one message, not
        // one message per file.
        StringBuffer deleted = new StringBuffer();
        StringBuffer failed = new StringBuffer();
        for (int i = 0 ; i < files.length ; ++i) {
            // Names from getAllBackups are resolved against dtprocdir, so they are treated as
            // relative to that directory.
            if (new File(dtprocdir, files[i]).delete()) {
                deleted.append(files[i] + " ");
            } else {
                failed.append(files[i] + " ");
            }
        }
        //Log purged and failed file names
        if (deleted.length() == 0 && failed.length() == 0) {
            // Both buffers are empty only when no backups were found, so this message never
            // appears alongside the other two. For example, two deleted files and one failed file
            // log both of the later messages.
            Logger.getLogger(DtPurgeBackupsCommand.class).info(
                    "There were no d*TREK backup files to delete in " +
                    dtprocdir);
        }
        if (deleted.length() > 0) {
            Logger.getLogger(DtPurgeBackupsCommand.class).info(
                    "Deleted the following files in " + dtprocdir + ":"
                    + " " + deleted);
        }
        // Failures are logged at info level, the same level as successes.
        if (failed.length() > 0) {
            Logger.getLogger(DtPurgeBackupsCommand.class).info(
                    "Failed to delete the following files in " + dtprocdir
                    + ":" + " " + failed);
        }
    }
}
