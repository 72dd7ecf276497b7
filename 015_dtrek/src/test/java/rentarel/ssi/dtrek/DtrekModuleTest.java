package rentarel.ssi.dtrek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import rentarel.ssi.core.Module;
import rentarel.ssi.corex.recipe.RegisteredSteps;
import rentarel.ssi.corex.recipe.StepClassWrapper;

public class DtrekModuleTest {

    /**
     * Loading registers the eleven d*TREK steps, and the programs are
     * found on PATH. The runlist module is made the way the module manager makes modules.
     */
    @Test
    public void modulesLoadAndFindTheDtrekPrograms() throws Exception {
        System.setProperty("log.dir", new File(".").getAbsolutePath());
        new DtrekModule().load(null);
        int steps = 0;
        StepClassWrapper[] registered = RegisteredSteps.instance().getRegisteredSteps();
        for (int i = 0; i < registered.length; i++) {
            if ("d*TREK".equals(registered[i].getCategory())) {
                steps++;
                assertNotNull(registered[i].newInstance());
            }
        }
        assertEquals(11, steps);
        assertTrue(DtrekStep.PROXY.isAvailable());

        Module runlist = (Module) Class.forName("rentarel.ssi.dtrek.runlist.RunlistModule").newInstance();
        runlist.load(null);
    }
}
