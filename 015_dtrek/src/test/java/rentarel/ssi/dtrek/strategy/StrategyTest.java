/*
 * Writes a goniometers.configuration file of GonioConfig beans into a temporary directory and
 * points the config.dir system property at it. It then creates a scan through a new Strategy's
 * scan factory. The property is restored and the files are removed in a finally block, so later
 * tests see the previous configuration directory.
 */
package rentarel.ssi.dtrek.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

import rentarel.ssi.core.util.Units;
import rentarel.ssi.corex.instr.Axis;
import rentarel.ssi.corex.instr.GonioConfig;
import rentarel.ssi.corex.singlextal.Scan;

public class StrategyTest {

    /**
     * The instrument's goniometers.configuration gives the strategy schedule its axes.
     */
    @Test
    public void scansUseTheInstrumentGoniometers() throws Exception {
        // The Kappa goniometer has three rotation axes, and the scan's crystal goniometer must
        // carry exactly those three.
        Scan scan = createScan(new GonioConfig[] {
            new GonioConfig("Kappa", new Axis[] {new Axis("Omega", Axis.ROT, Units.DEGREES),
                new Axis("Kappa", Axis.ROT, Units.DEGREES), new Axis("Phi", Axis.ROT, Units.DEGREES)}),
            new GonioConfig("Detector", new Axis[] {new Axis("Distance", Axis.TRANS, Units.MM)})});
        assertEquals(3, scan.getCrysGonio().getGonioConfig().getAxes().length);
    }

    /**
     * A goniometers.configuration without the detector goniometer leaves the default axes.
     */
    @Test
    public void incompleteGoniometersFileGivesTheDefaults() throws Exception {
        // Only a one-axis Kappa goniometer and no Detector entry; the test requires only that a
        // scan is still created.
        assertNotNull(createScan(new GonioConfig[] {
            new GonioConfig("Kappa", new Axis[] {new Axis("Omega", Axis.ROT, Units.DEGREES)})}));
    }

    /**
     * Creates a strategy scan with a goniometers.configuration that holds the given configurations.
     */
    private static Scan createScan(GonioConfig[] configs) throws Exception {
        // Turns a unique temporary file name into a directory by deleting the file and creating a
        // directory at that path.
        File dir = File.createTempFile("dtrek-config", "");
        dir.delete();
        dir.mkdirs();
        File file = new File(dir, "goniometers.configuration");
        // Saved so the finally block can restore it; a null value means the property was unset and
        // is cleared again.
        String old = System.getProperty("config.dir");
        try {
            XMLEncoder enc = new XMLEncoder(new FileOutputStream(file));
            for (int i = 0; i < configs.length; i++) {
                enc.writeObject(configs[i]);
            }
            enc.close();
            // Set only after the encoder is closed, so the file is complete when the strategy
            // reads it.
            System.setProperty("config.dir", dir.getPath());

            return new Strategy().getScanFactory().createScan();
        } finally {
            if (old == null) {
                System.clearProperty("config.dir");
            } else {
                System.setProperty("config.dir", old);
            }
            // The file goes first because File.delete does not remove a directory that still has
            // entries.
            file.delete();
            dir.delete();
        }
    }
}
