/*
 * Callback that PathResolver calls when a base directory changes.
 */
package rentarel.ssi.core.util;

import java.util.EventListener;

public interface PathResolverListener extends EventListener {

    public void resolverChanged();

}
