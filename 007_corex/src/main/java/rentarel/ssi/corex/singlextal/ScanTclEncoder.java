/*
 * Converts a Schedule into TclParams; the sole contract of this encoder.
 */
package rentarel.ssi.corex.singlextal;

import rentarel.ssi.core.tcl.TclParams;

public interface ScanTclEncoder
{
    public TclParams toTcl(Schedule schedule);
}
