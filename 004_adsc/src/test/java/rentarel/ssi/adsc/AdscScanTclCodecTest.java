/*
 * Builds a one-scan schedule on a crystal gonio (Omega, Phi) and a detector gonio (TwoTheta,
 * Distance). It encodes the schedule to Tcl, parses that text as a CollectImages command and
 * decodes the Scan1 parameter. It then checks that the image count and both ADSC properties
 * survive the round trip.
 */
package rentarel.ssi.adsc;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.util.Units;
import rentarel.ssi.corex.instr.Axis;
import rentarel.ssi.corex.instr.GonioConfig;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.corex.singlextal.Schedule;
import rentarel.ssi.instrument.BinMode;

/**
 * An ADSC scan encoded as the CollectImages Scan1 parameter and decoded again.
 */
public class AdscScanTclCodecTest {

  @Test
  public void scanSurvivesTclEncoding() throws Exception {
    GonioConfig crys = new GonioConfig("crys", new Axis[] {
        new Axis("Omega", Axis.ROT, Units.DEGREES), new Axis("Phi", Axis.ROT, Units.DEGREES)});
    GonioConfig det = new GonioConfig("det", new Axis[] {
        new Axis("TwoTheta", Axis.ROT, Units.DEGREES), new Axis("Distance", Axis.TRANS, Units.MM)});
    AdscScanFactory factory = new AdscScanFactory(crys, det, new BinMode[] {BinMode.ONExONE, BinMode.TWOxTWO});
    AdscScanTclCodec codec = new AdscScanTclCodec(factory);
    Scan scan = factory.createScan();
    scan.setRotAxis(crys.getAxis("Omega"));
    scan.setImageWidth(new BigDecimal("0.5"));
    scan.setImageStep(new BigDecimal("0.5"));
    scan.setStartAngle(new BigDecimal("10"));
    scan.setEndAngle(new BigDecimal("15"));
    scan.setProperty(AdscScanFactory.BIN_MODE_PROPERTY, BinMode.TWOxTWO);
    scan.setProperty(AdscScanFactory.DEZINGER_PROPERTY, Boolean.TRUE);
    Schedule schedule = new Schedule();
    schedule.add(scan);

    // The encoded text gets a command name in front so TclParams can parse it as a command line;
    // the schedule's one scan is then read back from the Scan1 parameter.
    TclParams params = new TclParams("CollectImages " + codec.toTcl(schedule));
    Scan decoded = codec.createScan(params.getTclParams("Scan1"));

    // Omega runs from 10 to 15 degrees in steps of 0.5, so (15 - 10) / 0.5 gives the 10 images
    // expected after decoding.
    assertEquals(10, decoded.getNumImages().intValue());
    assertEquals(BinMode.TWOxTWO, decoded.getProperty(AdscScanFactory.BIN_MODE_PROPERTY));
    assertEquals(Boolean.TRUE, decoded.getProperty(AdscScanFactory.DEZINGER_PROPERTY));
  }
}
