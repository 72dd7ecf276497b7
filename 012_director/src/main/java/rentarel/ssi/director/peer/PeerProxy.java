/*
 * Relays local peer state and pause or estop signals to RobotControl as "Peer" command messages
 * over a TclDataClient, and turns incoming "Peer" messages into PeerManager callbacks. Every
 * outgoing message goes through sendMessage. When there is no client, sendMessage does nothing. On
 * an IOException it disconnects, posts a status message and throws PeerProxyException. Incoming
 * data arrives through a listener registered in the constructor. handleData picks a case by which
 * key is present and hands the values to the PeerManager on the Swing event thread.
 */
package rentarel.ssi.director.peer;

import java.io.IOException;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import rentarel.ssi.core.Status;
import rentarel.ssi.core.comm.DataClient;
import rentarel.ssi.core.comm.DataClientListener;
import rentarel.ssi.core.comm.TclDataClient;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;

/**
 * Handles out-of-band signals from RobotControl and status updates meant to
 * be relayed to the RobotControl.
 */
public class PeerProxy {

    private final PeerManager peerManager;
    /**
     * May be null; then no listener is registered, sends are silently skipped and disconnect does
     * nothing.
     */
    private final TclDataClient dataClient;
    private final Logger logger = Logger.getLogger(getClass());
    
    public PeerProxy(PeerManager peerManager, TclDataClient dataClient) {
        this.peerManager = peerManager;
        this.dataClient = dataClient;
        if (this.dataClient != null) {
            this.dataClient.addDataClientListener(new DataClientListener() {
                public void dataClientConnected(DataClient client) {
                }
                public void dataClientDisconnected(DataClient client) {
                }
                public boolean dataClientRead(DataClient client, Object data) {
                    // Assumes every object the client reads is a TclParams; anything else would
                    // fail this cast.
                    handleData((TclParams)data);
                    return false;
                }
            });
        }
    }
    
    /**
     * One message carries address, name and serving flag together.
     */
    public void sendPeerUpdate(LocalPeer peer) throws PeerProxyException {
        TclParams params = new TclParams();
        params.setCommand("Peer");
        params.putString("Address", peer.getAddress());
        params.putString("Name", peer.getName());
        params.putBoolean("Serving", peer.isServing());
        sendMessage(params);        
    }
    
    /**
     * Pause and estop messages differ only in the Signal value.
     */
    public void sendPauseSignal() throws PeerProxyException {
        TclParams params = new TclParams();
        params.setCommand("Peer");
        params.putString("Signal", "pause");
        sendMessage(params);        
    }
    
    public void sendEstopSignal() throws PeerProxyException {
        TclParams params = new TclParams();
        params.setCommand("Peer");
        params.putString("Signal", "estop");
        sendMessage(params);        
    }
    
    private void sendMessage(TclParams params) throws PeerProxyException {
        if (dataClient == null) {
            return;
        }
        try {
            dataClient.sendMessage(params);
        }
        catch (IOException e) {
            // The connection is dropped and a status message posted before the exception is
            // thrown, so callers catching it find the client already disconnected.
            disconnect();
            Status.dispatchMessage("Connection to RobotControl lost");
            throw new PeerProxyException("Connection to RobotControl lost", e);
        }                
    }
    
    /**
     * IOExceptions from disconnecting are swallowed, so this never fails for the caller.
     */
    public void disconnect() {
        if (dataClient == null) {
            return;
        }
        try {
            dataClient.disconnect();
        }
        catch (IOException e) {
            
            // ignore
        }
    }
    
    //
    // HANDLE DATA
    //
    
    private void handleData(TclParams params) {
        // Messages with any other command are dropped without a log entry.
        if (!params.getCommand().equals("Peer")) {
            return;
        }
        try {
            logger.debug("Received: " + params);
            // Keys are checked in order Address, Delete, Signal; a message with Address is treated
            // as an update even if it also has Delete or Signal.
            if (params.containsKey("Address")) {
                final String address = params.getString("Address");
                final String name;
                if (params.containsKey("Name")) {
                    name = params.getString("Name");
                }
                else {
                    // A missing Name or Serving key is passed on as null rather than a default;
                    // the Boolean wrapper is what lets serving be null.
                    name = null;
                }
                final Boolean serving;
                if (params.containsKey("Serving")) {
                    serving = new Boolean(params.getBoolean("Serving"));
                }
                else {
                    serving = null;
                }
                // Values are copied into final locals so the Runnable can read them once it runs
                // later on the Swing event thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        peerManager.handlePeerUpdated(address, name, serving);
                    }
                });
            }
            else if (params.containsKey("Delete")) {
                final String deletedAddress = params.getString("Delete");
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        peerManager.handlePeerDeleted(deletedAddress);
                    }
                });
            }
            else if (params.containsKey("Signal")) {
                final String signal = params.getString("Signal");
                // If reading Signal, Message or Percent raises TclParseException, control jumps to
                // the catch and no signal callback is posted.
                final String message = params.getString("Message");
                final int percent = params.getInt("Percent");
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        peerManager.handlePeerSignal(signal, message, percent);
                    }
                });
            }
        }
        catch (TclParseException e) {
            // Parse failures are only logged; nothing is sent back to RobotControl.
            logger.error("Unable to parse data", e);
        }
    }

}
