/*
 * Handles drag-and-drop and clipboard transfer of selected rows for one JTable, whose model must
 * be a MutableTableModel to accept data or to give up rows. Each export records the selected rows,
 * and the transferable carries the source model and row indices rather than copied values. A drop
 * within the same table is only noted by importData and is then carried out by exportDone as a row
 * move. A drop from another table copies matching columns straight away, and exportDone removes
 * the source rows on a MOVE and then clears the tracked state.
 */
package rentarel.ssi.grip;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.table.TableModel;

import rentarel.ssi.core.swing.table.MutableTableModel;

public class TableTransferHandler extends TransferHandler {
	private static final DataFlavor TABLE_DATA_FLAVOR;
	static {
		TABLE_DATA_FLAVOR = new DataFlavor(TableData.class, "TableData");
	}
	
	/**
	 * Created per handler and compared by identity, so a transferable this handler created is
	 * recognised as coming from the same table.
	 */
	private final DataFlavor intraTableDataFlavor;

	private final JTable table;
	/**
	 * When this is false, or when the model is not mutable, drags offer only COPY, so the source
	 * rows are not removed.
	 */
	private boolean deleteEnabled;
	
	// track exports
	private JTable exportTable;
	/**
	 * Row indices captured when an export starts; exportDone moves or removes these rows and then
	 * clears the field.
	 */
	private int[] exportRows;
	
	// track imports for intra drag
	private int targetRow;
	/**
	 * Set by importData for a drop back onto this table, so that exportDone performs a move
	 * instead of a removal.
	 */
	private boolean delayedImport;	
	
	public TableTransferHandler(JTable table){
		super();
		this.intraTableDataFlavor = new DataFlavor(TableData.class, "IntraTableData");
		this.deleteEnabled = true;
		this.exportTable = null;
		this.exportRows = null;
		this.targetRow = -1;
		this.delayedImport = false;
		
		if(table == null){
			throw new IllegalArgumentException();
		}
		this.table = table;
	}

	public boolean isDeleteEnabled(){
		return deleteEnabled;
	}
	public void setDeleteEnabled(boolean enabled){
		this.deleteEnabled = enabled;
	}
	
	public int getSourceActions(JComponent component){
		if(component != table){
			throw new IllegalStateException();
		}
		if(deleteEnabled){
			TableModel model = table.getModel();
			if(model != null && model instanceof MutableTableModel){
				return COPY_OR_MOVE;
			}
		}
		return COPY;
	}
	
	public void exportAsDrag(JComponent component, InputEvent event, int action){
		if(component != table){
			throw new IllegalStateException();
		}
		
		System.out.println("" + this + ":" + 
				"exportAsDrag " + actionString(action) + " " + event);
		
		// Captured before the superclass starts the drag, so that exportDone knows which rows were
		// exported.
		this.exportRows = table.getSelectedRows();
		this.exportTable = table;
		super.exportAsDrag(component, event, action);		
	}
	
	public void exportToClipboard(JComponent component, Clipboard clipboard, int action){
		if(component != table){
			throw new IllegalStateException();
		}
		System.out.println("" + this + ":" + 
				"exportToClipboard");
		this.exportRows = table.getSelectedRows();
		this.exportTable = table;
		super.exportToClipboard(component, clipboard, action);
	}
	
	protected Transferable createTransferable(JComponent component){
		if(component != table){
			throw new IllegalStateException();
		}
		System.out.println("" + this + ":" + 
				"createTransferable");
		
		return new TableData(table.getModel(), table.getSelectedRows());
	}
	

	protected void exportDone(JComponent component, Transferable transferable, int action){
		if(component != table){
			throw new IllegalStateException();
		}
		System.out.println("" + this + ":" + 
				"exportDone " + actionString(action));
				
		if(table.getModel() instanceof MutableTableModel){
			MutableTableModel model = (MutableTableModel)table.getModel();
			// A same-table drop moves the rows to the row that was selected at drop time and
			// selects that row. For a drop elsewhere, a MOVE deletes the originals, because the
			// receiving side has already copied them.
			if(delayedImport){
				if(action == MOVE){
					model.moveRows(exportRows, targetRow);
					table.setRowSelectionInterval(targetRow, targetRow);
				}else if(action == COPY){
					assert(false);		
				}		
			}else{
				if(action == MOVE){
					model.removeRows(exportRows);		
				}		
			}
		}
		
		// Reset so that the next transfer starts with no leftover rows and no pending move.
		exportTable = null;
		exportRows = null;
		delayedImport = false;
	}
		
	public boolean canImport(JComponent component, DataFlavor[] transferFlavors){
		if(component != table){
			throw new IllegalStateException();
		}
		
		System.out.println("canImport");
		
		if(!(table.getModel() instanceof MutableTableModel)){
			return false;
		}
		
		for(int ii = 0; ii < transferFlavors.length; ii++){
			DataFlavor flavor = transferFlavors[ii];
			if(flavor == intraTableDataFlavor){
				return true;
			}else if(flavor.equals(TABLE_DATA_FLAVOR)){
				return true;
			}
		}
		
		return false;			
	}
	
	public boolean importData(JComponent component, Transferable transferable){
		if(component != table){
			throw new IllegalStateException();
		}
		System.out.println("" + this + ":" + 
				"importData");
				
		if(!(table.getModel() instanceof MutableTableModel)){
			return false;
		}
		MutableTableModel model = (MutableTableModel)table.getModel();
		
		boolean intra = false;
		boolean inter = false;
		DataFlavor[] flavors = transferable.getTransferDataFlavors();
		for(int ii = 0; ii < flavors.length; ii++){
			if(flavors[ii] == intraTableDataFlavor){
				intra = true;				
			}else if(flavors[ii].equals(TABLE_DATA_FLAVOR)){
				inter = true;
			}				
		}
		
		try{		
			if(intra){
				TableData data = 
					(TableData)transferable.getTransferData(intraTableDataFlavor);
				// The move waits for exportDone, which holds the source row indices, so only the
				// target row and the flag are stored here.
				targetRow = table.getSelectedRow();
				delayedImport = true;
				return true; // exportDone will do the import
			}else if(inter){
				targetRow = table.getSelectedRow();
				// With no selection the copied rows are appended; for example, a 5-row table
				// receives them starting at index 5.
				if(targetRow == -1){ // insert at end if no row is selected
					targetRow = table.getRowCount();
				}
				TableData data = 
					(TableData)transferable.getTransferData(TABLE_DATA_FLAVOR);
				interTableCopy(data.model, model, data.selectedRows, targetRow);
				table.setRowSelectionInterval(targetRow, targetRow);
				return true;
			}
		}catch(Exception ex){
			System.err.println(ex);
		}
		return false;
	}
	
	/**
	 * Inserts one empty row per source row at destRow, then copies column by column wherever the
	 * names match ignoring case, writing only cells the model reports as editable. The break keeps
	 * the first matching destination column. For example, copying source columns "Name","Id" into
	 * destination columns "ID","Note" copies only Id into ID, and Name is dropped.
	 */
	private void interTableCopy
			(TableModel sourceModel, MutableTableModel model, 
			 int[] sourceRows, int destRow){
					
		model.insertRows(destRow, sourceRows.length);
		for(int ii = 0; ii < sourceModel.getColumnCount(); ii++){
			String sourceColName = sourceModel.getColumnName(ii);
			
			for(int jj = 0; jj < model.getColumnCount(); jj++){
				if(sourceColName.equalsIgnoreCase(model.getColumnName(jj))){
					// Same column name					
					for(int kk = 0; kk < sourceRows.length; kk++){
						if(model.isCellEditable(destRow + kk, jj)){
							model.setValueAt(sourceModel.getValueAt(sourceRows[kk], ii), 
								destRow + kk, jj);		
						}
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Builds the log text from the action's name followed by its numeric code, so MOVE gives
	 * "MOVE2"; any other code is labelled NONE.
	 */
	private static String actionString(int action){
		StringBuffer buffer = new StringBuffer();
		if(action == MOVE){
			buffer.append("MOVE");
		}else if(action == COPY){
			buffer.append("COPY");
		}else if(action == COPY_OR_MOVE){
			buffer.append("COPY_OR_MOVE");
		}else{
			buffer.append("NONE");
		}
		buffer.append(action);
		return buffer.toString();
	}
		
	
	/**
	 * Carries the source model and the selected row indices, not the cell values, and returns
	 * itself for either flavor. Its intra flavor belongs to the enclosing handler, which is how
	 * importData recognises a drop onto its own table.
	 */
	protected class TableData implements Transferable{		
		private final TableModel model;
		private final int[] selectedRows;
		private final DataFlavor[] flavors;
		
		public TableData(TableModel model, int[] selectedRows){
			this.model = model;
			this.selectedRows = selectedRows;
			flavors = new DataFlavor[]{intraTableDataFlavor, TABLE_DATA_FLAVOR};
		}
		
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			for(int ii = 0; ii < flavors.length; ii++){
				if(flavors[ii].equals(flavor)){
					return true;
				}
			}
			return false;			
		}
		
		public DataFlavor[] getTransferDataFlavors(){
			return flavors;
		}
		
		public Object getTransferData(DataFlavor flavor) 
				throws UnsupportedFlavorException, IOException{
			
			if(flavor == intraTableDataFlavor){
				return this;
			}else if(flavor.equals(TABLE_DATA_FLAVOR)){
				return this;
			}else{
				throw new UnsupportedFlavorException(flavor);
			}
		}
		
		public TableModel getTableModel(){
			return model;
		}
		public MutableTableModel getMutableTableModel(){
			return (model instanceof MutableTableModel) ? 
				(MutableTableModel)model : null;
		}
	}
}
