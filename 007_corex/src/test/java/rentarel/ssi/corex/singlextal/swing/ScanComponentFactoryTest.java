/*
 * Builds the exposure time component of a ScanComponentFactory, then gives the factory a workspace
 * around a scan. Binding the model must not write the component's value back into the scan, so the
 * exposure time stays exactly 0.125.
 */
package rentarel.ssi.corex.singlextal.swing;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import rentarel.ssi.core.util.Units;
import rentarel.ssi.corex.instr.Axis;
import rentarel.ssi.corex.instr.GonioConfig;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.corex.singlextal.ScanWorkspace;

public class ScanComponentFactoryTest {

    @Test
    public void showingAScanLeavesItsExposureTimeAlone() {
        GonioConfig crys = new GonioConfig("crystal", new Axis[] {new Axis("Omega", Axis.ROT, Units.DEGREES)});
        GonioConfig det = new GonioConfig("detector", new Axis[0]);
        Scan scan = new Scan(crys, det);
        scan.setExpTime("0.125");
        ScanComponentFactory factory = new ScanComponentFactory(crys, det);
        // The component exists before the model is set, so setModel has to fill it from the scan.
        factory.create("expTime");
        factory.setModel(new ScanWorkspace(scan));
        // An equals check on BigDecimal also compares scale, so a reformatted value such as 0.13
        // or 0.1250 would fail.
        assertEquals(new BigDecimal("0.125"), scan.getExpTime());
    }
}
