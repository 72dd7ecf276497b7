/*
 * Prompt dialog that lists Laue class solutions from a ResultsTable. It opens with the table's
 * selected solution highlighted and replies with the chosen row's Laue name, unique axis and
 * lattice.
 */
package rentarel.ssi.dtrek.laue;

import java.awt.Dialog;
import java.awt.Frame;

import rentarel.ssi.core.swing.JHeadingPanel;
import rentarel.ssi.dtrek.DtrekModule;
import rentarel.ssi.dtrek.swing.JPromptTableDialog;

public class JResultsDialog extends JPromptTableDialog {

	public JResultsDialog(Frame parent, ResultsTable results) {
		super(parent, "Laue Results", DtrekModule.NON_APP_PREFS.node("Laue/Results"),
				results);
		// Maps the selected solution to its table row and selects only that row, so accepting
		// without a click returns that solution.
		int i = results.getRow(results.getSelected());
		table.getSelectionModel().setSelectionInterval(i, i);
	}

	public JResultsDialog(Dialog parent, ResultsTable results) {
		super(parent, "Laue Results", DtrekModule.NON_APP_PREFS.node("Laue/Results"),
				results);
		int i = results.getRow(results.getSelected());
		table.getSelectionModel().setSelectionInterval(i, i);
	}

	protected JHeadingPanel getHeading() {
		return new JHeadingPanel("Choose a laue class", ws);
	}

	public String getReply() {
		return String.valueOf(getSolution());
	}

	public String getSolution() {
		int row = table.getSelectedRow();
		ResultsTable results = (ResultsTable) model;
		// The three parts are joined with single spaces, so name, axis and lattice come out as
		// "name axis lattice".
		return results.getLaueName(row) + " " + results.getUniqueAxis(row) + " "
				+ results.getLatticeUsed(row);
	}
}
