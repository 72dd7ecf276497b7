/*
 * Implements a Tcl command that returns a named JView, reusing the one stored in the shared
 * displays map or creating and registering it on first request; the result is wrapped as a reflect
 * object.
 */
package rentarel.ssi.image;

import java.net.URL;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.tcl.Command;
import rentarel.ssi.core.tcl.TclCommandArgs;

import tcl.lang.Interp;
import tcl.lang.ReflectObject;
import tcl.lang.TclException;
import tcl.lang.TclObject;

public class GetImageView extends Command {
    private final Map displays;
    private final URL iconURL;
    
    public GetImageView(Map displays, URL iconURL) {
        this.displays = displays;
        this.iconURL = iconURL;
    }
    
    protected void execute(final Interp interp, final TclObject[] args) throws TclException {
        final TclCommandArgs tclargs = new TclCommandArgs(interp, args);
        final String imageUID = tclargs.getString(interp, "ViewName");
        
        final JView display = getView(imageUID);
        // Wrapping the view as a JView reflect object lets Tcl scripts call its methods.
        interp.setResult(ReflectObject.newInstance(interp, JView.class, display));
    }

    JView getView(String viewName) {
        JView display = (JView)displays.get(viewName);
        // On a first request for a name, the view gets an empty panel and the shared icon. It is
        // then stored, so later calls with that name return the same instance.
        if (display == null) {
            display = new JView(viewName);
            display.add(new JPanel());
            display.setIcon(new ImageIcon(iconURL));
            displays.put(viewName, display);
        }
        return display;
    }
}
