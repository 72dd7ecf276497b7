/*
 * Stand-in for the IMCA instrument server, the outside program that commands the detector and the
 * goniometers and can't be had. It speaks that server's protocol on loopback as the instrument
 * module sends and parses it, and simulates the hardware: crystal and detector goniometer axes
 * with limits, a shutter, a stored direct beam position, and a detector that writes each image it
 * collects as a d*TREK/CCD file (.img), its header carrying the detector and source, that the image
 * viewer reads.
 *
 * Protocol: a client connects to the redirect port and reads one line "...#<port>\0"; the server
 * then closes that connection and the client connects to <port>. There, messages both ways are
 * NUL-terminated strings "Command Key = Value Key = {a list} ...". Each command is answered with
 * "CCDCommandFinished Command = <command> Result = Success|Failure [ErrorMessage = {...}]".
 * Unsolicited messages: ServerState, UID (positions, shutter and collection progress),
 * ImageCollected. Abort, StopAfterImage and CloseShutter interrupt a running command; a scan cut
 * short by StopAfterImage is answered "Result = Stopped".
 *
 * Start:  java -cp stubs/imca/target/classes rentarel.ssi.stubs.imca.ImcaServer [port [timeScale]]
 * (port 8086 by default, as in MSCServDetIMCA.configuration; exposure times are multiplied by
 * timeScale, 1 by default).
 */
package rentarel.ssi.stubs.imca;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImcaServer {

    private static final int SIZE = 256;

    private final ServerSocket redirect;
    private final ServerSocket commands;
    private final double timeScale;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private final List<Axis> crys = new ArrayList<Axis>();
    private final List<Axis> det = new ArrayList<Axis>();
    private String shutter = "Closed";
    private double shutterTime = 0;
    private double lastTime = 0;
    private String directBeam = "0 0";
    private double wavelength = 1.54178;
    private boolean initialized = false;
    private boolean manual = false;
    private File cwd = new File(System.getProperty("user.dir"));
    private int exposeCount = 0;

    private final List<OutputStream> clients = new ArrayList<OutputStream>();
    private OutputStream requester;
    private volatile boolean busy = false;
    private volatile boolean abortRequested = false;
    private volatile boolean stopAfterImage = false;
    private volatile boolean closeShutter = false;

    /** One goniometer axis: rotation in degrees or translation in mm, with its limits. */
    private static class Axis {
        final String name;
        final boolean rot;
        final double min, max;
        double pos;

        Axis(String name, boolean rot, double min, double max, double pos) {
            this.name = name;
            this.rot = rot;
            this.min = min;
            this.max = max;
            this.pos = pos;
        }
    }

    public ImcaServer(int port, double timeScale) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        this.redirect = new ServerSocket(port, 5, loopback);
        this.commands = new ServerSocket(0, 5, loopback);
        this.timeScale = timeScale;
        crys.add(new Axis("Omega", true, -180, 180, 0));
        crys.add(new Axis("Chi", true, 0, 90, 0));
        crys.add(new Axis("Phi", true, -360, 360, 0));
        det.add(new Axis("TwoTheta", true, -30, 30, 0));
        det.add(new Axis("Distance", false, 40, 150, 60));
    }

    /** The redirect port, the one clients are configured with. */
    public int getPort() {
        return redirect.getLocalPort();
    }

    public void start() {
        Thread r = new Thread("IMCA stand-in redirect") {
            public void run() {
                while (!redirect.isClosed()) {
                    try (Socket s = redirect.accept()) {
                        String line = "IMCA instrument server#" + commands.getLocalPort() + "\0\n";
                        s.getOutputStream().write(line.getBytes(StandardCharsets.UTF_8));
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        };
        r.start();
        Thread c = new Thread("IMCA stand-in commands") {
            public void run() {
                while (!commands.isClosed()) {
                    try {
                        final Socket s = commands.accept();
                        Thread reader = new Thread("IMCA stand-in client") {
                            public void run() {
                                serve(s);
                            }
                        };
                        reader.setDaemon(true);
                        reader.start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        };
        c.start();
    }

    public void stop() {
        try {
            redirect.close();
            commands.close();
        } catch (IOException e) {
            // ignore
        }
        worker.shutdownNow();
    }

    private void serve(Socket s) {
        OutputStream out = null;
        try {
            out = s.getOutputStream();
            synchronized (clients) {
                clients.add(out);
            }
            InputStream in = s.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                if (b != 0) {
                    buf.write(b);
                    continue;
                }
                final String msg = new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
                buf.reset();
                if (msg.length() == 0) {
                    continue;
                }
                String cmd = msg.split("\\s+", 2)[0];
                if (busy && cmd.equals("Abort")) {
                    abortRequested = true;
                } else if (busy && cmd.equals("StopAfterImage")) {
                    stopAfterImage = true;
                } else if (busy && cmd.equals("CloseShutter")) {
                    closeShutter = true;
                } else {
                    busy = true;
                    final OutputStream from = out;
                    worker.execute(new Runnable() {
                        public void run() {
                            requester = from;
                            execute(msg);
                        }
                    });
                }
            }
        } catch (IOException e) {
            // client gone
        }
        synchronized (clients) {
            clients.remove(out);
        }
    }

    /** Sends an unsolicited message to every connected client. */
    private void send(String msg) {
        synchronized (clients) {
            for (OutputStream o : clients) {
                write(o, msg);
            }
        }
    }

    /** Answers the client whose command is being carried out. */
    private void reply(String msg) {
        write(requester, msg);
    }

    private static void write(OutputStream out, String msg) {
        try {
            synchronized (out) {
                out.write((msg + "\0").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            // client gone
        }
    }

    private void execute(String msg) {
        String cmd = "";
        String error;
        Map<String, String> p = null;
        StringBuilder extra = new StringBuilder();
        abortRequested = false;
        stopAfterImage = false;
        closeShutter = false;
        try {
            List<String> tokens = tokenize(msg);
            cmd = tokens.get(0);
            p = params(tokens);
            error = run(cmd, p, extra);
        } catch (RuntimeException e) {
            error = "Illegal " + cmd + " command: " + e;
        }
        if (error == INVALID) {
            reply("invalid command name \"" + cmd + "\"");
        } else if (error == STOPPED) {
            reply("CCDCommandFinished Command = " + cmd + " Result = Stopped");
        } else if (error == null) {
            reply("CCDCommandFinished Command = " + cmd + " Result = Success" + extra);
        } else {
            reply("CCDCommandFinished Command = " + cmd + " Result = Failure ErrorMessage = {" + error + "}");
        }
        busy = false;
    }

    private static final String INVALID = new String("invalid");
    /** A scan cut short by StopAfterImage: neither a success nor a failure, the next scan follows. */
    private static final String STOPPED = new String("stopped");

    /** Carries out one command; returns null on success or the error message. */
    private String run(String cmd, Map<String, String> p, StringBuilder extra) {
        if (cmd.equals("GetInstrumentParameters")) {
            reply("OnGetInstrumentParameters " + axes(crys, "Crys", true) + " " + axes(det, "Det", true)
                 + " ShutterState = " + shutter + " ShutterTime = " + shutterTime + " Time = " + lastTime);
        } else if (cmd.equals("NeedsInitialization")) {
            extra.append(" NeedsInitialization = ").append(initialized ? 0 : 1);
        } else if (cmd.equals("Init")) {
            String device = p.containsKey("Device") ? p.get("Device") : "All";
            if (!device.equals("All") && !device.equals("CrysGonio") && !device.equals("DetGonio")) {
                return "Unknown device " + device;
            }
            status("Initializing", "Initializing " + device);
            pause(0.5);
            if (!device.equals("DetGonio")) {
                for (Axis a : crys) {
                    a.pos = Math.max(a.min, Math.min(a.max, 0));
                }
            }
            initialized = true;
            uid("");
            status("Ready", "Ready");
        } else if (cmd.equals("MoveCrys") || cmd.equals("MoveDet")) {
            return move(p, cmd.equals("MoveCrys") ? crys : det, cmd.substring(4), false);
        } else if (cmd.equals("DatumCrys") || cmd.equals("DatumDet")) {
            return move(p, cmd.endsWith("Crys") ? crys : det, cmd.substring(5), false);
        } else if (cmd.equals("SetHardwarePositions")) {
            String e = move(p, crys, "Crys", true);
            return e != null ? e : move(p, det, "Det", true);
        } else if (cmd.equals("ManualMovement")) {
            manual = bool(p.get("Mode"));
            status(manual ? "Manual" : "Ready", manual ? "Manual goniometer movement" : "Ready");
        } else if (cmd.equals("OpenShutterAndWait")) {
            double t = Double.parseDouble(p.get("Time"));
            setShutter("Open");
            long end = System.currentTimeMillis() + (long) (t * 1000 * timeScale);
            while (System.currentTimeMillis() < end && !closeShutter && !abortRequested) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    break;
                }
            }
            shutterTime = t;
            setShutter("Closed");
            if (abortRequested) {
                return "Aborted";
            }
        } else if (cmd.equals("CloseShutter")) {
            setShutter("Closed");
        } else if (cmd.equals("ExposeAndRead")) {
            double t = Double.parseDouble(p.get("Time"));
            boolean open = !"Closed".equals(p.get("ShutterState"));
            exposeCount++;
            File f = new File(cwd, String.format("expose_%04d.img", exposeCount));
            double omega = crys.get(0).pos;
            String e = expose(open, t, f, "expose_", exposeCount, 1, omega, omega, 0);
            if (e != null) {
                return e;
            }
            send("ImageCollected ImageName = {" + f.getAbsolutePath() + "}");
        } else if (cmd.equals("DoDirectBeamShots")) {
            int cycles = p.containsKey("NumCycles") ? Integer.parseInt(p.get("NumCycles")) : 1;
            double t = Double.parseDouble(p.get("Time"));
            for (int i = 0; i < cycles && !abortRequested; i++) {
                setShutter("Open");
                pause(t);
                setShutter("Closed");
            }
            return abortRequested ? "Aborted" : null;
        } else if (cmd.equals("GetDirectBeam")) {
            extra.append(" Positions = {").append(directBeam).append("}");
        } else if (cmd.equals("SetDirectBeam")) {
            directBeam = p.get("Positions");
        } else if (cmd.startsWith("MoveBeamStop") || cmd.startsWith("MoveAttenuator")) {
            // Beam stop and attenuator commands only wait 0.2 s and answer Success whatever their
            // parameters, and no position of either is kept or reported, whereas on the instrument
            // these commands move hardware.
            pause(0.2);
        } else if (cmd.equals("Setup")) {
            if (p.containsKey("TargetElement")) {
                wavelength = Double.parseDouble(p.get("TargetElement"));
            }
        } else if (cmd.equals("ChangeWorkingDirectory")) {
            File d = new File(p.get("Directory"));
            if (!d.isDirectory() && !d.mkdirs()) {
                return "Unable to change to directory " + d;
            }
            cwd = d;
        } else if (cmd.equals("CollectImages")) {
            for (int s = 1; p.containsKey("Scan" + s); s++) {
                String e = collect(params(tokenize("Scan " + p.get("Scan" + s))));
                if (e != null) {
                    status("Ready", "Ready");
                    return e;
                }
            }
            status("Ready", "Ready");
        } else if (cmd.equals("StopAfterImage") || cmd.equals("Abort")) {
            // nothing is running
        } else {
            return INVALID;
        }
        return null;
    }

    private String collect(Map<String, String> scan) {
        String e = move(scan, crys, "Crys", false, scan.get("ScanRotAxis"));
        if (e == null) {
            e = move(scan, det, "Det", false);
        }
        if (e != null) {
            return e;
        }
        Axis rot = find(crys, scan.get("ScanRotAxis"));
        if (rot == null) {
            return "Unknown scan axis " + scan.get("ScanRotAxis");
        }
        double start = Double.parseDouble(scan.get("ScanStartAngle"));
        double end = Double.parseDouble(scan.get("ScanEndAngle"));
        double width = Double.parseDouble(scan.get("ScanImageWidth"));
        double step = scan.containsKey("ScanImageStep") ? Double.parseDouble(scan.get("ScanImageStep")) : width;
        double time = Double.parseDouble(scan.get("Time"));
        int seq = (int) Double.parseDouble(scan.get("ScanStartSeq"));
        if (start < rot.min || end > rot.max) {
            return rot.name + " scan " + start + " to " + end + " is outside the limits " + rot.min + " to " + rot.max;
        }
        int n;
        if (step <= 0 || end <= start) {
            n = 1;
        } else if (width == step) {
            n = (int) Math.round((end - start) / width);
        } else {
            n = (int) Math.round((end - start - width) / step) + 1;
        }
        n = Math.max(n, 1);
        if (scan.containsKey("Wavelength")) {
            wavelength = Double.parseDouble(scan.get("Wavelength"));
        } else if (scan.containsKey("Energy")) {
            wavelength = 12398.4186 / Double.parseDouble(scan.get("Energy"));
        }
        File base = new File(scan.get("BaseName"));
        File dir = base.isAbsolute() ? base.getParentFile() : cwd;
        String baseName = base.getName();
        for (int i = 0; i < n; i++) {
            if (abortRequested) {
                return "Aborted";
            }
            double a = start + i * step;
            File f = new File(dir, String.format("%s%04d.img", baseName, seq + i));
            status("Collecting", "Collecting image " + (i + 1) + " of " + n);
            e = expose(true, time, f, baseName, seq, n, start, end, i * step);
            if (e != null) {
                return e;
            }
            // The rotation axis is set straight to the end of each image after its exposure,
            // rather than turning while the shutter is open, as the axis does during a real
            // rotation exposure.
            rot.pos = a + width;
            SimpleDateFormat fmt = new SimpleDateFormat("EEE MMM d h:mm a", Locale.US);
            long now = System.currentTimeMillis();
            uid(" ImageOf = {" + (i + 1) + " " + n + "} CurrentImageName = {" + f.getAbsolutePath() + "}"
                + " ImageFinish = {" + fmt.format(new Date(now)) + "} ScanFinish = {"
                + fmt.format(new Date(now + (long) ((n - i - 1) * time * 1000 * timeScale))) + "}");
            send("ImageCollected ImageName = {" + f.getAbsolutePath() + "}");
            if (stopAfterImage && i < n - 1) {
                return STOPPED;
            }
        }
        return null;
    }

    /** Opens the shutter (if asked), waits the exposure time, reads out and writes the image. */
    private String expose(boolean open, double time, File f, String base, int seq, int n,
                          double start, double end, double offset) {
        if (open) {
            setShutter("Open");
        }
        pause(time);
        if (open) {
            setShutter("Closed");
        }
        lastTime = time;
        if (abortRequested) {
            return "Aborted";
        }
        try {
            writeImage(f, base, seq, n, start, end, offset, time);
        } catch (IOException e) {
            return "Unable to write " + f + ": " + e.getMessage();
        }
        return null;
    }

    private String move(Map<String, String> p, List<Axis> gonio, String affix, boolean define) {
        return move(p, gonio, affix, define, null);
    }

    /** Moves (or, with define, redefines) the named axes; every target is checked before any move. */
    private String move(Map<String, String> p, List<Axis> gonio, String affix, boolean define, String skip) {
        List<Axis> axes = new ArrayList<Axis>();
        List<Double> targets = new ArrayList<Double>();
        for (String type : new String[] {"Rot", "Trans"}) {
            String num = p.get("Num" + affix + type + "Axes");
            if (num == null || Integer.parseInt(num) <= 0) {
                continue;
            }
            List<String> names = tokenize(p.get(affix + type + "AxisNames"));
            List<String> positions = tokenize(p.get(affix + type + "AxisPositions"));
            for (int i = 0; i < names.size(); i++) {
                Axis a = find(gonio, names.get(i));
                if (a == null) {
                    return "Unknown axis " + names.get(i);
                }
                if (names.get(i).equals(skip)) {
                    continue;
                }
                double v = Double.parseDouble(positions.get(i));
                if (!define && (v < a.min || v > a.max)) {
                    return a.name + " position " + v + " is outside the limits " + a.min + " to " + a.max;
                }
                axes.add(a);
                targets.add(v);
            }
        }
        if (!define && !axes.isEmpty()) {
            // Axes jump to their targets after one fixed 0.2 s pause, however far they go, and UID
            // reports only the end positions, whereas physical goniometer axes travel at a finite
            // speed through intermediate positions.
            status("Moving", "Moving " + axes.get(0).name);
            pause(0.2);
        }
        for (int i = 0; i < axes.size(); i++) {
            axes.get(i).pos = targets.get(i);
        }
        uid("");
        return null;
    }

    private static Axis find(List<Axis> gonio, String name) {
        for (Axis a : gonio) {
            if (a.name.equals(name)) {
                return a;
            }
        }
        return null;
    }

    private void setShutter(String state) {
        shutter = state;
        uid("");
    }

    private void status(String state, String message) {
        send("ServerState State = " + state + " Message = {" + message + "}");
    }

    private void uid(String more) {
        send("UID " + axes(crys, "Crys", false) + " " + axes(det, "Det", false) + " ShutterState = " + shutter + more);
    }

    private static String axes(List<Axis> gonio, String affix, boolean limits) {
        StringBuilder b = new StringBuilder();
        for (boolean rot : new boolean[] {true, false}) {
            String type = rot ? "Rot" : "Trans";
            StringBuilder names = new StringBuilder(), pos = new StringBuilder(), min = new StringBuilder(),
                max = new StringBuilder(), exists = new StringBuilder();
            int count = 0;
            for (Axis a : gonio) {
                if (a.rot == rot) {
                    names.append(a.name).append(' ');
                    pos.append(a.pos).append(' ');
                    min.append(a.min).append(' ');
                    max.append(a.max).append(' ');
                    exists.append("1 ");
                    count++;
                }
            }
            b.append(" Num").append(affix).append(type).append("Axes = ").append(count);
            if (count > 0) {
                b.append(' ').append(affix).append(type).append("AxisNames = {").append(names.toString().trim()).append('}');
                b.append(' ').append(affix).append(type).append("AxisPositions = {").append(pos.toString().trim()).append('}');
                if (limits) {
                    b.append(' ').append(affix).append(type).append("AxisMinPositions = {").append(min.toString().trim()).append('}');
                    b.append(' ').append(affix).append(type).append("AxisMaxPositions = {").append(max.toString().trim()).append('}');
                    b.append(' ').append(affix).append(type).append("AxisPhysicallyExists = {").append(exists.toString().trim()).append('}');
                }
            }
        }
        return b.toString().trim();
    }

    /** Sleeps for the given exposure or motion time (scaled), ending early on an abort. */
    private void pause(double seconds) {
        // Every wait, exposures included, lasts the requested seconds times timeScale. With
        // timeScale 0.1, a 10 s exposure takes about 1 s of wall time, while a real instrument
        // exposes for the full time asked. ShutterTime, Time and the image headers still report
        // the unscaled time.
        long end = System.currentTimeMillis() + (long) (seconds * 1000 * timeScale);
        while (System.currentTimeMillis() < end && !abortRequested) {
            try {
                Thread.sleep(Math.min(20, Math.max(1, end - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Writes a d*TREK/CCD image: a text header padded to 512 bytes, then little-endian unsigned shorts. */
    private void writeImage(File f, String base, int seq, int n, double start, double end, double offset,
                            double time) throws IOException {
        double width = n > 1 ? (end - start) / n : end - start;
        StringBuilder h = new StringBuilder();
        h.append("DIM=2;\nBYTE_ORDER=little_endian;\nTYPE=unsigned_short;\n");
        h.append("SIZE1=").append(SIZE).append(";\nSIZE2=").append(SIZE).append(";\n");
        h.append("Data_type=unsigned short int;\nSATURATED_VALUE=65535;\n");
        h.append("FILENAME=").append(f.getName()).append(";\n");
        h.append("SCAN_TEMPLATE=").append(base).append("????.img;\n");
        h.append("SCAN_SEQ_INFO=").append(seq).append(" 1 ").append(n).append(";\n");
        h.append("SCAN_ROTATION=").append(start).append(' ').append(end).append(' ').append(width).append(' ')
            .append(time).append(" 0 0 0 0 0 0;\n");
        h.append("ROTATION=").append(start + offset).append(' ').append(start + offset + width).append(' ')
            .append(width).append(' ').append(time).append(" 0 0 0 0 0 0;\n");
        h.append("SCAN_ROTATION_AXIS_NAME=Omega;\nROTATION_AXIS_NAME=Omega;\n");
        h.append("SCAN_WAVELENGTH=").append(wavelength).append(";\n");
        h.append("SOURCE_WAVELENGTH=1 ").append(wavelength).append(";\n");
        gonio(h, "CRYSTAL_", crys, "1 0 0 0 1 0 1 0 0");
        h.append("DETECTOR_NAMES=CCD_;\nDETECTOR_NUMBER=1;\n");
        // d*TREK's six detector axes, the beam along -z: RotZ, TwoTheta (RotX), RotY, TransX, TransY, Distance
        gonio(h, "CCD_", java.util.Arrays.asList(new Axis("RotZ", true, 0, 0, 0), det.get(0),
            new Axis("RotY", true, 0, 0, 0), new Axis("TransX", false, 0, 0, 0), new Axis("TransY", false, 0, 0, 0),
            det.get(1)), "0 0 1 1 0 0 0 1 0 1 0 0 0 1 0 0 0 -1");
        // the beam centre: the stored position, or of stored distance x y triples the one nearest the distance
        String[] b = directBeam.trim().split("\\s+");
        int k = b.length - 2;
        double distance = det.get(1).pos;
        for (int i = 0; b.length % 3 == 0 && i < b.length; i += 3) {
            if (Math.abs(Double.parseDouble(b[i]) - distance) < Math.abs(Double.parseDouble(b[k - 1]) - distance)) {
                k = i + 1;
            }
        }
        double px = 0.4; // mm, a 102.4 mm detector
        h.append("CCD_DETECTOR_DIMENSIONS=").append(SIZE).append(' ').append(SIZE).append(";\nCCD_DETECTOR_SIZE=")
            .append(SIZE * px).append(' ').append(SIZE * px).append(";\nCCD_SPATIAL_DISTORTION_TYPE=Simple_spatial;\n");
        h.append("CCD_SPATIAL_DISTORTION_INFO=").append(b[k]).append(' ').append(b[k + 1]).append(' ').append(px)
            .append(' ').append(px).append(";\nCCD_SPATIAL_DISTORTION_VECTORS=1 0 0 1;\nCCD_NONUNF_TYPE=None;\n");
        h.append("SOURCE_VECTORS=0 0 1 0 1 0 1 0 0;\nSOURCE_VALUES=0 0;\nSOURCE_POLARZ=0.5 1 0 0;\n")
            .append("SOURCE_SPECTRAL_DISPERSION=0.0002 0.0002;\nSOURCE_CROSSFIRE=0.0002 0.0002 0 0;\n")
            .append("SOURCE_SIZE=0 0 0 0;\n");
        int headerBytes = 512;
        while (headerBytes < h.length() + 40) {
            headerBytes += 512;
        }
        String text = "{\nHEADER_BYTES=" + String.format("%5d", headerBytes) + ";\n" + h + "}\n";
        byte[] header = new byte[headerBytes];
        java.util.Arrays.fill(header, (byte) ' ');
        byte[] t = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(t, 0, header, 0, t.length);
        byte[] data = new byte[SIZE * SIZE * 2];
        double phase = Math.toRadians(start + offset);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                double dx = x - SIZE / 2.0, dy = y - SIZE / 2.0;
                double r = Math.sqrt(dx * dx + dy * dy);
                // Pixel values are synthetic, not diffraction. Each pixel gets a background of 20
                // plus 10 counts per second of exposure, a Gaussian ring 400 counts high at 60
                // pixels from the image centre, and 2000-count single-pixel spikes on a fixed
                // pattern shifted by the rotation start. The values ignore the crystal, the beam
                // centre and the detector distance written in the header.
                int v = 20 + (int) (10 * time) + (int) (400 * Math.exp(-Math.pow(r - 60, 2) / 8));
                if (((x * 7 + y * 13 + (int) (phase * 50)) % 97) == 0) {
                    v += 2000;
                }
                int i = 2 * (y * SIZE + x);
                data[i] = (byte) (v & 0xff);
                data[i + 1] = (byte) ((v >> 8) & 0xff);
            }
        }
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(header);
            o.write(data);
        }
    }

    private static void gonio(StringBuilder h, String prefix, List<Axis> gonio, String vectors) {
        StringBuilder names = new StringBuilder(), units = new StringBuilder(), values = new StringBuilder(),
            vec = new StringBuilder();
        String[] v = vectors.split(" ");
        for (int i = 0; i < gonio.size(); i++) {
            Axis a = gonio.get(i);
            names.append(a.name).append(' ');
            units.append(a.rot ? "deg " : "mm ");
            values.append(a.pos).append(' ');
            vec.append(v[(3 * i) % v.length]).append(' ').append(v[(3 * i + 1) % v.length]).append(' ')
                .append(v[(3 * i + 2) % v.length]).append(' ');
        }
        h.append(prefix).append("GONIO_NUM_VALUES=").append(gonio.size()).append(";\n");
        h.append(prefix).append("GONIO_NAMES=").append(names.toString().trim()).append(";\n");
        h.append(prefix).append("GONIO_UNITS=").append(units.toString().trim()).append(";\n");
        h.append(prefix).append("GONIO_VECTORS=").append(vec.toString().trim()).append(";\n");
        h.append(prefix).append("GONIO_VALUES=").append(values.toString().trim()).append(";\n");
    }

    private static boolean bool(String s) {
        return s != null && (s.equals("1") || s.equalsIgnoreCase("ON") || s.equalsIgnoreCase("true")
                             || s.equalsIgnoreCase("yes"));
    }

    /** Splits a Tcl-like string into words; braces group (and nest), quotes group. */
    static List<String> tokenize(String s) {
        List<String> tokens = new ArrayList<String>();
        if (s == null) {
            return tokens;
        }
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '{') {
                int depth = 1, j = i + 1;
                while (j < s.length() && depth > 0) {
                    if (s.charAt(j) == '{') {
                        depth++;
                    } else if (s.charAt(j) == '}') {
                        depth--;
                    }
                    j++;
                }
                tokens.add(s.substring(i + 1, Math.max(i + 1, j - 1)));
                i = j;
            } else if (c == '"') {
                int j = s.indexOf('"', i + 1);
                j = j < 0 ? s.length() : j;
                tokens.add(s.substring(i + 1, j));
                i = j + 1;
            } else {
                int j = i;
                while (j < s.length() && !Character.isWhitespace(s.charAt(j))) {
                    j++;
                }
                tokens.add(s.substring(i, j));
                i = j;
            }
        }
        return tokens;
    }

    /** Reads "Key = Value" triples after the command word. */
    private static Map<String, String> params(List<String> tokens) {
        Map<String, String> p = new LinkedHashMap<String, String>();
        for (int i = 1; i + 2 < tokens.size(); i += 3) {
            if (!tokens.get(i + 1).equals("=")) {
                throw new IllegalArgumentException("expected '=' after " + tokens.get(i));
            }
            p.put(tokens.get(i), tokens.get(i + 2));
        }
        return p;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8086;
        double timeScale = args.length > 1 ? Double.parseDouble(args[1]) : 1.0;
        ImcaServer server = new ImcaServer(port, timeScale);
        server.start();
        System.out.println("IMCA stand-in listening on 127.0.0.1:" + server.getPort());
    }
}
