/*
 * Client side of the remote process channel: a TclDataClient named RemoteControl that tells
 * registered RemoteStatusListeners when connectToServer or disconnectFromServer changes its state.
 * Listeners receive the plain texts Connected and Disconnected.
 */
package rentarel.ssi.core;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.EventListener;

import rentarel.ssi.core.comm.TclDataClient;
import rentarel.ssi.core.util.ListenerList;

public class RemoteProcessClient extends TclDataClient {
    private final ListenerList listeners = new ListenerList();

    public void addStatusListener(RemoteStatusListener listener) {
       listeners.add(listener);
    }

    public void removeStatusListener(RemoteStatusListener listener) {
       listeners.remove(listener);
    }

    /**
     * Walks the array returned by getListenerList and calls only entries that implement
     * RemoteStatusListener; other listener types are skipped.
     */
    protected void fireStatusChanged(String status) {
       EventListener[] ll = listeners.getListenerList();
       for (int ii = 0; ii < ll.length; ++ii) {
          if (ll[ii] instanceof RemoteStatusListener) {
             ((RemoteStatusListener)ll[ii]).statusChanged(status);
          }
       }
    }

    public RemoteProcessClient(InetAddress serverAddress, int serverPort) {
       super("RemoteControl", serverAddress, serverPort);
    }

    public RemoteProcessClient(String serverAddress, int serverPort)
                                             throws UnknownHostException {
       super("RemoteControl", serverAddress, serverPort);
    }

    public void connectToServer() {
         // Does nothing when already connected; otherwise starts the client thread and reports
         // Connected as soon as start returns.
         if (!isConnected()) {
             this.start();
             fireStatusChanged("Connected");
         }
    }

    public void disconnectFromServer() throws IOException {
         // A no-op when not connected, so a second call fires no further Disconnected event.
         if (isConnected()) {
             setAutoConnect(false); // else the client thread connects again at once
             this.disconnect();
             fireStatusChanged("Disconnected");
         }
    }
}
