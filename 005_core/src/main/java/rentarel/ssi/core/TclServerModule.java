/*
 * Runs a socket server on which each client connection gets its own thread that reads
 * delimiter-terminated commands and evaluates them on the shared default TclThread. Each
 * connection registers itself as a Tcl listener and writes each completion result it receives back
 * to the client, followed by the same delimiter. load must set tclThread before connections
 * arrive, because the Connection constructor uses it. unload stops the server and closes all
 * connections.
 */
package rentarel.ssi.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import rentarel.ssi.core.comm.ConnectionArrayHandler;
import rentarel.ssi.core.comm.SocketConnectionArray;
import rentarel.ssi.core.tcl.TclListener;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.core.tcl.TclThreadEvent;

public class TclServerModule extends Module implements ConnectionArrayHandler {
    public static final String TCL_SERVER = "tcl-server";
    /**
     * Character code 0 terminates both incoming commands and outgoing results unless another
     * delimiter is given.
     */
    private static final int DEFAULT_DELIMITER = 0;

    private final SocketConnectionArray server;
    private TclThread tclThread;
    private final int delimiter;
    /**
     * Guards start and stop, so repeated calls do nothing.
     */
    private boolean started = false;

    public TclServerModule(int port) {
        // Accepts one connection unless a count is given.
        this(port, 1);
    }

    /**
     * Constructor with the port and the maximum possible count of connections
     * @param port socket port
     * @param maxConnections maximum possible count of connections
     */
    public TclServerModule(int port, int maxConnections) {
        this(port, maxConnections, DEFAULT_DELIMITER);
    }

    public TclServerModule(int port, int maxConnections, int delimiter) {
        this(port, maxConnections, delimiter, TCL_SERVER);
    }

    public TclServerModule(int port, int maxConnections, int delimiter, String name) {
        super(name);
        this.server = new SocketConnectionArray(this, port, maxConnections);
        this.delimiter = delimiter;
    }
    
    public void load(ModuleContext context){
        super.load(context);
        // Assigned before start, so connection threads created afterwards always find a thread to
        // evaluate on.
        tclThread = TclThread.getDefaultInstance();
        start();
    }

    public void unload(ModuleContext context){
        stop();
        server.closeAllConnections();
        super.unload(context);
    }

    /**
     * Method to start the server
     */
    public void start() {
        // Start only once
        if (started) {
            return;
        }
        
        // started becomes true only after server.start succeeds. A failure is only reported to
        // Status, so a later start can retry.
        try {
            server.start();
            started = true;
            Status.dispatchMessage("Service started on port " + server.getPort(), getClass().getName());
        } catch (IOException e) {
            Status.dispatchMessage("Unable to start service: " + e.getMessage(), getClass().getName());
        }
    }

    /**
     * Method to stop the server
     */
    public void stop() {
        if (started) {
            server.stop();
            started = false;
        }
    }

    /**
     * If either stream cannot be obtained, the connection is closed at once and no thread is
     * started.
     */
    public void connectionCreated(int id) {
        try {
            new Connection(id, server.getInputStream(id), server.getOutputStream(id)).start();
        } catch (IOException e) {
            server.closeConnection(id);
        }
    }

    private class Connection extends Thread implements TclListener {
        private final int id;
        private final String name;
        private final InputStreamReader in;
        private final OutputStreamWriter out;
        /**
         * Reused for every command. readLine empties it before reading.
         */
        private final StringBuffer buffer = new StringBuffer(100);

        public Connection(int id, InputStream in, OutputStream out) {
            super("TclServerModule Client");
            this.id = id;
            this.in = new InputStreamReader(in);
            this.out = new OutputStreamWriter(out);
            this.name = "[Client " + id + "]";
            Status.dispatchMessage(name + " connected on port " + server.getPort());
            // Registered in the constructor, before the thread starts, so results of the first
            // command are not missed. close removes the registration.
            tclThread.addTclListener(this, this);
        }

        public void close() {
            tclThread.removeTclListener(this, this);
            server.closeConnection(id);
            Status.dispatchMessage(this + " disconnected");
        }

        public void run() {
            try {
                // The loop ends only when readLine throws, including at end of stream, and any
                // IOException closes the connection.
                while (true) {
                    String line = readLine();
                    Status.dispatchMessage(this + " " + line);
                    tclThread.eval(line, this);
                }
            } catch (IOException e) {
                close();
            }
        }

        private String readLine() throws IOException {
            buffer.delete(0, buffer.length());
            while (true) {
                // Reads one character code at a time. -1 means the client closed the stream. With
                // delimiter 0, the input "set x 1" followed by code 0 returns "set x 1".
                int c = in.read();
                if (c == -1) {
                    throw new IOException("connection closed");
                } else if (c == delimiter) {
                    return buffer.toString();
                } else {
                    buffer.append((char) c);
                }
            }
        }

        private void writeLine(String s) throws IOException {
            // An empty result is answered too, with the delimiter alone, so the client is not left
            // waiting.
            out.write(s);
            out.write(delimiter);
            out.flush();
        }

        public void eventProcessing(TclThreadEvent event, Object userData) {
        }

        /**
         * Errors are wrapped as "Error = {message}", and other results are sent unchanged.
         */
        public void eventCompleted(TclThreadEvent event, Object userData) {
            String result;
            // completion code 1 marks a TCL error
            if (event.getCompletionCode() == TclThreadEvent.ERROR) {
                result = "Error = {" + event.getResultString() + "}";
            } else {
                result = event.getResultString();
            }
            try {
                // A write failure is ignored here because the reader thread will hit the broken
                // connection and close it.
                writeLine(result);
            } catch (IOException e) {
                // leave it up the connection's thread to close the connection
            }
        }

        public String toString() {
            return name;
        }
    }
}
