/*
 * Implements the DataClient connection hooks over one TCP socket: doConnect opens a socket to the
 * stored address and port and wraps its streams in a TextReader and TextWriter, doRead returns one
 * text line per call, and doWrite sends a packet's string form. Any read failure closes the
 * socket, so doIsConnected then reports false.
 */
package rentarel.ssi.core.comm;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * A TCP/IP client that connects to a server, and reads from and writes to that
 * server using port-based communication.
 */
public class SocketDataClient extends DataClient
{
    private InetAddress addr;
    private int port;
    private Socket socket = null;
    protected TextReader in = null;
    private TextWriter out = null;

    public SocketDataClient(String name, InetAddress addr, int port) {
        super(name);
        this.addr = addr;
        this.port = port;
        }

    public SocketDataClient(String name, String host, int port)
        throws UnknownHostException
    {
        this(name, InetAddress.getByName(host), port);
        }

    protected boolean doIsConnected() {
        return socket != null && !socket.isClosed() && socket.isConnected();
        }

    protected void doConnect()
        throws IOException
    {
        socket = new Socket(addr, port);
        in = new TextReader(socket.getInputStream());
        out = new TextWriter(socket.getOutputStream());
        }

    protected void doDisconnect()
        throws IOException
    {
        socket.close();
        }

    protected Object doRead()
        throws IOException
    {
        try {
            String line = in.readLine();
            // A null line means the peer ended the stream; it is turned into an IOException so the
            // socket is closed below.
            if(line == null) throw new IOException("Socket closed by peer");
            return line;
            }
        catch(IOException e) {
            try {socket.close();} catch(IOException e1) {}
            throw e;
            }
        }

    protected void doWrite(Object pkt)
        throws IOException
    {
        // A null packet writes nothing.
        if(pkt != null) out.write(pkt.toString());
        }
    }
