/*
 * Stand-in for the CameraMan camera server, the outside program that drives the sample cameras and
 * can't be had. It speaks that server's protocol on loopback as the camera client module sends and
 * parses it, and simulates what the cameras see: a sample loop whose place in the picture follows
 * the stage position, the zoom of each camera and the beam center in the middle of the picture.
 *
 * Protocol: messages both ways are NUL-terminated strings "Command Key = Value Key = {a list} ...".
 * Each request is answered with "Command Status = 1 Key = Value ..." (Status = 0 and Error = {...}
 * on failure): HelloServer; GetCenter (CenterX, CenterY); GetLoopCenter (X, Y, Width, LoopPoints);
 * GetBitmap (Horizontal, Vertical, Bytes and ImageData, the picture as base64 of its BMP pixel
 * rows: blue, green, red, bottom row first); GetZoom (ZoomA, ZoomB, ImageSize), SetZoom; GetFocus
 * (FocusA, FocusB), SetFocus; ManualCenter (moves the stage so that PixelX, PixelY comes to the beam
 * center and answers X, Y, Z); Center (moves the loop to the beam center); MicroGlideInitialize and
 * MicroGlideHome (home the stage to 0, 0, 0), MicroGlideMove (to X, Y, Z), each answering X, Y, Z.
 * Abort is not answered.
 *
 * Start:  java -cp stubs/cameraman/target/classes rentarel.ssi.stubs.cameraman.CameraManServer [port]
 * (port 10000 by default, the CameraManPort default of the camera client module).
 */
package rentarel.ssi.stubs.cameraman;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CameraManServer {

    public static final int DEFAULT_PORT = 10000;

    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;
    private static final int BEAM_X = WIDTH / 2;
    private static final int BEAM_Y = HEIGHT / 2;
    /** Microns per pixel at zoom 1. */
    private static final double MICRONS_PER_PIXEL = 4;
    /** Loop radius in pixels at zoom 1. */
    private static final int LOOP_RADIUS = 30;

    private final ServerSocket server;

    /** Stage position in microns. */
    private int x = 0;
    private int y = 0;
    private int z = 0;
    /** Stage position that brings the loop to the beam center. */
    private final int loopX = -150;
    private final int loopZ = 100;
    private final double[] zoom = {1, 1};
    private final double[] focus = {1, 1};

    public CameraManServer(int port) throws IOException {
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
                final Socket socket = server.accept();
                Thread t = new Thread("CameraMan client " + socket.getPort()) {
                    public void run() {
                        handle(socket);
                    }
                };
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.err.println("CameraMan: " + e.getMessage());
                }
            }
        }
    }

    private void handle(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String message;
            while ((message = readMessage(in)) != null) {
                if (message.trim().length() == 0) {
                    continue;
                }
                String reply = answer(message);
                if (reply != null) {
                    out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
                    out.write(0);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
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

    /** Returns the reply to one message, or null for a message that is not answered. */
    synchronized String answer(String message) {
        List<String> words = split(message);
        String command = words.get(0);
        Map<String, String> args = new LinkedHashMap<String, String>();
        for (int i = 1; i + 2 < words.size(); i += 3) {
            args.put(words.get(i), words.get(i + 2));
        }
        StringBuilder reply = new StringBuilder(command);
        try {
            if (command.equals("Abort")) {
                System.out.println("CameraMan: abort");
                return null;
            } else if (command.equals("HelloServer")) {
                // nothing but the status
            } else if (command.equals("GetCenter")) {
                camera(args);
                put(reply, "CenterX", BEAM_X);
                put(reply, "CenterY", BEAM_Y);
            } else if (command.equals("GetLoopCenter")) {
                int cam = camera(args);
                int px = loopPixelX(cam);
                int py = loopPixelY(cam);
                int r = (int) (LOOP_RADIUS * zoom[cam]);
                StringBuilder points = new StringBuilder();
                if (px >= 0 && px < WIDTH && py >= 0 && py < HEIGHT) {
                    for (int i = 0; i <= 8; i++) {
                        double a = Math.PI * 2 * i / 8;
                        points.append(' ').append(px + (int) Math.round(r * Math.cos(a)));
                        points.append(' ').append(py + (int) Math.round(r * Math.sin(a)));
                    }
                }
                put(reply, "X", px);
                put(reply, "Y", py);
                put(reply, "Width", 2 * r);
                reply.append(" LoopPoints = {").append(points.toString().trim()).append('}');
            } else if (command.equals("GetBitmap")) {
                int cam = camera(args);
                put(reply, "Horizontal", WIDTH);
                put(reply, "Vertical", HEIGHT);
                put(reply, "Bytes", 3);
                reply.append(" ImageData = ").append(Base64.getEncoder().encodeToString(render(cam)));
            } else if (command.equals("GetZoom")) {
                put(reply, "ZoomA", zoom[0]);
                put(reply, "ZoomB", zoom[1]);
                put(reply, "ImageSize", 1);
            } else if (command.equals("SetZoom")) {
                set(zoom, "Zoom", args);
            } else if (command.equals("GetFocus")) {
                put(reply, "FocusA", focus[0]);
                put(reply, "FocusB", focus[1]);
            } else if (command.equals("SetFocus")) {
                set(focus, "Focus", args);
            } else if (command.equals("ManualCenter")) {
                int cam = camera(args);
                int px = Integer.parseInt(required(args, "PixelX"));
                int py = Integer.parseInt(required(args, "PixelY"));
                double scale = MICRONS_PER_PIXEL / zoom[cam];
                x += (int) Math.round((BEAM_X - px) * scale);
                if (!isOn(args.get("HorizontalOnly"))) {
                    z += (int) Math.round((py - BEAM_Y) * scale);
                }
                putStage(reply);
            } else if (command.equals("Center")) {
                camera(args);
                x = loopX;
                z = loopZ;
                putStage(reply);
            } else if (command.equals("MicroGlideInitialize") || command.equals("MicroGlideHome")) {
                x = y = z = 0;
                putStage(reply);
            } else if (command.equals("MicroGlideMove")) {
                x = Integer.parseInt(required(args, "X"));
                y = Integer.parseInt(required(args, "Y"));
                z = Integer.parseInt(required(args, "Z"));
                putStage(reply);
            } else {
                throw new IllegalArgumentException("unknown command " + command);
            }
            reply.insert(command.length(), " Status = 1");
        } catch (RuntimeException e) {
            reply = new StringBuilder(command).append(" Status = 0 Error = {").append(e.getMessage()).append('}');
        }
        return reply.toString();
    }

    private int camera(Map<String, String> args) {
        String name = args.containsKey("Camera") ? args.get("Camera") : "A";
        int cam = name.length() == 1 ? name.charAt(0) - 'A' : -1;
        if (cam < 0 || cam >= zoom.length) {
            throw new IllegalArgumentException("bad camera " + name);
        }
        return cam;
    }

    private static String required(Map<String, String> args, String key) {
        String value = args.get(key);
        if (value == null) {
            throw new IllegalArgumentException("missing " + key);
        }
        return value;
    }

    private static boolean isOn(String value) {
        return value != null && (value.equalsIgnoreCase("ON") || value.equals("1") || value.equalsIgnoreCase("true"));
    }

    private static void set(double[] values, String prefix, Map<String, String> args) {
        for (int i = 0; i < values.length; i++) {
            String value = args.get(prefix + (char) ('A' + i));
            if (value != null) {
                values[i] = Double.parseDouble(value);
            }
        }
    }

    private static void put(StringBuilder reply, String key, Object value) {
        reply.append(' ').append(key).append(" = ").append(value);
    }

    private void putStage(StringBuilder reply) {
        put(reply, "X", x);
        put(reply, "Y", y);
        put(reply, "Z", z);
    }

    /** Stage travel to the right moves the loop to the right, travel up moves it up. */
    private int loopPixelX(int cam) {
        return BEAM_X + (int) Math.round((x - loopX) * zoom[cam] / MICRONS_PER_PIXEL);
    }

    private int loopPixelY(int cam) {
        return BEAM_Y - (int) Math.round((z - loopZ) * zoom[cam] / MICRONS_PER_PIXEL);
    }

    /** The picture as BMP pixel rows: three bytes a pixel in blue, green, red order, bottom row first. */
    private byte[] render(int cam) {
        int px = loopPixelX(cam);
        int py = loopPixelY(cam);
        double r = LOOP_RADIUS * zoom[cam];
        double ring = Math.max(2, 3 * zoom[cam]);
        byte[] data = new byte[WIDTH * HEIGHT * 3];
        int i = 0;
        for (int row = HEIGHT - 1; row >= 0; row--) {
            for (int col = 0; col < WIDTH; col++) {
                int gray = 170;
                double d = Math.hypot(col - px, row - py);
                boolean pin = col > px + r && Math.abs(row - py) < ring * 2;
                if (Math.abs(d - r) < ring || pin) {
                    gray = 40;
                }
                data[i++] = (byte) (gray + 20);
                data[i++] = (byte) gray;
                data[i++] = (byte) gray;
            }
        }
        return data;
    }

    /** Splits a message into Tcl words: braces group (and nest), quotes group with backslash escapes. */
    static List<String> split(String s) {
        List<String> words = new ArrayList<String>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '{') {
                int depth = 1;
                int start = ++i;
                while (i < n && depth > 0) {
                    char d = s.charAt(i++);
                    if (d == '{') {
                        depth++;
                    } else if (d == '}') {
                        depth--;
                    }
                }
                words.add(s.substring(start, depth == 0 ? i - 1 : i));
            } else if (c == '"') {
                StringBuilder w = new StringBuilder();
                i++;
                while (i < n && s.charAt(i) != '"') {
                    char d = s.charAt(i++);
                    if (d == '\\' && i < n) {
                        d = s.charAt(i++);
                    }
                    w.append(d);
                }
                i++;
                words.add(w.toString());
            } else {
                int start = i;
                while (i < n && !Character.isWhitespace(s.charAt(i))) {
                    i++;
                }
                words.add(s.substring(start, i));
            }
        }
        return words;
    }

    public static void main(String[] args) throws IOException {
        Locale.setDefault(Locale.US);
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        CameraManServer server = new CameraManServer(port);
        System.out.println("CameraMan stand-in listening on " + InetAddress.getLoopbackAddress().getHostAddress()
                + " port " + server.getPort());
        server.serve();
    }
}
