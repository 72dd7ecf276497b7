/*
 * Callback receiving a client's connection status as display text.
 */
package rentarel.ssi.core;

import java.util.EventListener;

public interface RemoteStatusListener extends EventListener {
    public void statusChanged(String status);
}
