/*
 * Connects the e-mail options panel to the mailer configuration: restore copies stored values into
 * the panel, and save validates the panel, writes it back and persists it. Both lock the same
 * Configuration object, which EmailModule also reads when sending, so its sends see saved values.
 */
package rentarel.ssi.corex.mailer;

import javax.swing.JComponent;

import rentarel.ssi.core.swing.OptionSet;
import rentarel.ssi.core.util.Configuration;

public class EmailOptionSet implements OptionSet 
{
	/**
	 * One panel per option set, and getComponent returns this same instance every time, so the
	 * values typed into it are what save reads.
	 */
	private final JEmailOptions optionPanel = new JEmailOptions();
	private final Configuration config;

	/**
	 * @param parentConfig
	 */
	public EmailOptionSet(Configuration parentConfig)
	{
		this.config = parentConfig;
	}
	
	/*
	 * (non-Javadoc)
	 * @see rentarel.ssi.core.swing.OptionSet#getName()
	 */
	public String getName() 
	{
		return "E-mail";
	}

	/*
	 * (non-Javadoc)
	 * @see rentarel.ssi.core.swing.OptionSet#save()
	 */
	public void save() throws Exception 
	{
		// The trimmed text is written back into the fields, so the panel shows exactly what will
		// be stored and the length checks below ignore surrounding spaces.
		optionPanel.setOutgoingServer(optionPanel.getOutgoingServer().trim());
		optionPanel.setReplyToAddress(optionPanel.getReplyToAddress().trim());
		optionPanel.setAlarmsList(optionPanel.getAlarmsList().trim());
		optionPanel.setCompletionList(optionPanel.getCompletionList().trim());
		optionPanel.setBugsList(optionPanel.getBugsList().trim());

	    // Every check runs before any config write, so a rejected save leaves the stored
	    // configuration unchanged; JEmailOptionsDialog shows the exception message to the user.
	    if (optionPanel.getOutgoingServer().length() == 0)
	    {
	        throw new Exception("Outgoing mail server is a required field");
	    }
	    if (optionPanel.getReplyToAddress().length() == 0)
	    {
            throw new Exception("Reply-to address is a required field");
	    }
	    // A list is only required when its alert is switched on; for example, bugs off with an
	    // empty bugs list passes.
	    if (optionPanel.getAlarmsToggle() && optionPanel.getAlarmsList().length() == 0)
	    {
            throw new Exception("E-mail list cannot be left blank");
	    }
	    if (optionPanel.getCompletionToggle() && optionPanel.getCompletionList().length() == 0)
	    {
            throw new Exception("E-mail list cannot be left blank");
	    }
	    if (optionPanel.getBugsToggle() && optionPanel.getBugsList().length() == 0)
	    {
            throw new Exception("E-mail list cannot be left blank");
	    }
	    
	    synchronized(config)
	    {
			config.set(EmailModule.OUTGOING_SERVER, optionPanel.getOutgoingServer());
			config.set(EmailModule.REPLY_TO_ADDRESS, optionPanel.getReplyToAddress());
	
			config.setBoolean(EmailModule.ALARMS_TOGGLE, optionPanel.getAlarmsToggle());
			config.set(EmailModule.ALARMS_LIST, optionPanel.getAlarmsList());			

			config.setBoolean(EmailModule.COMPLETION_TOGGLE, optionPanel.getCompletionToggle());
			config.set(EmailModule.COMPLETION_LIST, optionPanel.getCompletionList());			

			config.setBoolean(EmailModule.BUGS_TOGGLE, optionPanel.getBugsToggle());
			config.set(EmailModule.BUGS_LIST, optionPanel.getBugsList());			

			config.save();
	    }
	}

	/*
	 * (non-Javadoc)
	 * @see rentarel.ssi.core.swing.OptionSet#restore()
	 */
	public void restore() 
	{
	    synchronized(config)
	    {
			optionPanel.setOutgoingServer(config.get(EmailModule.OUTGOING_SERVER, null));

			// With no stored reply-to, the panel is prefilled with the user name at the local host
			// name.
			optionPanel.setReplyToAddress(config.get(EmailModule.REPLY_TO_ADDRESS, EmailModule.getDefaultReplyTo()));

			optionPanel.setAlarmsToggle(config.getBoolean(EmailModule.ALARMS_TOGGLE, false));
			optionPanel.setAlarmsList(config.get(EmailModule.ALARMS_LIST, null));			

			optionPanel.setCompletionToggle(config.getBoolean(EmailModule.COMPLETION_TOGGLE, false));
			optionPanel.setCompletionList(config.get(EmailModule.COMPLETION_LIST, null));			

			optionPanel.setBugsToggle(config.getBoolean(EmailModule.BUGS_TOGGLE, false));
			optionPanel.setBugsList(config.get(EmailModule.BUGS_LIST, null));			
		}
	}

	/*
	 * (non-Javadoc)
	 * @see rentarel.ssi.core.swing.OptionSet#getComponent()
	 */
	public JComponent getComponent() 
	{
		return optionPanel;
	}

}
