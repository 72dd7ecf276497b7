/*
 * Writes small text-header image files into a fresh temporary directory and lets
 * ScanBuilder.buildScans group them by file name template and contiguous angles. It also
 * round-trips Schedule objects through a header's scan keys with ScanCodec. setUp and tearDown
 * create and empty the directory around each test, and GONIO supplies the detector and crystal
 * goniometers every header shares.
 */
package rentarel.ssi.jdtrektools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import rentarel.ssi.corex.instr.AxisPosition;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.corex.singlextal.ScanDescriptor;
import rentarel.ssi.corex.singlextal.ScanSet;
import rentarel.ssi.corex.singlextal.Schedule;

/**
 * Groups a directory of image files into scans, and converts scans to and from a header.
 */
public class ScanBuilderTest {

    /**
     * Phi is named as the scan rotation axis, and the detector distance axis stands at 100.
     */
    static final String GONIO = "DIM=2;\nSIZE1=2;\nSIZE2=2;\nBYTE_ORDER=little_endian;\n"
            + "DETECTOR_NAMES=D1_;\nD1_GONIO_NUM_VALUES=2;\nD1_GONIO_NAMES=RotX/Swing TransZ/Dist;\n"
            + "D1_GONIO_UNITS=deg mm;\nD1_GONIO_VECTORS=1 0 0 0 0 -1;\nD1_GONIO_VALUES=0 100;\n"
            + "CRYSTAL_GONIO_NUM_VALUES=3;\nCRYSTAL_GONIO_NAMES=Omega Chi Phi;\n"
            + "CRYSTAL_GONIO_UNITS=deg deg deg;\nCRYSTAL_GONIO_VECTORS=1 0 0 0 0 1 1 0 0;\n"
            + "CRYSTAL_GONIO_VALUES=0 0 0;\nSCAN_ROTATION_AXIS_NAME=Phi;\n";

    private File dir;

    @Before
    public void setUp() throws Exception {
        // Takes a unique temporary file name, deletes the file and makes a directory under that
        // name.
        dir = File.createTempFile("h4-scans", "");
        dir.delete();
        dir.mkdir();
    }

    @After
    public void tearDown() {
        // Deletes only the files directly inside the directory, which is all that the tests
        // create.
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) files[i].delete();
        dir.delete();
    }

    private void image(int seq, String start, String end) throws Exception {
        String rot = start + " " + end + " 0.3 20 1 0 0 0 0 0";
        // Sequence numbers are padded to four digits for values below 100: 1 gives xtal_0001.img
        // and 10 gives xtal_0010.img. The same rotation string goes into both ROTATION and
        // SCAN_ROTATION.
        FileOutputStream out = new FileOutputStream(new File(dir, "xtal_" + (seq < 10 ? "000" : "00") + seq + ".img"));
        out.write(DtHeaderTest.textHeader(GONIO + "ROTATION=" + rot + ";\nSCAN_ROTATION=" + rot + ";\n"));
        out.close();
    }

    @Test
    public void directoryIsGroupedIntoRuns() throws Exception {
        // Three images that continue each other's angles in 0.3-degree steps.
        image(1, "0.0", "0.3");
        image(2, "0.3", "0.6");
        image(3, "0.6", "0.9");
        // a second run of the same template, at angles that are no whole number of images away
        image(10, "10.0", "10.3");
        image(11, "10.3", "10.6");
        // A file that is not an image must be left out of every scan.
        new FileOutputStream(new File(dir, "notes.txt")).close();

        ScanSet set = ScanBuilder.buildScans(dir, dir);
        assertEquals(1, set.getTemplates().length);
        // Both runs share one template, with ???? standing for the four digits.
        assertEquals(new File(dir, "xtal_????.img").getAbsolutePath(), set.getTemplates()[0].toString());
        Object[] scans = set.toArray();
        // Sorted so that the run starting at image 1 comes first.
        Arrays.sort(scans);
        assertEquals(2, scans.length);
        assertEquals(3, ((ScanDescriptor) scans[0]).getNumFiles());
        assertEquals(2, ((ScanDescriptor) scans[1]).getNumFiles());
        assertEquals(10, ((ScanDescriptor) scans[1]).getFileNumbers()[0]);
    }

    @Test
    public void scheduleIsWrittenToAndReadFromHeader() throws Exception {
        // One scan from 0 to 3 degrees at 0.5 per image, starting at image 1, gives six images.
        DtHeader h = DtHeaderTest.read(DtHeaderTest.textHeader(GONIO
                + "SCAN_ROTATION=0 3 0.5 20 1 0 0 0 0 0;\nSCAN_TEMPLATE=/data/xtal_????.img;\n"
                + "SCAN_SEQ_INFO=1 1 6;\n"));
        Schedule schedule = ScanCodec.createSchedule(h);
        assertEquals(1, schedule.size());
        Scan scan = schedule.get(0);
        assertEquals(6, scan.getNumImages().intValue());
        assertEquals("Phi", scan.getRotAxis().getName());

        Scan second = new Scan(scan);
        second.setStartImageNumber(new Integer(7));
        // 10 to 11 degrees at the copied 0.5 step gives two images.
        second.setStartAngle("10");
        second.setEndAngle("11");
        schedule.add(second);
        ScanCodec.write(schedule, h);

        Schedule back = ScanCodec.createSchedule(h);
        assertEquals(2, back.size());
        assertEquals(7, back.get(1).getStartImageNumber().intValue());
        assertEquals(2, back.get(1).getNumImages().intValue());
        assertEquals(10, back.get(1).getStartAngle().intValue());

        // a header that held two scans, written again with one
        schedule.remove(second);
        // Writing one scan after two must leave no trace of the second.
        ScanCodec.write(schedule, h);
        assertEquals(1, ScanCodec.createSchedule(h).size());
    }

    @Test
    public void scheduleKeepsEachScansDetectorPosition() throws Exception {
        DtHeader h = DtHeaderTest.read(DtHeaderTest.textHeader(GONIO
                + "SCAN_ROTATION=0 3 0.5 20 1 0 0 0 0 0;\nSCAN_TEMPLATE=/data/xtal_????.img;\n"));
        Schedule schedule = ScanCodec.createSchedule(h);
        Scan second = new Scan(schedule.get(0));
        second.getDetGonio().setPosition(second.getDetGonio().getDistance(), new AxisPosition("150"));
        // Only the copy moved its detector distance, to 150; the first scan keeps 100.
        schedule.add(second);
        ScanCodec.write(schedule, h);

        Schedule back = ScanCodec.createSchedule(h);
        assertEquals(100, back.get(0).getDetGonio().getDistancePos().getPosition().intValue());
        assertEquals(150, back.get(1).getDetGonio().getDistancePos().getPosition().intValue());
    }
}
