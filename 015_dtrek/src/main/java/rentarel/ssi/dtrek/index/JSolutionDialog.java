/*
 * Shows indexing solutions in a table where each solution takes two rows, and lets the user pick
 * one. The reply is the chosen solution's number followed by a newline. Both constructors build
 * the model, the table and the scroll pane, then call setup. setup wires selection and mouse
 * handling and preselects the first solution. Clicks are snapped to the even row of a pair so that
 * a solution's two rows are selected together, and a double-click accepts. While nothing is
 * selected, an error is kept in the dialog's warning support.
 */
package rentarel.ssi.dtrek.index;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import rentarel.ssi.core.swing.JHeadingPanel;
import rentarel.ssi.core.swing.table.JColorTable;
import rentarel.ssi.dtrek.DtrekModule;
import rentarel.ssi.dtrek.swing.JPromptDialog;

public class JSolutionDialog extends JPromptDialog {
	private final SolnTableModel model;
	private final JSolutionTable table;
	private final JComponent contents;
	
	public JSolutionDialog(Frame frame, Solution[] solutions) {
		super(frame, "Solutions", DtrekModule.NON_APP_PREFS.node("Index/Solutions"));
		this.model=new SolnTableModel(solutions);
		table=new JSolutionTable(model);
		contents=new JScrollPane(table);
		setup();
	}

	public JSolutionDialog(Dialog dialog, Solution[] solutions) {
		super(dialog, "Solutions", DtrekModule.NON_APP_PREFS.node("Index/Solutions"));
		this.model=new SolnTableModel(solutions);
		table=new JSolutionTable(model);
		contents=new JScrollPane(table);
		setup();
	}
	
	private void setup() {
		table.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		table.setCellBackground(Color.BLUE.brighter());
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Intermediate events during a drag are skipped, so the error is checked only
				// against the settled selection.
				if (!e.getValueIsAdjusting()) {
					selectionChanged();
				}
			}
		});
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Each solution spans two rows; select both
				int row=table.rowAtPoint(e.getPoint());
				// Example: a click on row 5 becomes row 4, and rows 4 to 5 are selected, which is
				// the third solution.
				if (row%2==1) {
					row--;
				}
				ListSelectionModel s=table.getSelectionModel();
				s.setSelectionInterval(row, row+1);
				if (e.getClickCount()==2&&table.getSelectedRow()!=-1) {
					accept();
				}
			}
		});
		// The dialog opens with the first solution's two rows selected, so no error shows at
		// first.
		table.getSelectionModel().setSelectionInterval(0,1);
	}
	
	@Override
	protected JHeadingPanel getHeading() {
		return new JHeadingPanel("Choose a solution", ws);
	}
	
	@Override
	public String getReply() {
		// Example: a selected solution numbered "3" gives the reply "3\n".
		return getSolution()+"\n";
	}
	
	@Override
	protected JComponent getContents() {
		return contents;
	}
	
	protected void selectionChanged() {
		if (table.getSelectedRow()==-1) {
			ws.putError(table, "No choice is selected");
		}
		else {
			ws.remove(table);
		}
	}

	public String getSolution() {
		int index=table.getSelectedRow();
		// getSelectedRow returns the lowest selected row, which is the even row of the pair.
		// Halving it gives the solution index, for example row 4 gives index 2.
		index/=2;
		return model.getSolutionNumber(index);
	}
	
	/**
	 * Uses the multi-line header renderer on every column, because SolnTableModel's headers
	 * contain newlines. The volume column is widened to double its width and the three
	 * cell-parameter columns to 1.5 times theirs, so the numbers fit.
	 */
	private static class JSolutionTable extends JColorTable {
		public JSolutionTable(SolnTableModel model) {
			super(model);
			final MultiLineHeaderRenderer renderer=new MultiLineHeaderRenderer();
			TableColumnModel columnModel=getColumnModel();
			for (int i=0; i<columnModel.getColumnCount(); i++) {
				TableColumn column=columnModel.getColumn(i);
				column.setHeaderRenderer(renderer);
				if (i==SolnTableModel.BRAV_VOL) {
					column.setPreferredWidth(column.getPreferredWidth()*2);
				}
				else if (i==SolnTableModel.A_ALPHA||i==SolnTableModel.B_BETA||i==SolnTableModel.C_GAMMA) {
					column.setPreferredWidth((int)(1.5*column.getPreferredWidth()));
				}
			}
		}
		
		@Override
		public TableCellRenderer getCellRenderer(int row, int column) {
			// Alternate background for every pair of rows (one solution)
			if (row%4<2) {
				// The shared cell background is reset on every call, just before the renderer is
				// fetched. It therefore overrides the colour set in setup, giving rows 0-1 white,
				// 2-3 grey, 4-5 white, and so on.
				setCellBackground(Color.WHITE);
			}
			else {
				setCellBackground(new Color(230,230,230));
			}
			return super.getCellRenderer(row, column);
		}
	}
}
