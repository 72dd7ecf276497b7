package rentarel.ssi.core.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/*
   An extended version of the JOptionPane that allows checkboxes for saving.
*/

public class JExtOptionPane extends JOptionPane {


	/**
	   Constants for the showConfirmDialog
	*/
	
	
	public static final int
	DEFAULT_OPTION = -1,
	YES_NO_OPTION = 0,
	YES_NO_CANCEL_OPTION = 1,
	OK_CANCEL_OPTION = 2;


	/**
	   Return values
	*/
	

	public static final int
	YES_OPTION = 0,
	NO_OPTION = 1,
	CANCEL_OPTION = 2,
	OK_OPTION = 0,
	CLOSED_OPTION = -1;

	
	/**
	   Return these values if the box was checked with the save option
	 */
	
	private static final int SAVE_MASK = 4;

	/**
	   Return this if the yes/no/cancel/ok is selected and the box checked.
	   Return values in that case are:
	   
	   YES_OPTION_SAVE
	   NO_OPTION_SAVE
	   
	   OK_OPTION mapped onto YES_OPTION
	 */

	public static final int
	YES_OPTION_SAVE = YES_OPTION | SAVE_MASK,
	NO_OPTION_SAVE = NO_OPTION | SAVE_MASK,
	OK_OPTION_SAVE = OK_OPTION | SAVE_MASK;


		
	
	public static int showConfirmWithSaveDialog(Component parent, String message, String title, int optionType, int messageType, Icon icon) throws HeadlessException {
		
		int ret;
		
		JPanel msg = new JPanel(new BorderLayout(0,  10));
		JCheckBox2 checkBox = new JCheckBox2("Do not ask this again");
		msg.add(new JLabel(message));
		msg.add(checkBox, BorderLayout.SOUTH);
		// The values returned by JOptionPane match the constants declared here.
		ret = JOptionPane.showConfirmDialog(parent, msg, title, optionType, messageType, icon);		
		switch (ret) {
		
		// Closing the dialog ignores the checkbox.
		case CLOSED_OPTION:
			return CLOSED_OPTION;
			
		case YES_OPTION:
			if (checkBox.checked)
				return YES_OPTION_SAVE;
			else
				return YES_OPTION;
			
		case NO_OPTION:
			if (checkBox.checked)
				return NO_OPTION_SAVE;
			else 
				return NO_OPTION;
			
		// Cancel ignores the checkbox.
		case CANCEL_OPTION:
			return CANCEL_OPTION;
		default:
			return ret;
		}
		
	}
	
	
	// A JCheckBox which remembers its state through the ItemListener interface
	
	private static class JCheckBox2 extends JCheckBox implements ItemListener {
			
		public boolean checked = false;
		
		
		public JCheckBox2(String text) {

			super(text);

			addItemListener(this);

		}
		

		public void itemStateChanged(ItemEvent ie) {

			// Flips on every item event. It starts false to match the box's unchecked start.
			checked = !checked;

		}
	
	}
	
	
}
