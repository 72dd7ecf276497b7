package rentarel.ssi.hardware.camera;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

import rentarel.ssi.core.comm.SocketDataClient;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;
import rentarel.ssi.panicserv.PanicClient;
import rentarel.ssi.panicserv.PanicListener;

/**
 * This class accepts requests from a CameraMan component and sends it to the actual CameraMan via TCP.
 * 
 * It also implements the PanicListener interface. The panicSignaled() method will send an Abort to the 
 * CameraMan. 
 * 
 * After an Emergency Stop has been signaled, sendRequest() and sendMessage() will be disabled until 
 * the Emergency Stop signal has been cleared by a call to panicReset().
 * 
 */
public class CameraManClient extends SocketDataClient implements PanicListener {
  
  /**
   * The name assigned to this software component.
   */
  public static final String CAMERA_MAN_CLIENT = "CameraManClient";
  
  /**
   * The name assigned to this software component.
   */
  public static final String ROBOT_CLIENT = "RobotClient";
  
  /** The lock used to send requests serially. */
  private final Object reqLock = new Object();
  
  /** True if a panic signal has been received. */
  private boolean panicSignaled = false;
  
  /** The lock used for panic notification. */
  private final Object panicLock = new Object();
  
  /**
   * Creates a client for the given address.
   * 
   * @param name the name of this client
   * @param addr the address of the server
   * @param iPort the port of the server
   * @param listenForPanic true to register this client as a panic listener
   */
  public CameraManClient(final String name, final InetAddress addr, final int iPort, final boolean listenForPanic) {
    
    // The server address and port are passed to SocketDataClient unchanged.
    super(name, addr, iPort);
    
    if (listenForPanic) {
      // Only a client registered here receives panicSignaled() and panicReset(). A client built
      // with false keeps sending during an Emergency Stop.
      PanicClient.addPanicListener(this);
    } //end if
    
  } //end constructor
  
  /**
   * Creates a client for the given host name.
   * 
   * @param name the name of this client
   * @param sAddr the host name or address of the server
   * @param iPort the port of the server
   * @param listenForPanic true to register this client as a panic listener
   * @throws UnknownHostException if the host cannot be resolved
   */
  public CameraManClient(
      final String name, final String sAddr, final int iPort, final boolean listenForPanic) throws UnknownHostException {
    
    super(name, sAddr, iPort);
    
    if (listenForPanic) {
      PanicClient.addPanicListener(this);
    } //end if
    
  } //end constructor
  
  /**
   * Sends the HelloServer message to camera man.
   */
  public void sendHelloServer() {
    try {
      final TclParams response = 
        ((TclParams) sendRequest(new TclParams("HelloServer ClientID = 1 Test = 1"), 5000));
      // A false Status only logs a warning. Nothing is thrown, so the caller carries on either
      // way.
      if (!response.getBoolean("Status")) {
        log(Priority.WARN, "Failed to send HelloServer to CameraMan: command was not successful");
      } //end if
    } catch (Exception ex) {
      // Any failure is logged and swallowed here. This includes the Emergency Stop IOException
      // from sendRequest() and a failed parse.
      log(Priority.ERROR, "Failed to send HelloServer to CameraMan", ex);
    } //end catch
  } //end sendHelloServer()
  
  /**
   * Sends a message without waiting for a response, unless an Emergency Stop is active.
   */
  public void sendMessage(final TclParams message) throws IOException {
    // While the flag is set, every message is rejected with IOException until panicReset() clears
    // it.
    synchronized(panicLock) {
      if (panicSignaled) {
        throw new IOException("Software Emergency Stop has been activated");
      } //end if
    } //end synchronized
    
    // reqLock keeps a plain message from being written between a request and its wait for a reply.
    synchronized (reqLock) {
      super.write(message);
    } //end synchronized
  } //end sendMessage()
  
  /**
   * Sends a request and waits for its response, unless an Emergency Stop is active.
   */
  public Object sendRequest(final TclParams message, final long timeout) throws IOException {
    synchronized(panicLock) {
      if (panicSignaled) {
        throw new IOException("Software Emergency Stop has been activated");
      } //end if
    } //end synchronized
    
    synchronized (reqLock) {
        // doRead() always yields TclParams, so this cast holds for every response.
        return (TclParams) super.request(message, timeout);
      } //end synchronized
  } //end sendRequest()
  
  /**
   * Reads an incoming line and parses it into TclParams.
   */
  @Override
  protected Object doRead() throws IOException {
    // Each incoming line is parsed here. A parse failure becomes an IOException that carries the
    // raw line.
    String incoming = (String) super.doRead();
    try {
      return new TclParams(incoming);
    } catch (TclParseException e) {
      throw new IOException("Unable to parse: " + incoming);
    } //end catch
  } //end doRead()
  
  /* (non-Javadoc)
   * @see rentarel.ssi.core.comm.SocketDataClient#doIsResponse(java.lang.Object)
   */
  protected boolean doIsResponse(final Object msg) {
    // Every incoming message is treated as a response; none is told apart here.
    return true;
  } //end doIsResponse()

  /* (non-Javadoc)
   * @see rentarel.ssi.panicserv.PanicListener#panicSignaled()
   */
  public void panicSignaled() {
    // The flag is set before the abort attempts, whether or not any of them succeeds, so a
    // command sent while the Abort goes out is refused and does not follow it.
    synchronized(panicLock) {
      panicSignaled = true;
    } //end synchronized
    boolean success = false;
    // The loop makes at most 5 attempts and stops at the first successful write. The logged try
    // number starts at 0.
    for (int tries = 0; tries < 5 && !success; tries++) {
      try {
        // Abort skips both reqLock and the panic check, so it goes out even while a request is
        // waiting for its reply.
        super.write(new TclParams("Abort"));
        success = true;
      } catch (IOException e) {
        Logger.getLogger(CameraManClient.class).warn("Unable to send abort on try #" + tries, e);
      } catch (TclParseException e) {
        assert false; //This should never happen since the string is valid
      } //end catch
    } //end for
  } //end panicSignaled()
  
  /* (non-Javadoc)
   * @see rentarel.ssi.panicserv.PanicListener#panicReset()
   */
  public void panicReset() {
    synchronized(panicLock) {
      // Reset only re-enables sending; nothing is sent to CameraMan.
      panicSignaled = false;
    } //end synchronized
  } //end panicReset()
  
} //end class CameraManClient
