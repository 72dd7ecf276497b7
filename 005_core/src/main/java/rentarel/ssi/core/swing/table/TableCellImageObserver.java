package rentarel.ssi.core.swing.table;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

import javax.swing.JTable;

/**
 * Handles notifications from image loading to repaint the corresponding
 * table cell when the image has finished loading.
 */
public class TableCellImageObserver implements ImageObserver {
	private final JTable table;
	private final int row, col;
	
	/**
	 * col is a model index, converted on each update so reordered columns still repaint the right
	 * cell. row is used as given.
	 */
	public TableCellImageObserver(JTable table, int row, int col) {
		this.table = table;
		this.row = row;
		this.col = col;
	}
	
	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
		// Repaint the cell for this table
		if ((infoflags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0) {
            // repaint table
            final int columnView = table.convertColumnIndexToView(col);
            final Rectangle cellRect = table.getCellRect(row,columnView,false);

            table.repaint(cellRect);
		}

		// No further updates are needed once the image is complete or aborted
        return (infoflags & (ImageObserver.ALLBITS | ImageObserver.ABORT)) == 0;
	}

}
