package rentarel.ssi.corex.mailer;

import java.awt.Dimension;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import rentarel.ssi.core.Application;
import rentarel.ssi.core.Module;
import rentarel.ssi.core.ModuleContext;
import rentarel.ssi.core.ModuleManager;
import rentarel.ssi.core.TclServerModule;
import rentarel.ssi.core.Visual;
import rentarel.ssi.core.Visualization;
import rentarel.ssi.core.swing.JMainFrame;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.core.util.CommandLine;
import rentarel.ssi.core.util.CommandLineException;
import rentarel.ssi.core.util.CommandLineOptions;
import rentarel.ssi.core.util.Configuration;

/**
 * Module that supports sending of email.  
 * Uses tcl command 'Email' to support sending of emails from when used in 
 * the client/server mode.  Specify 'To', 'Subject', and 'Message' on the 
 * command line to send mail. 
 */
public class EmailModule extends Module implements Visual 
{
	public final static String EMAIL_MODULE = "mailer";

	public final static String EMAIL_US_TEXT = "E-mail Acme/Labs...";

	public static final String CONFIG_FILE = "mailer.configuration";

	public static final int HARDWARE_ALERT = 0;
	public static final int COMPLETION_ALERT = 1;
	public static final int BUGS_ALERT = 2;
	
	protected static final String OUTGOING_SERVER = "outgoingServer";
	protected static final String REPLY_TO_ADDRESS = "replyToAddress";
	
	protected static final String ALARMS_TOGGLE = "alarms";
	protected static final String ALARMS_LIST = "alarmsList";
	protected static final String BUGS_LIST = "bugsList";
	protected static final String BUGS_TOGGLE = "bugs";
	protected static final String COMPLETION_LIST = "completionList";
	protected static final String COMPLETION_TOGGLE = "completion";

	public static final ImageIcon RMAIL_ICON = new ImageIcon(EmailModule.class.getResource("images/R_at.gif"));

	private Frame parentComponent;
	private final Configuration config = Configuration.fromFile(CONFIG_FILE);
	private JEmailOptions optionPanel = null;
	private EmailOptionSet optionSet = new EmailOptionSet(config); 

	public static void main(String[] arguments)
	{
		CommandLineOptions options = new CommandLineOptions();
		options.addSwitch("-config"	,"Show the graphical user inteface which includes a configuration dialog.");
		options.addCopy("-gui","-config");
		options.addOption("-p","port",new String[]{"2015"},"Listen on this port (default: 2015).  Clients must connect to this port.");

		try
		{
			CommandLine cmdLine = options.parse(arguments);
			
			ModuleManager manager = new ModuleManager();
			manager.setApplication(new Application("E-mail"));
			
			manager.load(new EmailModule());
			manager.load(new TclServerModule(cmdLine.getInteger("-p",0)));
			
	        if (cmdLine.isSwitched("-gui"))
	        {
	        	showGUI(manager);
	        }
		}
		catch(CommandLineException e)
		{
			System.err.println(e.getMessage());
			options.printJarUsage(System.out,"EmailServer.jar");
			System.exit(1);
		}		
	}
	
	private static void showGUI(final ModuleManager moduleManager)
	{
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch(Exception e) {}
        
        javax.swing.SwingUtilities.invokeLater(new Runnable() 
        {
        	public void run() 
        	{
        		JMainFrame mainFrame = JMainFrame.createTabbedFrame("Acme Mailer",true);
        		mainFrame.setIconImage(RMAIL_ICON.getImage());
				mainFrame.setMinimumSize(new Dimension(350, 480));
    	        
				Visualization viz = new OptionsAsViewVisualization(mainFrame.getVisualization());
				
    	        for (Iterator i = moduleManager.moduleNameSet().iterator(); i.hasNext(); ) 
    	        {
    	            String moduleName = (String)i.next();
    	            Module module = moduleManager.getModule(moduleName);
    	            if (module instanceof Visual) 
    	            {
    	            	Visual visual = (Visual) module;
    	                Visualization moduleViz = viz.createVisualization();
    	                visual.visualize(moduleViz);
    	            }
    	        }

                mainFrame.pack();
                mainFrame.setVisible(true);
        	}
        });		
	}
	
	public EmailModule() 
	{
		super(EMAIL_MODULE);
	}

	public void load(ModuleContext context) 
	{
		TclThread.getDefaultInstance().createCommand("Email", new EmailCommand(this));
		super.load(context);
	}

	public void unload(ModuleContext context) 
	{
		super.unload(context);
	}
	
	
	/**
	 * Visualize email module.  
	 */
	public void visualize(Visualization viz) 
	{
		parentComponent = viz.getParentFrame();
		EmailOptionSet options = new EmailOptionSet(config);
		options.restore();
		viz.addOptions(options);
	}
	

	/**
	 * Send an email to the given recipient(s).  Throws exception upon failure.
	 * 
	 * @param to Recipient(s)
	 * @param subject Subject
	 * @param message Message body
	 * @throws EmailException
	 */
	public void send(String to, String subject, String message) throws EmailException 
	{
		if (to.trim().length() == 0)
		{
		    throw new EmailException("Recipient address (To) cannot be left blank");
		}
		if (subject.trim().length() == 0)
		{
		    throw new EmailException("Subject cannot be left blank");
		}
		if (message.trim().length() == 0)
		{
		    throw new EmailException("Message body cannot be left blank");
		}
		try
		{
			InternetAddress[] addresses = InternetAddress.parse(to);
			send(addresses, subject, message);
		}
		catch (AddressException e)
		{
			throw new BadEmailConfigurationException(e.getMessage(), e);
		}
		catch (EmailException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new EmailException(e);			
		}
	}
	
	
	/**
	 * Method send.
	 * 
	 * @param to
	 * @param subject
	 * @param message
	 * @param attachments
	 * @throws EmailException
	 */
	public void send(String to, String subject, String message, String[] attachments) throws EmailException
	{
		try
		{
			if (attachments != null)
			{
				message = attachFilesToMessage(message, attachments);
			}
		}
		catch(IOException e)
		{
			throw new EmailException("Error with attachments: "+e.getMessage()); 
		}
		send(to, subject, message);
	}
	
	
	/**
	 * Method sendWithPromptOnError.
	 * @param to
	 * @param subject
	 * @param message
	 * @return boolean
	 */
	public boolean sendWithPromptOnError(String to, String subject, String message)
	{
		boolean success = false;
		while (!success)
		{
			try
			{
				send(to, subject, message);
				success = true;
			}
			catch(BadEmailConfigurationException e)
			{
				if (JOptionPane.showConfirmDialog(
						parentComponent,
						"<html>There is a problem sending e-mail, perhaps in your configuration.<br>" +
						"Pressing OK will allow you to modify the settings and try again.<br><br>"+
						e.getMessage(),
						optionSet.getName(), JOptionPane.OK_CANCEL_OPTION, 
						JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION)
				{
					if (!showOptionsDialog())
					{
						return false;
					}
				}
				else
				{
					return false;
				}
			}
			catch (EmailException e)
			{
				JOptionPane.showMessageDialog(
						parentComponent,
						e.getMessage()+".",
						"E-mail Error", JOptionPane.WARNING_MESSAGE);
				return false;
			}
		}
		return true;
	}

	/**
	 * Send an alert e-mail with the specified subject and message body
	 * to the appropriate alert recipient(s).
	 * 
	 * @param alertType
	 * @param subject
	 * @param message
	 * @return true if alert was send, false if alert type was not enabled
	 * @throws EmailException
	 */
	public boolean sendAlert(int alertType, String subject, String message) throws EmailException
	{
		return sendAlert(alertType, subject, message, null);
	}
	
	/**
	 * Send an alert e-mail with the specified subject and message body
	 * and file attachments to the appropriate alert recipient(s).
	 * 
	 * @param alertType
	 * @param subject
	 * @param message
	 * @param attachments
	 * @return true if alert was send, false if alert type was not enabled
	 * @throws EmailException
	 */
	public boolean sendAlert(int alertType, String subject, String message, String[] attachments) throws EmailException	
	{
		if (!isAlertEnabled(alertType))
		{
			return false;
		}
		send(getTo(alertType), subject, message, attachments);
		return true;
	}
	
	
	/**
	 * Method sendAlertWithPromptOnError.
	 * @param alertType
	 * @param subject
	 * @param message
	 * @return boolean
	 */
	public boolean sendAlertWithPromptOnError(int alertType, String subject, String message)
	{
		if (!isAlertEnabled(alertType))
		{
			return false;
		}
		return sendWithPromptOnError(getTo(alertType), subject, message);
	}
	
		
	/**
	 * Method isAlertEnabled.
	 * @param alertType
	 * @return boolean
	 */
	public boolean isAlertEnabled(int alertType)
	{
		boolean sendAlerts = false;
		if (alertType == HARDWARE_ALERT)
		{
			sendAlerts = config.getBoolean(ALARMS_TOGGLE,false);
		}
		else if (alertType == COMPLETION_ALERT)
		{
			sendAlerts = config.getBoolean(COMPLETION_TOGGLE,false);
		}
		else if (alertType == BUGS_ALERT)
		{
			sendAlerts = config.getBoolean(BUGS_TOGGLE,false);
		}
		else
		{
			throw new RuntimeException("Unknown e-mail alert type "+alertType);
		}
		return sendAlerts;
	}
	
	
	/**
	 * Get the outgoing SMTP server
	 * @return String
	 * @throws EmailException
	 */
	public String getSmtpServer() throws EmailException
	{
		String smtp = config.get(OUTGOING_SERVER,null);
		if (smtp.length() == 0)
		{
			throw new BadEmailConfigurationException("Missing outgoing mail server");
		}
		return smtp;
	}

	
	/**
	 * Method getTo.
	 * @param alertType
	 * @return String
	 */
	public String getTo(int alertType)
	{
		String to = null;
		if (alertType == HARDWARE_ALERT)
		{
			to = config.get(ALARMS_LIST,null);
		}
		else if (alertType == COMPLETION_ALERT)
		{
			to = config.get(COMPLETION_LIST,null);
		}
		else if (alertType == BUGS_ALERT)
		{
			to = config.get(BUGS_LIST,null);
		}
		else
		{
			throw new RuntimeException("Unknown e-mail alert type "+alertType);
		}
		return to;
	}
	
	
	/**
	 * Get the reply-to address.  This address is used as the From: address
	 * on e-mails.
	 * @return Address
	 * @throws EmailException
	 */
	public InternetAddress getReplyTo() throws EmailException
	{
		String replyTo = config.get(REPLY_TO_ADDRESS,getDefaultReplyTo());
		try
		{
			return new InternetAddress(replyTo);
		}
		catch (AddressException e)
		{
			if (replyTo.length() == 0)			
			{
				throw new BadEmailConfigurationException("Missing reply-to address");
			}
			throw new BadEmailConfigurationException("Bad reply-to address '"+replyTo+"'", e);
		}
	}

	
	/**
	 * @return Default reply to string
	 */
	protected static String getDefaultReplyTo()
	{
		String hostname = null;
		try
		{
			hostname = InetAddress.getLocalHost().getCanonicalHostName();
		}
		catch(UnknownHostException e)
		{
			hostname = "localhost";
		}
		return System.getProperty("user.name")+"@"+hostname;
	}

	
	/**
	 * Get alert type enumeration value from string.  If the string
	 * type does not match one of the pre-defined types, -1 is returned. 
	 * @param type Type string
	 * @return Type constant
	 */
	protected static int getTypeFromString(String type)
	{
		if (type.equalsIgnoreCase("Hardware"))
		{
			return HARDWARE_ALERT;
		}
		else if (type.equalsIgnoreCase("Completion"))
		{
			return COMPLETION_ALERT;
		}
		else if (type.equalsIgnoreCase("Bugs"))
		{
			return BUGS_ALERT;
		}
		else
		{
			return -1;
		}
	}
	
	
	/**
	 * Attach files to message.
	 * @param message Original message
	 * @param attachmentFiles Array of pathnames of files to attach
	 * @return String with attachments
	 * @throws IOException
	 */
	protected static String attachFilesToMessage(String message, String[] attachmentFiles) throws IOException 
	{
		StringBuffer buffer = new StringBuffer(message);
		for (int i = 0; i < attachmentFiles.length; i++) 
		{
			File file = new File(attachmentFiles[i]);
			buffer.append("\n-----Attachment (");
			buffer.append(file.toString());
			buffer.append(")-----\n");
			long size = buffer.length() + file.length();
			if (size > Integer.MAX_VALUE)
			{
				throw new IOException("Maximum attachment size reached");
			}
			buffer.ensureCapacity((int)size);
			BufferedReader r = new BufferedReader(new FileReader(file));
			try
			{
				for (String next = r.readLine(); next != null; next = r.readLine()) 
				{
					buffer.append(next);
					buffer.append('\n');
				}
			}
			finally
			{
				r.close();
			}
			buffer.append("-----End of Attachment-----\n");
		}
		return buffer.toString();
	}

	
	
	//Other internal methods
	
	/**
	 * Send an email to multiple addresses.  Throws an exception upon failure.
	 * 
	 * @param addresses
	 * @param subject
	 * @param message
	 * @throws EmailException
	 */
	private void send(Address[] addresses, String subject, String message) throws EmailException
	{
		try
		{
			Properties properties = System.getProperties();
			properties.put("mail.smtp.host", getSmtpServer());
			Session session = Session.getDefaultInstance(properties, null);
			MimeMessage msg = new MimeMessage(session);
			msg.setFrom(getReplyTo());
			msg.setRecipients(Message.RecipientType.TO, addresses);
			msg.setSubject(subject);
			msg.setText(message);
			msg.setHeader("X-Mailer","Acme/Labs EmailModule");
			// No frame exists when running without the GUI
			if (parentComponent != null)
			{
				msg.addHeader("X-RMSC-App", parentComponent.getTitle());
			}
			msg.setSentDate(new java.util.Date());
			Transport.send(msg);
		}
		catch(MessagingException e)
		{
			throw new BadEmailConfigurationException(getExceptionMessage(e), e);
		}
	}
	

	private boolean showOptionsDialog() 
	{
		JEmailOptionsDialog dialog = new JEmailOptionsDialog(parentComponent, optionSet);
		dialog.pack();
		dialog.setLocationRelativeTo(parentComponent);
		dialog.setVisible(true);
		return dialog.getOkPressed();
	}
		
	
	/**
	 * Return user-readable error message for this exception.
	 * @param e
	 * @return user-readable message
	 */
	private static String getExceptionMessage(Exception e)
	{
		if (e instanceof MessagingException)
		{
			Exception nextException = ((MessagingException)e).getNextException();
			if (nextException != null)
			{
				return getExceptionMessage(nextException);
			}
		}
		else if (e instanceof UnknownHostException)
		{
			return "Unknown SMTP host: "+removeHtmlTags(e.getMessage());
		}
		return removeHtmlTags(e.getMessage());
	}
	
	/**
	 * Replace HTML tag brackets in string with quotes.
	 * @param in
	 * @return string without tag brackets
	 */
	private static String removeHtmlTags(String in)
	{
		return in.replaceAll("[<>]", "'");
	}
	
}
