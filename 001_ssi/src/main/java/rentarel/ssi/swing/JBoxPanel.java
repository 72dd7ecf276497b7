/*
 * Lays out children in one BoxLayout row or column. Each added JComponent has its maximum size
 * along the box axis capped at its preferred size. A filler is moved to the end after every
 * addition.
 */
package rentarel.ssi.swing;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

@SuppressWarnings("serial")
public class JBoxPanel extends JPanel {
	private final Component glue = Box.createVerticalGlue();
	private final int axis;
	
	public JBoxPanel(int axis) {
		setLayout(new BoxLayout(this, axis));
		this.axis = axis;
	}
	
	protected void addImpl(Component comp, Object constraints, int index) {
		remove(glue);
		if (comp instanceof JComponent) {
			final JComponent jcomp = (JComponent) comp;
			Dimension maxDim;
			// Checks whether the box runs horizontally. LINE_AXIS follows the component
			// orientation, and PAGE_AXIS counts as horizontal only when that orientation is not
			// horizontal.
			if (axis == BoxLayout.X_AXIS
					|| (axis == BoxLayout.LINE_AXIS && getComponentOrientation().isHorizontal())
					|| (axis == BoxLayout.PAGE_AXIS && !getComponentOrientation().isHorizontal())) {
				// In a horizontal box the maximum width is fixed at the preferred width, so the
				// component cannot stretch sideways but may still grow in height.
				maxDim = new Dimension(jcomp.getPreferredSize().width, jcomp.getMaximumSize().height);
			}
			else {
				maxDim = new Dimension(jcomp.getMaximumSize().width, jcomp.getPreferredSize().height);
			}
			jcomp.setMaximumSize(maxDim);
		}
		super.addImpl(comp, constraints, index);
		// keep the glue as the last component so the others stay packed at the start
		super.addImpl(glue, "", getComponentCount());
	}
}
