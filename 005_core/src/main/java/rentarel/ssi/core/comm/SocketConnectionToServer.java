package rentarel.ssi.core.comm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * An instance of SocketConnectionToServer encapsulates a socket connection to
 * a server.  The connect method is used to establish the connection.
 * The OutputStream and InputStream of the socket can then be obtained for
 * I/O to/from the server.  The disconnect method is used to close the
 * connection.  Unlike some other socket-within-Java implementations,
 * it is permissible to call connect multiple times with no intervening calls
 * to disconnect.
 *
 * <p>This class is designed to handle cases where
 * the client must first spawn a server process.  The client is configured with
 * the command to execute to spawn the server process and the dir in which
 * to execute the command.  When the client calls the connect method,
 * and the connect fails due to an exception, connect will use Runtime.exec
 * to execute the spawn command, pipe outputs of the spawned process to
 * the client, and repeatedly attempt to connect to the spawned process
 * until it succeeds.
 */

public class SocketConnectionToServer
{
    private final File parentDir;
    private final String[] cmdArray;
    private final OutputStream out;
    private final OutputStream err;
    private final String label;
    private InetAddress serverAddr = null;
    private final int serverPort;
    private Socket socket = null;

    /**
     * Create a connection to a local server process.  The local server process
     * may be spawned locally as a child process or running locally as a
     * standalone process.
     * @param cmdArray String array containing command to spawn server
     * @param serverPort server port
     * @param out stdout of spawning process is directed here
     * @param err stderr of spawning process is directed here
     * @param label label prepended to lines stdout and stderr lines
     */
    public SocketConnectionToServer(String cmdArray[], int serverPort,
                                    OutputStream out, OutputStream err,
                                    String label)
    {
        this.cmdArray = cmdArray;
        this.serverPort = serverPort;
        this.out = out;
        this.err = err;
        this.label = label;
        parentDir = new File(".");
    }

    /**
     * Create a connection to a local server process.  The local server process
     * may be spawned locally as a child process or running locally as a
     * standalone process.
     * @param cmdArray String array containing command to spawn server
     * @param parentDir directory in which command is invoked
     * @param serverPort server port
     * @param out stdout of spawning process is directed here
     * @param err stderr of spawning process is directed here
     * @param label label prepended to lines stdout and stderr lines
     */
    public SocketConnectionToServer(String cmdArray[], File parentDir,
                                    int serverPort, OutputStream out,
                                    OutputStream err, String label)
    {
        this.cmdArray = cmdArray;
        this.parentDir = parentDir;
        this.serverPort = serverPort;
        this.out = out;
        this.err = err;
        this.label = label;
    }

    /**
     * Create a connection to a server process running locally as standalone
     * process.
     * @param serverPort server port
     * @throws UnknownHostException
     */
    public SocketConnectionToServer(int serverPort)
        throws UnknownHostException
    {
        this.serverPort = serverPort;
        serverAddr = InetAddress.getLocalHost();
        cmdArray = null;
        out = null;
        err = null;
        label = null;
        parentDir = new File(".");
    }

    /**
     * Create a connection to a server process running locally, remotely,
     * or potentially either.
     * @param serverAddr address of host running server process
     * @param serverPort server port
     */
    public SocketConnectionToServer(InetAddress serverAddr, int serverPort)
    {
        this.serverAddr = serverAddr;
        this.serverPort = serverPort;
        cmdArray = null;
        out = null;
        err = null;
        label = null;
        parentDir = new File(".");
    }

    /**
     * Connect to server.  If an existing connection exists and appears
     * to be open (as far as we know), return immediately without reaction.  If
     * the initial attempt to connect fails as indicated by an exception, and
     * a spawn command has been provided to the client, the spawn command
     * is then used to spawn the server process.  The client then repeatedly
     * attempts to connect to the server until the connection succeeds or the
     * allowed number of attempts is used up.<p>
     *
     * @throws UnknownHostException
     * @throws IOException
     */
    public void connect()
        throws IOException
    {

        // If already connected, return quietly

        if(socket != null && !socket.isClosed()) return;

        // If connection attempt subsequently uses Runtime.exec to spawn a local
        // process that the client will connect to, then the host parameter of
        // connection becomes localhost and can be ignored.

        if(cmdArray != null && serverAddr == null)
            serverAddr = InetAddress.getLocalHost();

        assert(serverAddr != null);

        try {
            socket = new Socket(serverAddr, serverPort);
            return;
            }
        catch(IOException ex)
            {
            // If an exception is thrown, and we don't have a spawn command,
            // then allow exception to propagate.

            if(cmdArray == null || cmdArray.length == 0) throw ex;

            Runtime runtime = Runtime.getRuntime();

            // Launch server process using provided spawn command.
            // If process cannot be launched, throw exception with that error
            // message.

            Process process = null;
            try {
                process = runtime.exec(cmdArray, null, parentDir);
                }
            catch(IOException exec_ex) {
                throw new IOException("Could not start process " +
                    cmdArray[0] + ": " + exec_ex.getMessage());
                }

            // Connect process stderr and stdout to output streams in client.

            StreamGobbler errGobbler =
                new StreamGobbler(process.getErrorStream(), err, label);
            StreamGobbler outGobbler =
                new StreamGobbler(process.getInputStream(), out, label);
            errGobbler.start();
            outGobbler.start();

            // Now that process is running, attempt to connect to it.
            // Try up to 4 times making a connection to server about to be
            // spawned.  Wait between connection attempts.

            for(int i = 0; i < 4; ++i) {
                try {Thread.sleep(500 + i* 1000);} catch (InterruptedException ex1) {}
                try {
                    socket = new Socket(serverAddr, serverPort);
                    return;
                    }
                catch(IOException ex1) {
                    if(i == 3) {
                        process.destroy();
                        throw ex1;
                        }
                    }
                }
            }
        }

    /**
     * Disconnect from server.  If no connection exists, do nothing.
     * @throws IOException
     */
    public void disconnect()
        throws IOException
    {
        if(socket == null) return;
        try {socket.close();} catch(IOException ex) {socket = null; throw ex;}
        socket = null;
        }

    /**
     * Return input stream for server connection.
     * @return input stream
     * @throws IOException
     */
    public InputStream getInputStream()
        throws IOException
    {
        if(socket == null) throw new IOException("socket is not connected");
        return socket.getInputStream();
        }

    public OutputStream getOutputStream()
        throws IOException
    {
        if(socket == null) throw new IOException("socket is not connected");
        return socket.getOutputStream();
        }

    /**
     * Return Socket for server connection.
     * @return socket
     */
    public Socket getSocket() {return socket;}

    public boolean isClosed() {
        return socket == null ? true : !socket.isConnected();
        }
    }
