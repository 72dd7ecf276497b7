/*
 * Builds headers of five kinds in memory and reads each with DtHeader.readHeader: a padded text
 * header (used with three different key sets) and three byte buffers with values at fixed offsets.
 * Each test then checks the keywords read and the Rotation, Spatial, Wavelength and detector
 * goniometer values built from them. textHeader and read are shared with the other tests in this
 * package. The first test also edits a header, writes it to a temporary file and reads it back.
 */
package rentarel.ssi.jdtrektools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import rentarel.ssi.corex.singlextal.Scan;

/**
 * Reads a small header of each supported kind into d*TREK keywords, and writes a header back.
 */
public class DtHeaderTest {

    /** A text header "{\nHEADER_BYTES=  512;\n...}\n\f\n" padded with spaces to a multiple of 512 bytes. */
    static byte[] textHeader(String body) {
        // Rounds up to whole 512-byte blocks, with 30 characters to spare for the 22-character
        // opening line and the 4-character closing "}\n\f\n". A 120-character body gives
        // 150/512*512+512 = 512; a 500-character body gives 530/512*512+512 = 1024.
        int size = (body.length() + 30) / 512 * 512 + 512;
        // Two spaces before a three-digit size and one before a four-digit size keep the number
        // five characters wide, so the opening line is 22 characters either way.
        StringBuffer sb = new StringBuffer("{\nHEADER_BYTES=" + (size < 1000 ? "  " : " ") + size + ";\n");
        sb.append(body).append("}\n\f\n");
        while (sb.length() < size) sb.append(' ');
        // Spaces pad the text to exactly size characters; the bytes come from the platform default
        // charset.
        return sb.toString().getBytes();
    }

    static DtHeader read(byte[] bytes) throws Exception {
        // Reads from a byte array, so the tests that use it need no files.
        return DtHeader.readHeader(new ByteArrayInputStream(bytes));
    }

    @Test
    public void nativeHeaderIsEditedAndWrittenBackSortedAndPadded() throws Exception {
        // Native keys only, so SIZE1 and SIZE2 feed getSize1 and getSize2 directly.
        DtHeader h = read(textHeader("DIM=2;\nSIZE1=4;\nSIZE2=3;\nBYTE_ORDER=little_endian;\n"
                + "CRYSTAL_SPACEGROUP=19;\nCRYSTAL_UNIT_CELL=10 11 12 90 90 90;\n"));
        assertEquals(4, h.getSize1());
        assertEquals(3, h.getSize2());
        assertEquals(19, h.getInt("CRYSTAL_SPACEGROUP"));
        assertArrayEquals(new double[] {10, 11, 12, 90, 90, 90}, h.getDoubleArray("CRYSTAL_UNIT_CELL"), 0);

        // This key sorts before every other one, so the prefix check below shows it written
        // straight after HEADER_BYTES and ahead of BYTE_ORDER.
        h.put("AAA_NOTE", "first");
        h.putInt("CRYSTAL_SPACEGROUP", 14);
        String text = h.toString();
        // toString pads the whole text to whole 512-byte blocks, as textHeader does.
        assertEquals(0, text.length() % 512);
        assertTrue(text.startsWith("{\nHEADER_BYTES=  512;\nAAA_NOTE=first;\nBYTE_ORDER=little_endian;\n"));
        assertTrue(text.indexOf("}\n\f\n") > 0);

        File f = File.createTempFile("h4-dtheader", ".head");
        try {
            h.write(f);
            // The edited header still fits in one 512-byte block.
            assertEquals(512, f.length());
            DtHeader back = DtHeader.readHeader(f);
            assertEquals("first", back.get("AAA_NOTE"));
            assertEquals(14, back.getInt("CRYSTAL_SPACEGROUP"));
            assertEquals(4, h.getInt("SIZE1"));
        } finally {
            f.delete();
        }
    }

    @Test
    public void adscHeader() throws Exception {
        DtHeader h = read(textHeader("DIM=2;\nSIZE1=100;\nSIZE2=100;\nBYTE_ORDER=little_endian;\n"
                + "PIXEL_SIZE=0.1;\nOSC_START=10.0;\nOSC_RANGE=0.5;\nDETECTOR_SN=401;\nDISTANCE=120;\n"
                + "TWOTHETA=0;\nBEAM_CENTER_X=5.0;\nBEAM_CENTER_Y=6.0;\nTIME=20;\nWAVELENGTH=0.9795;\n"));
        // Reading these keys adds the detector prefix A4_ to DETECTOR_NAMES.
        assertEquals("A4_", h.get("DETECTOR_NAMES"));
        Rotation rot = new Rotation(h, Rotation.SCAN);
        assertEquals(10.0, rot.getStart().doubleValue(), 1e-6);
        // The end is OSC_START plus OSC_RANGE: 10.0 + 0.5.
        assertEquals(10.5, rot.getEnd().doubleValue(), 1e-6);
        assertEquals(20.0, rot.getTime().doubleValue(), 1e-6);
        // The expected beam position is BEAM_CENTER_Y/PIXEL_SIZE, then BEAM_CENTER_X/PIXEL_SIZE:
        // 6.0/0.1 = 60 and 5.0/0.1 = 50.
        assertArrayEquals(new double[] {60, 50}, new Spatial(h).getBeamPos(), 1e-4);
        assertEquals(0.9795, new Wavelength(h, Wavelength.SOURCE).getNominal(), 1e-6);
        // DISTANCE becomes the position of the detector goniometer's distance axis.
        assertEquals(120, GonioCodec.readDetGonio(h).getDistancePos().getPosition().doubleValue(), 1e-6);
    }

    @Test
    public void brandeisHeader() throws Exception {
        // This header has no DETECTOR_NAMES; the expected keys below carry the B_ prefix given by
        // DETNAME.
        DtHeader h = read(textHeader("DIM=2;\nSIZE1=100;\nSIZE2=200;\nTYPE=unsigned short int;\n"
                + "DETNAME=B_;\nDIST=150;\nTHETA=0;\nPHIST=30;\nPHIINC=1;\nROT_AXIS=PHI;\nWAVE=1.0332;\n"));
        Rotation rot = new Rotation(h, Rotation.SCAN);
        assertEquals(30, rot.getStart().doubleValue(), 1e-6);
        // The end is PHIST plus PHIINC: 30 + 1.
        assertEquals(31, rot.getEnd().doubleValue(), 1e-6);
        // The expected sizes are a tenth of SIZE1 and SIZE2.
        assertArrayEquals(new double[] {10, 20}, h.getDoubleArray("B_DETECTOR_SIZE"), 1e-4);
        // The expected beam position is the image centre, half of 100 and half of 200.
        assertArrayEquals(new double[] {50, 100}, new Spatial(h).getBeamPos(), 1e-4);
        // With no crystal goniometer angles in the header, all three values read as zero.
        assertArrayEquals(new double[] {0, 0, 0}, h.getDoubleArray("CRYSTAL_GONIO_VALUES"), 0);
        assertEquals(1.0332, new Wavelength(h, Wavelength.SOURCE).getNominal(), 1e-5);

        // an upper-case axis name still finds the header's "Phi" axis
        h.updateFilenameInfo(new File("/data/b/img0001.osc"));
        Scan scan = ScanCodec.create(h);
        assertEquals("Phi", scan.getRotAxis().getName());
        assertEquals(30, scan.getStartAngle().doubleValue(), 1e-6);
    }

    @Test
    public void raxisHeader() throws Exception {
        // A 2048-byte big-endian record with values written at fixed byte offsets; every byte not
        // set stays zero.
        ByteBuffer b = ByteBuffer.allocate(2048).order(ByteOrder.BIG_ENDIAN);
        b.position(0); b.put("R-AXIS4".getBytes());
        b.putFloat(292, 1.5418f);           // wlng
        b.putFloat(344, 100f);              // camr
        b.putInt(532, 1);                   // oscn
        b.putFloat(536, 1f);                // fext (min)
        b.putFloat(540, 50f);               // drtx
        b.putFloat(544, 55f);               // drtz
        b.putInt(768, 100);                 // xpxl
        b.putInt(772, 100);                 // zpxl
        b.putFloat(776, 0.105f);            // xsiz
        b.putFloat(780, 0.105f);            // zsiz
        b.putInt(784, 2048);                // rlng
        b.putFloat(800, 32f);               // rato
        b.putInt(852, 1);                   // mn
        b.putInt(856, 3);                   // ngax
        // Fifteen floats from offset 860 to 916; their first three triples, 1 0 0, 0 0 1 and 1 0
        // 0, line up with the names Omega, Chi and Phi written below.
        float[] gave = {1, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0.1f};
        for (int i = 0; i < gave.length; i++) b.putFloat(860 + 4 * i, gave[i]);
        // Float arrays start at 920 and 940; the +8 selects element 2 of each, the Phi entry.
        b.putFloat(920 + 8, 5f);            // gsan[2]
        b.putFloat(940 + 8, 6f);            // gean[2]
        // Axis index 2 picks Phi from the names below, together with its vector 1 0 0, its start 5
        // and its end 6.
        b.putInt(980, 2);                   // sanm
        b.position(984); b.put("Omega Chi Phi".getBytes());

        DtHeader h = read(b.array());
        assertEquals(100, h.getSize1());
        assertEquals("1 0 0 0 0 1 1 0 0 0 0 0 0 0 0.1", h.get("CRYSTAL_GONIO_VECTORS"));
        assertEquals("Phi", h.get("ROTATION_AXIS_NAME"));
        assertArrayEquals(new double[] {1, 0, 0}, h.getDoubleArray("ROTATION_VECTOR"), 1e-9);
        Rotation rot = new Rotation(h, Rotation.SCAN);
        assertEquals(5, rot.getStart().doubleValue(), 1e-6);
        assertEquals(6, rot.getEnd().doubleValue(), 1e-6);
        // fext is given in minutes, so 1 becomes 60 seconds.
        assertEquals(60, rot.getTime().doubleValue(), 1e-6);
        // The beam position is taken from drtx and drtz as they stand.
        assertArrayEquals(new double[] {50, 55}, new Spatial(h).getBeamPos(), 1e-6);
        // square 0.105 mm pixels are taken as 0.1017 mm across
        assertEquals(10.17, h.getDoubleArray("RX_DETECTOR_SIZE")[0], 1e-6);
        assertEquals(1.5418, new Wavelength(h, Wavelength.SOURCE).getNominal(), 1e-5);
    }

    @Test
    public void marImagePlateHeader() throws Exception {
        // The leading int 1200 is written in native order; the identifying text starts at offset
        // 128 and the keyword lines at 192, each ended by a newline.
        ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.nativeOrder());
        b.putInt(0, 1200);
        b.position(128); b.put("mar research".getBytes());
        String[] lines = {
            "FORMAT         1200  PCK 1200x1200",
            "HIGH           0",
            "PIXEL          LENGTH 150  HEIGHT 150",
            "WAVELENGTH     1.54180",
            "DISTANCE       100.000",
            "PHI            START 0.000 END 1.000 OSC 1",
            "OMEGA          START 0.000 END 0.000 OSC 0",
            "CHI            0.000",
            "TWOTHETA       0.000",
            "CENTER         X 600.000  Y 610.000",
            "MODE           TIME",
            "TIME           10.00",
            "COUNTS         START 1.0 END 1.0 NMEAS 1",
            "COUNTS         MIN 1.0 MAX 2.0",
            "COUNTS         AVE 1.0 SIG 0.5"};
        b.position(192);
        for (int i = 0; i < lines.length; i++) b.put((lines[i] + "\n").getBytes());

        DtHeader h = read(b.array());
        // The size comes from the 1200 in the FORMAT line.
        assertEquals(1200, h.getSize1());
        assertEquals("MARIP_", h.get("DETECTOR_NAMES"));
        assertEquals("PHI", h.get("ROTATION_AXIS_NAME"));
        Rotation rot = new Rotation(h, Rotation.SCAN);
        assertEquals(1, rot.getEnd().doubleValue(), 1e-6);
        assertEquals(10, rot.getTime().doubleValue(), 1e-6);
        // Element 5 of the detector goniometer values holds DISTANCE 100.000 times 1000.
        assertEquals(100000, h.getDoubleArray("MARIP_GONIO_VALUES")[5], 1e-3);
        assertEquals(1.5418, new Wavelength(h, Wavelength.SOURCE).getNominal(), 1e-5);
    }

    @Test
    public void marCcdHeader() throws Exception {
        // A little-endian record whose integer fields are scaled. The expected values are
        // thousandths (150000 gives 150, 32000 gives 32, 90000 gives 90, and 20000 ms gives 20 s),
        // and the wavelength 154180 is read as 1.5418.
        ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(1024, 2);          // header_type
        b.putInt(1052, 1234);       // header_byte_order
        b.putInt(1104, 64);         // nfast
        b.putInt(1108, 64);         // nslow
        b.putInt(1128, 65535);      // saturated_value
        b.putInt(1664, 150000);     // xtal_to_detector
        b.putInt(1668, 32000);      // beam_x
        b.putInt(1672, 30000);      // beam_y
        b.putInt(1680, 20000);      // exposure_time (ms)
        b.putInt(1708, 90000);      // start_phi
        b.putInt(1740, 91000);      // end_phi
        b.putInt(1756, 4);          // rotation_axis: phi
        b.putInt(1796, 100000);     // pixelsize_x
        b.putInt(1800, 100000);     // pixelsize_y
        b.putInt(1932, 154180);     // source_wavelength

        DtHeader h = read(b.array());
        assertEquals(64, h.getSize1());
        // The reported byte order matches the little-endian buffer.
        assertEquals(ByteOrder.LITTLE_ENDIAN, h.getByteOrder());
        assertEquals("Phi", h.get("ROTATION_AXIS_NAME"));
        Rotation rot = new Rotation(h, Rotation.IMAGE);
        assertEquals(90, rot.getStart().doubleValue(), 1e-4);
        assertEquals(91, rot.getEnd().doubleValue(), 1e-4);
        assertEquals(20, rot.getTime().doubleValue(), 1e-4);
        assertArrayEquals(new double[] {32, 30}, new Spatial(h).getBeamPos(), 1e-4);
        assertEquals(150, h.getDoubleArray("MARCCD_GONIO_VALUES")[5], 1e-4);
        assertEquals(1.5418, new Wavelength(h, Wavelength.SOURCE).getNominal(), 1e-5);
    }
}
