/*
 * Exposes the shared default TclThread in the user interface. visualize registers a "TCL Shell"
 * view and adds two Tools menu items: one opens the evaluation dialog on the thread, and one shows
 * a history dialog.
 */
package rentarel.ssi.core;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.tcl.JEvalDialog;
import rentarel.ssi.core.tcl.JHistoryDialog;
import rentarel.ssi.core.tcl.JTclShell;
import rentarel.ssi.core.tcl.TclThread;

public class TclThreadModule extends Module implements Visual {
    protected final TclThread tclThread = TclThread.getDefaultInstance();

    public TclThreadModule() {
        super("TCL Thread Module");
    }

    protected TclThread getTclThread() {
        return tclThread;
    }

    public void load(ModuleContext context) {
        super.load(context);
    }

    public void visualize(final Visualization v) {
        // The shell echoes every script the thread evaluates, those of the eval dialog too, with
        // its result.
        JView shellView = new JView("TCL Shell");
        shellView.add(new JTclShell(tclThread));
        v.registerView(shellView);

        JMenuItem mi = new JMenuItem("Evaluate TCL Script...");
        mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JEvalDialog.showEvalDialog(v.getParentFrame(), tclThread);
            }
        });
        v.add(mi, "/Tools.taTcl");

        mi = new JMenuItem("TCL History...");
        // Created once per visualize call and reused on every click, so its state persists between
        // openings.
        final JHistoryDialog historyDlg = new JHistoryDialog(v.getParentFrame());
        mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Sizing and placement happen only while the dialog is not displayable. After
                // pack, each side is capped at 500, so 700x300 becomes 500x300, and the dialog is
                // centred on the parent frame. While it stays displayable, later clicks only show
                // it again.
                if (!historyDlg.isDisplayable()) {
                    historyDlg.pack();
                    Dimension d = historyDlg.getSize();
                    int maxDim = 500;
                    if (d.width > maxDim || d.height > maxDim) {
                        historyDlg.setSize(new Dimension(Math.min(d.width,
                            maxDim), Math.min(d.height, maxDim)));
                    }
                    historyDlg.setLocationRelativeTo(v.getParentFrame());
                }
                historyDlg.setVisible(true);
            }
        });
        v.add(mi, "/Tools.taTcl");
    }
}
