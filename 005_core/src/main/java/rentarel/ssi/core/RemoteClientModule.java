/*
 * Registers a module named "RemoteClient" and logs its version on construction. When visualized,
 * it creates a RemoteClientControl view and registers it with the visualization. load only defers
 * to RemoteModule.
 */
package rentarel.ssi.core;

import org.apache.log4j.Logger;

import rentarel.ssi.core.tcl.TclThread;

public class RemoteClientModule extends RemoteModule implements Visual {

    private RemoteClientControl clientView;
    
    private TclThread tclThread;

	public RemoteClientModule() {
		super( "RemoteClient");
		Logger.getLogger(RemoteClientModule.class).info( "RemoteClient v1.0");
		
	}
	
    public void visualize( Visualization visualization ) {
    	// Each call creates a new view and replaces the one held in clientView.
    	clientView = new RemoteClientControl( "Remote Client Control");
        visualization.registerView( clientView );
	}	

	@Override
	public void load( ModuleContext context ) {
		super.load( context);
	}
}
