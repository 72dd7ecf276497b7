/*
 * Keeps a dialog's bounds in a Preferences node: pack centres it on its owner and then applies any
 * saved x, y, width and height, and closing, disposing or hiding it writes the current bounds
 * back. Without a node given, one under a fixed path ending in the dialog title is used, so
 * dialogs with the same title share their saved bounds.
 */
package rentarel.ssi.core.swing;

/**
 * A smart dialog. Can save position between uses
 */
public class JSmartDialog extends javax.swing.JDialog {
	protected static final String PREF_DIALOG_X = "dialogX";
	protected static final String PREF_DIALOG_Y = "dialogY";
	protected static final String PREF_DIALOG_WIDTH = "dialogWidth";
	protected static final String PREF_DIALOG_HEIGHT = "dialogHeight";
	protected static final String PREF_DIALOG_MAXIMIZED = "maximized";
	protected static final String PREF_DIALOG_ICONIFIED = "iconified";

	/**
	 * Must be non-null whenever pack or saveWindowPosition runs, since both use it directly.
	 */
	private java.util.prefs.Preferences prefs;

	public JSmartDialog(java.awt.Frame owner, String title) throws java.awt.HeadlessException {
		this(owner, title, java.util.prefs.Preferences.userRoot().node("rentarel/ssi/core/dialog/" + title));
	}

	public JSmartDialog(java.awt.Dialog owner, String title) throws java.awt.HeadlessException {
		this(owner, title, java.util.prefs.Preferences.userRoot().node("rentarel/ssi/core/dialog/" + title));
	}

	public JSmartDialog(java.awt.Frame owner, String title, java.util.prefs.Preferences prefs)
			throws java.awt.HeadlessException {
		super(owner, title);
		this.prefs = prefs;

		// What happens when the window is closed
		addWindowListener(new java.awt.event.WindowAdapter() {
			// Saving on closing, on closed and when hidden covers the close box, dispose and
			// setVisible(false); the bounds may be written more than once, each time with the
			// current values.
			public void windowClosing(java.awt.event.WindowEvent e) {
				JSmartDialog.this.saveWindowPosition();
			}

			public void windowClosed(java.awt.event.WindowEvent e) {
				JSmartDialog.this.saveWindowPosition();
			}
		});
		addComponentListener(new java.awt.event.ComponentAdapter() {
			public void componentHidden(java.awt.event.ComponentEvent e) {
				JSmartDialog.this.saveWindowPosition();
			}
		});
	}

	public JSmartDialog(java.awt.Dialog owner, String title, java.util.prefs.Preferences prefs)
			throws java.awt.HeadlessException {
		super(owner, title);
		this.prefs = prefs;

		// What happens when the window is closed
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent e) {
				JSmartDialog.this.saveWindowPosition();
			}

			public void windowClosed(java.awt.event.WindowEvent e) {
				JSmartDialog.this.saveWindowPosition();
			}
		});
		addComponentListener(new java.awt.event.ComponentAdapter() {
			public void componentHidden(java.awt.event.ComponentEvent e) {
				JSmartDialog.this.saveWindowPosition();
			}
		});
	}

	/** Retrieves the current preferences (used to save information) */
	public java.util.prefs.Preferences getPreferences() {
		return prefs;
	}

	/** Sets the current preferences (used to save information) */
	public void setPreferences(java.util.prefs.Preferences prefs) {
		// Takes effect on the next pack or save; nothing is reloaded at once.
		this.prefs = prefs;
	}

	/** Sets the dialog's size and dimensions. **/
	public void pack() {
		super.pack();

		// Centring comes first so these bounds become the fallbacks for each key; each saved value
		// replaces only its own field, e.g. a saved width of 500 with no other keys keeps the
		// centred x, y and height.
		setLocationRelativeTo(getOwner());

		java.awt.Rectangle rect = this.getBounds();
		rect.x = prefs.getInt(PREF_DIALOG_X, rect.x);
		rect.y = prefs.getInt(PREF_DIALOG_Y, rect.y);
		rect.width = prefs.getInt(PREF_DIALOG_WIDTH, rect.width);
		rect.height = prefs.getInt(PREF_DIALOG_HEIGHT, rect.height);
		setBounds(rect);

		if (prefs.getBoolean(PREF_DIALOG_MAXIMIZED, false)) {
		}
	}

	/**
	 * Writes the current bounds under the four keys and records the maximized flag as false.
	 */
	protected void saveWindowPosition() {
		java.awt.Rectangle bounds = getBounds();
		prefs.putInt(PREF_DIALOG_X, bounds.x);
		prefs.putInt(PREF_DIALOG_Y, bounds.y);
		prefs.putInt(PREF_DIALOG_WIDTH, bounds.width);
		prefs.putInt(PREF_DIALOG_HEIGHT, bounds.height);
		prefs.putBoolean(PREF_DIALOG_MAXIMIZED, false);
	}
}
