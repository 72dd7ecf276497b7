/*
 * Listener notified once per integrated image.
 */
package rentarel.ssi.dtrek.integrate;

import rentarel.ssi.dtrek.LogListener;

public interface IntegrateLogListener extends LogListener
{
    public void imageIntegrated(IntegrateLogEvent e);
}
