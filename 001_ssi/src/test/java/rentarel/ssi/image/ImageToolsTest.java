/*
 * Exercises the image tools on a 32 by 32 d*TREK ramp from image(), which has one raised pixel and
 * the header keys in KEYS. Most tests build an ImageHelper through show() and drive it with
 * synthetic mouse events on the Swing event thread. They wait for queued work with
 * waitForEventThread before asserting. Shared helpers look up a tool by class, search components
 * by type or by action name, and build the colour panel. The contrast tests work on a JContrast
 * alone, with no image shown.
 */
package rentarel.ssi.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.NumberFormat;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rentarel.ssi.core.util.Units;
import rentarel.ssi.image.profile.ProfileInfo;
import rentarel.ssi.image.tools.BeamPositionFind;
import rentarel.ssi.image.tools.CalibrationTool;
import rentarel.ssi.image.tools.ImageTool;
import rentarel.ssi.image.tools.JContrast;
import rentarel.ssi.image.tools.JDisplayColor;
import rentarel.ssi.image.tools.JReslnUnitsCombo;
import rentarel.ssi.image.tools.mask.Mask;
import rentarel.ssi.image.tools.refln.ReflnDisplay;
import rentarel.ssi.image.util.Statistics;
import rentarel.ssi.imageio.RentarelColorModel;
import rentarel.ssi.imageio.SsiMetadata;
import rentarel.ssi.imageio.TestImages;
import rentarel.ssi.jdtrektools.DtHeader;

/**
 * Image tools on an open image, and navigation through a scan series.
 */
public class ImageToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Header keys shared by the test images: display orientation +X+Y, the scan template
     * s_????.img that the forward test relies on, a simple spatial distortion, and a beam position
     * of 16 16 that the beam-centre test expects to see replaced.
     */
    private static final String KEYS = "DTDISPLAY_ORIENTATION=+X+Y;\nSCAN_TEMPLATE=s_????.img;\n"
            + "CCD_SPATIAL_DISTORTION_TYPE=Simple_spatial;\nCCD_SPATIAL_DISTORTION_INFO=16 16 0.1 0.1;\n"
            + "CCD_SPATIAL_DISTORTION_VECTORS=1 0 0 1;\nCCD_SPATIAL_BEAM_POSITION=16 16;\n";

    /**
     * Ramp pixel (x, y) holds 100 + x + 10 * y, at most 100 + 31 + 310 = 441. Index 5 * 32 + 6 is
     * pixel (6, 5), and setting it to 20000 makes it stand out from every ramp value.
     */
    private static File image(TemporaryFolder tmp, String name) throws Exception {
        short[] data = TestImages.ramp(32, 32);
        data[5 * 32 + 6] = 20000;
        return TestImages.writeDtrek(tmp.newFile(name), 32, 32, data, KEYS);
    }

    /**
     * Builds the ImageHelper on the event thread but calls updateImage from the test thread. The
     * trailing wait lets the display work that call queued finish before the helper is returned.
     * The one-element array carries the helper out of the anonymous Runnable.
     */
    private static ImageHelper show(final File f) throws Exception {
        final ImageHelper[] helper = new ImageHelper[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                helper[0] = new ImageHelper();
            }
        });
        helper[0].updateImage(f);
        waitForEventThread();
        return helper[0];
    }

    /**
     * Dispatches synchronously to c with button 1 held and a click count of 1; every caller runs
     * it on the event thread.
     */
    private static void mouse(Component c, int id, int x, int y) {
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1,
                false, MouseEvent.BUTTON1));
    }

    /**
     * Press, drag and release go in one event-thread task, so no other event can run between them;
     * the drag jumps straight to the end point with no steps in between.
     */
    private static void drag(final Component c, final int x0, final int y0, final int x1, final int y1) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                mouse(c, MouseEvent.MOUSE_PRESSED, x0, y0);
                mouse(c, MouseEvent.MOUSE_DRAGGED, x1, y1);
                mouse(c, MouseEvent.MOUSE_RELEASED, x1, y1);
            }
        });
    }

    /**
     * An empty task queued with invokeAndWait returns only after every event queued before it has
     * run, so this is a barrier for earlier event-thread work.
     */
    static void waitForEventThread() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Returns the first installed tool that is an instance of type, subclasses included, and fails
     * the test if there is none.
     */
    private static ImageTool tool(ImageHelper helper, Class type) {
        ImageTool[] tools = helper.getTools();
        for (int i = 0; i < tools.length; i++) {
            if (type.isInstance(tools[i])) {
                return tools[i];
            }
        }
        throw new AssertionError("no " + type.getName());
    }

    /**
     * Depth-first search that checks a component before its children and returns the first match,
     * or null when nothing in the tree matches.
     */
    private static Component find(Component c, Class type) {
        if (type.isInstance(c)) {
            return c;
        }
        Component[] children = c instanceof Container ? ((Container) c).getComponents() : new Component[0];
        for (int i = 0; i < children.length; i++) {
            Component f = find(children[i], type);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /**
     * The same depth-first search, matching buttons whose Action has the given NAME; buttons
     * without an Action are passed over.
     */
    private static AbstractButton button(Component c, String name) {
        if (c instanceof AbstractButton && ((AbstractButton) c).getAction() != null
                && name.equals(((AbstractButton) c).getAction().getValue(Action.NAME))) {
            return (AbstractButton) c;
        }
        Component[] children = c instanceof Container ? ((Container) c).getComponents() : new Component[0];
        for (int i = 0; i < children.length; i++) {
            AbstractButton b = button(children[i], name);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    @Test
    public void circleMaskZeroesPixelsAndApplyAndSaveWritesTheImageBack() throws Exception {
        final ImageHelper helper = show(image(tmp, "s_0001.img"));
        final Mask mask = new Mask(tmp.getRoot(), new File("masked.img"));
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                helper.addTool(mask);
                // Adding the mask is not enough for the drag below to reach it; requestMode makes
                // it the tool that takes the canvas mouse events.
                helper.requestMode(mask, false);
            }
        });
        waitForEventThread();
        // The drag runs from (10, 10) to (12, 10) in canvas coordinates. The assertions expect
        // image pixels (10, 10) and (11, 11) to fall inside the drawn shape.
        drag(helper.getImageCanvas().getComponent(), 10, 10, 12, 10);
        mask.applyAndSave();
        // applyAndSave writes masked.img into the folder given to the Mask constructor, which is
        // where the test reads it back.
        RenderedImage masked = ImageUtilities.readImage(new File(tmp.getRoot(), "masked.img"), null).getRenderedImage();
        assertEquals(0, masked.getData().getSample(10, 10, 0));
        assertEquals(0, masked.getData().getSample(11, 11, 0));
        // Pixel (20, 20) lies outside the mask and keeps its ramp value of 320.
        assertEquals(100 + 20 + 10 * 20, masked.getData().getSample(20, 20, 0));
    }

    @Test
    public void zoomShowsEachPixelEnlargedWithItsOwnColorModel() throws Exception {
        RenderedImage original = ImageUtilities.readImage(image(tmp, "s_0001.img"), null).getRenderedImage();
        // A factor of 2 doubles the 32-pixel width to 64 and keeps the image's own colour model
        // rather than converting it to RGB.
        RenderedImage zoomed = ImageUtilities.createScaleOp(original, 2);
        assertEquals(64, zoomed.getWidth());
        assertTrue(zoomed.getColorModel() instanceof RentarelColorModel);
        // Each source pixel becomes a 2 by 2 block. Source (6, 5), the 20000 pixel, covers zoomed
        // x 12 to 13 and y 10 to 11, which includes (13, 10). Zoomed (63, 62) lies in the block of
        // the last source pixel, (31, 31).
        assertEquals(original.getData().getSample(6, 5, 0), zoomed.getData().getSample(13, 10, 0));
        assertEquals(original.getData().getSample(31, 31, 0), zoomed.getData().getSample(63, 62, 0));
    }

    @Test
    public void saveAsPngWritesTheDisplayedImage() throws Exception {
        RenderedImage original = ImageUtilities.readImage(image(tmp, "s_0001.img"), null).getRenderedImage();
        File png = new File(tmp.getRoot(), "saved.png");
        ImageUtilities.saveAs(original, png, ImageUtilities.PNG, null);
        BufferedImage saved = ImageIO.read(png);
        assertEquals(32, saved.getWidth());
        // Pixel (0, 0) holds 100 and pixel (6, 5) holds 20000, so equal RGB values would mean the
        // intensity difference did not survive the conversion to colour.
        assertNotEquals(saved.getRGB(0, 0), saved.getRGB(6, 5));
    }

    @Test
    public void beamCentreFinderWritesTheBeamPositionToTheHeader() throws Exception {
        final ImageHelper helper = show(image(tmp, "s_0001.img"));
        final ImageTool finder = tool(helper, BeamPositionFind.class);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                helper.requestMode(finder, false);
            }
        });
        waitForEventThread();
        // The assertion expects the release point (24, 9) in the header, within half a pixel, in
        // place of the 16 16 written from KEYS. The press point (20, 8) is not what gets stored.
        drag(helper.getImageCanvas().getComponent(), 20, 8, 24, 9);
        DtHeader header = SsiMetadata.getDtHeader(helper.getIIOImage().getMetadata());
        assertArrayEquals(new double[] {24, 9}, header.getDoubleArray("CCD_SPATIAL_BEAM_POSITION"), 0.5);
    }

    @Test
    public void selectedReflectionShowsItsResolutionInDegreesAtTheImagesWavelength() throws Exception {
        // The extra keys describe the source and the rotation; the wavelength used below is the
        // second SOURCE_WAVELENGTH value, 1.5418.
        File img = TestImages.writeDtrek(tmp.newFile("r_0001.img"), 32, 32, TestImages.ramp(32, 32), KEYS
                + "SOURCE_WAVELENGTH=1 1.5418;\nSOURCE_POLARZ=0.5 1 0 0;\nSOURCE_SPECTRAL_DISPERSION=0.0002 0.0002;\n"
                + "SOURCE_CROSSFIRE=0.0002 0.0002 0 0;\nSOURCE_SIZE=0 0 0 0;\nSOURCE_VECTORS=0 0 1 0 1 0 1 0 0;\n"
                + "SOURCE_VALUES=0 0;\nROTATION=0 1 1 20 1 0 0 0 0 0;\n");
        File ref = tmp.newFile("r.ref");
        // The first line's counts 3 and 7 match the three n-prefixed and seven f-prefixed field
        // names. The single reflection, h k l = 1 2 3, is observed at pixel (6, 5) with resolution
        // 3.0836.
        Files.write(ref.toPath(), ("3 7 0\nnH\nnK\nnL\nfIntensity\nfSigmaI\nfObs_pixel0\nfObs_pixel1\nfObs_rot_mid\n"
                + "fObs_rot_width\nfResolution\n1 2 3 1000 10 6 5 0.5 0.5 3.0836\n").getBytes(StandardCharsets.US_ASCII));
        final ImageHelper helper = show(img);
        ((ReflnDisplay) tool(helper, ReflnDisplay.class)).loadReflnlist(ref.getPath());
        waitForEventThread();
        // The click must land on the reflection's pixel, so image pixel (6, 5) is converted to
        // display coordinates through the helper's own navigation.
        final Point2D at = helper.getNavigation().imageToDisplay(new Point2D.Double(6, 5));
        final JReslnUnitsCombo[] units = new JReslnUnitsCombo[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The click selects the reflection, and the units combo is looked up only
                // afterwards, inside the same event-thread task.
                mouse(helper.getImageCanvas().getComponent(), MouseEvent.MOUSE_CLICKED, (int) at.getX(), (int) at.getY());
                units[0] = (JReslnUnitsCombo) find(helper.getInfoPanel(), JReslnUnitsCombo.class);
                units[0].setSelectedItem(Units.DEGREES);
            }
        });
        // Bragg's law: 2 asin(1.5418 / (2 * 3.0836)) = 28.955 degrees.
        String text = ((JLabel) units[0].getParent().getComponent(0)).getText();
        // The label is taken as the first component of the combo's parent and parsed with the
        // default locale's number format, so a locale's decimal separator does not break the
        // check.
        assertEquals(28.955, NumberFormat.getNumberInstance().parse(text).doubleValue(), 0.001);
    }

    @Test
    public void calibrationToolKeepsOneOverlayAndRewritesThePixelFile() throws Exception {
        final ImageHelper helper = show(image(tmp, "s_0001.img"));
        final CalibrationTool calibration = new CalibrationTool();
        // The calibration window swaps the tool out and in again on each new image.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                helper.addTool(calibration);
                helper.removeTool(calibration);
                helper.addTool(calibration);
            }
        });
        // Overlays are counted by class name through the tool list. An overlay left behind by
        // removeTool, or a second one added by addTool, would make the count 2.
        int overlays = 0;
        ImageTool[] tools = helper.getTools();
        for (int i = 0; i < tools.length; i++) {
            if (tools[i].getClass().getName().endsWith("BadpixOverlay")) {
                overlays++;
            }
        }
        assertEquals(1, overlays);

        // Tab-separated entries of four kinds: a pixel, a row span, a column span, and two
        // rectangles, the last of them a single pixel.
        String entries = "pixel\t\t5\t\t7\nrow\t\t1\t\t2\t\t30\ncolumn\t\t3\t\t0\t\t20\nrectangle\t\t10\t\t11\t\t4\t\t6\nrectangle\t\t2\t\t2\t\t2\t\t2\n";
        File in = tmp.newFile("PIXEL.txt");
        FileWriter w = new FileWriter(in);
        // The leading ! line is a comment in the input. The saved file must equal the entries
        // alone, so comments are dropped and the entries keep their order and spacing.
        w.write("! bad pixels\n" + entries);
        w.close();
        calibration.loadBADPIXFile(in);
        File out = new File(tmp.getRoot(), "saved.txt");
        calibration.saveBADPIXFile(out);
        assertEquals(entries, new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void diagonalProfileRunsFromTheFirstPointToTheSecond() throws Exception {
        ImageHelper helper = show(image(tmp, "s_0001.img"));
        // The intensity 100 * x + y encodes the sampled point in each value, so 301 comes from (3,
        // 1).
        IntensityCalculator ic = new IntensityCalculator() {
            public int getIntensity(int x, int y) {
                return 100 * x + y;
            }
            public void setIntensity(int x, int y, int val) {
            }
            public Statistics getStatistics(int x, int y, int width, int height) {
                return null;
            }
            public IntensityCalculator createChild(int x, int y) {
                return null;
            }
        };
        ProfileInfo info = ProfileInfo.create(new Point(3, 1), new Point(1, 3), new Statistics(),
                helper.getNavigation(), ic, 1);
        // Stepping along the diagonal from (3, 1) to (1, 3) visits (3, 1), (2, 2) and (1, 3),
        // giving 301, 202 and 103. The reverse order would mean the profile ran from the second
        // point.
        assertArrayEquals(new int[] {301, 202, 103}, info.getIntensities());
    }

    @Test
    public void forwardShowsTheNextImageOfTheScan() throws Exception {
        File first = image(tmp, "s_0001.img");
        // The second image is written but never opened; Forward has to find it through the scan
        // template in KEYS.
        image(tmp, "s_0002.img");
        final ImageHelper helper = show(first);
        final AbstractButton[] forward = new AbstractButton[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The button is found by its action name anywhere in the complete view and clicked
                // on the event thread.
                forward[0] = button(helper.createCompleteView(), "Forward");
                forward[0].doClick();
            }
        });
        // The next image arrives asynchronously, so the test polls up to 100 times with 50 ms
        // sleeps, about 5 seconds, and flushes the event thread each round.
        for (int i = 0; i < 100 && !helper.getFilename().endsWith("s_0002.img"); i++) {
            Thread.sleep(50);
            waitForEventThread();
        }
        assertTrue(helper.getFilename(), helper.getFilename().endsWith("s_0002.img"));
    }

    @Test
    public void draggingTheContrastStopSetsAClampAboveTheMinimum() throws Exception {
        // The range is 100 to 200 with clamps 120 and 180. At width 100 each pixel is one count,
        // which puts the stops at x = 20 and x = 80.
        final JContrast contrast = new JContrast(100, 200, 120, 180);
        // The component is never laid out, so setSize alone gives it the width that maps pixels to
        // counts.
        contrast.setSize(100, 20);
        // The low stop sits at x = 20 and the high stop at x = 80; a press at x = 30 moves the low one.
        drag(contrast, 30, 10, 30, 10);
        assertEquals(130, contrast.getLowClamp());
        // The high clamp stays at 180, so only the nearer stop moved.
        assertEquals(180, contrast.getHighClamp());
    }

    @Test
    public void draggingTheColourPanelsContrastStopSetsTheDisplayClamps() throws Exception {
        // Mean 100 and sd 20 give a range of 0 to 400 with clamps 70 and 200.
        final DisplayProperties props = new DisplayProperties(100, 20, 65535);
        // Width 100 over the range 0 to 400 makes each pixel 4 counts: 70 / 4 = 17.5 puts the low
        // stop near x = 18, and 30 * 4 = 120.
        JContrast contrast = colourPanelsContrast(props);
        contrast.setSize(100, 20);
        // The low stop sits at x = 18; dragging it to x = 30 sets 120.
        drag(contrast, 20, 10, 30, 10);
        assertEquals(120, props.getClampLow(), 0);
        // The high clamp of 200 is unchanged, so the drag moved only the low stop and wrote its
        // value into the display properties.
        assertEquals(200, props.getClampHigh(), 0);
    }

    @Test
    public void theColourPanelsContrastFollowsClampsSetElsewhere() throws Exception {
        final DisplayProperties props = new DisplayProperties(100, 20, 65535);
        JContrast contrast = colourPanelsContrast(props);
        // Typed clamps and undo end in setClamps on the display properties, as set elsewhere here.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The contrast itself is never touched here; its new clamps can only come from
                // this change on props.
                props.setClamps(120, 250);
            }
        });
        assertEquals(120, contrast.getLowClamp());
        assertEquals(250, contrast.getHighClamp());
    }

    /**
     * Builds the colour panel on the event thread with a fresh button and helper, and returns its
     * first child, which the tests cast to JContrast.
     */
    private static JContrast colourPanelsContrast(final DisplayProperties props) throws Exception {
        final JDisplayColor[] panel = new JDisplayColor[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                panel[0] = new JDisplayColor(props, new JButton(), new ImageHelper());
            }
        });
        return (JContrast) panel[0].getComponent(0);
    }
}
