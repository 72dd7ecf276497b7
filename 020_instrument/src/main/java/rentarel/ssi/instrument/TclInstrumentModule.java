/*
 * Builds an instrument module on top of a Tcl server proxy that a subclass creates. load creates
 * an in-memory pipe and wraps its reading end in a text panel inside the "Instrument Server" view.
 * It then calls loadImpl, which must set proxy, and attaches a listener that logs when the server
 * terminates. visualizeImpl runs after load, because it relies on proxy and serverView. It adds a
 * failure dialog, registers the server view and an optional socket output view, and listens on the
 * proxy's streams for command failures and server state messages.
 */
package rentarel.ssi.instrument;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

import rentarel.ssi.core.ModuleContext;
import rentarel.ssi.core.Status;
import rentarel.ssi.core.Visualization;
import rentarel.ssi.core.comm.TclServerProxy;
import rentarel.ssi.core.comm.TclStreamAdapter;
import rentarel.ssi.core.comm.TclStreamEvent;
import rentarel.ssi.core.swing.DropButtonFactory;
import rentarel.ssi.core.swing.JTextStreamPanel;
import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.tcl.KeyNotFoundException;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.core.util.Configuration;
import rentarel.ssi.instrument.swing.InstrServerOutputDocument;
import rentarel.ssi.instrument.swing.JSocketStreamPanel;

/**
 * An {@link InstrumentModule} backed by a Tcl instrument server that is reached
 * through an {@link InstrServerProxy}.
 * 
 * @see InstrServerProxy
 */
public abstract class TclInstrumentModule extends InstrumentModule {

  private static final Logger LOGGER = Logger
      .getLogger(TclInstrumentModule.class);

  /**
   * A type-safe enumeration for the type of instrument server.
   * 
   */
  protected static class ServerType {
    private final String name;

    public ServerType(String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  /**
   * Represents a standalone instrument server.
   */
  protected static final ServerType STANDALONE = new ServerType("Standalone");

  /**
   * Represents a transient instrument server; its output view is registered
   * with the application.
   */
  protected static final ServerType TRANSIENT = new ServerType("Transient");

  /**
   * Stays null until the subclass's loadImpl assigns it; every later step of load and
   * visualizeImpl dereferences it.
   */
  protected InstrServerProxy proxy = null;

  /**
   * Reading end of the pipe, consumed by the text panel in the server view.
   */
  private InputStream instrInputStream;
  /**
   * Writing end connected to instrInputStream, so bytes written here show up in the server view;
   * stays null if connecting the pipe fails.
   */
  private OutputStream instrOutputStream;

  private JView serverView;

  protected TclThread tclThread;

  /**
   * Set from the -instrumentsocketoutputview command-line switch; when true, visualizeImpl adds a
   * view of the proxy's socket stream.
   */
  private boolean socketOutput = false;

  /**
   * @return the instrument server port from the module configuration.
   */
  protected int getServerPort() {
    Configuration c = Configuration.fromFile("InstrumentModule.configuration");
    // 8050 is passed as the default value for the InstrumentServerPort key.
    return c.getInt("InstrumentServerPort", 8050);
  }

  /**
   * Called once within {@link #load(ModuleContext)} to initialize this
   * {@link TclInstrumentModule} and any associated components. It must set
   * the proxy.
   */
  protected abstract void loadImpl(ModuleContext context);

  public TclServerProxy getProxy() {
    return proxy;
  }

  /**
   * Subclasses may return STANDALONE; only TRANSIENT causes serverView to be registered in
   * visualizeImpl.
   */
  protected ServerType getServerType() {
    return TRANSIENT;
  }

  protected OutputStream getInstrOutputStream() {
    return instrOutputStream;
  }

  protected TclInstrumentModule(String name) {
    super(name);
  }

  /**
   * Sets up the view of the instrument server output and delegates to
   * {@link #loadImpl(ModuleContext)} to start the instrument server.
   */
  public final void load(ModuleContext context) {
    tclThread = TclThread.getDefaultInstance();

    instrInputStream = new PipedInputStream();
    instrOutputStream = null;
    try {
      // If the connection throws, the stack trace is printed and getInstrOutputStream later
      // returns null.
      instrOutputStream = new PipedOutputStream(
          (PipedInputStream) instrInputStream);
    } catch (IOException e) {
      e.printStackTrace();
    }

    // view of the instrument server output
    JTextStreamPanel tsv = new JTextStreamPanel(instrInputStream,
        new InstrServerOutputDocument(), true, 20000);

    serverView = new JView("Instrument Server");
    serverView.setIcon(new ImageIcon(getClass().getResource(
        "/images/Messages16.gif")));
    serverView.add(tsv);
    serverView.setToolBar(DropButtonFactory
        .createAction(tsv.createDefaultPopupMenu()));

    socketOutput = parseCommandLine(context.getCommandLine())
        .isSwitched("-instrumentsocketoutputview");

    // Runs after the pipe and view exist, so the subclass can already use getInstrOutputStream
    // while starting the server.
    loadImpl(context);
    // Only checked when assertions are enabled; otherwise a missing proxy surfaces as a
    // NullPointerException on the next line.
    assert proxy != null;

    proxy.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        if (proxy.getState() == TclServerProxy.TERMINATED) {
          LOGGER.warn("Instrument server has failed.  The application must be restarted.");
        }
      }
    });

    // The listener above reports only later changes, so a server that already terminated inside
    // loadImpl is caught by this direct check.
    if (proxy.getState() == TclServerProxy.TERMINATED) {
      LOGGER
          .warn("Instrument server has failed.  The application must be restarted.  It is possible that the instrument server is already in use.");
    }

    // Called last, so the base class loads with a proxy that is fully set up.
    super.load(context);
  }

  /**
   * Registers the instrument server views and the listeners for server
   * failures, command errors and server state.
   */
  protected void visualizeImpl(final Visualization visualization) {
    super.visualizeImpl(visualization);

    proxy.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        if (proxy.getState() == TclServerProxy.TERMINATED) {
          JOptionPane
              .showMessageDialog(
                  visualization.getParentFrame(),
                  "Instrument server has failed.  The application must be restarted.",
                  "Failure", JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    // Reference comparison is sufficient because server types are the shared STANDALONE and
    // TRANSIENT constants.
    if (getServerType() == TRANSIENT) {
      visualization.registerView(serverView);
    }
    if (socketOutput) {
      JSocketStreamPanel s = new JSocketStreamPanel(proxy
          .createTclStreamBroadcaster());
      JView view = new JView("Instrument socket output");
      view.add(s);
      visualization.registerView(view);
    }
    // For each executed command, a Result of "Failure" forwards ErrorMessage to the status bar. A
    // result lacking either key is only logged.
    proxy.addTclStreamListener(new TclStreamAdapter() {
      public void executed(TclStreamEvent event) {
        TclParams result = event.getResult();
        try {
          if (result.getString("Result").equals("Failure")) {
            Status.dispatchMessage(result.getString("ErrorMessage"), "Error");
          }
        } catch (KeyNotFoundException e) {
          LOGGER.warn("Instrument command finished return string is illegal", e);
        }
      }
    });
    // Receives only strings whose command is ServerState. Any state other than Listening copies
    // the Message text into the instrument's substate.
    proxy.addTclStreamListener("ServerState", new TclStreamAdapter() {
      public void tclStringReceived(TclStreamEvent event) {
        try {
          TclParams params = event.getTclString();
          assert params.getCommand().equals("ServerState");
          if (!params.getString("State").equals("Listening")) {
            instrument.setSubState(params.getString("Message"));
          }
        } catch (KeyNotFoundException e) {
          e.printStackTrace();
        }
      }
    });
  }
}
