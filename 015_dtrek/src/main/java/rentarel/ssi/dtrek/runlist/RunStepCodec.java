/*
 * Reads a RunStep from a Preferences node and writes one back to such a node; encode may throw
 * IllegalArgumentException.
 */
package rentarel.ssi.dtrek.runlist;

import java.util.prefs.Preferences;

public interface RunStepCodec {
    public abstract String getName();

    public abstract RunStep decode(Preferences preferences);

    public abstract void encode(RunStep runstep, Preferences preferences) throws IllegalArgumentException;
}
