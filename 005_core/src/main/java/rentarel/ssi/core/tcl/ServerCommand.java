/*
 * Gives asynchronous Tcl commands a client socket to a server, and can launch the server process
 * itself. Subclasses call one of the connect overloads before using getInputStream or
 * getOutputStream, and call disconnect when done. Each connect returns at once if a live socket
 * already exists. The overload that takes a command array handles a failed first attempt: it stops
 * any process this instance launched earlier, runs the command, and retries with growing pauses.
 * Gobbler threads copy the launched process's stdout and stderr to the streams given at
 * construction. The address, port and command fields are only stored here for subclasses; the
 * connect methods take their values as arguments.
 */
package rentarel.ssi.core.tcl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import rentarel.ssi.core.comm.StreamGobbler;

import tcl.lang.Interp;
import tcl.lang.TclException;

/**
 * Asynchronous command that talks to a server over a socket, starting the
 * server process when it cannot be reached.
 */
public abstract class ServerCommand extends AsyncCommand {
  
  /**
   * Destinations for the launched server's output and error text; the no-argument constructor uses
   * System.out and System.err.
   */
  private final OutputStream out, err;

  private String[] cmdArray = null;

  private InetAddress addr = null;
  /**
   * Stays -1 until setServerPort is called.
   */
  private int port = -1;

  /**
   * The process started by startServer, or null; stopServer ends and clears it, so an instance
   * tracks at most one process.
   */
  private Process process = null;
  private Socket socket;

  public ServerCommand(OutputStream out,OutputStream err) {
    this.out = out;
    this.err = err;
  }

  public ServerCommand() {
    this(System.out,System.err);
  }

  /**
   * Socket.isConnected stays true after close, so isClosed is checked too; a null socket means
   * never connected or already disconnected.
   */
  protected final boolean isConnected() {
    return socket != null && socket.isConnected() && ! socket.isClosed();
  }

  protected String[] getServerCommand() {
    return cmdArray;
  }
  protected void setServerCommand(String[] cmdArray) {
    this.cmdArray = cmdArray;
  }
  protected int getServerPort() {
    return port;
  }
  protected void setServerAddress(InetAddress addr) {
    this.addr = addr;
  }
  protected InetAddress getServerAddress() {
    return addr;
  }
  protected void setServerPort(int port) {
    this.port = port;
  }


  protected final void connect(final Interp interp,int port) throws TclException {
    connect(interp,getLocalhost(interp),port);
  }


  protected final void connect(final Interp interp,InetAddress address,int port) throws TclException {
    if (isConnected()) return;

    // A null address is rejected before any socket is created.
    if (address == null)
      throw new TclException(interp,"test");

    try {
      socket = createConnectedSocket(new InetSocketAddress(address,port));
    } catch (IOException e) {
      throw new TclException(interp,"Unable to connect to port " + port + ": " + e.getMessage());
    }
  }


  protected final void connect(final Interp interp,final String[] command,int port) throws TclException {
    if (isConnected()) return;

    // The launching overload always targets the local host, whatever address was stored with
    // setServerAddress.
    InetAddress address = getLocalhost(interp);

    try {
      socket = createConnectedSocket(new InetSocketAddress(address,port));
    } catch (IOException e) {
      // then it actually might not be running, restart it and retry 4 times
      stopServer(command);
      // Reached only after the first attempt fails; the earlier process was stopped just before,
      // so only this new process is tracked.
      startServer(interp,command);
      for(int ind=0;true;) {
        // try waiting
        try {
          // Pauses grow by one second per attempt (500, 1500, 2500, 3500 ms), about 8 s of waiting
          // in all before the fourth failure throws.
          Thread.sleep(ind*1000+500);
        } catch (InterruptedException ignore) {}
        
        try {
          socket = createConnectedSocket(new InetSocketAddress(address,port));
          break;
        } catch (IOException e1) {
          // The counter moves only on failure; the fourth failed retry turns into a TclException
          // carrying the last IOException's message.
          if (++ind == 4)
            throw new TclException(interp,"Unable to connect to port " + port + ": " + e1.getMessage());
        }
      }
    }
  }

  private Socket createConnectedSocket(SocketAddress remoteAddr) throws IOException {
    Socket result = new Socket();
    // The 3000 ms connect timeout makes an unreachable port fail within three seconds per attempt
    // instead of blocking.
    result.connect(remoteAddr,3000);
    return result;
  }

  protected void disconnect() {
    if (isConnected()) {
      try {
        socket.close();
        // Clearing the field lets a later connect create a fresh socket.
        socket = null;
      } catch (IOException ignore) {}
    }
  }


  /**
   * Read timeout in milliseconds; it is silently skipped when not connected, so call it after
   * connect.
   */
  protected void setTimeout(int timeout) throws IOException {
    if (isConnected())
      socket.setSoTimeout(timeout);
  }


  protected OutputStream getOutputStream(Interp interp) throws TclException {
    if (! isConnected())
      throw new TclException(interp,"Socket is closed");

    try {
      return socket.getOutputStream();
    } catch (IOException e) {
      throw new TclException(interp,"Unable to get output stream: " + e.getMessage());
    }
  }


  protected InputStream getInputStream(Interp interp) throws TclException {
    if (! isConnected())
      throw new TclException(interp,"Socket is closed");

    try {
      return socket.getInputStream();
    } catch (IOException e) {
      throw new TclException(interp,"Unable to get input stream: " + e.getMessage());
    }
  }


  private InetAddress getLocalhost(Interp interp) throws TclException {
    try {
      // Resolves the machine's own host name, which is not necessarily the loopback address.
      return InetAddress.getLocalHost();
    } catch (UnknownHostException e) {
      throw new TclException(interp,"Unable to find localhost: " + e.getMessage());
    }
  }


  private void startServer(Interp interp,String[] command) throws TclException {
    try {
      process = Runtime.getRuntime().exec(command);

      // the process's error and output streams have to be consumed,
      // otherwise the process can block on full pipes
      StreamGobbler errGobbler = new StreamGobbler(process.getErrorStream(),err,"Error > ");
      StreamGobbler outGobbler = new StreamGobbler(process.getInputStream(),out,"Output> ");
      // start their threads
      errGobbler.start();
      outGobbler.start();
    } catch (IOException e) {
      throw new TclException(interp,"Error starting the server: " + e.getMessage());
    } catch (SecurityException e) {
      throw new TclException(interp,"Error starting the server: " + e.getMessage());
    }
  }

  /**
   * Returns the process's exit code, or -1 when no process was tracked or the wait was
   * interrupted.
   */
  private int stopServer(String[] command) {
    if (process == null)
      return -1;

    int value = -1;
    try {
      // exitValue throws IllegalThreadStateException while the process is still running, which
      // selects the destroy-and-wait branch.
      value = process.exitValue();

    } catch (IllegalThreadStateException e) {
      System.err.println("Forcibly ending the lingering server process: " + command[0]);
      process.destroy();
      try {
        // Waiting after destroy lets the exit code be returned; an interrupt leaves value at -1.
        value = process.waitFor();
      } catch (InterruptedException ignore) {}
    }
    process = null;
    return value;
  }
}
