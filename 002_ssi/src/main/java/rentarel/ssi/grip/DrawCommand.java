/*
 * Tcl command that draws or erases a center mark or a loop outline on one of the camera panels.
 * The optional Camera argument is a letter selecting the panel, and the first panel is used
 * without it. Action chooses DrawCenter, EraseCenter, DrawLoop or EraseLoop; any other action does
 * nothing. Arguments are checked on the calling thread and reported as TclException, while panel
 * updates are queued to the Swing event thread.
 */
package rentarel.ssi.grip;

import javax.swing.SwingUtilities;

import rentarel.ssi.core.tcl.Command;
import rentarel.ssi.core.tcl.TclCommandArgs;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

public class DrawCommand extends Command {

    public static final String VIEW_KEY = "Camera";
    public static final String ACTION_KEY = "Action";
    /**
     * Indexed by view letter, so the panel at index 0 is camera A.
     */
    private final JCameraPanel[] views;

    public DrawCommand(JCameraPanel[] views) {
        this.views = views;
    }

    protected void execute(Interp interp, TclObject[] objs) throws TclException {

        // Parse command arguments
        TclCommandArgs args = new TclCommandArgs(interp, objs);
        int view = 0;
        if (args.containsKey(VIEW_KEY)) {
            args.getString(interp, VIEW_KEY);
            final String letter = args.getString(interp, VIEW_KEY);
            // The letter is matched without regard to case, so "B" or "b" gives 1; anything
            // outside the array raises a TclException.
            view = (int) letter.toLowerCase().charAt(0) - (int) 'a';
            if (view < 0 || view >= views.length) {
                throw new TclException(interp, "invalid view " + letter);
            }
        }
        // A final copy is needed because the anonymous Runnables capture it.
        final int index = view;
        final String action = args.getString(interp, ACTION_KEY);
        if (action.equals("DrawCenter")) {
            final double[] xy = args.getDoubleList(interp, "Center");
            // Exactly two values are needed, x then y.
            if (xy.length != 2) {
                throw new TclException(interp,
                        "Center must be a list of 2 points");
            }
            // Queued with invokeLater, so the command returns before the panel changes.
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    views[index].setCenter(xy[0], xy[1]);
                }
            });

        } else if (action.equals("EraseCenter")) {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    views[index].clearCenter();
                }
            });

        } else if (action.equals("DrawLoop")) {
            final double[] xy = args.getDoubleList(interp, "Loop");
            // Values are taken as pairs, so only an even count passes; an empty list is accepted.
            if (xy.length % 2 == 1) {
                throw new TclException(interp,
                        "Loop must have an even number of values");
            }
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    views[index].setLoop(xy);
                }
            });

        } else if (action.equals("EraseLoop")) {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    views[index].clearLoop();
                }
            });

        }
    }
}
