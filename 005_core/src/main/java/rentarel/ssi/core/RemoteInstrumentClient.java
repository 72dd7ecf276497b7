/*
 * Client for the "RemoteControl" connection built on TclDataClient. It adds status listeners that
 * receive "Connected" or "Disconnected" when connectToServer or disconnectFromServer changes the
 * connection. Both calls do nothing if the connection is already in the requested state.
 */
package rentarel.ssi.core;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.EventListener;

import rentarel.ssi.core.comm.TclDataClient;
import rentarel.ssi.core.util.ListenerList;

public class RemoteInstrumentClient extends TclDataClient
{
  private final ListenerList listeners = new ListenerList();

  public void addStatusListener(RemoteStatusListener listener)
  {
    listeners.add(listener);
  }

  public void removeStatusListener(RemoteStatusListener listener)
  {
    listeners.remove(listener);
  }

  protected void fireStatusChanged(String status)
  {
    EventListener[] listenerList = listeners.getListenerList();
    for (int i = 0; i < listenerList.length; i++)
    {
      // Only entries that are RemoteStatusListener instances are notified.
      if (listenerList[i] instanceof RemoteStatusListener)
      {
        ((RemoteStatusListener)listenerList[i]).statusChanged(status);
      }
    }
  }
	
  public RemoteInstrumentClient(InetAddress serverAddress, int serverPort)
  {
    super("RemoteControl", serverAddress, serverPort);
  }

  public RemoteInstrumentClient(String serverName, int serverPort) throws UnknownHostException
  {
    super("RemoteControl", serverName, serverPort);
  }

  public void connectToServer()
  {
    if (!isConnected())
    {
      start();
      fireStatusChanged("Connected");
    }
  }
  public void disconnectFromServer() throws IOException
  {
    if (isConnected())
    {
      setAutoConnect(false); // else the client thread connects again at once
      disconnect();
      fireStatusChanged("Disconnected");
    }
  }

}
