/*
 * Notified when a message type gains its first subscriber or loses its last.
 */
package rentarel.ssi.core.comm;

import java.util.EventListener;

public interface StreamingServerListener extends EventListener
{
    public boolean deliveryRequested(String message_type);
    public void deliveryCancelled(String message_type);
    }
