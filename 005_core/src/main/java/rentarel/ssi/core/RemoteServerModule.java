/*
 * Runs the three remote servers. load creates a TclServerThread on each fixed port and registers
 * its service together with a TclThread fetched by name; visualize builds a RemoteServerControl
 * and hands it those servers, whose buttons then start and stop listening; unload stops serving
 * all three. visualize reads the server fields, so it must run after load, or the control receives
 * nulls and its buttons stay inert.
 */
package rentarel.ssi.core;

import java.io.IOException;

import org.apache.log4j.Logger;

import rentarel.ssi.core.comm.TclServerThread;
import rentarel.ssi.core.tcl.TclThread;

public class RemoteServerModule extends RemoteModule implements Visual {
    private TclServerThread remoteInstrumentServer;
    private TclServerThread remoteProcessServer;
    private TclServerThread remoteViewerServer;
    private RemoteServerControl remoteServerControl;

    public void visualize(Visualization visualization) {
        remoteServerControl = new RemoteServerControl("Remote Server Control");
        visualization.registerView(remoteServerControl);
        remoteServerControl.setServer(INSTRUMENT_TAG, remoteInstrumentServer);
        remoteServerControl.setServer(PROCESS_TAG, remoteProcessServer);
        remoteServerControl.setServer(VIEWER_TAG, remoteViewerServer);
    }

    public RemoteServerModule() {
        super("RemoteServerControl");
        Logger.getLogger(RemoteServerModule.class).info("***RemoteServer v1.0");
    }

    public void load(ModuleContext context) {
       super.load(context);
       try {
           remoteInstrumentServer = new TclServerThread(INSTRUMENT_PORT, (byte)0);
           remoteInstrumentServer.addService("RemoteInstrument",
                                         new RemoteInstrumentService(remoteInstrumentServer,
                                                          TclThread.getInstance(
                                                                      "RemoteInstrument")));

           remoteProcessServer = new TclServerThread(PROCESS_PORT, (byte)0);
           remoteProcessServer.addService("RemoteProcess",
           new RemoteProcessService(remoteProcessServer, TclThread.getInstance("RemoteProcess")));

           remoteViewerServer = new TclServerThread(VIEWER_PORT, (byte)0);
           remoteViewerServer.addService("RemoteViewer",
           new RemoteViewerService(remoteViewerServer, TclThread.getInstance("RemoteViewer")));
           Logger.getLogger(RemoteServerModule.class).info("***RemoteServer: Created using Ports:" +
                                           INSTRUMENT_PORT + ", " + PROCESS_PORT + ", " + VIEWER_PORT);

        } catch(IOException e) {
           // An IOException while creating any of the three servers is rethrown as a
           // ModuleLoadException that carries the cause.
           throw new ModuleLoadException("Unable to start RemoteServer", e);
        }
    }

    public void unload(ModuleContext context) {
       // Requires a completed load, since each server field is dereferenced before the base class
       // unloads.
       remoteInstrumentServer.stopServing();
       remoteProcessServer.stopServing();
       remoteViewerServer.stopServing();
       super.unload(context);
    }
}
