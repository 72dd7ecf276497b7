/*
 * Offers an options page named "IMCA" that edits the shared PinLengthInfo through a pin length
 * panel. restore copies the stored index into the panel, and save copies the panel's choice back
 * and sends the matching offset to Tcl.
 */
package rentarel.ssi.imca.swing;

import javax.swing.JComponent;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.OptionSet;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.imca.PinLengthInfo;

public class ImcaOptionSet implements OptionSet {
    private final PinLengthInfo pinInfo;
    private final JPinLengthPanel pinLengthPanel;
    
    public ImcaOptionSet(PinLengthInfo pinInfo) {
        this.pinInfo = pinInfo;
        pinLengthPanel = new JPinLengthPanel(pinInfo);
    }
    
    public String getName() {
        return "IMCA";
    }

    public void save() throws Exception {
        pinInfo.setCurrentPinIndex(pinLengthPanel.getPinIndex());
        // The index is stored first so that getCurrentPinOffset reports the offset of the newly
        // chosen pin.
        TclThread.getDefaultInstance().eval("SetPinLength Offset = " + pinInfo.getCurrentPinOffset(), this);
    }

    public void restore() {
        pinLengthPanel.setPinIndex(pinInfo.getCurrentPinIndex());
    }

    public JComponent getComponent() {
        // Each call wraps the same panel in a new JPanel.
        JPanel p = new JPanel();
        p.add(pinLengthPanel);
        return p;
    }

}
