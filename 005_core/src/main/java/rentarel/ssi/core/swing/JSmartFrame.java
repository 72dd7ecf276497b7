/*
 * Restores a frame's bounds and maximized state from a Preferences node in pack, writes them back
 * when the window is closing, and pushes the size back up whenever a resize leaves it below a
 * minimum set with setMinimumSize. Closing the frame exits the application by default, after the
 * closing listener has saved its position.
 */
package rentarel.ssi.core.swing;

import javax.swing.JFrame;

/**
 * A smart frame. Can save position between uses and enforces a minimum size.
 */
public class JSmartFrame extends javax.swing.JFrame {
	public static final String PREF_FRAME_X = "frameX";
	public static final String PREF_FRAME_Y = "frameY";
	public static final String PREF_FRAME_WIDTH = "frameWidth";
	public static final String PREF_FRAME_HEIGHT = "frameHeight";
	public static final String PREF_FRAME_MAXIMIZED = "maximized";
	public static final String PREF_FRAME_ICONIFIED = "iconified";

	private java.util.prefs.Preferences prefs;
	private java.awt.Dimension minSize = null;

	public JSmartFrame(String name) throws java.awt.HeadlessException {
		this(name, java.util.prefs.Preferences.userRoot().node("rentarel/ssi/core/frame/" + name));
	}

	public JSmartFrame(String name, java.util.prefs.Preferences prefs) throws java.awt.HeadlessException {
		super(name);
		this.prefs = prefs;

		// Set the default close operation
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// What happens when the window is closed
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent e) {
				JSmartFrame.this.saveWindowPosition();
			}
		});
		addComponentListener(new java.awt.event.ComponentAdapter() {
			// A dimension below the minimum is raised to it and the other is kept; e.g. with
			// minimum 400x300, a resize to 350x500 gives setSize(400, 500). With no minimum set,
			// resizes are left alone.
			public void componentResized(java.awt.event.ComponentEvent e) {
				if (minSize != null) {
					java.awt.Dimension size = getSize();
					if (size.width < minSize.width)
						size.width = minSize.width;
					if (size.height < minSize.height)
						size.height = minSize.height;
					setSize(size);
				}
			}
		});
	}

	/** Retrieves the current preferences (used to save information) */
	public java.util.prefs.Preferences getPreferences() {
		return prefs;
	}

	/** Sets the current preferences (used to save information) */
	public void setPreferences(java.util.prefs.Preferences prefs) {
		this.prefs = prefs;
	}

	/** Sets the frame's size and dimensions. **/
	public void pack() {
		super.pack();

		java.awt.Dimension screenDim = getToolkit().getScreenSize();
		java.awt.Rectangle rect = this.getBounds();
		rect.x = prefs.getInt(PREF_FRAME_X, 100);
		rect.y = prefs.getInt(PREF_FRAME_Y, 100);
		// Without saved values the frame sits at (100, 100) and fills the screen less 200 pixels
		// each way, e.g. 1720x880 on a 1920x1080 screen.
		rect.width = prefs.getInt(PREF_FRAME_WIDTH, screenDim.width - 200);
		rect.height = prefs.getInt(PREF_FRAME_HEIGHT, screenDim.height - 200);
		setBounds(rect);

		if (prefs.getBoolean(PREF_FRAME_MAXIMIZED, false)) {
			// Maximizing is applied only after the bounds have been set from the saved values.
			setExtendedState(JFrame.MAXIMIZED_BOTH);
		}
	}

	/** Returns the frame's minimum required size. **/
	public java.awt.Dimension getMinimumSize() {
		if (minSize != null)
			return minSize;
		else
			return super.getMinimumSize();
	}

	/** Sets the frame's minimum required size. **/
	public void setMinimumSize(java.awt.Dimension size) {
		// Stored only in this class; null turns off the resize check and makes getMinimumSize fall
		// back to the superclass value.
		minSize = size;
	}

	protected void saveWindowPosition() {
		// Both maximize bits must be set; when fully maximized only the flag is written, so bounds
		// saved earlier in a normal state stay in place for the next pack.
		if ((this.getExtendedState() & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH) {
			prefs.putBoolean(PREF_FRAME_MAXIMIZED, true);
		} else {
			java.awt.Rectangle bounds = getBounds();
			prefs.putInt(PREF_FRAME_X, bounds.x);
			prefs.putInt(PREF_FRAME_Y, bounds.y);
			prefs.putInt(PREF_FRAME_WIDTH, bounds.width);
			prefs.putInt(PREF_FRAME_HEIGHT, bounds.height);
			prefs.putBoolean(PREF_FRAME_MAXIMIZED, false);
		}
	}
}
