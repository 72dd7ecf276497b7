/*
 * Offers an action that tells the shared reflection display to unload its current reflection list;
 * the tool holds no other state.
 */
package rentarel.ssi.image.tools.refln;

import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

import rentarel.ssi.image.tools.AbstractImageTool;
import rentarel.ssi.image.tools.ToolType;

/* 
 * Tool used to unload a reflection list
 */
public class UnloadReflnlistTool extends AbstractImageTool {

        /*-----------------
        Instance Data
        -----------------*/
        private final ReflnDisplay display;

        /*-----------------
        Operations
        -----------------*/

        /*----------------------------
        Construction
        ----------------------------*/
        public UnloadReflnlistTool(ReflnDisplay display) {
                this.display = display;
        }

        // ImageTool Implementation
        public Action getAction() {
                // A new action is built on every call, and its handler simply forwards to the
                // display, which does the unloading.
                AbstractAction action = new AbstractAction("Unload reflection list") {
                        public void actionPerformed(ActionEvent e) {
                                display.unloadReflnlist();
                        }
                };
                action.putValue(Action.SHORT_DESCRIPTION, "Unload reflection list");
                action.putValue(Action.LONG_DESCRIPTION, "Unload reflection list");
                // The mnemonic is the character code of U, boxed as the Integer that Swing expects
                // for MNEMONIC_KEY.
                action.putValue(Action.MNEMONIC_KEY, new Integer('U'));
                
                // The leading slash makes the path resolve from the class-path root rather than
                // from this class's package.
                URL url = getClass().getResource(
                        "/rentarel/ssi/image/images/UnloadReflns.gif");
                action.putValue(Action.SMALL_ICON, new ImageIcon(url));
                
                return action;
        }
        
        public ToolType getType() {
                return ToolType.TRANSIENT;
        }
        
}
