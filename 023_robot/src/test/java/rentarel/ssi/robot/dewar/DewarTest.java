/*
 * Checks two parts of the dewar code. The first test shows that DewarContents survives a round
 * trip through its own toString and fromString: it builds default contents, replaces one slot with
 * a parsed sample and reads everything back. The second test shows that LocalDewarProxy lets
 * another thread take a sample once it has been checked back in: it checks a sample out and in on
 * the test thread, checks it out on a second thread, and then expects it to be unavailable.
 */
package rentarel.ssi.robot.dewar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import rentarel.ssi.actor.robot.Position;

/**
 * The dewar contents as the robot control server sends them, and the sample checkout that keeps
 * two threads off one sample.
 */
public class DewarTest {

    @Test
    public void contentsReadBackWhatTheyWrite() throws Exception {
        // Two magazines of three samples give six slots, which the sample count read back must
        // match.
        DewarContents contents = DewarContents.createDefaultDewarContents(2, 3);
        // Braces group a name that contains a space, so the name reads back as lysozyme A without
        // the braces.
        DewarSample special = DewarSample.fromString(
                "Position = P_special Empty = OFF MountPoint = 1 Name = {lysozyme A} Barcode = X17");
        contents.setSample(4, special);

        DewarContents read = DewarContents.fromString(contents.toString());

        assertEquals(6, read.getSampleCount());
        assertEquals(3, read.getSamplesPerMagazine());
        // Slot index 3 keeps its default position, which with three samples per magazine is
        // expected to be Position(2, 1).
        assertEquals(new Position(2, 1), read.getSample(3).getPosition());
        DewarSample sample = read.getSample(4);
        assertEquals(new Position("P", "special"), sample.getPosition());
        assertEquals(1, sample.getMountPoint());
        assertEquals("lysozyme A", sample.getName());
        assertEquals("X17", sample.getBarcode());
        assertFalse(sample.isEmpty());
    }

    @Test
    public void aCheckedInSampleIsFreeForAnotherThread() throws Exception {
        final LocalDewarProxy dewar = new LocalDewarProxy();
        assertTrue(dewar.checkoutSample(0));
        assertTrue(dewar.checkinSample(0));

        // A one-element array lets the anonymous thread hand its result back, because locals it
        // captures must be final.
        final boolean[] other = new boolean[1];
        Thread t = new Thread() {
            public void run() {
                other[0] = dewar.checkoutSample(0);
            }
        };
        t.start();
        // A join with a timeout returns even if the thread hangs, and the assertion then fails on
        // the default false instead of blocking.
        t.join(5000);
        assertTrue(other[0]);
        // The other thread never checks the sample back in, so the sample stays unavailable here.
        assertFalse(dewar.isSampleAvailable(0));
    }
}
