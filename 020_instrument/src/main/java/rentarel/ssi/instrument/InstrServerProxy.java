/*
 * Starts or connects to an instrument server over a local TCP socket and turns its Tcl-style text
 * messages into blocking command calls. The static factories do one of four things: launch the
 * server process and wait until it reports it is listening, connect to a server that is already
 * running, follow a port redirect, or return an offline stub. Once setIsClient has installed its
 * client stub, the factories that check singleton return that stub instead. The connected
 * implementation sends each command through an InstrSimSniffer. It then waits on its own monitor
 * until a listener for the finished message stores the reply and calls completed. The shared state
 * (IN_USE, AVAILABLE, ABORTED, TERMINATED) serializes commands: callers queue while IN_USE and are
 * woken by notifyAll.
 */
package rentarel.ssi.instrument;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import rentarel.ssi.core.Status;
import rentarel.ssi.core.comm.AsyncServerSocket;
import rentarel.ssi.core.comm.AsyncSocket;
import rentarel.ssi.core.comm.AsyncSocketHandler;
import rentarel.ssi.core.comm.StreamGobbler;
import rentarel.ssi.core.comm.TclServerProxy;
import rentarel.ssi.core.comm.TclStreamAdapter;
import rentarel.ssi.core.comm.TclStreamEvent;
import rentarel.ssi.core.comm.TeeStreamFactory;
import rentarel.ssi.core.tcl.KeyNotFoundException;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;
import rentarel.ssi.core.util.Configuration;

/**
 * This class acts as a facade for communicating with an instrument server.
 */
public abstract class InstrServerProxy extends TclServerProxy {

    private static final Logger LOGGER =
            Logger.getLogger(InstrServerProxy.class);

    /**
     * Set only by setIsClient. While it is non-null, createVolatile, createStandalone and
     * createStandaloneReconnect return it instead of building a new proxy.
     */
    private static InstrServerProxy singleton = null;

    /**
     * Installs a stub for a process that acts only as a client. The stub reports itself online,
     * has no working directory and ignores state changes and incoming data, while every
     * command-sending method throws IllegalStateException. With assertions on, the assert allows
     * only one call.
     */
    public static InstrServerProxy setIsClient() {
        assert singleton == null;
        singleton = new InstrServerProxy() {
            public File getCwd() {
                return null;
            }

            public boolean isOffline() {
                return false;
            }

            void snifferSetState(State state) {
            }

            protected void socketDataReadyImpl(AsyncSocket socket,
                                               String data) {
            }

            public void resetAbort() {
                throw new IllegalStateException();
            }

            public TclParams abort() {
                throw new IllegalStateException();
            }

            protected TclParams executeImpl(TclParams params) {
                throw new IllegalStateException();
            }

            public String sendImmediately(String str) {
                throw new IllegalStateException();
            }

            public TclParams sendImmediately(TclParams params) {
                throw new IllegalStateException();
            }
        };
        return singleton;
    }

    /**
     * Starts the instrument server process and connects to it.
     *
     * @param instrServerPath Path to executable.
     * @param port            Port of instrument server process.
     * @param inStream        Stream receiving the server output, may be null.
     */
    public static InstrServerProxy createVolatile(
            String finishedCommand, String instrServerPath, int port,
            OutputStream inStream) throws IOException {
        // Delegates with startStarted true, so the call blocks until the server reports it is
        // listening or 15 seconds pass.
        return createVolatile(finishedCommand, instrServerPath, port, inStream,
                              true);
    }

    /**
     * Starts the instrument server process and connects to it.
     *
     * @param instrServerPath Path to executable.
     * @param port            Port of instrument server process.
     * @param inStream        Stream receiving the server output, may be null.
     * @param startStarted    If false, the proxy is marked available right
     *                        away instead of waiting for the server.
     */

    public static InstrServerProxy createVolatile(
            String finishedCommand, String instrServerPath, int port,
            OutputStream inStream, boolean startStarted) throws IOException {
        // Delegates without a separate shell, so the server output is pumped into this process.
        return createVolatile(finishedCommand, instrServerPath, port, inStream,
                              startStarted, false);
    }

    public static InstrServerProxy createVolatile(
            String finishedCommand, String instrServerPath, int port,
            OutputStream inStream, boolean startStarted, boolean separateShell)
            throws IOException {

        // A client stub set earlier wins, and no process is started.
        if (singleton != null)
            return singleton;

        //
        // Start up the server
        //
        final File instrServerExe = new File(instrServerPath);
        final String strCfgAbsDir = System.getProperty("config.dir");
        String strCmd[] = {instrServerExe.getAbsolutePath(),
                           "-p", Integer.toString(port),
                           "-log", System.getProperty("log.dir"),
                           "-nowait"};

        // The separate shell relies on cmd's start command, so the flag is kept only when os.name
        // contains Windows and is forced false everywhere else.
        String strOS = System.getProperty("os.name");
        if (separateShell && strOS.indexOf("Windows") != -1) {
            separateShell = true;
        } else {
            separateShell = false;
        }

        if (separateShell) {
            // cmd /c start opens the server in its own console titled Instrument Console. The
            // executable and log paths are quoted so that spaces survive, and the whole start line
            // goes to cmd as one argument.
            String strNewCmd[] = {
                "cmd",
                "/c",
                "start \"Instrument Console\" \"" +
                instrServerExe.getAbsolutePath() + "\" -p " +
                        Integer.toString(port) + " -log \"" +
                        System.getProperty("log.dir") + "\" -nowait"};
            strCmd = strNewCmd;
        }

        // The working directory is config.dir, and a null environment makes the child inherit this
        // process's environment.
        final Process process =
                Runtime.getRuntime().exec(strCmd, null, new File(strCfgAbsDir));

        //
        // Make sure it really started up
        //
        try {
            // exitValue throws IllegalThreadStateException while the process is still running, so
            // a normal return means the process already exited and startup failed.
            process.exitValue();
            throw new IOException(
                    "Unable to create instrument server process");
        } catch (IllegalThreadStateException e) {
            //
            // Good, still running.
            //
        }

        // In a separate console the server writes to its own window, so no output is pumped here.
        if (!separateShell) {
            //
            // Gobbler for stdout/err
            //
            TeeStreamFactory teeFactory =
                    new TeeStreamFactory(process.getInputStream(),
                                         "Instrument Server Output");
            new StreamGobbler(process.getErrorStream(), System.err).start();

            //
            // Hook up the instrument server messages to stdout
            //
            if (System.getProperty("server.output") != null) {
                StreamGobbler gobbler =
                        new StreamGobbler(teeFactory.createTeeStream(),
                                          System.out);
                gobbler.start();
            }

            //
            // Hook up the instrument server messages to the main application
            //
            if (inStream != null) {
                StreamGobbler mainGobbler =
                        new StreamGobbler(teeFactory.createTeeStream(),
                                          inStream);
                mainGobbler.start();
            }

            //
            // Start up the pump
            //
            teeFactory.startReading();
        }

        //
        // The local address
        //
        InetAddress address = InetAddress.getByName("127.0.0.1");

        //
        // Create our proxy and optionally mark ourselves as available in that
        // we/instr server is initialized and ready for any command.
        //
        InstrServerProxyImpl isp;
        try {
            // The process is destroyed if the connection fails, so a failed call does not leave
            // the server running.
            isp = new InstrServerProxyImpl(finishedCommand, port, address);
        } catch (IOException e) {
            process.destroy();
            throw e;
        }
        // With startStarted false the ServerState handshake is skipped: the state is already
        // AVAILABLE, so the wait below returns at once.
        if (!startStarted) {
            isp.setState(AVAILABLE);
        }

        //
        // Wait for the server to leave the IN_USE state.  Give up after
        // 15 seconds.
        //
        isp.waitForCompletion(15000);
        // Still being IN_USE means neither a ServerState Listening nor a ServerClosed message
        // arrived within 15 seconds. Both AVAILABLE and TERMINATED pass this check.
        if (isp.getState() == IN_USE) {
            process.destroy();
            throw new IOException("Server failed to start");
        }

        return isp;
    }

    public static InstrServerProxy createStandalone(
            String finishedCommand, String instrConfig) throws IOException {
        Configuration config = Configuration.fromFile(instrConfig);
        // Port comes from the configuration file and defaults to 8050.
        return createStandalone(finishedCommand, config.getInt("Port", 8050));
    }

    /**
     * Connects to a server that is already running and marks the proxy available at once, without
     * waiting for a ServerState message.
     */
    public static InstrServerProxy createStandalone(
            String finishedCommand, int port) throws IOException {
        if (singleton != null)
            return singleton;

        //
        // The local address
        //
        InetAddress address = InetAddress.getByName("127.0.0.1");

        InstrServerProxy isp =
                new InstrServerProxyImpl(finishedCommand, port, address);
        isp.setState(AVAILABLE);

        return isp;
    }

    public static InstrServerProxy createStandaloneReconnect(
            String finishedCommand, String instrConfig) throws IOException {
        Configuration config = Configuration.fromFile(instrConfig);
        int port = config.getInt("Port", 8086);
        InetAddress address = InetAddress.getByName("127.0.0.1");
        String host = config.peek("Host");
        if (host != null)
            address = InetAddress.getByName(host);
        return createStandaloneReconnect(finishedCommand, port, address);
    }

    /**
     * First asks the server at port for a redirect port, then opens the real connection there.
     */
    private static InstrServerProxy createStandaloneReconnect(
            String finishedCommand, int port, InetAddress host) throws
            IOException {

        if (singleton != null)
            return singleton;

        int redirectedPort = -1;
        Socket socket = null;
        int retries = 0;
        LOGGER.info("Attempting to connect to instrument server at " +
                            host + " on port " + port);
        String errMsg = null;
        // Makes up to 16 tries with 500 ms pauses between them, which is about 8 seconds of
        // waiting before it gives up.
        while (socket == null && retries < 16) {
            try {
                socket = new Socket(host, port);
                BufferedReader reader =
                        new BufferedReader(
                                new InputStreamReader(socket.getInputStream()));
                String welcome;
                // Reads until the server closes the stream. Each line carries a port between '#'
                // and a NUL, and the last line read wins: a line x#8091 followed by a NUL gives
                // 8091. A line without '#' is parsed from index 0, and one without a NUL makes
                // substring throw, which is caught below as a failed try.
                while ((welcome = reader.readLine()) != null) {
                    int hashIdx = welcome.indexOf('#');
                    int nulIdx = welcome.indexOf('\0');
                    redirectedPort =
                            Integer.parseInt(welcome.substring(hashIdx + 1,
                                                               nulIdx));
                }
                // The probe socket is closed at once. Because the variable stays non-null, it only
                // marks success and ends the loop.
                closeQuietly(socket);
            } catch (UnknownHostException e) {
                assert false;
            } catch (IOException e) {
                errMsg = e.getMessage();
                closeQuietly(socket);
                socket = null;
            } catch (NumberFormatException | StringIndexOutOfBoundsException nfe) {
                errMsg = nfe.getMessage();
                closeQuietly(socket);
                socket = null;
            }
            retries++;
            if (socket == null) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }
        }
        if (socket == null) {
            LOGGER.error("Failed to connect to instrument server: " + errMsg);
            throw new IOException(
                    "Failed to connect to instrument server: " + errMsg);
        }

        // The real connection goes to the redirected port on the same host.
        InstrServerProxy isp =
                new InstrServerProxyImpl(finishedCommand, redirectedPort, host);
        isp.setState(AVAILABLE);

        return isp;
    }


    private static void closeQuietly(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The offline stub reports isOffline as true, and each of its other methods throws
     * UnsupportedOperationException. This factory does not look at singleton.
     */
    public static InstrServerProxy createOffline() {
        return new InstrServerProxyOffline();
    }

    /**
     * Package-private so that InstrSimSniffer can change the state after it handles a command
     * itself.
     */
    abstract void snifferSetState(State state);

    /**
     * Receives each NUL-terminated message read from the socket.
     */
    protected abstract void socketDataReadyImpl(AsyncSocket socket,
                                                String data);

    public abstract File getCwd();

    public abstract boolean isOffline();


    private static class InstrServerProxyOffline extends InstrServerProxy {

        protected TclParams executeImpl(TclParams params) {
            throw new UnsupportedOperationException();
        }

        public TclParams sendImmediately(TclParams params) {
            throw new UnsupportedOperationException();
        }

        public String sendImmediately(String str) {
            throw new UnsupportedOperationException();
        }

        public TclParams abort() {
            throw new UnsupportedOperationException();
        }

        public void resetAbort() {
            throw new UnsupportedOperationException();
        }

        void snifferSetState(State state) {
            throw new UnsupportedOperationException();
        }

        protected void socketDataReadyImpl(AsyncSocket socket,
                                           String data) {
            throw new UnsupportedOperationException();
        }

        public File getCwd() {
            throw new UnsupportedOperationException();
        }

        public boolean isOffline() {
            return true;
        }
    }


    /**
     * The live connection. Commands go out through the sniffer. Replies come back through
     * socketDataReadyImpl, are parsed, and are fired to listeners keyed by command name.
     */
    private static class InstrServerProxyImpl extends InstrServerProxy {

        /**
         * Stays null until a connect attempt in the constructor succeeds.
         */
        private AsyncSocket socket = null;

        // List<TclParams>
        private final List cmdQueue = new LinkedList();

        // Queued commands are simply added to the list.  The active command
        // resides in 'curCmdName'.  Need to track the active command name so
        // that when the done command arrives; we can match the command with
        // whom it is meant for.
        private String curCmdName = null;
        /**
         * The last finished message, or a locally built failure record. executeImpl returns it
         * when no reply arrived, and abort returns it.
         */
        private TclParams result = null;
        /**
         * Updated as soon as a ChangeWorkingDirectory command is sent, before the server answers.
         */
        private File cwd = new File(".");
        private final InstrSimSniffer sniffer;
        /**
         * Name of the server message that reports a finished command; its Command field names the
         * command that finished.
         */
        private final String finishedCommand;


        /**
         * Connect to the instrument server on the specified port.
         */
        private InstrServerProxyImpl(String finishedCommand, final int port,
                                     InetAddress host)
                throws IOException {
            this.finishedCommand = finishedCommand;
            // Starting IN_USE makes waitForCompletion in createVolatile block until ServerState
            // Listening arrives and completed sets AVAILABLE.
            setState(IN_USE);

            //
            // Listen for the server coming up
            //
            addTclStreamListener("ServerState", new TclStreamAdapter() {
                // Runs for each ServerState message. States other than Listening are ignored, and
                // the listener stays registered for them.
                public void tclStringReceived(TclStreamEvent event) {
                    try {
                        TclParams params = event.getTclString();
                        assert params.getCommand().equals("ServerState");
                        String state = params.getString("State");
                        if (state.equals("Listening")) {

                            //
                            // Server is up.  Remove ourselves from the list.
                            // There is no need to listen to this event
                            // anymore.
                            //
                            removeTclStreamListener("ServerState", this);

                            //
                            // Now that the server is ready, we too are ready
                            // for any command.
                            //
                            completed();
                        }
                    } catch (KeyNotFoundException e) {
                        // A ServerState message without a State key is only printed, and the proxy
                        // stays IN_USE.
                        e.printStackTrace();
                    }

                }
            });

            //
            // Listen for the server closing so that we can notify our clients.
            //
            addTclStreamListener("ServerClosed", new TclStreamAdapter() {
                public void tclStringReceived(TclStreamEvent event) {
                    // This event must happen only once
                    removeTclStreamListener("ServerClosed", this);
                    // TERMINATED releases every waiting loop in executeImpl, queue and
                    // waitForCompletion, because they wait only while the state is IN_USE.
                    completed(TERMINATED);
                }
            });

            //
            // Connect to the instrument server.  If connection fails, give it
            // a moment and try again.
            //
            for (int i = 0; i < 5 && socket == null; ++i) {
                // Makes up to 5 tries, 500 ms apart, and stops at the first socket created.
                try {
                    socket =
                            new AsyncSocket(
                                    new AsyncSocketHandler() {
                                        public void socketClosed(
                                                AsyncSocket socket) {
                                            setTerminated(0);
                                        }


                                        public void socketDataReady(
                                                AsyncSocket socket,
                                                String data) {
                                            // Messages are split on the NUL terminator passed
                                            // below, and each one is handed to
                                            // socketDataReadyImpl.
                                            socketDataReadyImpl(socket, data);
                                        }

                                        public boolean socketConnected(
                                                AsyncServerSocket server,
                                                Socket sock) {
                                            // Refuses new connections once the proxy is
                                            // TERMINATED.
                                            return getState() != TERMINATED;
                                        }
                                    },
                                    host, port, '\0' // NULL terminate
                            );
                } catch (IOException e) {
                    LOGGER.warn("Failed to connect to instrument server on " +
                                        "try #" + Integer.toString(i + 1) +
                                        " (port: " + port + ")");
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        LOGGER.warn(e1);
                    }
                }
            }

            sniffer = new InstrSimSniffer(socket, this);

            if (socket == null)
                throw new IOException("Failed to connect to instrument server");

            LOGGER.info("Connected to instrument server via port " + port);
        }


        /**
         * Sends one command and blocks until its finished message arrives, the server terminates,
         * or the proxy is aborted. The method is synchronized, but each wait releases the monitor,
         * which lets other callers enter and queue and lets listener threads call completed.
         */
        public synchronized TclParams executeImpl(TclParams tclParams) {

            // The busy state entered here is exited on both return paths.
            Status.enterBusyState("xtal");
            // Only callers that arrive while a command is running are queued; on an AVAILABLE
            // proxy the command is sent at once.
            if (getState() == IN_USE)
                queue(tclParams);

            //
            // If the instrument is emergency stopped, then stop here
            //
            if (getState() == ABORTED) {
                // After abort the proxy stays ABORTED until resetAbort. Meanwhile every command is
                // answered locally with Result Ignored, and nothing is written to the socket.
                TclParams abortedParams = new TclParams();
                abortedParams.setCommand(finishedCommand);
                abortedParams.putString("Command", tclParams.getCommand());
                abortedParams.putString("Result", "Ignored");
                abortedParams.putString("Error",
                                        "The detector was previously " +
                                                "emergency stopped");
                Status.exitBusyState("xtal");
                return abortedParams;
            }

            String statusMessage = InstrServerUtils.getStatusMessage(
                    tclParams);
            LOGGER.debug("Instrument server command: " + tclParams);
            // These two commands have no entry in InstrServerUtils, so their status text equals
            // the command name and they never reach the status bar.
            if (!statusMessage.equals(InstrServerUtils.NEEDS_INIT) &&
                    !statusMessage.equals(
                            InstrServerUtils.CHANGE_WORKING_DIR))
                Status.dispatchMessage(statusMessage, "StatusBar");

            // Remembered so that finishedReceived can assert the reply's Command matches it.
            curCmdName = tclParams.getCommand();

            //
            // If the current WD is changing, then remember the new WD.
            //
            if (curCmdName.equals("ChangeWorkingDirectory")) {
                // A missing Directory key leaves cwd unchanged and only reports the error.
                try {
                    this.cwd = new File(tclParams.getString("Directory"));
                } catch (KeyNotFoundException ex) {
                    Status.dispatchMessage(ex.getMessage(), "Error");
                }
            }

            // Setting IN_USE before the listener is added makes any later caller queue behind this
            // command.
            setState(IN_USE);
            // The one-element array lets the anonymous listener hand the reply back to this
            // thread.
            final TclParams[] reply = new TclParams[1];
            final TclStreamAdapter finishedListener =
                                 new TclStreamAdapter() {
                                     // Runs on the socket's reading thread. The listener removes
                                     // itself so it handles a single finished message, stores that
                                     // message, and wakes this thread through finishedReceived.
                                     public void tclStringReceived(
                                             TclStreamEvent ev) {
                                         removeTclStreamListener(
                                                 finishedCommand,
                                                 this);
                                         reply[0] = ev.getTclString();
                                         InstrServerProxyImpl.this
                                                 .finishedReceived(
                                                         reply[0]);
                                     }
                                 };
            addTclStreamListener(finishedCommand, finishedListener);
            boolean success = sniffer.write(tclParams.toString());
            if (success) {
                // Waits in 1 s steps until the reply arrives or the state leaves IN_USE, for
                // example after ServerClosed, an abort, or an Init handled by the sniffer.
                while (reply[0] == null && getState() == IN_USE)
                    try {
                        this.wait(1000);
                    } catch (InterruptedException e) {
                    }
            } else {
                // When the write fails, the listener is removed and a Failure result is built
                // locally. completed then returns the state to AVAILABLE and wakes queued callers.
                removeTclStreamListener(finishedCommand, finishedListener);
                result = new TclParams();
                result.setCommand(finishedCommand);
                result.putString("Result", "Failure");
                result.putString("ErrorMessage",
                                 "Socket to instrument server is dead");
                completed();
            }
            Status.exitBusyState("xtal");
            // Without a reply, the stored result is returned: the local failure record, the last
            // finished message, or null if nothing has been stored yet.
            return reply[0] != null ? reply[0] : result;
        }

        void snifferSetState(State state) {
            setState(state);
        }

        /**
         * Writes without queueing or waiting and registers no finished listener; the argument is
         * returned unchanged.
         */
        public TclParams sendImmediately(TclParams params) {
            sniffer.write(params.toString());
            return params;
        }

        public String sendImmediately(String str) {
            sniffer.write(str);
            return str;
        }

        /**
         * Sends Abort, waits with no time limit for the running command to leave IN_USE, then sets
         * ABORTED. It returns whichever finished message was last stored.
         */
        public TclParams abort() {
            sniffer.write("Abort");
            waitForCompletion();
            setState(ABORTED);
            return result;
        }

        /**
         * Clears ABORTED so that executeImpl sends commands again.
         */
        public void resetAbort() {
            setState(AVAILABLE);
        }

        public File getCwd() {
            return cwd;
        }

        /*
         * Parses data received from the server and fires it as a TCL string.
         */
        protected void socketDataReadyImpl(AsyncSocket socket,
                                           String data) {
            if (System.getProperty("server.output") != null) {
                LOGGER.info(data);
            }
            // Rewrites an interpreter error into a finished message with Result Failure, which
            // releases the waiting executeImpl. substring(21) drops the 20-character phrase plus
            // one separator, which assumes the phrase starts the data. The first and last
            // characters are then stripped, so invalid command name "Foo" gives Foo.
            if (data.indexOf("invalid command name") != -1) {
                TclParams invalid = new TclParams();
                invalid.setCommand(finishedCommand);
                data = data.substring(21);
                String command = data.substring(1, data.length() - 1);
                invalid.putObject("Command", command);
                invalid.putString("Result", "Failure");
                invalid.putString("ErrorMessage",
                                  "Invalid command name: " + command);
                data = invalid.toString();
            }

            // A parse error is logged and the message dropped; any other exception thrown while
            // firing to listeners is printed.
            try {
                TclParams parsed = new TclParams(data);
                fireTclStringReceived(parsed);
            } catch (TclParseException e) {
                LOGGER.error("Error parsing data: \"" + data + "\"", e);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Just went from IN_USE to AVAILABLE.  Time to prepare for the next
         * command.
         */
        private synchronized void completed() {
            completed(AVAILABLE);
        }

        /**
         * Each state change made on completion is paired with notifyAll, so every thread waiting
         * in executeImpl, queue or waitForCompletion rechecks its condition.
         */
        private synchronized void completed(State state) {
            setState(state);
            notifyAll();
        }

        private synchronized void waitForCompletion() {
            waitForCompletion(Long.MAX_VALUE);
        }

        /**
         * Polls once a second until the state leaves IN_USE or maxTime ms have passed. With
         * Long.MAX_VALUE it waits without a practical limit.
         */
        private synchronized void waitForCompletion(long maxTime) {
            long start = System.currentTimeMillis();
            while (getState() == IN_USE &&
                    System.currentTimeMillis() - start < maxTime)
                try {
                    this.wait(1000);
                } catch (InterruptedException e) {
                }
        }

        /**
         * Add 'tclParams' to the queue and wait until it is first in line and
         * no other command is in progress.
         */
        private synchronized void queue(TclParams tclParams) {
            // Callers are served in arrival order: a caller leaves only when it is at the head of
            // the list and nothing is running. Because executeImpl then sets IN_USE before it
            // releases the monitor, the next caller in the queue keeps waiting.
            cmdQueue.add(tclParams);

            while (getState() == IN_USE ||
                    cmdQueue.get(0) != tclParams)
                try {
                    this.wait(1000);
                } catch (InterruptedException e) {
                }

            // Removing the head lets the next caller find itself first once the state becomes
            // AVAILABLE again.
            cmdQueue.remove(0);
        }

        /**
         * Just got the 'finished' message for this command from the TCL server.
         */
        private void finishedReceived(TclParams tclParams) {
            // This method is not synchronized itself. Its call to the synchronized completed sets
            // AVAILABLE and wakes the executeImpl waiting for this reply, and the asserts check
            // anything only when assertions are on.
            assert tclParams.getCommand().equals(finishedCommand);
            try {
                String cmd = tclParams.getString("Command");
                assert cmd.equals(curCmdName) :
                        cmd + " != curCmdName: " + curCmdName;
            } catch (KeyNotFoundException e) {
                assert false;
            }

            LOGGER.debug("Finished: " + tclParams.toString());
            result = tclParams;
            completed();
        }

        public boolean isOffline() {
            return false;
        }
    }
}
