/*
 * Groups the special pin view and the relocate panel in one collapsible tree pane, and the pane
 * keeps its preferences under a node named after this view.
 */
package rentarel.ssi.grip;

import javax.swing.JComponent;

import rentarel.ssi.core.PrefProfile;
import rentarel.ssi.core.swing.JComponentTreePane;
import rentarel.ssi.core.swing.JView;

public class JAdvancedControl extends JView
{
	private final JComponentTreePane treePane;

	public JAdvancedControl(final Instrument instrument)
	{
		super("Advanced Robot Control");
		setIcon(GripModule.ROBOT_CONTROL_ADVANCED_ICON);

                final JView specialPinView = new JSpecialPinView(instrument);
                specialPinView.setBorder(null);
                final JComponent[] c = new JComponent[]
                {
                        specialPinView,
                        new JRelocatePanel(instrument)
                };

		treePane = new JComponentTreePane(c);
		// Stored under the "grip" node and then a child named after this view.
		treePane.setPreferences(PrefProfile.root().node("grip").node(getName()));
		add(treePane);
	}
}
