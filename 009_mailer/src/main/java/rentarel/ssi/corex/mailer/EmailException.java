package rentarel.ssi.corex.mailer;

/**
 * This class represents an exception in sending email.
 */
public class EmailException extends Exception
{
	/**
	 * @param msg exception message
	 */
	public EmailException(String msg)
	{
		super(msg);
	}

	/**
	 * @param msg exception messsage
	 * @param e nested exception
	 */
	public EmailException(String msg, Throwable e)
	{
		super(msg, e);
	}

	/**
	 * @param e nested exception
	 */
	public EmailException(Throwable e)
	{
		super(e);
	}
}
