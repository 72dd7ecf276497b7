/*
 * Stand-in for the d*TREK program suite, an outside program suite that can't be had here. These
 * plain programs take the arguments the processing steps pass and write the files the steps read
 * next, worked out from their inputs.
 */
package dtrek.standin;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Shared parts of the stand-in programs: headers, images, reflection lists and arguments.
 */
final class Dt {

    /** Fields of the reflection lists the stand-ins write. */
    static final String[] INT_FIELDS = {"nH", "nK", "nL"};
    static final String[] FLOAT_FIELDS = {"fIntensity", "fSigmaI", "fObs_pixel0", "fObs_pixel1",
        "fCalc_pixel0", "fCalc_pixel1", "fObs_rot_mid", "fObs_rot_width", "fResolution"};
    static final String[] STRING_FIELDS = {"sBatch"};

    private static final BufferedReader STDIN = new BufferedReader(new InputStreamReader(System.in));

    private Dt() {
    }

    /** Thrown for a run that cannot go on; the program prints the message and exits with 1. */
    static class Failure extends Exception {
        Failure(String message) {
            super(message);
        }
    }

    /** Runs a program body: a Failure or an I/O error ends it with exit code 1. */
    static void main(String name, String[] args, Body body) {
        out(name + ": d*TREK stand-in");
        out("Command line: " + name + " " + join(args, 0, args.length));
        try {
            body.run(args);
            System.out.flush();
            System.exit(0);
        } catch (Failure f) {
            out(name + ": ERROR - " + f.getMessage());
        } catch (IOException e) {
            out(name + ": ERROR - " + e);
        } catch (RuntimeException e) {
            out(name + ": ERROR - bad arguments: " + e);
        }
        System.out.flush();
        System.exit(1);
    }

    interface Body {
        void run(String[] args) throws Failure, IOException;
    }

    static void out(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /** Prints the question and reads one reply line from the caller; an empty reply or end of input is null. */
    static String ask(String question) throws IOException {
        out(question);
        String line = STDIN.readLine();
        if (line == null || line.trim().length() == 0) {
            return null;
        }
        return line.trim();
    }

    static String join(String[] a, int from, int to) {
        StringBuffer sb = new StringBuffer();
        for (int i = from; i < to; i++) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(a[i]);
        }
        return sb.toString();
    }

    static boolean has(String[] args, String flag) {
        return indexOf(args, flag) != -1;
    }

    static int indexOf(String[] args, String flag) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals(flag)) {
                return i;
            }
        }
        return -1;
    }

    /** The value after a flag, or def without the flag; a flag without a value is a bad argument. */
    static String value(String[] args, String flag, int n, String def) throws Failure {
        int i = indexOf(args, flag);
        if (i == -1) {
            return def;
        }
        if (i + n >= args.length) {
            throw new Failure("bad arguments: " + flag + " needs " + n + " value(s)");
        }
        return args[i + n];
    }

    static double number(String[] args, String flag, int n, double def) throws Failure {
        String v = value(args, flag, n, null);
        if (v == null) {
            return def;
        }
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw new Failure("bad arguments: " + flag + " " + v);
        }
    }

    /** The "-seq start end" groups as {start, end} pairs. */
    static List<int[]> sequences(String[] args) throws Failure {
        List<int[]> seqs = new ArrayList<int[]>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-seq")) {
                if (i + 2 >= args.length) {
                    throw new Failure("bad arguments: -seq needs a start and an end");
                }
                try {
                    int start = Integer.parseInt(args[i + 1]);
                    int end = Integer.parseInt(args[i + 2]);
                    if (end < start) {
                        throw new Failure("bad arguments: -seq " + start + " " + end);
                    }
                    seqs.add(new int[] {start, end});
                } catch (NumberFormatException e) {
                    throw new Failure("bad arguments: -seq " + args[i + 1] + " " + args[i + 2]);
                }
                i += 2;
            }
        }
        return seqs;
    }

    /** A file named by an argument, relative to the working directory; it must exist. */
    static File input(String name) throws Failure {
        File f = new File(name);
        if (!f.isFile()) {
            throw new Failure("cannot open " + name);
        }
        return f;
    }

    // ---- headers -------------------------------------------------------------------------

    /** The keywords of a header file or of an image's header, in file order. */
    static Map<String, String> readHeader(File file) throws IOException, Failure {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            byte[] start = new byte[32];
            in.readFully(start);
            String s = new String(start, "ISO-8859-1");
            if (!s.startsWith("{\nHEADER_BYTES=")) {
                throw new Failure(file + " is not a d*TREK header");
            }
            int bytes = Integer.parseInt(s.substring(s.indexOf('=') + 1, s.indexOf(';')).trim());
            byte[] all = new byte[bytes];
            System.arraycopy(start, 0, all, 0, 32);
            in.readFully(all, 32, bytes - 32);
            Map<String, String> map = new LinkedHashMap<String, String>();
            StringTokenizer lines = new StringTokenizer(new String(all, "ISO-8859-1"), "\n");
            lines.nextToken();
            while (lines.hasMoreTokens()) {
                String line = lines.nextToken();
                if (line.startsWith("}")) {
                    break;
                }
                int eq = line.indexOf('=');
                int semi = line.lastIndexOf(';');
                if (eq > 0 && semi > eq) {
                    map.put(line.substring(0, eq), line.substring(eq + 1, semi).trim());
                }
            }
            return map;
        } finally {
            in.close();
        }
    }

    /** Writes a header file padded to a multiple of 512 bytes, without image data. */
    static void writeHeader(Map<String, String> map, File file) throws IOException {
        StringBuffer body = new StringBuffer();
        for (Iterator<Map.Entry<String, String>> it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, String> e = it.next();
            if (!e.getKey().equals("HEADER_BYTES")) {
                String value = e.getValue();
                if (e.getKey().equals("SIZE1") || e.getKey().equals("SIZE2")) {
                    value = "0";
                }
                body.append(e.getKey()).append('=').append(value).append(";\n");
            }
        }
        body.append("}\n\f\n");
        int size = body.length() + "{\nHEADER_BYTES=".length() + 7;
        size = ((size + 511) / 512) * 512;
        String num = String.valueOf(size);
        while (num.length() < 5) {
            num = " " + num;
        }
        body.insert(0, "{\nHEADER_BYTES=" + num + ";\n");
        while (body.length() < size) {
            body.append(' ');
        }
        FileWriter w = new FileWriter(file);
        w.write(body.toString());
        w.close();
    }

    static double[] numbers(Map<String, String> header, String key, double[] def) {
        String v = header.get(key);
        if (v == null) {
            return def;
        }
        StringTokenizer st = new StringTokenizer(v);
        double[] d = new double[st.countTokens()];
        for (int i = 0; i < d.length; i++) {
            d[i] = Double.parseDouble(st.nextToken());
        }
        return d;
    }

    static String format(double[] values) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%.4f", values[i]));
        }
        return sb.toString();
    }

    // ---- images --------------------------------------------------------------------------

    /** The image file of a number in a template like /data/img_????.img. */
    static File imageFile(Map<String, String> header, File headerFile, int number) throws Failure {
        String template = header.get("SCAN_TEMPLATE");
        if (template == null) {
            throw new Failure("the header has no SCAN_TEMPLATE");
        }
        int first = template.indexOf('?');
        int last = template.lastIndexOf('?');
        if (first == -1) {
            throw new Failure("SCAN_TEMPLATE " + template + " has no ? place holders");
        }
        String num = String.valueOf(number);
        while (num.length() < last - first + 1) {
            num = "0" + num;
        }
        File f = new File(template.substring(0, first) + num + template.substring(last + 1));
        if (!f.isAbsolute()) {
            f = new File(headerFile.getAbsoluteFile().getParentFile(), f.getPath());
        }
        return f;
    }

    /** One image: its header and pixel values. */
    static class Image {
        final File file;
        final Map<String, String> header;
        final int width;
        final int height;
        final int[] pixels;

        Image(File file) throws IOException, Failure {
            if (!file.isFile()) {
                throw new Failure("cannot open image " + file);
            }
            this.file = file;
            header = readHeader(file);
            width = Integer.parseInt(header.get("SIZE1"));
            height = Integer.parseInt(header.get("SIZE2"));
            String type = header.get("Data_type");
            boolean isShort = type == null || type.indexOf("short") != -1;
            boolean big = "big_endian".equals(header.get("BYTE_ORDER"));
            int bytes = Integer.parseInt(header.get("HEADER_BYTES"));
            DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(new FileInputStream(file)));
            try {
                in.skipBytes(bytes);
                pixels = new int[width * height];
                for (int i = 0; i < pixels.length; i++) {
                    if (isShort) {
                        int a = in.readUnsignedByte();
                        int b = in.readUnsignedByte();
                        pixels[i] = big ? (a << 8) | b : (b << 8) | a;
                    } else {
                        int v = in.readInt();
                        pixels[i] = big ? v : Integer.reverseBytes(v);
                    }
                }
            } finally {
                in.close();
            }
        }

        int get(int x, int y) {
            return pixels[y * width + x];
        }

        /** The middle of the image's rotation range, from ROTATION (start end ...). */
        double rotMid() {
            double[] rot = numbers(header, "ROTATION", new double[] {0, 0});
            return (rot[0] + rot[1]) / 2;
        }

        double rotWidth() {
            double[] rot = numbers(header, "ROTATION", new double[] {0, 0});
            return rot[1] - rot[0];
        }
    }

    /**
     * Spots: pixels above mean + sigma * deviation (and above min) that are the highest of their
     * (2 * filter + 1) square, with the background-corrected sum of their 3 x 3 box.
     */
    static List<double[]> findSpots(Image img, double sigma, double min, int filter, boolean noSaturated) {
        double sum = 0, sum2 = 0;
        for (int i = 0; i < img.pixels.length; i++) {
            sum += img.pixels[i];
            sum2 += (double) img.pixels[i] * img.pixels[i];
        }
        double mean = sum / img.pixels.length;
        double dev = Math.sqrt(Math.max(0, sum2 / img.pixels.length - mean * mean));
        double threshold = Math.max(min, mean + sigma * dev);
        int r = Math.max(1, filter / 2);
        List<double[]> spots = new ArrayList<double[]>();
        for (int y = r; y < img.height - r; y++) {
            for (int x = r; x < img.width - r; x++) {
                int v = img.get(x, y);
                if (v <= threshold || (noSaturated && v >= 65535)) {
                    continue;
                }
                boolean peak = true;
                for (int dy = -r; dy <= r && peak; dy++) {
                    for (int dx = -r; dx <= r && peak; dx++) {
                        int w = img.get(x + dx, y + dy);
                        if (w > v || (w == v && (dy < 0 || (dy == 0 && dx < 0)))) {
                            peak = false;
                        }
                    }
                }
                if (peak) {
                    double box = 0;
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            box += img.get(x + dx, y + dy);
                        }
                    }
                    double intensity = box - 9 * mean;
                    spots.add(new double[] {x + 0.5, y + 0.5, intensity, Math.sqrt(Math.abs(box) + 9 * mean)});
                }
            }
        }
        return spots;
    }

    /** Detector geometry from the header: beam x, beam y, pixel size (mm), distance (mm), wavelength (A). */
    static double[] geometry(Map<String, String> h, int width, int height) {
        String det = h.containsKey("DETECTOR_NAMES") ? h.get("DETECTOR_NAMES") : "";
        double[] info = numbers(h, det + "SPATIAL_DISTORTION_INFO", new double[] {width / 2.0, height / 2.0, 0.1, 0.1});
        double[] gonio = numbers(h, det + "GONIO_VALUES", new double[] {0, 0, 0, 0, 0, 60});
        double[] wave = numbers(h, "SOURCE_WAVELENGTH", new double[] {1, 1.5418});
        return new double[] {info[0], info[1], info[2], gonio[gonio.length - 1], wave[wave.length - 1]};
    }

    /** The resolution (A) of a pixel. */
    static double resolution(double[] g, double x, double y) {
        double r = Math.hypot(x - g[0], y - g[1]) * g[2];
        double twoTheta = Math.atan2(r, g[3]);
        if (twoTheta <= 0) {
            return 999.99;
        }
        return g[4] / (2 * Math.sin(twoTheta / 2));
    }

    // ---- reflection lists ----------------------------------------------------------------

    /** A reflection: h, k, l, the float fields in FLOAT_FIELDS order and the batch. */
    static class Refln {
        final int[] hkl;
        final double[] f;
        final String batch;

        Refln(int[] hkl, double[] f, String batch) {
            this.hkl = hkl;
            this.f = f;
            this.batch = batch;
        }

        String key() {
            return hkl[0] + " " + hkl[1] + " " + hkl[2];
        }
    }

    static void writeRefs(List<Refln> refs, File file) throws IOException {
        PrintWriter w = new PrintWriter(new FileWriter(file));
        w.println(INT_FIELDS.length + " " + FLOAT_FIELDS.length + " " + STRING_FIELDS.length);
        for (int i = 0; i < INT_FIELDS.length; i++) {
            w.println(INT_FIELDS[i]);
        }
        for (int i = 0; i < FLOAT_FIELDS.length; i++) {
            w.println(FLOAT_FIELDS[i]);
        }
        for (int i = 0; i < STRING_FIELDS.length; i++) {
            w.println(STRING_FIELDS[i]);
        }
        for (Refln r : refs) {
            StringBuffer sb = new StringBuffer();
            sb.append(String.format("%4d %4d %4d", r.hkl[0], r.hkl[1], r.hkl[2]));
            for (int i = 0; i < r.f.length; i++) {
                sb.append(String.format(" %10.3f", r.f[i]));
            }
            sb.append(' ').append(r.batch);
            w.println(sb.toString());
        }
        w.close();
    }

    /** Reads a list written by writeRefs (the field layout must be the same). */
    static List<Refln> readRefs(File file) throws IOException, Failure {
        BufferedReader r = new BufferedReader(new FileReader(file));
        try {
            String first = r.readLine();
            // Only the exact field layout that writeRefs produces is read here: the first line
            // must hold those three counts and the field names below it are skipped unread, so a
            // list with any other set of fields fails with a Failure, unlike d*TREK, whose
            // reflection list header names the int, float and string fields each list carries.
            if (first == null || !first.trim().equals(INT_FIELDS.length + " " + FLOAT_FIELDS.length + " " + STRING_FIELDS.length)) {
                throw new Failure(file + " is not a reflection list of this layout");
            }
            for (int i = 0; i < INT_FIELDS.length + FLOAT_FIELDS.length + STRING_FIELDS.length; i++) {
                r.readLine();
            }
            List<Refln> refs = new ArrayList<Refln>();
            String line;
            while ((line = r.readLine()) != null) {
                StringTokenizer st = new StringTokenizer(line);
                if (!st.hasMoreTokens()) {
                    continue;
                }
                int[] hkl = new int[3];
                for (int i = 0; i < 3; i++) {
                    hkl[i] = Integer.parseInt(st.nextToken());
                }
                double[] f = new double[FLOAT_FIELDS.length];
                for (int i = 0; i < f.length; i++) {
                    f[i] = Double.parseDouble(st.nextToken());
                }
                refs.add(new Refln(hkl, f, st.nextToken()));
            }
            return refs;
        } finally {
            r.close();
        }
    }

    /** Float field index by name. */
    static int field(String name) {
        for (int i = 0; i < FLOAT_FIELDS.length; i++) {
            if (FLOAT_FIELDS[i].equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Sends "Image = <file> ReflnFile = <file>" to a display listening on the local port; no listener is fine. */
    static void display(int port, File image, File refs) {
        try {
            Socket s = new Socket("127.0.0.1", port);
            OutputStream os = s.getOutputStream();
            os.write(("Image = " + image.getAbsolutePath() + " ReflnFile = " + refs.getAbsolutePath() + "\0").getBytes());
            os.flush();
            s.close();
        } catch (IOException e) {
            out("No display on port " + port);
        }
    }
}
