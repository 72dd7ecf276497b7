/*
 * Runs the instrument initialization dialog and reports how it ended. Both public entry points
 * store the completion handler (or null) in one shared field and then show the same dialog, which
 * is packed and centred only before its first display. The view's action events then route to one
 * of two paths: accepting passes the four component selections and the stored handler to the
 * instrument, and cancelling reports false to the handler.
 */
package rentarel.ssi.grip.action;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

import rentarel.ssi.core.swing.JViewDialog;
import rentarel.ssi.grip.CompletionHandler;
import rentarel.ssi.grip.Instrument;
import rentarel.ssi.grip.JInitializeView;

public class InitializeAction extends AbstractAction {

    // Members
    private final Frame parent;
    private final Instrument inst;
    private final JInitializeView view;
    private final JDialog dialog;
    /**
     * The handler for the current run, or null when no one is to be told. Each execute call
     * overwrites it, so only the most recent caller's handler is used when the view fires.
     */
    private CompletionHandler callback = null;
	
	// Constructors
	public InitializeAction( Frame owner, Instrument i, JInitializeView v ) {
		super( "Initialize..." );
		parent = owner;
		inst = i;
		view = v;
		view.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent evt ) {
            	// The view reports 1 when accepted and 0 when cancelled
            	if( evt.getID() == JInitializeView.INITIALIZE_ID )
                    dialogClosed();
            	else if( evt.getID() == JInitializeView.CANCEL_ID )
            		dialogCancelled();
            }
        } );
		dialog = new JViewDialog( owner, view, "Initialize" );
 		putValue( "menuPath", "/Instrument.grip" );
	}

	
	// Overridden Methods
	public void actionPerformed( ActionEvent evt ) {
		executeWithoutNotification();
	}
	
	
	// Public Methods
    public void executeWithoutNotification() {
        // Clearing stops a handler left over from an earlier executeAndNotify from being told
        // about this run.
        callback = null;
        showDialog();
    }
	
	public void executeAndNotify( CompletionHandler handler ) {
		callback = handler;
		showDialog();
	}


	// Private Methods
	private void showDialog() {
		// The dialog is sized and centred only while it has no native peer (before its first
		// show). This keeps a dialog the user has moved at its new position on later shows.
		if( !dialog.isDisplayable() ) {
			dialog.pack();
			dialog.setLocationRelativeTo( dialog.getOwner() );		
		}
		dialog.setVisible( true );
	}
	
    private void dialogClosed() {
        // The stored handler is passed to the instrument along with the four selections, not
        // called here.
        inst.initialize( view.isRobotSelected(), view.isStageSelected(), view.isGonioSelected(), view.isCameraSelected(), callback );
    }
	
	private void dialogCancelled() {
		// A cancel reports false only when a handler was supplied.
		if( callback != null )
			callback.executionComplete( false );
	}
	
}
