/*
 * Modal dialog that wraps an EmailOptionSet panel with OK and Cancel buttons and reports whether
 * the options were saved. Each showing reloads the panel from configuration, and OK only closes
 * the dialog after save succeeds.
 */
package rentarel.ssi.corex.mailer;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class JEmailOptionsDialog extends JDialog implements ActionListener
{
	private final JButton okButton = new JButton("OK");
	private final JButton cancelButton = new JButton("Cancel");
	private boolean okPressed = false;
	private final EmailOptionSet optionSet;
	
	/**
	 * @param parent
	 * @param optionSet
	 */
	public JEmailOptionsDialog(Frame parent, EmailOptionSet optionSet)
	{
		// Modal, so setVisible(true) blocks until the dialog hides; EmailModule reads getOkPressed
		// right after that returns.
		super(parent, optionSet.getName(), true);
		this.optionSet = optionSet;
		
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		
		JPanel panel = new JPanel(new GridLayout(1, 0, 5, 5));
		panel.add(okButton);
		panel.add(cancelButton);
		
		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.add(panel,BorderLayout.EAST);

		JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		mainPanel.add(optionSet.getComponent());
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		
		setContentPane(mainPanel);
	}

	public void show()
	{
		okPressed = false;
		optionSet.restore();
		super.show();
	}
	
	public void setVisible(boolean visible)
	{
		if (visible)
		{
			// Reset and reload on each showing, so a previous OK does not linger and edits left
			// behind by Cancel are discarded.
			okPressed = false;
			optionSet.restore();
		}
		super.setVisible(visible);
	}
	
	/**
	 * @return true if the options were saved with OK
	 */
	public boolean getOkPressed() 
	{
		return okPressed;
	}
	
	//From ActionListener interface
	public void actionPerformed(ActionEvent e) 
	{
		if (e.getSource() == okButton)
		{
			try
			{
				optionSet.save();
			}
			catch(Exception ex)
			{
				// A failed save keeps the dialog open with okPressed still false, so the user can
				// correct the field named in the message.
				JOptionPane.showMessageDialog(getParent(), 
						ex.getMessage(), 
						optionSet.getName(), 
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			okPressed = true;
			setVisible(false);
		}
		else if (e.getSource() == cancelButton)
		{
			// Cancel hides without saving; okPressed stays false from the reset on showing.
			setVisible(false);
		}
	}
	
	
}
