/*
 * Stand-in for the RobotControl console server, the outside program that runs the sample robot
 * and its dewar for several instruments and relays messages between their job directors. It can't
 * be had, so this plain stand-in speaks its messages on loopback as the robot and director modules
 * send and parse them, and simulates the robot: one robot arm serving a number of mount points
 * (one per instrument) from one dewar.
 *
 * Protocol: NUL-terminated messages "Command Key = Value Key = {a list} ..." both ways.
 *   Robot Status = {Init Speed MountPointCount Mounted Position} MountPoint = n
 *       -> Robot Result = Success Init = ... (the keys asked for)
 *   Robot Action = Init|Mount|Dismount|VerifyOkToMount|VerifyOkToDismount|SetMounted|ClearMounted|
 *       Anneal|Soak|StopSoak|Dry|OpenDewar|CloseDewar|Run|SetRegister|GetRegister
 *       [Position = 1_4] [MountPoint = n]
 *       (a Mount onto an occupied mount point exchanges the samples)
 *       -> Robot Result = Success MountPoint = n Mounted = ... Position = ...
 *          or Robot Result = Error Reason = {...}; a mount or dismount also sends every client
 *          Dewar Sample = {...} Index = i
 *   Robot Lock = Acquire|Attempt|Release  -> Robot Lock = true|false [Message = {...}]
 *   Dewar Query = Contents  -> Dewar Contents = {SamplesPerMagazine = m Samples = {{...} ...}}
 *   Abort Status = ON|OFF   (not answered; while ON every robot action fails)
 *   Peer Address = host:port Name = n Serving = ON|OFF
 *       -> relayed to the other clients; a new client is told of the peers already known;
 *          a client that goes away is announced as Peer Delete = host:port
 *   Peer Signal = pause|estop  -> relayed to the other clients as
 *          Peer Signal = ... Message = {sender name} Percent = 0
 *
 * Start:  java -cp stubs/robotcontrol/target/classes rentarel.ssi.stubs.robotcontrol.RobotControlServer
 *             [port [mountPoints [magazines [positions]]]]
 * (port 1117, the RobotControlServerPort default; 2 mount points; a dewar of 5 magazines of 12).
 */
package rentarel.ssi.stubs.robotcontrol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RobotControlServer {

    /** Time the simulated arm takes for a mount or dismount. */
    private static final long MOVE_MILLIS = 1000;

    private final ServerSocket server;
    private final int magazines;
    private final int positions;
    /** Position mounted on each mount point, null when empty. */
    private final String[] mounted;
    private final List<Client> clients = new ArrayList<Client>();
    private boolean initialized = false;
    private boolean abort = false;
    private Client lockHolder = null;

    public RobotControlServer(int port, int mountPoints, int magazines, int positions) throws IOException {
        this.magazines = magazines;
        this.positions = positions;
        this.mounted = new String[mountPoints];
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    /** Accepts clients until the server socket is closed, each on a thread of its own. */
    public void serve() {
        while (!server.isClosed()) {
            try {
                final Client client = new Client(server.accept());
                synchronized (clients) {
                    clients.add(client);
                }
                Thread t = new Thread("RobotControl client " + client.socket.getPort()) {
                    public void run() {
                        client.run();
                    }
                };
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.err.println("RobotControl: " + e.getMessage());
                }
            }
        }
    }

    /** One connected program: a job director, a robot client or a dewar view. */
    private class Client {
        final Socket socket;
        final OutputStream out;
        /** The Peer announcement of this client, null until it sends one. */
        Map<String, String> peer = null;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void run() {
            try {
                InputStream in = socket.getInputStream();
                String message;
                while ((message = readMessage(in)) != null) {
                    if (message.trim().length() > 0) {
                        handle(this, message);
                    }
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                disconnected(this);
            }
        }

        void send(String message) {
            synchronized (out) {
                try {
                    out.write(message.getBytes(StandardCharsets.ISO_8859_1));
                    out.write(0);
                    out.flush();
                } catch (IOException e) {
                    // dropped with the connection
                }
            }
        }
    }

    private static String readMessage(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) > 0) {
            buf.write(c);
        }
        if (c < 0 && buf.size() == 0) {
            return null;
        }
        return new String(buf.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    void handle(Client client, String message) {
        List<String> words = split(message);
        String command = words.get(0);
        Map<String, String> args = new LinkedHashMap<String, String>();
        for (int i = 1; i + 2 < words.size(); i += 3) {
            args.put(words.get(i), words.get(i + 2));
        }
        if (command.equals("Robot")) {
            client.send(robot(client, args));
        } else if (command.equals("Dewar")) {
            if ("Contents".equals(args.get("Query"))) {
                client.send("Dewar Contents = {" + contents() + "}");
            }
        } else if (command.equals("Abort")) {
            synchronized (this) {
                abort = isOn(args.get("Status"));
            }
            System.out.println("RobotControl: abort " + (abort ? "signaled" : "reset"));
        } else if (command.equals("Peer")) {
            peer(client, args);
        } else {
            client.send("Error Reason = {Unknown command " + command + "}");
        }
    }

    // ------------------------------------------------------------------ robot

    private String robot(Client client, Map<String, String> args) {
        if (args.containsKey("Lock")) {
            return lock(client, args.get("Lock"));
        }
        StringBuilder reply = new StringBuilder("Robot Result = Success");
        try {
            if (args.containsKey("Status")) {
                for (String key : split(args.get("Status"))) {
                    status(reply, key, args);
                }
            } else {
                action(reply, args);
            }
        } catch (RuntimeException e) {
            return "Robot Result = Error Reason = {" + e.getMessage() + "}";
        }
        return reply.toString();
    }

    private synchronized String lock(Client client, String action) {
        if (action.equals("Release")) {
            if (lockHolder != client) {
                return "Robot Lock = false Message = {Cannot release an unacquired lock}";
            }
            lockHolder = null;
            return "Robot Lock = false";
        }
        if (lockHolder != null) {
            return "Robot Lock = true Message = {Lock is held}";
        }
        lockHolder = client;
        return "Robot Lock = true";
    }

    private synchronized void status(StringBuilder reply, String key, Map<String, String> args) {
        if (key.startsWith("Init")) {
            put(reply, key, initialized ? "true" : "false");
        } else if (key.equals("Speed")) {
            put(reply, key, "100");
        } else if (key.equals("MountPointCount")) {
            put(reply, key, Integer.toString(mounted.length));
        } else if (key.equals("Mounted")) {
            int mp = mountPoint(args);
            put(reply, "MountPoint", Integer.toString(mp));
            put(reply, key, mounted[mp] != null ? "true" : "false");
        } else if (key.equals("Position")) {
            int mp = mountPoint(args);
            put(reply, "MountPoint", Integer.toString(mp));
            put(reply, key, mounted[mp] != null ? mounted[mp] : "None");
        } else {
            throw new IllegalArgumentException("Unknown status key '" + key + "'");
        }
    }

    private void action(StringBuilder reply, Map<String, String> args) {
        String action = args.get("Action");
        if (action == null) {
            throw new IllegalArgumentException("Action is required");
        }
        synchronized (this) {
            if (abort) {
                throw new IllegalStateException("Robot aborted");
            }
            if (!initialized && !action.startsWith("Init")) {
                throw new IllegalStateException("Robot is not initialized");
            }
        }
        if (action.startsWith("Init")) {
            pause(MOVE_MILLIS);
            synchronized (this) {
                initialized = true;
            }
            put(reply, "Init", "true");
        } else if (action.equals("Mount") || action.equals("SetMounted")) {
            int mp = mountPoint(args);
            String position = position(args);
            int index;
            String previous;
            synchronized (this) {
                checkOkToMount(mp, position);
                // a Mount onto an occupied mount point exchanges the samples, as the robot does
                previous = action.equals("Mount") ? mounted[mp] : null;
                mounted[mp] = position;
                index = index(position);
            }
            if (action.equals("Mount")) {
                pause(MOVE_MILLIS);
            }
            put(reply, "MountPoint", Integer.toString(mp));
            put(reply, "Position", position);
            broadcast("Dewar Sample = " + sample(index) + " Index = " + index);
            if (previous != null && !previous.equals(position)) {
                int old = index(previous);
                broadcast("Dewar Sample = " + sample(old) + " Index = " + old);
            }
        } else if (action.equals("Dismount") || action.equals("ClearMounted")) {
            int mp = mountPoint(args);
            String position;
            synchronized (this) {
                position = mounted[mp];
                if (action.equals("Dismount") && position == null) {
                    throw new IllegalStateException("Nothing is mounted on mount point " + mp);
                }
                mounted[mp] = null;
            }
            if (action.equals("Dismount")) {
                pause(MOVE_MILLIS);
            }
            put(reply, "MountPoint", Integer.toString(mp));
            put(reply, "Mounted", "false");
            if (position != null) {
                int index = index(position);
                broadcast("Dewar Sample = " + sample(index) + " Index = " + index);
            }
        } else if (action.equals("VerifyOkToMount")) {
            synchronized (this) {
                checkOkToMount(mountPoint(args), position(args));
            }
        } else if (action.equals("VerifyOkToDismount")) {
            int mp = mountPoint(args);
            synchronized (this) {
                if (mounted[mp] == null) {
                    throw new IllegalStateException("Nothing is mounted on mount point " + mp);
                }
            }
        } else if (action.equals("GetRegister")) {
            put(reply, "Value", "0");
        } else if (action.equals("Anneal") || action.equals("Soak") || action.equals("StopSoak")
                || action.equals("Dry") || action.equals("OpenDewar") || action.equals("CloseDewar")
                || action.equals("Run") || action.equals("SetRegister")) {
            pause(MOVE_MILLIS / 2);
        } else {
            throw new IllegalArgumentException("Unknown action '" + action + "'");
        }
    }

    /** A position may be mounted on one mount point only. */
    private void checkOkToMount(int mp, String position) {
        for (int i = 0; i < mounted.length; i++) {
            if (i != mp && position.equals(mounted[i])) {
                throw new IllegalStateException("Sample " + position + " is mounted on mount point " + i);
            }
        }
    }

    private int mountPoint(Map<String, String> args) {
        String value = args.get("MountPoint");
        int mp = value == null ? 0 : Integer.parseInt(value);
        if (mp < 0 || mp >= mounted.length) {
            throw new IllegalArgumentException("Bad mount point " + value);
        }
        return mp;
    }

    /** The Position argument as magazine_position, checked against the dewar. */
    private String position(Map<String, String> args) {
        String value = args.get("Position");
        if (value == null) {
            throw new IllegalArgumentException("Position is required");
        }
        String[] parts = value.split("[_:,]");
        try {
            int mag = Integer.parseInt(parts[0].trim());
            int pos = Integer.parseInt(parts[1].trim());
            if (parts.length == 2 && mag >= 1 && mag <= magazines && pos >= 1 && pos <= positions) {
                return mag + "_" + pos;
            }
        } catch (RuntimeException e) {
            // reported below
        }
        throw new IllegalArgumentException("Bad position " + value);
    }

    private int index(String position) {
        String[] parts = position.split("_");
        return (Integer.parseInt(parts[0]) - 1) * positions + Integer.parseInt(parts[1]) - 1;
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ------------------------------------------------------------------ dewar

    /** One dewar place; MountPoint is the 1-based mount point holding the sample, 0 in the dewar. */
    private synchronized String sample(int index) {
        String position = (index / positions + 1) + "_" + (index % positions + 1);
        int mp = 0;
        for (int i = 0; i < mounted.length; i++) {
            if (position.equals(mounted[i])) {
                mp = i + 1;
            }
        }
        return "{Position = " + position + " Empty = OFF MountPoint = " + mp + " Name = {} Barcode = {}}";
    }

    private String contents() {
        StringBuilder sb = new StringBuilder("SamplesPerMagazine = " + positions + " Samples = {");
        for (int i = 0; i < magazines * positions; i++) {
            sb.append(' ').append(sample(i));
        }
        return sb.append(" }").toString();
    }

    // ------------------------------------------------------------------ peers

    private void peer(Client client, Map<String, String> args) {
        if (args.containsKey("Signal")) {
            String name = client.peer == null ? "" : client.peer.get("Name");
            relay(client, "Peer Signal = " + args.get("Signal") + " Message = {" + name + "} Percent = 0");
            return;
        }
        if (!args.containsKey("Address")) {
            return;
        }
        boolean first;
        synchronized (clients) {
            first = client.peer == null;
            client.peer = args;
        }
        relay(client, peerMessage(args));
        if (first) {
            // tell the newcomer of the peers already known
            List<Client> others = others(client);
            for (Client other : others) {
                if (other.peer != null) {
                    client.send(peerMessage(other.peer));
                }
            }
        }
    }

    private static String peerMessage(Map<String, String> peer) {
        StringBuilder sb = new StringBuilder("Peer");
        for (Map.Entry<String, String> e : peer.entrySet()) {
            put(sb, e.getKey(), braced(e.getValue()));
        }
        return sb.toString();
    }

    private void disconnected(Client client) {
        synchronized (clients) {
            clients.remove(client);
        }
        synchronized (this) {
            if (lockHolder == client) {
                lockHolder = null;
            }
        }
        if (client.peer != null) {
            relay(client, "Peer Delete = " + client.peer.get("Address"));
        }
        try {
            client.socket.close();
        } catch (IOException e) {
        }
    }

    private List<Client> others(Client client) {
        List<Client> others = new ArrayList<Client>();
        synchronized (clients) {
            for (Client c : clients) {
                if (c != client) {
                    others.add(c);
                }
            }
        }
        return others;
    }

    private void relay(Client from, String message) {
        for (Client c : others(from)) {
            c.send(message);
        }
    }

    private void broadcast(String message) {
        for (Client c : others(null)) {
            c.send(message);
        }
    }

    // ------------------------------------------------------------------ text

    private static void put(StringBuilder sb, String key, String value) {
        sb.append(' ').append(key).append(" = ").append(value);
    }

    private static String braced(String value) {
        return value.length() == 0 || value.indexOf(' ') >= 0 ? "{" + value + "}" : value;
    }

    private static boolean isOn(String value) {
        return value != null && (value.equalsIgnoreCase("ON") || value.equals("1") || value.equalsIgnoreCase("true"));
    }

    /** Splits Tcl words; braces group words and are stripped once. */
    static List<String> split(String text) {
        List<String> words = new ArrayList<String>();
        int i = 0;
        int n = text.length();
        while (i < n) {
            while (i < n && Character.isWhitespace(text.charAt(i))) {
                i++;
            }
            if (i >= n) {
                break;
            }
            StringBuilder word = new StringBuilder();
            if (text.charAt(i) == '{') {
                int depth = 1;
                i++;
                while (i < n && depth > 0) {
                    char c = text.charAt(i++);
                    if (c == '{') {
                        depth++;
                    } else if (c == '}' && --depth == 0) {
                        break;
                    }
                    word.append(c);
                }
            } else if (text.charAt(i) == '"') {
                i++;
                while (i < n && text.charAt(i) != '"') {
                    word.append(text.charAt(i++));
                }
                i++;
            } else {
                while (i < n && !Character.isWhitespace(text.charAt(i))) {
                    word.append(text.charAt(i++));
                }
            }
            words.add(word.toString());
        }
        return words;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1117;
        int mountPoints = args.length > 1 ? Integer.parseInt(args[1]) : 2;
        int magazines = args.length > 2 ? Integer.parseInt(args[2]) : 5;
        int positions = args.length > 3 ? Integer.parseInt(args[3]) : 12;
        RobotControlServer server = new RobotControlServer(port, mountPoints, magazines, positions);
        System.out.println("RobotControl stand-in listening on 127.0.0.1 port " + server.getPort());
        server.serve();
    }
}
