/*
 * Represents a peer on another computer by wrapping a PeerClient created for its address.
 * Connection and status changes from the client are re-dispatched to the Swing event thread,
 * stored in fields and announced through PeerManager.firePeerUpdated. processSample marks the peer
 * busy, builds a target path and a property list from the sample, and hands them to the client.
 * Status updates are copied onto the sample, and completion clears busy and reports success or
 * error to the caller's handler. close disconnects and stops the client.
 */
package rentarel.ssi.director.peer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.UnknownHostException;

import javax.swing.SwingUtilities;

import rentarel.ssi.core.WorkingDirectoryModule;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.util.concurrent.Task;
import rentarel.ssi.core.util.concurrent.TaskCompletionHandler;
import rentarel.ssi.director.Job;
import rentarel.ssi.director.Sample;

/**
 * Implements the Peer interface to peers on remote computers.
 */

class RemotePeer implements Peer {

    private String name = null;
    private final String address;
    private final PeerManager peerManager;
    /**
     * Null when the address could not be resolved; connect and close then do nothing.
     */
    private final PeerClient peerClient;
    
    private boolean busy = false;
    private boolean connected = false;
    private boolean serving = false;
    private String status = null;
    
    public RemotePeer(PeerManager manager, String address) {
        this.peerManager = manager;
        this.address = address;
        PeerClient peerClientTemp;
        try {
            peerClientTemp = new PeerClient(address);
        }
        catch (UnknownHostException e) {
            // The lookup failure is not rethrown; the peer still exists and shows the bad address
            // as its status.
            peerClientTemp = null;
            this.status = "Bad address " + address;
        }
        this.peerClient = peerClientTemp;
        if (this.peerClient != null) {
            this.peerClient.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(final PropertyChangeEvent evt) {
                    // Re-dispatch the event to the GUI thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            peerClientPropertyChange(evt);
                        }
                    });
                }
            });
            this.peerClient.start();
        }
    }
    
    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public boolean isBusy() {
        return busy;
    }
    
    public String getStatus() {
        return status;
    }
    
    public boolean isServing() {
        return serving;
    }
    
    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        if (peerClient == null) {
            return;
        }
        peerClient.connect();
    }
    
    public void processSample(Job job, final Sample sample, final PeerCompletionHandler callback) {
        // Set before any work starts and cleared only in the completion handler below.
        busy = true;
        
        // gather information
        File directory = job.getDirectory();
        // A missing directory means the working directory, and a relative one is resolved under
        // it, e.g. "runs" becomes the working directory's "runs" subfolder.
        if (directory == null) {
            directory = WorkingDirectoryModule.getInstance().getWorkingDirectory();
        }
        else if (!directory.isAbsolute()) {
            directory = new File(WorkingDirectoryModule.getInstance().getWorkingDirectory(), directory.getPath());
        }
        String name = sample.getName();
        File path;
        // The folder name joins the sample name and position, e.g. name "S1" at position "A3"
        // gives "S1_A3"; a null or empty name gives just "A3".
        if (name != null && name.length() > 0) {
            path = new File(directory, name + "_" + sample.getPosition().toString());
        }
        else {
            path = new File(directory, sample.getPosition().toString());
        }
        
        TclParams params = new TclParams();
        for (int i = 0; i < sample.getPropertyCount(); i++) {
            String propertyName = sample.getPropertyName(i);
            Object property = sample.getProperty(i);
            // Null properties are left out of the request rather than sent as text.
            if (property != null) {
                params.putString(propertyName, property.toString());
            }
        }
        
        peerClient.processSample(job.getType().toString(), params, path, 
            new StatusCallback() {
                public void statusChanged(String status) {
                    sample.setStatus(status);
                }
            }, 
            new TaskCompletionHandler() {
                public void handleCompletion(Task task) {
                    // busy is cleared before the callback, so the handler already sees the peer as
                    // free.
                    busy = false;
                    if (task.hasError()) {
                        callback.handleCompletion(false, task.getErrorMessage());
                    }
                    else {
                        // On success the task's result is expected to be a String message.
                        callback.handleCompletion(true, (String)task.getResult());
                    }
                }
            });
    }
    
    public void stopSample(boolean emergency) {
    }
    
    //
    // PRIVATE METHODS
    //
    
    void setName(String name) {
        this.name = name;
    }
    
    void setServing(boolean serving) {
        this.serving = serving;
    }

    void close() {
        if (peerClient == null) {
            return;
        }
        peerClient.disconnect();
        peerClient.stop();
    }
    
    /**
     * Runs on the Swing event thread; property names other than "connected" and "status" are
     * ignored.
     */
    private void peerClientPropertyChange(PropertyChangeEvent event) {
        if (event.getPropertyName().equals("connected")) {
            // The new value of "connected" is assumed to be a Boolean.
            connected = ((Boolean)event.getNewValue()).booleanValue();
            peerManager.firePeerUpdated(this, "connected");
        }
        else if (event.getPropertyName().equals("status")) {
            status = event.getNewValue().toString();
            peerManager.firePeerUpdated(this, "status");
        }
    }
    
}
