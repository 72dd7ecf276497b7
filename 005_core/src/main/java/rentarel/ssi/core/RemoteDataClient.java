/*
 * A TclDataClient with its client name fixed to "RemoteControl"; the host is passed through to the
 * parent either as an InetAddress or as a host name, along with the port.
 */
package rentarel.ssi.core;

import java.net.InetAddress;
import java.net.UnknownHostException;

import rentarel.ssi.core.comm.TclDataClient;

public class RemoteDataClient extends TclDataClient {

    public RemoteDataClient( InetAddress host, int port ) {
        super( "RemoteControl", host, port );
    }

    /**
     * Initialize the client with a host name and port.
     */
    public RemoteDataClient( String hostname, int port ) throws UnknownHostException {
        super( "RemoteControl", hostname, port );
    }

}
