/*
 * Implements a Tcl command that sends e-mail through the shared EmailModule, to an explicit To
 * list or, when Type is given, to that alert type's configured list. Errors are reported in the
 * result string, not thrown.
 */
package rentarel.ssi.corex.mailer;

import rentarel.ssi.core.tcl.Command;
import rentarel.ssi.core.tcl.TclCommandArgs;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

public class EmailCommand extends Command 
{
	private final EmailModule email;
	
	public EmailCommand(EmailModule email)
	{
		this.email = email;
	}
	
	protected void execute(Interp interp, TclObject[] argv) throws TclException
	{
		TclCommandArgs args = new TclCommandArgs(interp, argv);
		
		// The result always names the command, e.g. "EmailCommandComplete Command = Email Result =
		// Success", or ends with an Error Message in braces.
		StringBuffer result = new StringBuffer("EmailCommandComplete Command = ");
		result.append(args.getCommand());
		result.append(" Result = ");
		try
		{
			String subject = args.getString(interp, "Subject");
			String message = args.getString(interp, "Message");
			String[] attachments = null;
			if (args.containsKey("Attachments"))
			{
				 attachments = args.getStringList(interp,"Attachments");
			}			
			if (args.containsKey("Type"))
			{
				String typeString = args.getString(interp, "Type");
				int type = EmailModule.getTypeFromString(typeString);
				// Checked here so that an unknown Type is reported in the result, since
				// isAlertEnabled would otherwise throw a RuntimeException that the catches below
				// do not handle.
				if (type == -1)
				{
					throw new TclException(interp, "Unknown type "+typeString);
				}
				email.sendAlert(type, subject, message, attachments);
			}
			else
			{
				String to = args.getString(interp, "To");
				email.send(to, subject, message, attachments);
			}
			result.append("Success");
		}
		catch(EmailException e)
		{
			result.append("Error Message = {Error sending e-mail: ");
			result.append(e.getMessage());
			result.append('}');
		}
		catch(TclException e)
		{
			result.append("Error Message = {");
			result.append(e.getMessage());
			result.append('}');
		}
		interp.setResult(result.toString());
	}
	
	
}
