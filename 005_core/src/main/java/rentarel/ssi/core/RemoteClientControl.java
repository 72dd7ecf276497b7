/*
 * Builds a Swing panel for connecting to a remote server: an address field, a status label, a send
 * field and Connect/Disconnect buttons. Connect creates an instrument client and a viewer client
 * for the same host on the two ports from RemoteModule, registers this panel as their status
 * listener, connects both and marks the module as a connected client. Disconnect closes both
 * clients and resets the buttons only when both succeed. Send wraps the typed text in a TclParams
 * command for the instrument client. Status text from the clients reaches the label through
 * statusChanged.
 */
package rentarel.ssi.core;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.UnknownHostException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.tcl.TclParams;

public class RemoteClientControl extends JView implements RemoteStatusListener {
	private RemoteInstrumentClient 	instrumentClient		= null;
	private RemoteProcessClient 	processClient 			= null;
	private RemoteViewerClient 		viewerClient 			= null;

	private final JButton 			connectBtn;
	private final JButton 			disconnectBtn;
	private final JButton 			sendBtn;

	private boolean 				listening 				= false;
	private boolean					first					= true;
	
	private JLabel 					status 					= new JLabel( "Disconnected");

	private String sendText = new String("");
	private JTextField sendField = new JTextField( "" );
	private JTextField addrField = new JTextField( RemoteModule.getHost() );
	
	/**
	 * Static, so every instance shares it; it is seeded from RemoteModule.getHost() when the class
	 * loads and overwritten by addressChanged.
	 */
	private static String			host					= new String( RemoteModule.getHost() );
    
    public RemoteClientControl( String title ) {
        super( title );
        
        // setup the connect and disconnect buttons
        setLayout ( new TableLayout( new double[][] { { 5.0, 0.5, 5.0, 0.5, 5.0 },
                { 5.0, TableLayout.PREFERRED, 5.0, TableLayout.PREFERRED, 5.0, TableLayout.PREFERRED, 5.0, 
        	      		TableLayout.PREFERRED, 5.0,  TableLayout.PREFERRED,5.0,
        	      		TableLayout.PREFERRED,5.0,  TableLayout.PREFERRED, 5.0} } ) );
        
        connectBtn = new JButton( "Connect" );
        // Connect starts enabled and Disconnect disabled; a successful connect() or disconnect()
        // swaps them, so normally only one is active.
        connectBtn.setEnabled( true );
        connectBtn.addActionListener( 
                new ActionListener() {
                        public void actionPerformed( ActionEvent event) {
                            connect();
                        }
                    }
        );
        
        disconnectBtn = new JButton( "Disconnect" );
        disconnectBtn.setEnabled( false );
        disconnectBtn.addActionListener( 
                new ActionListener() {
                        public void actionPerformed( ActionEvent event) {
                            disconnect();
                        }
                    }
        );
       // Each panel goes into column 1 at an odd row (1, 3, 5, 7, 9); the even rows are the fixed
       // 5.0 entries of the row spec.
       add( new JLabel( "Instrument Control Client" ), "1, 1, l, c" );
        
       JPanel p = new JPanel( new FlowLayout( FlowLayout.LEFT) );
       p.add( new JLabel( "Server Address: ")  );
       // The same 200 by 25 preferred size is reused for the send field below.
       Dimension d = new Dimension(200, 25 );
       addrField.setPreferredSize(d);
       p.add( addrField );
       // This fires on Enter; connect() also takes the address from the field.
       addrField.addActionListener(
               new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        addressChanged();
                    }
              });
       add( p, "1, 3, l, c" );
        
       p = new JPanel( new FlowLayout( FlowLayout.RIGHT) );
       p.add( new JLabel( "Status: ")  );
       p.add( status );
       add( p, "1, 5, l, c" );
       
       p = new JPanel( new FlowLayout( FlowLayout.LEFT) );
       sendBtn = new JButton( "Send" );
       sendBtn.addActionListener( 
               new ActionListener() {
                       public void actionPerformed( ActionEvent event) {
                           // The text is read at click time and the field is not cleared
                           // afterwards.
                           sendMsg( sendField.getText() );
                       }
                   }
       );
       p.add( sendBtn );
       sendField.setPreferredSize(d);
       p.add( sendField);
       add( p, "1, 7, l, c" );
       
       p = new JPanel( new FlowLayout( FlowLayout.RIGHT) );
       p.add(connectBtn );
       p.add( disconnectBtn );
       add( p, "1, 9, l, c" );
  
    }
    
    /**
     * Writes the field text to both the static host and RemoteModule, so the next lookup of either
     * sees the same address.
     */
    private void addressChanged() {
    	host = addrField.getText();        
        RemoteModule.setHost( host );
    }
    
	private void connect( )  {
	    boolean ok = true;
	    // Called first so an edited address is used even if Enter was never pressed in the field.
	    addressChanged();
		
	    int port = RemoteModule.INSTRUMENT_PORT;
         
		try {
			instrumentClient = new RemoteInstrumentClient( host, port );
			instrumentClient.addStatusListener( this );
		} catch ( UnknownHostException e ) {
			ok = false;
			Logger.getLogger(RemoteClientModule.class).info( "Unable to connect to server");
			Logger.getLogger(RemoteClientModule.class).info( "Make sure the server is running and started." );
			
			// The UnknownHostException becomes a ModuleLoadException, ending the method before any
			// connection is made.
			throw new ModuleLoadException( "RemoteControlServerAddress specifies an unknown host: " );
		}
		
		// If this lookup fails, the instrument client built above stays assigned and registered as
		// a listener but is never connected.
		port = RemoteModule.VIEWER_PORT;
		try {
			viewerClient = new RemoteViewerClient( host, port );
			viewerClient.addStatusListener( this );
		} catch ( UnknownHostException e ) {
			ok = false;		
			Logger.getLogger(RemoteClientModule.class).info( "Unable to connect to server");
			Logger.getLogger(RemoteClientModule.class).info( "Make sure the server is running and started." );
			
			throw new ModuleLoadException( "RemoteControlServerAddress specifies an unknown host: " );
		}

		
		// Neither client connects unless both were constructed, and the module mode and status
		// change only after both connectToServer calls.
		if (ok) {
		    instrumentClient.connectToServer();
		    viewerClient.connectToServer();
		    RemoteModule.setMode( RemoteModule.Mode.CLIENT );
		    RemoteModule.setStatus( RemoteModule.Status.CONNECTED );

		    connectBtn.setEnabled( false );
		    disconnectBtn.setEnabled( true );
		}
		else
			status.setText( "Unable to connect to server" );
	}
	
	private void disconnect( )  {
		// ok turns true only if the instrument disconnect succeeds, and a viewer failure sets it
		// back to false. The viewer disconnect runs either way. On any failure the label shows
		// "Disconnect error" and Disconnect stays enabled for another try.
		boolean ok = false;
        
        try {
            instrumentClient.disconnectFromServer();
            ok = true;
        } catch ( IOException e ) {
            e.printStackTrace();
        }


        try {
            viewerClient.disconnectFromServer();
        } catch ( IOException e ) {
            e.printStackTrace();
            ok = false;
        }		
		

		if (ok) {
		    RemoteModule.setStatus( RemoteModule.Status.DISCONNECTED );
		    connectBtn.setEnabled( true );
		    disconnectBtn.setEnabled( false );
		}
		else
	        status.setText( "Disconnect error" );
	}

	/**
	 * Does nothing if no client exists yet or it is not connected. The text goes out as a
	 * "RemoteInstrument" command with Action "RemoteServer" and the raw text under "Command". A
	 * send IOException is only printed.
	 */
	private void sendMsg( String msg ) {
	    if (instrumentClient != null) {
	        if (instrumentClient.isConnected() ) {
	          TclParams params = new TclParams();
	          params.setCommand( "RemoteInstrument");
	          params.putString( "Action", "RemoteServer");
	          params.putString( "Command", msg);

	          try {
				instrumentClient.sendMessage( params);
			} catch (IOException e) {
				e.printStackTrace();
			}
	        }
	    }	
	}
	

	
    /**
     * Called by the clients registered in connect(). It replaces whatever the label showed,
     * including "Disconnect error".
     */
    public void statusChanged( String status ) {
        this.status.setText( status );
    }




}
