/*
 * Watches a Laue log line by line and turns four kinds of message into LaueLogListener events: a
 * solutions table, a reindexing recommendation, a cell-incompatibility prompt carrying two cells,
 * and the name of the reindexed output file. parse reads until the stream ends, and a matching
 * line may go on to consume further lines itself. The parsed data is captured before firing is
 * posted to the Swing event thread with invokeLater. The fire methods deliver only to registered
 * listeners that implement LaueLogListener.
 */
package rentarel.ssi.dtrek.laue;

import java.io.IOException;
import java.io.InputStream;
import java.util.EventListener;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import rentarel.ssi.corex.crystal.Laue;
import rentarel.ssi.corex.crystal.UnitCell;
import rentarel.ssi.dtrek.LogParser;

/**
 * Parses lines of the laue log file. Intended to be used to watch for special lines within the log.
 * Provides a listener mechanism.
 * 
 * 
 * @see LaueLogListener
 * 
 */
public class LaueLogParser extends LogParser {
	private static final Logger LOGGER = Logger.getLogger(LaueLogParser.class);

	public LaueLogParser(InputStream is) {
		super(is);
	}

	protected void fireResultsFound(ResultsTable resultsTable) {
		 // The instanceof test skips plain LogListeners in the shared list; all receivers share
		 // one event object.
		 EventListener[] list = listeners.getListenerList();
		LaueLogEvent event = new LaueLogEvent(this, resultsTable);
		for (int i = 0; i < list.length; i++) {
			if (list[i] instanceof LaueLogListener) {
				((LaueLogListener) list[i]).resultsFound(event);
			}
		}
	}

	protected void fireReindexPrompt() {
		EventListener[] list = listeners.getListenerList();
		LaueLogEvent event = new LaueLogEvent(this);
		for (int i = 0; i < list.length; i++) {
			if (list[i] instanceof LaueLogListener) {
				((LaueLogListener) list[i]).reindexPrompt(event);
			}
		}
	}

	protected void fireChangeCellPrompt(UnitCell[] cells) {
		EventListener[] list = listeners.getListenerList();
		LaueLogEvent event = new LaueLogEvent(this, cells);
		for (int i = 0; i < list.length; i++) {
			if (list[i] instanceof LaueLogListener) {
				((LaueLogListener) list[i]).changeCellPrompt(event);
			}
		}
	}

	protected void fireWriteReindexed(String refFilename) {
		EventListener[] list = listeners.getListenerList();
		LaueLogEvent event = new LaueLogEvent(this, refFilename);
		for (int i = 0; i < list.length; i++) {
			if (list[i] instanceof LaueLogListener) {
				((LaueLogListener) list[i]).writeReindexed(event);
			}
		}
	}

	protected void parse() throws IOException {
		boolean hasMoreLines = true;
		while (hasMoreLines) {
			// readLine returning null marks the end of the stream and ends the loop.
			String line = readLine();
			if (line != null) {
				parse(line);
			} else {
				hasMoreLines = false;
			}
		}
		LOGGER.debug("Done parsing laue log file");
	}

	private void parse(String line) throws IOException {
		// Markers are tested in order and only the first match acts; each is matched as a
		// substring anywhere in the line.
		if (line.indexOf("   Laue Unique Latt     ") != -1) {
			final ResultsTable results = parseSolns();
			// No event is fired when the closing selection line never appears.
			if (results != null)
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						fireResultsFound(results);
					}
				});
		} else if (line.indexOf("Reindexing is recommended") != -1) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fireReindexPrompt();
				}
			});
		} else if (line.indexOf("is incompatible with the present cell") != -1) {
			final UnitCell[] cells = parseCells();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fireChangeCellPrompt(cells);
				}
			});
		} else if (line
				.indexOf("Reindexing was done.  The reindexed information should be written to ") != -1) {
			// Cuts at the prefix's length counted from the start of the line, so this relies on
			// the message opening the line; the rest of the line, trailing spaces included,
			// becomes the filename.
			final String refFilename = line
					.substring("Reindexing was done.  The reindexed information should be written to "
							.length());
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fireWriteReindexed(refFilename);
				}
			});
		}
	}

	/**
	 * Reads two header lines, then one row per line until the stream ends or a blank line or
	 * dashed rule is reached. Each row needs eleven whitespace-separated tokens, or
	 * StringTokenizer throws NoSuchElementException. It then skips ahead to the line containing
	 * "selected with Rmerge of", whose first token names the chosen Laue class. If the stream ends
	 * first, null is returned.
	 */
	private ResultsTable parseSolns() throws IOException {
		// first header
		readLine();
		// second header
		readLine();

		String line = readLine();
		LinkedList<Result> results = new LinkedList<Result>();
		while (line != null && line.length() > 0 && line.indexOf("------------") == -1) {
			StringTokenizer st = new StringTokenizer(line);
			Laue laue = Laue.valueOf(st.nextToken());
			String unique = st.nextToken();
			String lattice = st.nextToken();
			String lsqr = st.nextToken();
			String a = st.nextToken();
			String b = st.nextToken();
			String c = st.nextToken();
			String alpha = st.nextToken();
			String beta = st.nextToken();
			String gamma = st.nextToken();
			String rval = st.nextToken();
			results.add(new Result(laue, unique, lattice, lsqr, a, b, c, alpha, beta,
					gamma, rval));
			line = readLine();
		}
		Result[] resultArray = results.toArray(new Result[results.size()]);
		while (line != null && line.indexOf("selected with Rmerge of") == -1) {
			line = readLine();
		}
		if (line != null) {
			StringTokenizer st = new StringTokenizer(line);
			Laue laue = Laue.valueOf(st.nextToken());
			return new ResultsTable(resultArray, laue);
		}
		return null;
	}

	/**
	 * Skips one line, then parses the next two lines as cells 0 and 1 of the prompt.
	 */
	private UnitCell[] parseCells() throws IOException {
		readLine();
		UnitCell[] cells = new UnitCell[2];
		cells[0] = parseCell(readLine());
		cells[1] = parseCell(readLine());
		return cells;
	}

	private UnitCell parseCell(String line) {
		// Brackets count as delimiters, so bracketed numbers split cleanly. The first two tokens
		// are dropped and the next six become the cell's parameters: "X: Y [ 10 20 30 90 90 90 ]"
		// yields 10, 20, 30, 90, 90, 90, and a non-numeric token throws NumberFormatException.
		StringTokenizer st = new StringTokenizer(line, " \t\n\r\f[]");
		st.nextToken();
		st.nextToken();
		double[] data = new double[6];
		for (int i = 0; i < data.length; i++) {
			data[i] = Double.parseDouble(st.nextToken());
		}
		return new UnitCell(data);
	}
}
