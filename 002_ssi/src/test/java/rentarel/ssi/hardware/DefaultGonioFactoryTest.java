package rentarel.ssi.hardware;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import rentarel.ssi.actor.gonio.Gonio;
import rentarel.ssi.core.ModuleManager;

public class DefaultGonioFactoryTest {

    /**
     * Without -simgonio and without a configured plugin class, the simulated gonio is loaded as
     * the plugin.
     */
    @Test
    public void theDefaultPluginLoadsWithoutSimulation() throws Exception {
        Gonio gonio = new DefaultGonioFactory().createGonio(new ModuleManager(), false);
        assertEquals(Boolean.FALSE, gonio.getState("init"));
    }
}
