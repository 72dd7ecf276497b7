/*
 * Lets the user turn use of a known space group on or off for an Index step and pick that space
 * group. The chooser edits a private Crystal, and each change to the crystal's "spacegroup"
 * property is copied to the Index as a space group number. Toggling the checkbox writes the flag
 * to the Index and enables or disables the chooser. setStep binds the Index and loads both
 * controls from it. It must run before the checkbox is clicked, because the click handler writes
 * to the bound Index.
 */
package rentarel.ssi.dtrek.index;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.crystal.Crystal;
import rentarel.ssi.corex.crystal.JSpaceGroup;
import rentarel.ssi.corex.crystal.SpaceGroup;
import rentarel.ssi.corex.crystal.UnitCell;

class JSpaceGroupPanel extends JValidatingPanel {
	private final JCheckBox useSpaceGroup=new JCheckBox("Use known spacegroup");
	private final JSpaceGroup spaceGroup;
	private Index index;
	
	public JSpaceGroupPanel() {
		// The crystal only serves as the chooser's model; it starts at space group 1 with a
		// default unit cell, and its cell is not read here.
		final Crystal crystal=new Crystal(new UnitCell(), SpaceGroup.valueOf(1));
		crystal.addPropertyChangeListener("spacegroup", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// index is null until setStep runs, so changes made before binding are not written
				// anywhere.
				if (index!=null) {
					index.setSpaceGroup(crystal.getSpaceGroup().getNumber());
				}
			}
		});
		spaceGroup=new JSpaceGroup(crystal);
		// The chooser's warnings are folded into this panel's, so the panel reports them as its
		// own.
		warningSupport.addComposite(spaceGroup.getWarningSupport());
		useSpaceGroup.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				updateEnabled();
				index.setUseSpaceGroup(useSpaceGroup.isSelected());
			}
		});
		
		setLayout( new TableLayout(new double[][] {
				{0, TableLayout.FILL, 0},
				{0, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 0}
		}));
		add(useSpaceGroup, "1 1 l c");
		add(spaceGroup, "1 3 f f");
	}
	protected void setStep(Index index) {
		this.index=index;
		useSpaceGroup.setSelected(index.getUseSpaceGroup());
		spaceGroup.setSpaceGroup(SpaceGroup.valueOf(index.getSpaceGroup()));
		updateEnabled();
	}
	
	private void updateEnabled() {
		spaceGroup.setEnabled(useSpaceGroup.isSelected());
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		useSpaceGroup.setEnabled(enabled);
		// The chooser stays disabled while the checkbox is clear, even when the panel is enabled.
		spaceGroup.setEnabled(enabled&&useSpaceGroup.isSelected());
	}
}
