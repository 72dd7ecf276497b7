package rentarel.ssi.core.swing;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JPanel;

/**
 * A JPanel extension with a FlowLayout, right justified.  
 * Buttons are sized to be the same size.
 */
public class JButtonPanel extends JPanel {
	private final ButtonSizeGroup bsg = new ButtonSizeGroup();
	
	/** Creates a JButtonPanel with a right justified FlowLayout. */
	public JButtonPanel() {
		super( new FlowLayout( FlowLayout.RIGHT ) );
	}
	
	/** Override to add component to ButtonSizeGroup. */
	protected void addImpl( Component comp, Object constraints, int index ) {
		super.addImpl(comp, constraints, index);
		// Every child joins the size group, so each must be a JComponent or ButtonSizeGroup's cast
		// throws.
		bsg.add(comp);
	}
}
