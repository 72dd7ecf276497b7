/*
 * Dialog that lists a ResultsTable and replies with the space group number of the chosen row. Both
 * constructors preselect the row that holds the table's currently selected group. getReply reads
 * the table's selection at the moment it is called.
 */
package rentarel.ssi.dtrek.spacegroup;

import java.awt.Dialog;
import java.awt.Frame;

import rentarel.ssi.core.swing.JHeadingPanel;
import rentarel.ssi.dtrek.DtrekModule;
import rentarel.ssi.dtrek.swing.JPromptTableDialog;

/**
 * Dialog for choosing spacegroup solution from a results table. 
 * 
 */
public class JResultsDialog extends JPromptTableDialog
{
	public JResultsDialog(Frame frame, ResultsTable results)
	{
		super(frame, "Space Group Results", DtrekModule.NON_APP_PREFS.node("SG/Results"), 
				results);
		// getRow gives -1 when the selected group is not among the rows.
		int index = results.getRow(results.getSelected());
		table.getSelectionModel().setSelectionInterval(index, index);
	}

	public JResultsDialog(Dialog dialog, ResultsTable results)
	{
		super(dialog, "Space Group Results", DtrekModule.NON_APP_PREFS.node("SG/Results"), 
				results);
		int index = results.getRow(results.getSelected());
		table.getSelectionModel().setSelectionInterval(index, index);
	}

	/**
	 * @see rentarel.ssi.dtrek.swing.JPromptTableDialog#getHeading()
	 */
	protected JHeadingPanel getHeading()
	{
		return new JHeadingPanel("Choose a space group", ws);
	}
	
	/**
	 * @see rentarel.ssi.dtrek.swing.JPromptDialog#getReply()
	 */
	public String getReply()
	{
		return String.valueOf(getSolution());
	}

	public String getSolution()
	{
		int solnRow = table.getSelectedRow();
		// The reply is the group's number as decimal text, for example "19" for group 19, and
		// getReply passes it on unchanged.
		return""+ ((ResultsTable)model).getSpaceGroup(solnRow).getNumber();
	}
}
