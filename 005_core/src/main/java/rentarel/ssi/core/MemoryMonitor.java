/*
 * Graphs JVM heap size and used heap over time in an optional always-on-top window. start decides
 * from a system property whether to open it. The constructor builds the window on the Swing event
 * thread, where a Swing timer calls JMem.update every two seconds to push a sample into a
 * fixed-length history. paintComponent draws that history as one pixel column per sample. Two
 * buttons run garbage collection or record a baseline drawn as a red line, and JSmartFrame
 * restores and saves the window bounds through java.util.prefs.
 */
package rentarel.ssi.core;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Optional always-on-top window that graphs heap size and used heap. It opens only when
 * rentarel.ssi.memory.monitor is set; "kb" in any case selects kilobytes, and any other value
 * selects megabytes.
 */
public class MemoryMonitor {

	/**
	 * Number of samples kept, one pixel column each, so the graph shows about the last 200 seconds
	 * at UPDATE_FREQ.
	 */
	private static final int HISTORY_SIZE = 100;

	/**
	 * Full graph height in megabytes, or this times 1000 in kilobyte mode. For example, 75 MB used
	 * in a graph 200 pixels high draws a bar 100 pixels tall.
	 */
	private static final int MAX_DISPLAY = 150;

	/**
	 * Timer period in milliseconds.
	 */
	private static final int UPDATE_FREQ = 2000;

	private static final NumberFormat FORMAT = NumberFormat.getIntegerInstance();

	static {
		FORMAT.setGroupingUsed(true);
	}

	/**
	 * Set by start before the window exists. The units divide by 1000 or 1000000, not by 1024.
	 */
	private static boolean kb = false;

	public static void start() {
		String val = System.getProperty("rentarel.ssi.memory.monitor");
		// An unset property opens nothing; any set value opens the window.
		if (val != null) {
			kb = val.equalsIgnoreCase("kb");
			new MemoryMonitor();
		}
	}

	/**
	 * A JFrame that keeps its bounds and maximized state in a Preferences node and holds its size
	 * at or above a minimum set with setMinimumSize.
	 */
	static private class JSmartFrame extends JFrame {
		/** Frame X position preferences name. */
		public static final String PREF_FRAME_X = "frameX";

		/** Frame Y position preferences name. */
		public static final String PREF_FRAME_Y = "frameY";

		/** Frame width preferences name. */
		public static final String PREF_FRAME_WIDTH = "frameWidth";

		/** Frame height preferences name. */
		public static final String PREF_FRAME_HEIGHT = "frameHeight";

		/** Frame maximized preferences name. */
		public static final String PREF_FRAME_MAXIMIZED = "maximized";

		/** Frame iconified preferences name. */
		public static final String PREF_FRAME_ICONIFIED = "iconified";

		/** Persistent preferences. */
		private Preferences prefs;

		/** The minimum size of the frame. */
		private Dimension minSize = null;

		/**
		 * See JFrame constructor.
		 * 
		 * @param title
		 *            the title of the new frame.
		 * @exception HeadlessException
		 */
		public JSmartFrame(String title) throws HeadlessException {
			// Each title gets its own node under rentarel/ssi/core/frame, so bounds are stored
			// separately per title.
			this(title, Preferences.userRoot().node("rentarel/ssi/core/frame/" + title));
		}

		/**
		 * See JFrame constructor.
		 * 
		 * @param title
		 *            the title of the new frame.
		 * @param prefs
		 *            the preferences to store the frame state in.
		 * @exception HeadlessException
		 */
		public JSmartFrame(String title, Preferences prefs) throws HeadlessException {
			super(title);
			this.prefs = prefs;
			// EXIT_ON_CLOSE is only the default here; MemoryMonitor replaces it with
			// DISPOSE_ON_CLOSE.
			setDefaultCloseOperation(EXIT_ON_CLOSE);
			addWindowListener(new WindowAdapter() {

				/*
				 * (non-Javadoc)
				 * 
				 * @see java.awt.event.WindowAdapter#windowClosing(java.awt.event.WindowEvent)
				 */
				public void windowClosing(WindowEvent e) {
					// The position is saved on the close request, before the frame is disposed.
					saveWindowPosition();
				}

			});
			addComponentListener(new ComponentAdapter() {
				// When a minimum is set, a resize below it is pushed back up in each dimension;
				// for example, 50x300 with a minimum of 100x100 becomes 100x300.
				public void componentResized(ComponentEvent e) {
					if (minSize != null) {
						Dimension d = getSize();
						if (d.width < minSize.width) {
							d.width = minSize.width;
						}
						if (d.height < minSize.height) {
							d.height = minSize.height;
						}
						setSize(d);
					}
				}

			});
		}

		/**
		 * Gets the preferences node used to store the frame state.
		 * 
		 * @return the preferences node for storing the frame state.
		 */
		public Preferences getPreferences() {
			return prefs;
		}

		/**
		 * Sets the preferences node used to store the frame state.
		 * 
		 * @param prefs
		 *            the preferences node for storing the frame state.
		 */
		public void setPreferences(Preferences prefs) {
			this.prefs = prefs;
		}

		/**
		 * Uses preferences stored to set the bounds of the frame.
		 * 
		 * @see java.awt.Window#pack()
		 */
		public void pack() {
			// super.pack computes the layout, then the stored bounds replace its size. With
			// nothing stored, the frame sits at 100,100 and is 200 pixels smaller than the screen
			// in each direction.
			super.pack();

			Dimension screen = getToolkit().getScreenSize();
			Rectangle rect = getBounds();
			rect.x = prefs.getInt(PREF_FRAME_X, 100);
			rect.y = prefs.getInt(PREF_FRAME_Y, 100);
			rect.width = prefs.getInt(PREF_FRAME_WIDTH, screen.width - 200);
			rect.height = prefs.getInt(PREF_FRAME_HEIGHT, screen.height - 200);
			setBounds(rect);
			if (prefs.getBoolean(PREF_FRAME_MAXIMIZED, false)) {
				setExtendedState(MAXIMIZED_BOTH);
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.Component#getMinimumSize()
		 */
		public Dimension getMinimumSize() {
			if (minSize != null) {
				return minSize;
			}
			return super.getMinimumSize();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.Component#setMinimumSize(java.awt.Dimension)
		 */
		public void setMinimumSize(Dimension minimumSize) {
			// The value is only stored here; getMinimumSize and the resize listener read it.
			this.minSize = minimumSize;
		}

		/**
		 * Persists the position of the window and its maximized state.
		 */
		protected void saveWindowPosition() {
			// When the frame is maximized only the flag is written, so the last normal bounds stay
			// stored for the next restore.
			if (getExtendedState() == MAXIMIZED_BOTH) {
				prefs.putBoolean(PREF_FRAME_MAXIMIZED, true);
			} else {
				Rectangle rect = getBounds();
				prefs.putInt(PREF_FRAME_X, rect.x);
				prefs.putInt(PREF_FRAME_Y, rect.y);
				prefs.putInt(PREF_FRAME_WIDTH, rect.width);
				prefs.putInt(PREF_FRAME_HEIGHT, rect.height);
				prefs.putBoolean(PREF_FRAME_MAXIMIZED, false);
			}
		}
	}

	private MemoryMonitor() {
		// All Swing objects are built on the event thread, even when start is called from another
		// thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				final JPanel p = new JPanel();

				final JMem mem = new JMem(p);

				final Timer t = new Timer(UPDATE_FREQ, new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						mem.update();
					}
				});
				// Coalescing merges ticks that back up, so a busy event thread gets one update
				// instead of a burst.
				t.setCoalesce(true);
				t.start();

				JButton baseline = new JButton("base");
				baseline.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// garbage collect a few times for good measure
						System.gc();
						System.gc();
						System.gc();
						System.gc();
						System.gc();
						// The baseline is taken right after the collections, so it comes closer to
						// the memory still in use.
						mem.setBaseline();
					}
				});

				JButton gc = new JButton("gc");
				gc.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						System.gc();
						// garbage collect two times to make sure
						// we get a good picture
						System.gc();
					}
				});
				JPanel buttonPanel = new JPanel();
				buttonPanel.add(gc);
				buttonPanel.add(baseline);

				JSmartFrame frame = new JSmartFrame("JVM Memory");
				frame.setAlwaysOnTop(true);
				// Closing only disposes the monitor, and windowClosed then stops the timer so
				// update no longer runs.
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				frame.addWindowListener(new WindowAdapter() {
					public void windowClosed(WindowEvent e) {
						t.stop();
					}
				});
				frame.getContentPane().setLayout(new BorderLayout());
				frame.getContentPane().add(p, BorderLayout.NORTH);
				frame.getContentPane().add(mem);
				frame.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
				frame.pack();
				frame.setVisible(true);
			}
		});
	}

	private static class JMem extends JComponent {

		/**
		 * -1 means no baseline yet; paintComponent draws the red marks only once one is set.
		 */
		private long baseline = -1;

		/**
		 * The newest sample is at index 0. update inserts at the front and drops the last entry,
		 * so the size stays HISTORY_SIZE.
		 */
		private final List history = Collections.synchronizedList(new LinkedList());

		private final JPanel panel;

		private final JLabel label = new JLabel("0");

		public JMem(JPanel p) {
			panel = p;
			panel.add(label);

			// Pre-filled with zero samples so paintComponent always finds HISTORY_SIZE entries,
			// including element 0.
			for (int i = 0; i < HISTORY_SIZE; i++) {
				history.add(new Tuple(0, 0, 0));
			}

			addMouseMotionListener(new MouseMotionAdapter() {
				public void mouseMoved(MouseEvent e) {
					moved(e.getPoint());
				}
			});
		}

		public void setBaseline() {
			Runtime r = Runtime.getRuntime();
			// Used memory is total minus free, each divided separately; in kb mode the value is
			// recomputed in kilobytes.
			baseline = r.totalMemory() / 1000000 - r.freeMemory() / 1000000;
			if (kb) {
				baseline = r.totalMemory() / 1000 - r.freeMemory() / 1000;
			}
		}

		private void moved(Point p) {
			int y = p.y;
			long max = MAX_DISPLAY;
			if (kb) {
				max = MAX_DISPLAY * 1000;
			}
			// Converts the mouse height to the graph's scale. For example, a height of 200 and y
			// of 50 in megabyte mode give 150/200 of 150, which is 112 after truncation.
			int h = (int) (((double) (getHeight() - y) / getHeight()) * max);
			label.setText(FORMAT.format(h));
		}

		public void update() {
			Runtime r = Runtime.getRuntime();
			long total = r.totalMemory() / 1000000;
			long used = total - r.freeMemory() / 1000000;
			if (kb) {
				total = r.totalMemory() / 1000;
				used = total - r.freeMemory() / 1000;
			}

			history.add(0, new Tuple(total, used, baseline));
			history.remove(history.size() - 1);

			repaint();
		}

		protected void paintComponent(Graphics g) {
			int width = getWidth();
			int height = getHeight();
			int size = history.size();

			Tuple t;
			long total;
			long used;
			long base;
			double perct;
			double percu;
			double percb;
			int totalh;
			int usedh;
			int baseh;
			// Sample i is drawn at column width - i, so newer samples sit on the right and older
			// ones scroll left. Yellow total is drawn first, then green used on top of it.
			for (int i = 0; i < size; i++) {
				t = (Tuple) history.get(i);
				total = t.total;
				used = t.used;
				base = t.base;
				long max = MAX_DISPLAY;
				if (kb) {
					max = MAX_DISPLAY * 1000;
				}
				perct = ((double) total / max);
				percu = ((double) used / max);
				percb = ((double) base / max);
				totalh = (int) (height * perct);
				usedh = (int) (height * percu);
				baseh = (int) (height * percb);
				g.setColor(Color.YELLOW);
				g.drawLine(width - i, height - totalh, width - i, height);
				g.setColor(Color.GREEN);
				g.drawLine(width - i, height - usedh, width - i, height);
				// The check uses the current baseline field, while each column's red mark uses the
				// baseline stored in its own sample.
				if (baseline > -1) {
					g.setColor(Color.RED);
					g.drawLine(width - i, height - baseh, width - i, height - baseh);
				}
			}
			t = (Tuple) history.get(0);
			total = t.total;
			used = t.used;
			base = t.base;
			String tot = String.valueOf(total);
			String us = String.valueOf(used);
			String type = "Mb";
			long max = MAX_DISPLAY;
			if (kb) {
				max = MAX_DISPLAY * 1000;
				type = "Kb";
				tot = FORMAT.format(total);
				us = FORMAT.format(used);
			}
			perct = ((double) total / max);
			percu = ((double) used / max);
			percb = ((double) baseline / max);
			totalh = (int) (height * perct);
			usedh = (int) (height * percu);
			baseh = (int) (height * percb);
			g.setColor(Color.BLACK);
			// The labels come from the newest sample: heap size at the top of its bar, and Used 12
			// pixels below the top of the used bar.
			g.drawString("Heap size: " + tot + type, 5, height - totalh);
			g.drawString("Used: " + us + type, 5, height - usedh + 12);
		}

	}

	/**
	 * A fixed sample of total, used and baseline, in the unit chosen by kb.
	 */
	private static class Tuple {

		final long total;

		final long used;

		final long base;

		public Tuple(long t, long u, long b) {
			total = t;
			used = u;
			base = b;
		}
	}

}
