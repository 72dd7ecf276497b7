/*
 * Reads one full text header with a single detector D1_, a three-axis crystal goniometer and
 * crystal, source and rotation keys. It builds Goniometer, Detector, Spatial, Source, Rotation,
 * Crystal and editor panel objects from that header and checks the values they read. It also
 * checks that edits to those objects, or to the Swing fields showing them, land in the same
 * DtHeader without a separate save, and that header edits reach the linked Crystal. fields finds
 * the JDoubleField editors by their position in the component tree.
 */
package rentarel.ssi.jdtrektools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import rentarel.ssi.core.swing.JDoubleField;
import rentarel.ssi.corex.crystal.Crystal;
import rentarel.ssi.corex.crystal.SpaceGroup;
import rentarel.ssi.corex.instr.AxisPosition;
import rentarel.ssi.corex.instr.GonioState;
import rentarel.ssi.jdtrektools.swing.JCrystal;
import rentarel.ssi.jdtrektools.swing.JSource;
import rentarel.ssi.jdtrektools.swing.JSpatial;

/**
 * Geometry read from a d*TREK header, and written back through the objects linked to it.
 */
public class GeometryTest {

    /**
     * Detector axis 5 (TransZ/Dist) stands at 100, and the spatial info gives a beam at 50 40 with
     * 0.1 mm pixels. Chi stands at 90, and the offset table row for Phi is keyed by the same 0 90
     * 0 setting.
     */
    static final String BODY = "DIM=2;\nSIZE1=100;\nSIZE2=100;\nBYTE_ORDER=little_endian;\n"
            + "DETECTOR_NAMES=D1_;\nD1_DETECTOR_DIMENSIONS=100 100;\nD1_DETECTOR_SIZE=10 10;\n"
            + "D1_GONIO_NUM_VALUES=6;\nD1_GONIO_NAMES=RotZ RotX/Swing RotY TransX TransY TransZ/Dist;\n"
            + "D1_GONIO_UNITS=deg deg deg mm mm mm;\n"
            + "D1_GONIO_VECTORS=0 0 1 1 0 0 0 1 0 1 0 0 0 1 0 0 0 -1;\nD1_GONIO_VALUES=0 0 0 0 0 100;\n"
            + "D1_SPATIAL_DISTORTION_TYPE=Simple_spatial;\nD1_SPATIAL_DISTORTION_INFO=50 40 0.1 0.1;\n"
            + "D1_SPATIAL_DISTORTION_VECTORS=1 0 0 1;\n"
            + "CRYSTAL_GONIO_NUM_VALUES=3;\nCRYSTAL_GONIO_NAMES=Omega Chi Phi;\n"
            + "CRYSTAL_GONIO_UNITS=deg deg deg;\nCRYSTAL_GONIO_VECTORS=1 0 0 0 0 1 1 0 0;\n"
            + "CRYSTAL_GONIO_VALUES=0 90 0;\n"
            + "CRYSTAL_GONIO_OFFSET_TABLE_ENTRIES=3 0;\nCRYSTAL_GONIO_OFFSET_TABLE_ROT_AXIS=3;\n"
            + "CRYSTAL_GONIO_OFFSET_TABLE_GONIO=0 90 0;\nCRYSTAL_GONIO_OFFSET_TABLE_OFFSET=0.1 0 0;\n"
            + "CRYSTAL_UNIT_CELL=10 11 12 90 90 90;\nCRYSTAL_SPACEGROUP=19;\nCRYSTAL_ORIENT_ANGLES=1 2 3;\n"
            + "SOURCE_WAVELENGTH=1 1.5418;\nSOURCE_POLARZ=0.5 1 0 0;\nSOURCE_SPECTRAL_DISPERSION=0.0002 0.0002;\n"
            + "SOURCE_CROSSFIRE=0.0002 0.0002 0 0;\nSOURCE_SIZE=0 0 0 0;\nSOURCE_VECTORS=0 0 1 0 1 0 1 0 0;\n"
            + "SOURCE_VALUES=0 0;\nROTATION=0 1 1 20 1 0 0 0 0 0;\nROTATION_AXIS_NAME=Phi;\n";

    static DtHeader header() throws Exception {
        return DtHeaderTest.read(DtHeaderTest.textHeader(BODY));
    }

    @Test
    public void geometryFromHeader() throws Exception {
        DtHeader h = header();

        // the offset row matching the datum positions of the Phi axis is used, not refused
        Goniometer crys = new Goniometer(h, true);
        // The expected Phi vector is its header vector 1 0 0 as turned 90 degrees by Chi about 0 0
        // 1.
        assertArrayEquals(new double[] {0, 1, 0}, crys.getRotVector(2), 1e-9);

        Detector det = new Detector(h);
        Spatial spatial = det.getSpatial();
        // Ten pixels from the beam at 0.1 mm each give 1 mm on both axes: (60-50)*0.1 and
        // (50-40)*0.1.
        assertArrayEquals(new double[] {1, 1, 1}, spatial.pixel2mm(60, 50), 1e-6);
        assertArrayEquals(new double[] {60, 50}, spatial.mm2Pixel(1, 1, 1, false), 1e-6);
        // Pixel 100 is one past the last of SIZE1=100 pixels, and the conversion gives null.
        assertNull(spatial.pixel2mm(100, 0));

        Source source = new Source(h);
        assertArrayEquals(new double[] {0, 0, 1}, source.getS0(), 1e-9);
        assertEquals(1.5418, source.getWavelength().getNominal(), 1e-6);

        Rotation rot = new Rotation(h, Rotation.IMAGE);
        assertEquals(20, rot.getTime().intValue());
        rot.setStart(new BigDecimal("0.5"));
        // write stores the new start as the first ROTATION value.
        rot.write(h);
        assertEquals(0.5, h.getDoubleArray("ROTATION")[0], 0);

        GonioState detGonio = GonioCodec.readDetGonio(h);
        assertEquals(100, detGonio.getDistancePos().getPosition().intValue());
        // No write call is made; the new distance reaches element 5 of D1_GONIO_VALUES at once.
        detGonio.setPosition(detGonio.getDistance(), new AxisPosition(new BigDecimal(150)));
        assertEquals(150, h.getDoubleArray("D1_GONIO_VALUES")[5], 0);
    }

    @Test
    public void crystalIsLinkedToHeaderBothWays() throws Exception {
        DtHeader h = header();
        Crystal crystal = CrystalCodec.create(h);
        assertEquals(19, crystal.getSpaceGroup().getNumber());
        assertEquals(12, crystal.getUnitCell().getC(), 0);
        assertEquals(2, ((Orientation) crystal.get(Orientation.PROPERTY_NAME)).getRot2(), 0);

        // Crystal to header: the space group change lands in CRYSTAL_SPACEGROUP without any write
        // call.
        crystal.setSpaceGroup(SpaceGroup.valueOf(14));
        assertEquals(14, h.getInt("CRYSTAL_SPACEGROUP"));
        // Header to crystal: a changed CRYSTAL_UNIT_CELL shows up in the crystal's cell.
        h.put("CRYSTAL_UNIT_CELL", "5 6 7 90 100 90");
        assertEquals(100, crystal.getUnitCell().getBeta(), 0);
    }

    /** A header space group number that names no space group gives P1, as an unreadable one does. */
    @Test
    public void unknownSpaceGroupInHeaderGivesP1() throws Exception {
        DtHeader h = header();
        Crystal crystal = CrystalCodec.create(h);
        // 231 is past the 230 space groups, so the crystal falls back to number 1.
        h.put("CRYSTAL_SPACEGROUP", "231");
        assertEquals(1, crystal.getSpaceGroup().getNumber());
    }

    @Test
    public void headerEditorPanelsWriteTheHeader() throws Exception {
        DtHeader h = header();
        JSource jsource = new JSource();
        jsource.setSource(new Source(h));
        // The first field found is the nominal wavelength; setting it changes only the second
        // SOURCE_WAVELENGTH value and keeps the leading 1.
        JDoubleField wavelength = (JDoubleField) fields(jsource).get(0);
        assertEquals("1.5418", wavelength.getText());
        wavelength.setText("0.7107");
        assertArrayEquals(new double[] {1, 0.7107}, h.getDoubleArray("SOURCE_WAVELENGTH"), 1e-6);

        JSpatial jspatial = new JSpatial();
        jspatial.setSpatial(new Spatial(h));
        ((JDoubleField) fields(jspatial).get(1)).setText("45");
        // Setting the second spatial field to 45 writes the beam position and also the first two
        // D1_SPATIAL_DISTORTION_INFO values, leaving the 0.1 pixel sizes untouched.
        assertArrayEquals(new double[] {50, 45}, h.getDoubleArray("D1_SPATIAL_BEAM_POSITION"), 1e-6);
        assertArrayEquals(new double[] {50, 45, 0.1, 0.1}, h.getDoubleArray("D1_SPATIAL_DISTORTION_INFO"), 1e-6);
    }

    @Test
    public void crystalEditorWritesOrientationToHeader() throws Exception {
        DtHeader h = header();
        JCrystal jcrystal = new JCrystal();
        jcrystal.setCrystal(CrystalCodec.create(h));
        List f = fields(jcrystal);
        // six cell fields, then the three orientation angles
        assertEquals("3.0", ((JDoubleField) f.get(8)).getText());
        ((JDoubleField) f.get(8)).setText("30");
        // Only the third orientation angle changes; the first two stay 1 and 2.
        assertArrayEquals(new double[] {1, 2, 30}, h.getDoubleArray("CRYSTAL_ORIENT_ANGLES"), 0);
        ((JDoubleField) f.get(0)).setText("9");
        // Field 0 is the first cell length.
        assertEquals(9, h.getDoubleArray("CRYSTAL_UNIT_CELL")[0], 0);
    }

    /**
     * Walks the tree depth-first in component order, which the field indices above rely on; a
     * JDoubleField is taken whole, and its own children are not searched.
     */
    static List fields(Container c) {
        List found = new ArrayList();
        Component[] comps = c.getComponents();
        for (int i = 0; i < comps.length; i++) {
            if (comps[i] instanceof JDoubleField) found.add(comps[i]);
            else if (comps[i] instanceof Container) found.addAll(fields((Container) comps[i]));
        }
        return found;
    }
}
