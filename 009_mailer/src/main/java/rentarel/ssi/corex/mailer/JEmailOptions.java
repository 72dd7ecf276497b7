/*
 * Swing panel for editing mail settings: the outgoing server, the reply-to address, and three
 * alert categories, each a check box with an address list. Getters return the raw field text and
 * setters overwrite it; callers such as EmailOptionSet handle trimming and validation. Each list's
 * label and field are greyed out whenever its check box is cleared, whether the box is set from
 * code or clicked by the user.
 */
package rentarel.ssi.corex.mailer;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.swing.JLine;
import rentarel.ssi.core.swing.TableLayout;

public class JEmailOptions extends JPanel 
{

    /**
     * Plain text fields; nothing here checks server names or address syntax.
     */
    private final JTextField outgoingField = new JTextField();
    private final JTextField replyToField = new JTextField();

    private final JCheckBox emailAlertsToggle = new JCheckBox("Automatically send e-mail alerts");
    
    private final JCheckBox alarmsToggle = new JCheckBox("Alarms & other hardware failures");
    /**
     * Comma-separated addresses, as the help text asks; they are stored as typed apart from
     * trimming.
     */
    private final JTextField alarmsList = new JTextField();
	private final JLabel alarmsLabel = new JLabel("E-mail list ");
    
    private final JCheckBox completionToggle = new JCheckBox("Normal completion of collection/processing tasks");
    private final JTextField completionList = new JTextField();
	private final JLabel completionLabel = new JLabel("E-mail list ");

    private final JCheckBox bugsToggle = new JCheckBox("Software bugs");
    private final JTextField bugsList = new JTextField();
	private final JLabel bugsLabel = new JLabel("E-mail list ");
	
	public JEmailOptions()
	{
		// The constraint strings below index these row sizes: rows 0 and 1 hold the server, rows 3
		// and 4 the reply-to, row 6 the alert panel, and the two entries of 5 are fixed gaps
		// between them.
		super(new TableLayout(new double[][]
	    {
	        { TableLayout.FILL },
			{ TableLayout.PREFERRED, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, TableLayout.PREFERRED, 5,
			  TableLayout.PREFERRED }
	    }));
				
		add(new JLabel("Outgoing mail server (SMTP)"),"0, 0");
		add(outgoingField,"0, 1");		    

		add(new JLabel("Reply-to address"), "0, 3");
		add(replyToField, "0, 4");
		
		
		// Two columns, labels then fields; the three 10-sized rows at 1, 4 and 7 hold the
		// separator lines, and each category uses a full-width check box row followed by a
		// label-and-list row.
		JPanel alertPanel = new JPanel(new TableLayout(new double[][]
	    {
	        { TableLayout.PREFERRED, TableLayout.FILL  },
			{ TableLayout.PREFERRED, 10, TableLayout.PREFERRED, TableLayout.PREFERRED, 10, TableLayout.PREFERRED,
			  TableLayout.PREFERRED, 10, TableLayout.PREFERRED, TableLayout.PREFERRED }
	    }));
		alertPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("E-mail Alerts"),
				BorderFactory.createEmptyBorder(0,5,5,5)));
		alertPanel.add(new JLabel(
			"<html>These alerts will only be sent to the e-mail list if the<br>appropriate check box is selected." +
			"<br>Separate e-mail addresses with a comma."),		
			"0, 0, 1, 0");		

		alertPanel.add(new JLine(),"0, 1, 1, 1");
		
		// A span of "0, 2, 1, 2" stretches the check box across both columns.
		alertPanel.add(alarmsToggle, "0, 2, 1, 2");
		alertPanel.add(alarmsLabel, "0, 3");
		alertPanel.add(alarmsList, "1, 3");
		
		alertPanel.add(new JLine(),"0, 4, 1, 4");

		alertPanel.add(completionToggle, "0, 5, 1, 5");
		alertPanel.add(completionLabel, "0, 6");
		alertPanel.add(completionList, "1, 6");

		alertPanel.add(new JLine(),"0, 7, 1, 7");

		alertPanel.add(bugsToggle, "0, 8, 1, 8");
		alertPanel.add(bugsLabel, "0, 9");
		alertPanel.add(bugsList, "1, 9");
		
		add(alertPanel,"0, 6");
		
		// The listeners are not attached yet, so the setters themselves grey out all three lists
		// for the initial unchecked state.
		setAlarmsToggle(false);
		setCompletionToggle(false);
		setBugsToggle(false);
		
		// From here on, user clicks keep each label and list in step with its check box.
		createAutoGreyListener(alarmsToggle, alarmsLabel, alarmsList);
		createAutoGreyListener(completionToggle, completionLabel, completionList);
		createAutoGreyListener(bugsToggle, bugsLabel, bugsList);
	}

	/**
	 * Method getOutgoingServer.
	 * @return String
	 */
	public String getOutgoingServer() 
	{
		// Untrimmed text; EmailOptionSet.save trims it before storing.
		return outgoingField.getText();
	}

	/**
	 * Method setOutgoingServer.
	 * @param text
	 */
	public void setOutgoingServer(String text) 
	{
		outgoingField.setText(text);
	}

	/**
	 * Method getReplyToAddress.
	 * @return String
	 */
	public String getReplyToAddress() 
	{
		return replyToField.getText();
	}

	/**
	 * Method setReplyToAddress.
	 * @param text
	 */
	public void setReplyToAddress(String text) 
	{
		replyToField.setText(text);
	}


	/**
	 * Method getAlarmsToggle.
	 * @return boolean
	 */
	public boolean getAlarmsToggle() 
	{
		return alarmsToggle.isSelected();
	}

	/**
	 * Method setAlarmsToggle.
	 * @param enabled
	 */
	public void setAlarmsToggle(boolean enabled) 
	{
		// Enablement is set directly as well as through the listener, so calling this before the
		// listener exists, or with the value already selected (which fires no change), still
		// leaves the label and field consistent.
		alarmsToggle.setSelected(enabled);
		alarmsLabel.setEnabled(enabled);
		alarmsList.setEnabled(enabled);
		alarmsList.setEditable(enabled);
	}

	/**
	 * Method getAlarmsList.
	 * @return String
	 */
	public String getAlarmsList() 
	{
		return alarmsList.getText();
	}

	/**
	 * Method setAlarmsList.
	 * @param text
	 */
	public void setAlarmsList(String text) 
	{
		alarmsList.setText(text);
	}


	/**
	 * Method getCompletionToggle.
	 * @return boolean
	 */
	public boolean getCompletionToggle() 
	{
		return completionToggle.isSelected();
	}

	/**
	 * Method setCompletionToggle.
	 * @param enabled
	 */
	public void setCompletionToggle(boolean enabled) 
	{
		completionToggle.setSelected(enabled);
		completionLabel.setEnabled(enabled);
		completionList.setEnabled(enabled);
		completionList.setEditable(enabled);
	}

	/**
	 * Method getCompletionList.
	 * @return String
	 */
	public String getCompletionList() 
	{
		return completionList.getText();
	}

	/**
	 * Method setCompletionList.
	 * @param text
	 */
	public void setCompletionList(String text) 
	{
		completionList.setText(text);
	}


	/**
	 * Method getBugsToggle.
	 * @return boolean
	 */
	public boolean getBugsToggle() 
	{
		return bugsToggle.isSelected();
	}

	/**
	 * Method setBugsToggle.
	 * @param enabled
	 */
	public void setBugsToggle(boolean enabled) 
	{
		bugsToggle.setSelected(enabled);
		bugsLabel.setEnabled(enabled);
		bugsList.setEnabled(enabled);
		bugsList.setEditable(enabled);
	}

	/**
	 * Method getBugsList.
	 * @return String
	 */
	public String getBugsList() 
	{
		return bugsList.getText();
	}

	/**
	 * Method setBugsList.
	 * @param text
	 */
	public void setBugsList(String text) 
	{
		bugsList.setText(text);
	}
	
	/**
	 * Runs on every change of the box's model, including hover and press, not just selection;
	 * recomputing from isSelected each time makes these repeats harmless.
	 */
	private void createAutoGreyListener(
			final JCheckBox checkBox,
			final JLabel label,
			final JTextField textField)
	{
		checkBox.addChangeListener(new ChangeListener() 
		{
			public void stateChanged(ChangeEvent e) 
			{
				label.setEnabled(checkBox.isSelected());
				textField.setEnabled(checkBox.isSelected());
				textField.setEditable(checkBox.isSelected());
			}
		});
	}
}
