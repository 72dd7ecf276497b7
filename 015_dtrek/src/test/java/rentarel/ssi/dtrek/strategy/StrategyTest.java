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
        File dir = File.createTempFile("dtrek-config", "");
        dir.delete();
        dir.mkdirs();
        File file = new File(dir, "goniometers.configuration");
        String old = System.getProperty("config.dir");
        try {
            XMLEncoder enc = new XMLEncoder(new FileOutputStream(file));
            enc.writeObject(new GonioConfig("Kappa", new Axis[] {new Axis("Omega", Axis.ROT, Units.DEGREES),
                new Axis("Kappa", Axis.ROT, Units.DEGREES), new Axis("Phi", Axis.ROT, Units.DEGREES)}));
            enc.writeObject(new GonioConfig("Detector", new Axis[] {new Axis("Distance", Axis.TRANS, Units.MM)}));
            enc.close();
            System.setProperty("config.dir", dir.getPath());

            Scan scan = new Strategy().getScanFactory().createScan();
            assertEquals(3, scan.getCrysGonio().getGonioConfig().getAxes().length);
        } finally {
            if (old == null) {
                System.clearProperty("config.dir");
            } else {
                System.setProperty("config.dir", old);
            }
            file.delete();
            dir.delete();
        }
    }

    /**
     * A goniometers.configuration without the detector goniometer leaves the default axes.
     */
    @Test
    public void incompleteGoniometersFileGivesTheDefaults() throws Exception {
        File dir = File.createTempFile("dtrek-config", "");
        dir.delete();
        dir.mkdirs();
        File file = new File(dir, "goniometers.configuration");
        String old = System.getProperty("config.dir");
        try {
            XMLEncoder enc = new XMLEncoder(new FileOutputStream(file));
            enc.writeObject(new GonioConfig("Kappa", new Axis[] {new Axis("Omega", Axis.ROT, Units.DEGREES)}));
            enc.close();
            System.setProperty("config.dir", dir.getPath());

            assertNotNull(new Strategy().getScanFactory().createScan());
        } finally {
            if (old == null) {
                System.clearProperty("config.dir");
            } else {
                System.setProperty("config.dir", old);
            }
            file.delete();
            dir.delete();
        }
    }
}
