package rentarel.ssi.dtrek.index;

import java.io.IOException;
import java.io.InputStream;
import java.util.EventListener;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import rentarel.ssi.corex.crystal.Crystal;
import rentarel.ssi.corex.crystal.SpaceGroup;
import rentarel.ssi.corex.crystal.UnitCell;
import rentarel.ssi.dtrek.LogParser;
import rentarel.ssi.jdtrektools.Orientation;

/**
 * Parses the dtindex log for its solution table, its orientation table and the final crystal.
 * 
 * Solutions: a line containing "Solution  Residual", one line skipped, then rows of number,
 * residual, space group number, centring, volume, a, b, c, alpha, beta, gamma up to a blank or
 * dashed line. Orientations: a line containing "Orientation  Residual", one line skipped, then
 * rows of number, residual, rot1, rot2, rot3, a, b, c, alpha, beta, gamma. Final crystal: a line
 * containing "Final crystal parameters", one line skipped, then space group number and the six
 * cell values.
 * 
 * @see IndexLogListener
 */
public class IndexLogParser extends LogParser {
	private static final Logger LOGGER = Logger.getLogger(IndexLogParser.class);

	public IndexLogParser(InputStream is) {
		super(is);
	}

	protected void fireSolutionsFound(Solution[] solutions) {
		EventListener[] list = listeners.getListenerList();
		IndexLogEvent event = new IndexLogEvent(this, solutions);
		for (int i = 0; i < list.length; i++) {
			if (list[i] instanceof IndexLogListener) {
				((IndexLogListener) list[i]).solutionsFound(event);
			}
		}
	}

	protected void fireOrientationsFound(OrientSolution[] orientations) {
		EventListener[] list = listeners.getListenerList();
		IndexLogEvent event = new IndexLogEvent(this, orientations);
		for (int i = 0; i < list.length; i++) {
			if (list[i] instanceof IndexLogListener) {
				((IndexLogListener) list[i]).orientationsFound(event);
			}
		}
	}

	protected void fireFinalListing(Crystal crystal) {
		EventListener[] list = listeners.getListenerList();
		IndexLogEvent event = new IndexLogEvent(this, crystal);
		for (int i = 0; i < list.length; i++) {
			if (list[i] instanceof IndexLogListener) {
				((IndexLogListener) list[i]).finalListing(event);
			}
		}
	}

	protected void parse() throws IOException {
		String line = readLine();
		while (line != null) {
			parse(line);
			line = readLine();
		}
		LOGGER.debug("Done parsing index log file");
	}

	/**
	 * Events are posted with invokeLater, so listeners run on the Swing thread.
	 */
	private void parse(String line) throws IOException {
		if (line.indexOf("Solution  Residual") != -1) {
			final Solution[] solutions = parseSolutions();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fireSolutionsFound(solutions);
				}
			});
		} else if (line.indexOf("Orientation  Residual") != -1) {
			final OrientSolution[] orientations = parseOrientations();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fireOrientationsFound(orientations);
				}
			});
		} else if (line.indexOf("Final crystal parameters") != -1) {
			readLine();
			StringTokenizer st = new StringTokenizer(readLine());
			SpaceGroup sg = SpaceGroup.valueOf(Integer.parseInt(st.nextToken()));
			final Crystal crystal = new Crystal(parseCell(st), sg);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fireFinalListing(crystal);
				}
			});
		}
	}

	private Solution[] parseSolutions() throws IOException {
		readLine();
		LinkedList<Solution> solutions = new LinkedList<Solution>();
		String line = readLine();
		while (line != null && line.trim().length() > 0 && line.indexOf("------------") == -1) {
			StringTokenizer st = new StringTokenizer(line);
			String number = st.nextToken();
			double residual = Double.parseDouble(st.nextToken());
			SpaceGroup sg = SpaceGroup.valueOf(Integer.parseInt(st.nextToken()));
			String cent = st.nextToken();
			double volume = Double.parseDouble(st.nextToken());
			solutions.add(new Solution(number, residual, cent, volume, new Crystal(parseCell(st), sg)));
			line = readLine();
		}
		return solutions.toArray(new Solution[solutions.size()]);
	}

	private OrientSolution[] parseOrientations() throws IOException {
		readLine();
		LinkedList<OrientSolution> orientations = new LinkedList<OrientSolution>();
		String line = readLine();
		while (line != null && line.trim().length() > 0 && line.indexOf("------------") == -1) {
			StringTokenizer st = new StringTokenizer(line);
			int number = Integer.parseInt(st.nextToken());
			double residual = Double.parseDouble(st.nextToken());
			double[] angles = new double[3];
			for (int i = 0; i < angles.length; i++) {
				angles[i] = Double.parseDouble(st.nextToken());
			}
			orientations.add(new OrientSolution(number, residual, new Orientation(angles), parseCell(st)));
			line = readLine();
		}
		return orientations.toArray(new OrientSolution[orientations.size()]);
	}

	/**
	 * Reads the next six tokens as a, b, c, alpha, beta, gamma.
	 */
	private UnitCell parseCell(StringTokenizer st) {
		double[] cell = new double[6];
		for (int i = 0; i < cell.length; i++) {
			cell[i] = Double.parseDouble(st.nextToken());
		}
		return new UnitCell(cell);
	}
}
