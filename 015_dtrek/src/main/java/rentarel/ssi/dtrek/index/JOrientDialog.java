/*
 * A table dialog for picking one orientation solution; its reply is the chosen solution's number
 * followed by a newline.
 */
package rentarel.ssi.dtrek.index;

import java.awt.Dialog;
import java.awt.Frame;

import rentarel.ssi.core.PrefProfile;
import rentarel.ssi.core.swing.JHeadingPanel;
import rentarel.ssi.dtrek.swing.JPromptTableDialog;

public class JOrientDialog extends JPromptTableDialog {

    public JOrientDialog(Frame owner, OrientSolution[] solns) {
        super(owner, "Orientations",
                PrefProfile.root().node("d*TREK/Index/Orientations"), new OrientSolnTableModel(solns));
    }

    public JOrientDialog(Dialog owner, OrientSolution[] solns) {
        super(owner, "Orientations",
                PrefProfile.root().node("d*TREK/Index/Orientations"), new OrientSolnTableModel(solns));
    }

    @Override
    protected JHeadingPanel getHeading() {
        return new JHeadingPanel("Choose orientation angles", ws);
    }

    @Override
    public String getReply() {
        return String.valueOf(getSolution()) + "\n";
    }

    public int getSolution() {
        int row = table.getSelectedRow();
        // The model turns the selected table row into a solution number. For example, if the model
        // maps row 0 to solution 3, getReply returns "3" and a newline.
        return ((OrientSolnTableModel) model).getSolutionNumber(row);
    }
}
