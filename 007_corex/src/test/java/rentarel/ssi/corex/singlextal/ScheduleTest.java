/*
 * Tests scan file templates, the warnings and quick fixes of scan and schedule workspaces, scan
 * arithmetic, merging of scan ranges, and the schedule's XML form. Each test gets a fresh
 * temporary directory, created in setUp and deleted recursively in tearDown. The scan helper
 * builds a scan on the two fixed goniometer configs, and warning and quickFix find a workspace
 * warning by its text and press the first button of its component. Workspace tests run on the
 * event thread through invokeAndWait.
 */
package rentarel.ssi.corex.singlextal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.core.util.Units;
import rentarel.ssi.corex.instr.Axis;
import rentarel.ssi.corex.instr.AxisPosition;
import rentarel.ssi.corex.instr.GonioConfig;

/**
 * Scan templates, schedule editing with its warnings and quick fixes, and schedule XML.
 */
public class ScheduleTest {

    /**
     * Crystal goniometer with rotation axes Omega and Phi, shared by every scan the tests build.
     */
    static final GonioConfig CRYS = new GonioConfig("crystal", new Axis[] {
            new Axis("Omega", Axis.ROT, Units.DEGREES), new Axis("Phi", Axis.ROT, Units.DEGREES)});
    /**
     * Detector goniometer with the single translation axis Distance, used by the XML round trip to
     * hold a detector position.
     */
    static final GonioConfig DET = new GonioConfig("detector", new Axis[] {
            new Axis("Distance", Axis.TRANS, Units.MM)});

    private File dir;

    @Before
    public void setUp() throws Exception {
        // createTempFile gives a unique new name, and deleting the file and making a directory
        // there turns that name into an empty directory for this test.
        dir = File.createTempFile("h4-sched", "");
        dir.delete();
        dir.mkdir();
    }

    @After
    public void tearDown() {
        delete(dir);
    }

    /**
     * Deletes children before their parent, because a non-empty directory cannot be deleted; for a
     * plain file listFiles returns null, so the loop is skipped.
     */
    private static void delete(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) delete(files[i]);
        f.delete();
    }

    /**
     * Builds a scan from a template string, a first image number, an end angle and an exposure
     * time, with the other settings at the Scan defaults.
     */
    private Scan scan(String template, int start, String end, String expTime) {
        Scan scan = new Scan(CRYS, DET);
        scan.setTemplate(ScanTemplate.createFromTemplate(template));
        scan.setStartImageNumber(new Integer(start));
        scan.setEndAngle(end);
        scan.setExpTime(expTime);
        return scan;
    }

    /**
     * Returns the first warning whose message contains the text, or null, so tests can check that
     * a warning appeared or went away.
     */
    private static Object warning(WarningSupport ws, String text) {
        WarningSupport.Message[] all = ws.getWarnings();
        for (int i = 0; i < all.length; i++)
            if (all[i].getMessage().indexOf(text) != -1) return all[i];
        return null;
    }

    /** Presses the first button of the warning's quick-fix panel. */
    private static void quickFix(Object message) {
        // The warning's component is built fresh on each call, and its first button is taken as
        // the quick fix.
        Container c = (Container) ((WarningSupport.Message) message).createComponent();
        Component[] comps = c.getComponents();
        for (int i = 0; i < comps.length; i++)
            if (comps[i] instanceof AbstractButton) {
                ((AbstractButton) comps[i]).doClick();
                return;
            }
        throw new AssertionError("no button");
    }

    @Test
    public void templateNamesMatchingFilesAndSequenceNumbers() throws Exception {
        ScanTemplate t = ScanTemplate.createFromFilename(new File(dir, "xtal_0012.img").getPath());
        // Each digit of the sequence number becomes one question mark, so 0012 gives four places.
        assertEquals(new File(dir, "xtal_????.img").getPath(), t.toString());
        assertEquals(12, t.getSeqNum(new File(dir, "xtal_0012.img")));
        assertEquals(new File(dir, "xtal_0003.img"), t.buildFile(3));
        // The thumbnail name puts _thm after the number and uses the jpg extension.
        assertEquals(new File(dir, "xtal_0003_thm.jpg"), t.buildThumbnail(3));
        new File(dir, "xtal_0002.img").createNewFile();
        new File(dir, "xtal_0001.img").createNewFile();
        new File(dir, "xtal_01.img").createNewFile();
        new File(dir, "other_0001.img").createNewFile();
        // Although "." is passed, the test expects the matches from the template's own directory.
        File[] matching = t.getMatching(new File("."));
        // Only xtal_0001 and xtal_0002 count: xtal_01 has two digits instead of four, and
        // other_0001 has another base name; xtal_0001 is expected first.
        assertEquals(2, matching.length);
        assertEquals(new File(dir, "xtal_0001.img"), matching[0]);
        ScanTemplate t2 = ScanTemplate.createFromTemplate("data/cyt??.osc");
        assertEquals(2, t2.getNumPlaces());
        assertEquals("cyt", t2.getBaseName());
        // The number is padded with zeros to the template's two places, so 7 gives cyt07.
        assertEquals(new File("data/cyt07.osc").getPath(), t2.buildFilename(7));
    }

    @Test
    public void scheduleWarningsAndQuickFixes() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            // Exceptions are wrapped because Runnable cannot throw checked ones; invokeAndWait
            // rethrows any failure on the event thread, so the test fails.
            public void run() {
                try {
                    scheduleWarningsAndQuickFixesOnEdt();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    private void scheduleWarningsAndQuickFixesOnEdt() throws Exception {
        // images 1 and 2 are already on disk
        new File(dir, "xtal_0001.img").createNewFile();
        new File(dir, "xtal_0002.img").createNewFile();
        // Starting at image 1 while images 1 and 2 already exist must raise the overwrite warning.
        ScanWorkspace ws = new ScanWorkspace(scan(new File(dir, "xtal_????.img").getPath(), 1, "1.0", "10"));
        Object overwrite = warning(ws.getWarningManager(), "overwritten");
        assertNotNull(overwrite);
        quickFix(overwrite);
        // The quick fix moves the start to 1001, past the existing images, and the warning clears.
        assertEquals("1001", ws.getStartImageNumber());
        assertNull(warning(ws.getWarningManager(), "overwritten"));

        File missing = new File(dir, "sub");
        // Two problems at once: the sub directory does not exist, and the template has only three
        // question marks.
        ScanWorkspace ws2 = new ScanWorkspace(scan(new File(missing, "a_???.img").getPath(), 1, "1.0", "10"));
        Object dirWarning = warning(ws2.getWarningManager(), "does not exist");
        assertNotNull(dirWarning);
        assertNotNull(warning(ws2.getWarningManager(), "four-question mark"));
        quickFix(dirWarning);
        // The directory quick fix creates the missing directory.
        assertTrue(missing.isDirectory());
        quickFix(warning(ws2.getWarningManager(), "four-question mark"));
        // The second quick fix widens the template to four places, which clears its warning.
        assertEquals(4, ws2.getScanTemplate().getNumPlaces());
        assertNull(warning(ws2.getWarningManager(), "four-question mark"));

        Schedule schedule = new Schedule();
        schedule.add(scan(new File(dir, "b_????.img").getPath(), 1, "2.0", "10"));
        ScheduleWorkspace sw = new ScheduleWorkspace(schedule);
        // Same template as the first scan, with exposure 20 instead of 10, so the schedule warns
        // about unequal exposure times.
        sw.add(scan(new File(dir, "b_????.img").getPath(), 3, "1.0", "20"));
        assertNotNull(warning(sw.getWarningManager(), "Exposure time is not the same"));
        // Starting the second scan at image 2 makes its file names overlap those of the first
        // scan.
        sw.get(1).setStartImageNumber("2");
        Object overlap = warning(sw.getWarningManager(), "overlap");
        assertNotNull(overlap);
        quickFix(overlap);
        assertFalse(ScanUtilities.imageFilenamesOverlap(schedule));
        // The overlap quick fix moves the second scan's start to 1001, after which no names
        // overlap.
        assertEquals("1001", sw.get(1).getStartImageNumber());
        // Matching the first scan's exposure time of 10 clears the exposure warning.
        sw.get(1).setExpTime("10");
        assertNull(warning(sw.getWarningManager(), "Exposure time"));
    }

    @Test
    public void templateWithNoImagesScheduled() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // An end angle of 0.0 gives no images, yet the three-place template is still
                // warned about.
                ScanWorkspace ws = new ScanWorkspace(scan(new File(dir, "sub/a_???.img").getPath(), 1, "0.0", "10"));
                assertEquals("0", ws.getNumImages());
                assertNotNull(warning(ws.getWarningManager(), "four-question mark"));
                ws.setScanTemplate(ScanTemplate.createFromTemplate(new File(dir, "h????.img").getPath()));
                assertNull(warning(ws.getWarningManager(), "four-question mark"));
                // With a four-place template in the existing temporary directory, both the
                // place-count warning and the missing-directory warning go away.
                assertNull(warning(ws.getWarningManager(), "does not exist"));
            }
        });
    }

    @Test
    public void scheduleXmlRoundTrip() throws Exception {
        Schedule schedule = new Schedule();
        Scan s = scan("/data/xtal_????.img", 5, "3.0", "12.5");
        // A detector distance and a crystal Phi position are set so that the round trip covers
        // goniometer positions as well as scan fields.
        s.getDetGonio().setPosition(DET.getAxis("Distance"), new AxisPosition(new BigDecimal("85.5")));
        s.getCrysGonio().setPosition(CRYS.getAxis("Phi"), new AxisPosition(new BigDecimal("30")));
        schedule.add(s);
        schedule.add(scan("/data/other_????.img", 1, "1.0", "10"));

        DefaultScanXmlCodec codec = new DefaultScanXmlCodec(new DefaultScanFactory(CRYS, DET));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        codec.toXml(schedule, out);
        // The encoder must write a schedule root element in the scan XML namespace.
        assertTrue(out.toString().indexOf("<schedule xmlns=\"http://www.RentarelMSC.com/Software/CrystalLite/xml/scan\"") != -1);

        Schedule back = codec.createScheduleFromXML(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(2, back.size());
        Scan b = back.get(0);
        assertEquals(s.getTemplate(), b.getTemplate());
        assertEquals(5, b.getStartImageNumber().intValue());
        // The decoded scan must report 6 images for the start of 5 and end angle of 3.0 that
        // scan() was given.
        assertEquals(6, b.getNumImages().intValue());
        // compareTo ignores scale, so 12.5 and 12.50 count as equal, which equals would not
        // accept.
        assertEquals(0, new BigDecimal("12.5").compareTo(b.getExpTime()));
        // The distance is read back through the detector goniometer's distance position, which
        // must keep the text 85.5.
        assertEquals("85.5", b.getDetGonio().getDistancePos().toString());
        assertEquals("30", b.getCrysGonio().getPosition(CRYS.getAxis("Phi")).toString());
    }

    @Test
    public void negativeExposureIsRefused() {
        Scan s = new Scan(CRYS, DET);
        // getExpTimeValid returns a message for a bad value and null for a good one; a negative
        // time is refused, while zero is accepted.
        assertNotNull(s.getExpTimeValid("-1"));
        assertNull(s.getExpTimeValid("0"));
    }

    @Test
    public void angleOfImageAdvancesByStep() {
        Scan s = new Scan(CRYS, DET);
        s.setImageWidth("1");
        s.setImageStep("2");
        // Two images past the start, with a step of 2, give an angle of 2 * 2 = 4; the width of 1
        // plays no part.
        assertEquals(0, new BigDecimal("4").compareTo(s.getAngle(s.getStartImageNumber().intValue() + 2)));
    }

    @Test
    public void scanSetMergesRangeInsideAnother() {
        ScanTemplate t = ScanTemplate.createFromTemplate("/data/x_????.img");
        ScanSet set = new ScanSet();
        set.add(new ScanDescriptor(t, 1, 10));
        set.add(new ScanDescriptor(t, 3, 2));
        // The second range lies inside the first, so the set merges them into one entry.
        assertEquals(1, set.size());
    }

    @Test
    public void scanSetMergesEveryOverlappingRange() {
        ScanTemplate t = ScanTemplate.createFromTemplate("/data/x_????.img");
        ScanSet set = new ScanSet();
        // The first two ranges are separate until the third bridges both, so merging must go on
        // after the first merge to end with one entry.
        set.add(new ScanDescriptor(t, 1, 3));
        set.add(new ScanDescriptor(t, 7, 3));
        set.add(new ScanDescriptor(t, 2, 7));
        assertEquals(1, set.size());
    }

    @Test
    public void templateRefusesLettersInNumberPlaces() {
        ScanTemplate t = ScanTemplate.createFromFilename(new File(dir, "xtal_0001.img").getPath());
        // Letters in the four number places make the name fail to match, even with the right base
        // name and extension.
        assertFalse(t.matches(new File(dir, "xtal_test.img")));
    }

    @Test
    public void freeStartOfScanWithNoImages() {
        // A scan with no images cannot overlap anything, so its own start of 1 is returned as
        // free.
        assertEquals(1, ScanUtilities.findNonOverlappingStart(scan(new File(dir, "z_????.img").getPath(), 1, "0.0", "10")));
    }
}
