package rentarel.ssi.dtrek.spacegroup;

import java.awt.Frame;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import rentarel.ssi.dtrek.DtProcess;
import rentarel.ssi.dtrek.DtrekEvent;
import rentarel.ssi.dtrek.DtrekListener;
import rentarel.ssi.dtrek.DtrekProxy;
import rentarel.ssi.dtrek.swing.PromptEvent;
import rentarel.ssi.dtrek.swing.PromptListener;

/**
 * Watches dtcell runs. When a run has -prompt, it shows the results dialog and writes the chosen
 * space group number to the process.
 */
public class SpaceGroupPrompt
{
	private static final Logger LOGGER = Logger.getLogger(SpaceGroupPrompt.class);

	/** Output stream on which to write reply to dtcell */
	private OutputStream outputStream;
	private boolean prompt;
	private final Frame parentFrame;
	
	public static void listen(DtrekProxy proxy, Frame aFrame)
	{
		// The instance stays reachable only through the listener registered on the proxy.
		new SpaceGroupPrompt(proxy, aFrame);
	}
	/**
	 * Constructor.
	 */
	private SpaceGroupPrompt(DtrekProxy proxy, Frame aFrame)
	{
		this.parentFrame = aFrame;
		proxy.addDtrekListener(DtProcess.DTCELL, new DtrekListener() {
			public void processStarted(DtrekEvent event)
			{
				assert event.getExe() == DtProcess.DTCELL;
				sgStarted(event);
			}

			public void processFinished(DtrekEvent event)
			{
				assert event.getExe() == DtProcess.DTCELL;
			}
		});
	}
	
	/**
	 * @param aEvent Event that started the space group process.
	 */
	private void sgStarted(DtrekEvent aEvent)
	{
		// The prompt flag is taken from each run's own arguments.
		this.prompt = SpaceGroupCheck.getPrompt(aEvent.getArgs());
		this.outputStream = aEvent.getOutputStream();
		aEvent.getInputStreamFactory();
		// The parser gets its own tee stream of the process output.
		parseImpl(aEvent.getInputStreamFactory().createTeeStream());
	}

	/**
	 * @param aIn Tee input stream
	 */
	private void parseImpl(InputStream aIn)
	{
		SpaceGroupLogParser parser = new SpaceGroupLogParser(aIn);
		parser.addLogListener(new SpaceGroupLogListener() {
			public void tablePrompt(SpaceGroupLogEvent event)
			{
				// Without -prompt the table is still parsed, but no dialog is shown and nothing is
				// sent.
				if (prompt)
				{
					promptForSoln(event.getResults());
				}
			}
		});
		parser.start();
	}
	

	/**
	 * @param aResults Results to prompt for.
	 */
	private void promptForSoln(final ResultsTable aResults)
	{
		final JResultsDialog dlg = new JResultsDialog(parentFrame, aResults);
		dlg.pack();
		dlg.addPromptListener(new PromptListener()
		{
			public void accepted(PromptEvent event)
			{
				// Canceling sends nothing.
				send(dlg.getReply());
			}

			public void canceled(PromptEvent event)
			{
			}
		});
		dlg.setVisible(true);
	}

	/**
	 * Send a string to d*TREK
	 * @param aString String to send
	 */
	private void send(String aString)
	{
		try
		{
			// The newline ends the reply line. The number is plain digits, so the default charset
			// encodes it the same way.
			outputStream.write((aString + "\n").getBytes());
			outputStream.flush();
		}
		catch (IOException e)
		{
			// A write failure is only logged, and the dialog has already closed.
			LOGGER.error("Unable to write space group solution response to d*TREK: " + e);
		}
	}

	/**
	 * Prompt for y/n reponse.
	 * @param aMessage Prompt
	 * @return "Y" or "N" for yes or no.
	 */
	private String promptYesNo(Object aMessage)
	{
		if (JOptionPane.showConfirmDialog(parentFrame, aMessage, "Space Group Check", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
		{
			return "Y";
		}
		else
		{
			return "N";
		}
	}
}
