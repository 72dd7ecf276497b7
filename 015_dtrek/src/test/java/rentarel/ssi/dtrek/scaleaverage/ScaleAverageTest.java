/*
 * Sets both error model options on a ScaleAverage, encodes it as bean XML in memory and decodes it
 * again. The test then checks that the same option constants come back.
 */
package rentarel.ssi.dtrek.scaleaverage;

import static org.junit.Assert.assertSame;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class ScaleAverageTest {

    /**
     * A recipe keeps the error model options of its ScaleAverage step when saved and loaded.
     */
    @Test
    public void errorModelOptionsAreSavedInRecipes() {
        ScaleAverage step = new ScaleAverage();
        step.setAddOption(AddOption.EXPLICIT);
        step.setMulOption(MulOption.FRACTION);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLEncoder enc = new XMLEncoder(out);
        enc.writeObject(step);
        // Closing flushes the encoder; until then the byte array may not hold the complete XML
        // document.
        enc.close();

        XMLDecoder dec = new XMLDecoder(new ByteArrayInputStream(out.toByteArray()));
        ScaleAverage read = (ScaleAverage) dec.readObject();
        dec.close();
        // Identity checks: decoding must yield the very constants that were set.
        assertSame(AddOption.EXPLICIT, read.getAddOption());
        assertSame(MulOption.FRACTION, read.getMulOption());
    }
}
