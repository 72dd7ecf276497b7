/*
 * Provides a menu action that opens the instrument's dewar and blocks on a message box with a
 * single Close button. It closes the dewar once that box is dismissed. It also follows the
 * instrument's "busy" property, so the action is disabled while the instrument is busy.
 */
package rentarel.ssi.grip.action;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import rentarel.ssi.grip.Instrument;

public class LoadDewarAction extends AbstractAction implements PropertyChangeListener {

	// Constants
	public static final ImageIcon ICON;
	static {
		ICON = new ImageIcon( LoadDewarAction.class.getResource( "/images/LoadDewar16.gif" ) );
	}


	// Members
	private final Frame parentFrame;
	private final Instrument inst;


	// Constructors
	public LoadDewarAction( Frame parent, Instrument instrument ) {
		super( "Load/Unload Dewar", ICON );
		parentFrame = parent;
		inst = instrument;
		putValue( "menuPath", "/Instrument.grip" );
		inst.addPropertyChangeListener( "busy", this );
	}


	// Public Methods
	public void actionPerformed( ActionEvent evt ) {
		// showOptionDialog blocks until the box is dismissed, by the Close button or by closing
		// the window. Its return value is ignored, so the dewar is closed in either case.
		inst.setDewarOpen( true );
		String msg = "<html>The dewar will open for loading and unloading of samples.<br><br>Please hit the CLOSE button when finished.";
		JOptionPane.showOptionDialog( parentFrame, msg, "Load/Unload Dewar",
											  JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, ICON,
											  new String[]{ "Close" }, null );
		inst.setDewarOpen( false );
	}

	// Overriden Methods
	public void propertyChange( PropertyChangeEvent pce ) {
		// Reads isBusy() from the instrument rather than the event's new value, so the state
		// always matches the instrument.
		setEnabled( !inst.isBusy() );
	}

}
