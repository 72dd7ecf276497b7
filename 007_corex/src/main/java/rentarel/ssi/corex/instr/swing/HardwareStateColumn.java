/*
 * Supplies one extra per-piece cell, or null to leave it empty, for the editor's move grid.
 */
package rentarel.ssi.corex.instr.swing;

import javax.swing.JComponent;

import rentarel.ssi.core.swing.WarningSupport;

public interface HardwareStateColumn {
	JComponent getCell(Object piece, JHardwareStateEditor jhse, WarningSupport ws);
}
