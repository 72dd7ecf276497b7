/*
 * Reads d*TREK log output line by line and turns each space group results table in it into a
 * ResultsTable. When a line holds the table header, the rows that follow become Result objects
 * until a blank or dashed line. Reading then goes on to the "Select spacegroup" line, whose group
 * number marks the current choice. Listeners are notified later on the Swing event thread through
 * SwingUtilities.invokeLater. main is a stand-alone viewer that shows the results dialog for one
 * log file.
 */
package rentarel.ssi.dtrek.spacegroup;

import java.awt.Frame;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.EventListener;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

import rentarel.ssi.corex.crystal.Centricity;
import rentarel.ssi.corex.crystal.SpaceGroup;
import rentarel.ssi.dtrek.LogParser;
import rentarel.ssi.dtrek.swing.PromptEvent;
import rentarel.ssi.dtrek.swing.PromptListener;

public class SpaceGroupLogParser extends LogParser
{
	private static final Logger LOGGER = Logger.getLogger(SpaceGroupLogParser.class);

	/**
	 * Constructor.
	 * @param aIn Input stream to read from 
	 */
	public SpaceGroupLogParser(InputStream aIn)
	{
		super(aIn);
	}

	protected void fireTablePrompt(ResultsTable results)
	{
		// Only listeners that implement SpaceGroupLogListener get the event, and other log
		// listeners in the shared list are skipped. A single event object is passed to all of
		// them.
		EventListener[] listenerList = listeners.getListenerList();
		SpaceGroupLogEvent event = new SpaceGroupLogEvent(this, results);
		for (int index = 0; index < listenerList.length; index++)
		{
			if (listenerList[index] instanceof SpaceGroupLogListener)
			{
				((SpaceGroupLogListener)listenerList[index]).tablePrompt(event);
			}
		}
	}
	
	/**
	 * @see rentarel.ssi.dtrek.LogParser#parse()
	 */
	protected void parse() throws IOException
	{
		// Runs until readLine returns null at end of input, and every line is checked for the
		// table header.
		boolean parsing = true;
		while (parsing)
		{
			String line = readLine();
			if (line == null)
			{
				parsing = false;
			}
			else
			{
				parse(line);
			}
		}
		// Done
		LOGGER.debug("Done parsing space group log file");
	}

	/**
	 * @param aLine Line to parse.
	 * @throws IOException If I/O error occurs
	 */
	private void parse(String aLine) throws IOException
	{
		String tableHeader;
		tableHeader = " Number     Name Presentation Centricity  Frequency";
		// Matches by substring, so other text may surround the header, but its spacing must be
		// exact.
		if (aLine.indexOf(tableHeader) != -1)
		{
			// Read the results table
			final ResultsTable results = parseResultsTable();
			// Notify listeners on AWT thread
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// Runs on the event thread, so listeners can open Swing dialogs; results is
					// final so this anonymous class can capture it.
					fireTablePrompt(results);
				}
			});
		}
	}

	/**
	 * @return Parsed results table
	 * @throws IOException If I/O error occurs
	 */
	private ResultsTable parseResultsTable() throws IOException
	{
		// The line right after the header is read and thrown away, and the rows start on the line
		// after that.
		String line;
		// Skip one line
		line = readLine();

		// First results line
		line = readLine();

		// Collects rows until a blank line or a line of dashes ends the table.
		LinkedList list = new LinkedList();
		// While more entries
		while (line.length() > 0 && line.indexOf("------------") == -1)
		{
			// Parse a results line
			StringTokenizer parser = new StringTokenizer(line);
			// A row holds five whitespace-separated tokens in column order; for example, number 19
			// followed by name, presentation and centricity tokens and then 0.85 gives group 19
			// with frequency 0.85.
			int number = Integer.parseInt(parser.nextToken());
			String name = parser.nextToken();
			String presentation = parser.nextToken();
			Centricity centricity = Centricity.valueOf(parser.nextToken());
			double frequency = Double.parseDouble(parser.nextToken());

			// The group is looked up by its number; the name token is only cross-checked when
			// assertions are enabled.
			SpaceGroup sg = SpaceGroup.valueOf(number);
			assert sg.getName().equals(name);

			list.add(new Result(sg, presentation, centricity, frequency));
			line = readLine();
		}

		// The typed array argument makes toArray return a Result[], which is what ResultsTable
		// takes.
		Result[] results = (Result[])list.toArray(new Result[list.size()]);

		// Get the current solution
		while (line.indexOf("Enter)  Select spacegroup ") == -1)
		{
			// Skips any lines between the end of the table and the selection prompt.
			line = readLine();
		}
		
		// The fourth token on the prompt line is the selected group's number, so if that token is
		// "19", group 19 is marked as selected.
		StringTokenizer parser = new StringTokenizer(line);
		parser.nextToken(); parser.nextToken(); parser.nextToken();
		SpaceGroup selected = SpaceGroup.valueOf(Integer.parseInt(parser.nextToken()));
		
		// Create table data
		return new ResultsTable(results, selected);
	}
	
	
	
	/**
	 * Stand-alone check that parses one log file and shows the results dialog; accepting or
	 * canceling simply exits, because no running process receives the reply.
	 */
	public static void main(String[] args)
	{
		// Use the system look-and-feel
		try 
		{
			// If the system look-and-feel cannot be set, the default one stays in use.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} 
		catch (Exception ignored) {}
		
		try
		{
			SpaceGroupLogParser p = new SpaceGroupLogParser(new FileInputStream("C:/Data/user1/proc/cyt3/processing/dtcell_sgrp.log"));
			p.addLogListener(new SpaceGroupLogListener() {
				public void tablePrompt(SpaceGroupLogEvent event)
				{
					// null is cast to Frame so the Frame constructor is chosen over the Dialog
					// one.
					final JResultsDialog dlg = new JResultsDialog((Frame)null, event.getResults());
					dlg.addPromptListener(new PromptListener()
					{
						public void accepted(PromptEvent event)
						{
							// Can't engage design d*TREK machinery from stand-alone app.
							System.exit(0);
						}

						public void canceled(PromptEvent event)
						{
							System.exit(0);
						}
					});
					dlg.pack();
					dlg.setVisible(true);
				}
			});
			// Starts the parser; the listener above opens the dialog on the event thread once a
			// table has been read.
			p.start();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}

	}
	
}
