package rentarel.ssi.imageio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes small detector images in the formats the readers take, for the tests.
 */
public class TestImages {

    /** A w x h ramp whose pixel (x, y) holds 100 + x + 10 * y. */
    public static short[] ramp(int w, int h) {
        short[] data = new short[w * h];
        for (int i = 0; i < data.length; i++) {
            data[i] = (short) (100 + i % w + 10 * (i / w));
        }
        return data;
    }

    /** d*TREK/CCD image: "{\nHEADER_BYTES=  N;" text header padded to 512 bytes, little-endian shorts. */
    public static File writeDtrek(File file, int w, int h, short[] data, String extraKeys) throws IOException {
        String keys = "DIM=2;\nBYTE_ORDER=little_endian;\nTYPE=unsigned_short;\nSIZE1=" + w + ";\nSIZE2=" + h
                + ";\nDETECTOR_NAMES=CCD_;\nSATURATED_VALUE=65535;\n" + extraKeys + "}\n";
        int headerBytes = (("{\nHEADER_BYTES=00000;\n" + keys).length() / 512 + 1) * 512;
        StringBuilder header = new StringBuilder("{\nHEADER_BYTES=" + String.format("%5d", headerBytes) + ";\n" + keys);
        while (header.length() < headerBytes) {
            header.append(' ');
        }
        ByteBuffer buf = ByteBuffer.allocate(headerBytes + 2 * data.length).order(ByteOrder.LITTLE_ENDIAN);
        buf.put(header.toString().getBytes("US-ASCII"));
        buf.asShortBuffer().put(data);
        return write(file, buf.array());
    }

    /**
     * R-AXIS image: a big-endian header record of 2 * w bytes (w at least 704), then rnum rows
     * of w shorts; the reader pads ipst rows before them and the rest after them up to h rows.
     */
    public static File writeRaxis(File file, int w, int h, int rnum, int ipst, short[] rows) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(2 * w + 2 * rows.length);
        putString(buf, 0, "R-AXIS");
        putString(buf, 256, "2006-01-01");
        buf.putInt(768, w).putInt(772, h).putFloat(776, 0.1F).putFloat(780, 0.1F);
        buf.putInt(784, 2 * w).putInt(788, rnum).putInt(792, ipst).putFloat(800, 8.0F);
        buf.position(2 * w);
        buf.asShortBuffer().put(rows);
        return write(file, buf.array());
    }

    /** MAR345 image plate: 4096-byte header of 64-byte text lines, then a CCP4 packed image. */
    public static File writeMar345(File file, int size, short[] data) throws IOException {
        ByteBuffer head = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        head.putInt(0, 1234).putInt(4, size).putInt(8, 0);
        String[] lines = {
            "mar research", "PROGRAM        test V1.0", "FORMAT         " + size + "  MAR345  PCK",
            "HIGH           0", "PIXEL          LENGTH 150  HEIGHT 150", "WAVELENGTH     1.54180",
            "DISTANCE       100.000", "PHI            START 0.000  END 1.000  OSC 1",
            "OMEGA          START 0.000  END 0.000  OSC 0", "CHI            0.000",
            "TWOTHETA       0.000", "CENTER         X 8.000  Y 8.000", "MODE           TIME",
            "TIME           60.00", "COUNTS         START 0.000  END 0.000  NMEAS 0",
            "COUNTS         MIN 0.000  MAX 0.000", "COUNTS         AVE 0.000  SIG 0.000", "END OF HEADER"};
        for (int i = 0; i * 64 + 128 < 4096; i++) {
            String line = i < lines.length ? lines[i] : "";
            while (line.length() < 63) {
                line += ' ';
            }
            putString(head, 128 + 64 * i, line + "\n");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head.array());
        out.write(("CCP4 packed image, X: " + String.format("%04d", size) + ", Y: " + String.format("%04d", size) + "\n")
                .getBytes("US-ASCII"));
        // Blocks of 8 pixels, each difference from the predicted value in the fewest bits that
        // hold the block's differences; bits go low first.
        int[] widths = {0, 4, 5, 6, 7, 8, 16};
        int[] diff = new int[data.length];
        for (int p = 0; p < data.length; p++) {
            int predicted;
            if (p > size) {
                predicted = (data[p - 1] + data[p - size + 1] + data[p - size] + data[p - size - 1] + 2) / 4;
            } else if (p != 0) {
                predicted = data[p - 1];
            } else {
                predicted = 0;
            }
            diff[p] = data[p] - predicted;
        }
        long window = 0;
        int bits = 0;
        for (int p = 0; p < data.length; p += 8) {
            int code = 0;
            for (int i = p; i < p + 8 && i < data.length; i++) {
                while (code < 6 && (diff[i] < -(1 << widths[code] >> 1) || diff[i] >= (1 << widths[code] >> 1))) {
                    code++;
                }
            }
            window |= (long) (3 | code << 3) << bits;
            bits += 6;
            for (int i = p; i < p + 8; i++) {
                window |= ((long) (i < data.length ? diff[i] : 0) & ((1L << widths[code]) - 1)) << bits;
                bits += widths[code];
                while (bits >= 8) {
                    out.write((int) (window & 0xff));
                    window >>>= 8;
                    bits -= 8;
                }
            }
        }
        out.write((int) window);
        out.write(new byte[8]);
        return write(file, out.toByteArray());
    }

    /**
     * MAR CCD image: 4096-byte little-endian header (a TIFF linkage, then header_type 2 at byte 1024),
     * then shorts.
     */
    public static File writeMarCcd(File file, int w, int h, short[] data) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(4096 + 2 * data.length).order(ByteOrder.LITTLE_ENDIAN);
        putString(buf, 0, "II*");
        buf.putInt(4, 8);
        buf.putInt(1024, 2).putInt(1052, 1234).putInt(1056, 1234);
        buf.putInt(1104, w).putInt(1108, h).putInt(1112, 2).putInt(1128, 65535);
        buf.position(4096);
        buf.asShortBuffer().put(data);
        return write(file, buf.array());
    }

    private static void putString(ByteBuffer buf, int offset, String s) throws IOException {
        byte[] b = s.getBytes("US-ASCII");
        for (int i = 0; i < b.length; i++) {
            buf.put(offset + i, b[i]);
        }
    }

    private static File write(File file, byte[] bytes) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
        return file;
    }
}
