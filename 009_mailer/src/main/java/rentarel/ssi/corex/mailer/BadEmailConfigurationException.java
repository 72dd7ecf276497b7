package rentarel.ssi.corex.mailer;

/**
 * This class represents an exception in sending email that occurred 
 * because of incorrect email configuration (which can be corrected by the 
 * user).
 */
public class BadEmailConfigurationException extends EmailException
{
	/**
	 * @param msg exception message 
	 */
	public BadEmailConfigurationException(String msg)
	{
		super(msg);
	}
	
	/**
	 * @param msg exception messsage
	 * @param e nested exception
	 */
	public BadEmailConfigurationException(String msg, Throwable e)
	{
		super(msg, e);
	}
	
}
