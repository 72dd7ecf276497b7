/*
 * A TclDataClient for the "RobotControl" channel that also treats any reply carrying a Lock key as
 * a response. The host-name constructor also forwards panic events as abort status lines.
 */
package rentarel.ssi.robot;

import static rentarel.ssi.robot.ActorConstants.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

import rentarel.ssi.core.comm.TclDataClient;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.panicserv.PanicClient;
import rentarel.ssi.panicserv.PanicListener;

public class RobotDataClient extends TclDataClient {

    /**
     * This constructor registers no panic listener.
     */
    public RobotDataClient(InetAddress address, int dataPort) {
        super("RobotControl", address, dataPort);        
    }

    public RobotDataClient(String host, int dataPort) throws UnknownHostException {
        super("RobotControl", host, dataPort);
        // A failed write is only logged, so the panic event carries on without it.
        PanicClient.addPanicListener(new PanicListener() {
			@Override
			public void panicSignaled() {
				try {
					write("Abort Status = ON");
				} catch (IOException ex) {
					Logger.getLogger(RobotDataClient.class).error("Failed to write abort signaled to robot data client", ex);	
				}
			}
			@Override
			public void panicReset() {
				try {
					write("Abort Status = OFF");
				} catch (IOException ex) {
					Logger.getLogger(RobotDataClient.class).error("Failed to write abort reset to robot data client", ex);
				}
			}        	
        });
    }
    
    @Override
    protected boolean doIsResponse(Object response) {
        if (super.doIsResponse(response)) {
            return true;
        }

        // The cast expects a TclParams once the superclass check has rejected the object.
        TclParams params = (TclParams) response;
        return params.containsKey(LOCK_KEY);
    }
}
