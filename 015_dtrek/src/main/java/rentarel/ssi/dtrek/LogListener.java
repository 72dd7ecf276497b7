package rentarel.ssi.dtrek;

import java.util.EventListener;

/**
 * Marker interface for listeners registered with a LogParser.
 */
public interface LogListener extends EventListener {
}
