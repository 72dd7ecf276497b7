/*
 * Renders explorer tree rows with each DataNode's own leaf, open or closed icon and a tooltip
 * taken from its description.
 */
package rentarel.ssi.explorer;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class DataNodeCellRenderer extends DefaultTreeCellRenderer {

	public Component getTreeCellRendererComponent(
		JTree tree,
		Object value,
		boolean selected,
		boolean expanded,
		boolean leaf,
		int row,
		boolean hasFocus) {

		// The superclass call sets the text, colours and a default icon first, so values that are
		// not DataNodes still render with those defaults.
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

		if (value instanceof DataNode) {
			DataNode dataNode = (DataNode) value;

			if (leaf) {
				setIcon(dataNode.getLeafIcon());
			} else if (expanded) {
				setIcon(dataNode.getOpenIcon());
			} else {
				setIcon(dataNode.getClosedIcon());
			}

            // A missing description passes null, which clears the tooltip instead of showing
            // "null".
            Object description = dataNode.get(DataNode.DESCRIPTION);
            setToolTipText(description == null ? null : description.toString());
		}

		return this;
	}
}
