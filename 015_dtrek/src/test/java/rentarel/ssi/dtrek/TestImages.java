/*
 * Writes numbered 64 x 64 d*TREK image files for tests. For each image number it fills a DtHeader
 * with fixed scan, goniometer, detector and source keywords, writes that header, then writes the
 * pixels from pixel in little-endian order. All images of one call share one SCAN_ROTATION range
 * and a SCAN_TEMPLATE of the absolute template path.
 */
package rentarel.ssi.dtrek;

import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;

import javax.imageio.stream.FileImageOutputStream;

import rentarel.ssi.jdtrektools.DtHeader;

/**
 * Test helper: writes small d*TREK images (64 x 64 unsigned shorts) with a scan, goniometer,
 * detector and source in their headers, and a lattice of spots on a flat background.
 */
public class TestImages {

    /**
     * Image width and height in pixels, used both in the header dimensions and in the pixel loop.
     */
    static final int SIZE = 64;

    /**
     * Writes images first..last of a template like dir/name_????.img, one degree of omega each.
     */
    public static void write(File dir, String name, int first, int last) throws IOException {
        // n is the image number. Nothing is written when first > last.
        for (int n = first; n <= last; n++) {
            DtHeader h = new DtHeader(2, SIZE, SIZE, "unsigned_short", ByteOrder.LITTLE_ENDIAN, "unsigned short int");
            // Each image covers one degree ending at its number, e.g. image 4 covers omega 3 to 4.
            h.put("ROTATION", (n - 1) + " " + n + " 1 10 0 0 0 0 0 0");
            // The scan range runs from first - 1 to last, e.g. 3 to 5 for images 4..5. Separate
            // calls with one template therefore record different ranges.
            h.put("SCAN_ROTATION", (first - 1) + " " + last + " 1 10 0 0 0 0 0 0");
            h.put("ROTATION_AXIS_NAME", "Omega");
            h.put("SCAN_ROTATION_AXIS_NAME", "Omega");
            h.put("CRYSTAL_GONIO_NUM_VALUES", "3");
            h.put("CRYSTAL_GONIO_NAMES", "Omega Chi Phi");
            h.put("CRYSTAL_GONIO_UNITS", "deg deg deg");
            h.put("CRYSTAL_GONIO_VECTORS", "1 0 0 0 1 0 1 0 0");
            h.put("CRYSTAL_GONIO_VALUES", "0 0 0");
            h.put("DETECTOR_NAMES", "CCD_");
            h.put("CCD_GONIO_NUM_VALUES", "6");
            h.put("CCD_GONIO_NAMES", "RotZ RotX RotY TransX TransY TransZ");
            h.put("CCD_GONIO_UNITS", "deg deg deg mm mm mm");
            h.put("CCD_GONIO_VECTORS", "0 0 1 1 0 0 0 1 0 1 0 0 0 1 0 0 0 1");
            h.put("CCD_GONIO_VALUES", "0 0 0 0 0 60");
            h.put("CCD_DETECTOR_DIMENSIONS", SIZE + " " + SIZE);
            h.put("CCD_DETECTOR_SIZE", "6.4 6.4");
            h.put("CCD_SPATIAL_DISTORTION_TYPE", "Simple_spatial");
            h.put("CCD_SPATIAL_DISTORTION_INFO", "32 32 0.1 0.1");
            h.put("CCD_SPATIAL_DISTORTION_VECTORS", "1 0 0 1");
            h.put("SOURCE_WAVELENGTH", "1 1.5418");
            h.put("SOURCE_VECTORS", "0 0 1 1 0 0 0 1 0");
            h.put("SOURCE_VALUES", "0 0");
            h.put("SOURCE_POLARZ", "0.5 1 0 0");
            h.put("SOURCE_SPECTRAL_DISPERSION", "0.0002 0.0002");
            h.put("SOURCE_CROSSFIRE", "0 0 0 0");
            h.put("SOURCE_SIZE", "0 0 0 0");
            h.put("SCAN_TEMPLATE", new File(dir, name).getAbsolutePath());
            // "????" is replaced by the four-digit image number, e.g. xtal_????.img with n = 4
            // gives xtal_0004.img.
            File file = new File(dir, name.replace("????", String.format("%04d", n)));
            FileImageOutputStream out = new FileImageOutputStream(file);
            // Matches the little-endian order declared in the header, for the pixels written after
            // it.
            out.setByteOrder(ByteOrder.LITTLE_ENDIAN);
            h.write(out);
            // Rows are written in y order, with x varying fastest.
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    out.writeShort(pixel(x, y, n));
                }
            }
            out.close();
        }
    }

    /** Background 10 with spots of 1000 and more at 10 x 12 pixel lattice points around the centre. */
    private static int pixel(int x, int y, int n) {
        // Offsets from pixel (32, 32). The centre itself is excluded from the spots.
        int dx = x - 32;
        int dy = y - 32;
        // A spot sits where dx is a multiple of 10 and dy a multiple of 12. Java's % keeps the
        // sign, so negative offsets such as -10 match too. Example: x = 42, y = 44, n = 1 gives dx
        // = 10, dy = 12 and 1000 + 40 + 10 + 5 = 1055.
        if ((dx != 0 || dy != 0) && dx % 10 == 0 && dy % 12 == 0) {
            return 1000 + 40 * n + 10 * (dx / 10) + 5 * (dy / 12);
        }
        // The background varies between 10 and 14, e.g. x = 0, y = 0, n = 1 gives 10 + 1 % 5 = 11.
        return 10 + (x * 7 + y * 13 + n) % 5;
    }
}
