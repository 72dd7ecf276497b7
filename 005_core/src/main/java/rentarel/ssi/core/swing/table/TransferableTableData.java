package rentarel.ssi.core.swing.table;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.table.TableModel;

/**
 * This class encapsulates a set of table data marked for transfer to
 * another source. In addition to creating the transfer data from an arbitrary
 * (row) selection in a TableModel (via convertTransferData), this class
 * also provides static helper methods to IMPORT transfer data to a
 * MutableTableModel (exportTransferData)
 */
public class TransferableTableData implements Transferable {

  //-- Static Members ------------------------------------------------------//

  public static DataFlavor TABLE_DATA_FLAVOR = new DataFlavor(new Object[][]{}.getClass(),"Table Data");

  /**
   * Import Table Data that has be marked for transfer by this class into the given model
   * at the specified insert location.
   */
  public static boolean exportTransferData(Transferable t,
      MutableTableModel model, int insertLocation) {
    // Any failure, including a failed cast or an exception from the model, is printed and returned
    // as false. Rows already inserted by insertRows are not removed.
    try {
      // Obtain the raw table data to import from the transferable
      Object[][] transferData = (Object[][]) t.getTransferData(TABLE_DATA_FLAVOR);

      // Import the data using the model
      model.insertRows(insertLocation, transferData.length - 1);
      // Row 0 is the header row that convertTransferData writes, so import starts at row 1 and
      // only length - 1 rows are inserted. For example, 3 selected rows travel as a 4-row array
      // and insert 3 rows.
      for (int row = 1; row < transferData.length; row++) {
        // Each row's own length bounds the columns. A row shorter than the model leaves the
        // remaining cells as insertRows created them.
        for (int col = 0; col < transferData[row].length; col++)
          model.setValueAt(transferData[row][col], insertLocation, col);
        insertLocation++;
      }

      return true;
    }

    catch (java.io.IOException e) { System.err.println("Exception caught in TransferableTableData.exportTransferData: " + e); }
    catch (UnsupportedFlavorException e) { System.err.println("Exception caught in TransferableTableData.exportTransferData: " + e); }
    catch (Exception e) { System.err.println("Exception caught in TransferableTableData.exportTransferData: " + e); }

    return false;
  }

  /**
   * This helper method returns a two-dimensional array containing the table
   * data of source, where the rows in source (passed in rowIndices) have been
   * marked for transfer. The rowIndices[] should be sorted
   * in ascending row order to ensure a predictable row ordering.
   */
  public static Object[][] convertTransferData(TableModel source, int rowIndices[]) {
    // One extra slot holds the header row at index 0. An empty rowIndices yields a header-only
    // array.
    Object data[][] = new Object[rowIndices.length + 1][];
    int colCount = source.getColumnCount();

    // Set the 'header' row for this transfer
    data[0] = new Object[colCount];
    for (int col = 0; col < colCount; col++)
      data[0][col] = source.getColumnName(col);

    // Extract the data
    for (int row = 0; row < rowIndices.length; row++) {
      // Each index must be a valid row of source, or getValueAt fails.
      int index = rowIndices[row];

      data[row + 1] = new Object[colCount];
      for (int col = 0; col < colCount; col++)
        data[row + 1][col] = source.getValueAt(index, col);
    }

    return data;
  }



  //-- Members -------------------------------------------------------------//

  private final DataFlavor flavors[];
  private Object tableData[][] = null;


  //-- Transferable with Instance Data -------------------------------------//

  /**
   * Package the given table data into a new Transferable object.
   */
  public TransferableTableData(Object tableData[][]) {
    this.flavors = new DataFlavor[]{ TABLE_DATA_FLAVOR };
    // The array is stored by reference, not copied. Later changes by the caller are seen by every
    // receiver.
    this.tableData = tableData;
  }

  /**
   * Package the given rows of the specified model into a new Transferable
   * object. The rows are converted at the time of construction.
   */
  public TransferableTableData(TableModel model, int rowIndices[]) {
    if (model instanceof MutableTableModel)
      this.flavors = new DataFlavor[]{ TABLE_DATA_FLAVOR };
    else
      this.flavors = new DataFlavor[]{ TABLE_DATA_FLAVOR};
    this.tableData = convertTransferData(model, rowIndices);
  }


  //-- Transferable Interface ----------------------------------------------//

  public DataFlavor[] getTransferDataFlavors() {
    return flavors;
  }

  public boolean isDataFlavorSupported(DataFlavor fl) {
    if (isRepresentationClassSupported(fl))
      return true;

    return isInstanceDataFlavorSupported(fl);
  }

  public Object getTransferData(DataFlavor f)
      throws UnsupportedFlavorException, IOException {
    if (isDataFlavorSupported(f))
      return this.tableData;

    throw new UnsupportedFlavorException(f);
  }


  //-- Helper Methods ------------------------------------------------------//

  private boolean isRepresentationClassSupported(DataFlavor fl) {
    // Any flavor whose representation class is Object[][] is accepted, whatever its MIME type or
    // name.
    if (fl.getRepresentationClass() == Object[][].class)
      return true;

    return false;
  }

  private boolean isInstanceDataFlavorSupported(DataFlavor f) {
    for (int i = 0; i < flavors.length; i++) {
      if (flavors[i].match(f))
        return true;
    }

    return false;
  }

}
