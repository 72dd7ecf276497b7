package rentarel.ssi.jdtrektools.refln;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import rentarel.ssi.jdtrektools.DtFormatException;

/**
 * Reads the text form of a reflection list. The first line holds the numbers of integer, float
 * and string fields; then come the field names, one per line, in that order. Any lines before the
 * first reflection that are not reflections are kept as metadata. Each reflection is one line of
 * whitespace-separated values: the integers, then the floats, then the strings.
 */
class ReflnlistParser {

    private ReflnlistParser() {
    }

    static ReflnlistHeader readHeader(PushbackInputStream pis)
            throws IOException, DtFormatException {
        final String first = readLine(pis);
        if (first == null) {
            throw new DtFormatException("Empty reflection list");
        }
        final StringTokenizer st = new StringTokenizer(first);
        final int[] counts = new int[3];
        try {
            for (int i = 0; i < counts.length; i++) {
                counts[i] = Integer.parseInt(st.nextToken());
            }
        } catch (RuntimeException e) {
            throw new DtFormatException("Bad reflection list field counts: " + first, e);
        }
        final String[][] names = new String[3][];
        for (int i = 0; i < counts.length; i++) {
            names[i] = new String[counts[i]];
            for (int j = 0; j < counts[i]; j++) {
                final String name = readLine(pis);
                if (name == null) {
                    throw new DtFormatException("Reflection list ends in its field names");
                }
                names[i][j] = name.trim();
            }
        }
        final List metadata = new ArrayList();
        String line;
        while ((line = readLine(pis)) != null) {
            if (line.trim().length() > 0
                    && parse(line, counts[0], counts[1], counts[2]) != null) {
                // the first reflection: leave it for readReflns
                pis.unread((line + "\n").getBytes("ISO-8859-1"));
                break;
            }
            metadata.add(line);
        }
        return new ReflnlistHeader(names[0], names[1], names[2],
                (String[])metadata.toArray(new String[metadata.size()]));
    }

    static void readReflns(PushbackInputStream pis, ReflnlistHeader header, Set reflns)
            throws IOException, DtFormatException {
        final int nInt = header.getNumIntFields();
        final int nFloat = header.getNumFloatFields();
        final int nString = header.getNumStringFields();
        String line;
        int lineNo = 0;
        while ((line = readLine(pis)) != null) {
            lineNo++;
            if (line.trim().length() == 0) {
                continue;
            }
            final Refln refln = parse(line, nInt, nFloat, nString);
            if (refln == null) {
                throw new DtFormatException("Bad reflection " + lineNo + ": " + line);
            }
            reflns.add(refln);
        }
    }

    /**
     * @return the reflection on the line, or null if the line is not one
     */
    private static Refln parse(String line, int nInt, int nFloat, int nString) {
        final StringTokenizer st = new StringTokenizer(line);
        if (st.countTokens() < nInt + nFloat + nString) {
            return null;
        }
        final int[] ints = new int[nInt];
        final float[] floats = new float[nFloat];
        final String[] strings = new String[nString];
        try {
            for (int i = 0; i < nInt; i++) {
                ints[i] = Integer.parseInt(st.nextToken());
            }
            for (int i = 0; i < nFloat; i++) {
                floats[i] = Float.parseFloat(st.nextToken());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        for (int i = 0; i < nString; i++) {
            strings[i] = st.nextToken();
        }
        return new Refln(ints, floats, strings);
    }

    /**
     * @return the next line without its end of line, or null at the end of the stream
     */
    private static String readLine(PushbackInputStream pis) throws IOException {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream(128);
        int c = pis.read();
        if (c == -1) {
            return null;
        }
        while (c != -1 && c != '\n') {
            if (c != '\r') {
                buf.write(c);
            }
            c = pis.read();
        }
        return buf.toString("ISO-8859-1");
    }
}
