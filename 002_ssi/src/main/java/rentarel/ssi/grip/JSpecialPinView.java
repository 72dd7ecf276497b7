/*
 * Shows the instrument's special pins in a combo box with Mount and Dismount buttons, and keeps
 * the view in step with the instrument through property-change events. The constructor fills the
 * list, sets the button states, then subscribes to "busy", "mountedPosition" and "specialPins".
 * Each event re-derives which button is enabled, and a pin change first rebuilds the list. Mount
 * sends the pin at the combo's selected index, so the list must hold the labels in the same order
 * as getSpecialPins.
 */
package rentarel.ssi.grip;

import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import rentarel.ssi.actor.robot.Position;
import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.TableLayout;

public class JSpecialPinView extends JView 
	implements ActionListener, PropertyChangeListener {

	private final Instrument inst;
	
	private final DefaultComboBoxModel pinTypes = new DefaultComboBoxModel();
	private final JComboBox pinTypeCombo = new JComboBox(pinTypes);
	private final JButton mountButton = new JButton("Mount");
	private final JButton dismountButton = new JButton("Dismount");
	
	public JSpecialPinView(Instrument inst){
		super((LayoutManager)null, "Special Pin");
		this.inst = inst;
		this.setLayout(
			new TableLayout(
				new double[][]{
					{
						TableLayout.PREFERRED,  5.0, 
						TableLayout.FILL,       10.0, 
						0.0,                    TableLayout.PREFERRED
					},
					{
						TableLayout.PREFERRED,       5.0, 
						TableLayout.PREFERRED,  TableLayout.FILL
					}
				}
			)
		);
		this.setBorder(
			BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Special Pin"),
				BorderFactory.createEmptyBorder(0,5,5,5)
			)
		);
		
		this.add(new JLabel("Pin Type"),    "0, 0");
		this.add(pinTypeCombo,              "2, 0");
		this.add(mountButton,               "5, 0");
		this.add(dismountButton,            "5, 2");
		
		mountButton.addActionListener(this);
		dismountButton.addActionListener(this);
		// The list is filled before updateState because the Mount button's state depends on
		// whether any pin types exist.
		updateSpecialPins();
		updateState();
		
		inst.addPropertyChangeListener("busy", this);
		inst.addPropertyChangeListener("mountedPosition", this);
		inst.addPropertyChangeListener("specialPins", this);
	}
	
	public void actionPerformed(ActionEvent event){
		if(event.getSource() == mountButton){
			int index = pinTypeCombo.getSelectedIndex();
			if(index != -1){
				// Fetches the pins again instead of using the label; the index lines up because
				// updateSpecialPins adds one label per pin in array order.
				inst.mount(inst.getSpecialPins()[index]);
			}
		}else if(event.getSource() == dismountButton){
			inst.dismount();
		}
	}	
	public void propertyChange(PropertyChangeEvent event){
		if(event.getPropertyName().equals("busy")){
			updateState();
		}else if(event.getPropertyName().equals("mountedPosition")){
			updateState();
		}else if(event.getPropertyName().equals("specialPins")){
			updateSpecialPins();
			updateState();
		}
	}
		
	/**
	 * Mount needs an idle instrument, nothing mounted and at least one pin type. Dismount needs an
	 * idle instrument with something mounted, so at most one button is enabled at a time.
	 */
	private void updateState(){
		boolean busy = inst.isBusy();
		boolean mounted = (inst.getMountedPosition() != null);
		boolean noPinTypes = (pinTypes.getSize() == 0);
		
		mountButton.setEnabled(!busy && !mounted && !noPinTypes);
		dismountButton.setEnabled(!busy && mounted);
	}

	private void updateSpecialPins(){
		//iterate special pins;
		Position[] special = inst.getSpecialPins();
		pinTypes.removeAllElements();
		for(int ii = 0; ii < special.length; ii++){
			pinTypes.addElement(special[ii].getLabel());
		}
	}
}
