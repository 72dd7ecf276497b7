/*
 * Builds a Scan from Tcl parameters; parse failures surface as TclParseException.
 */
package rentarel.ssi.corex.singlextal;

import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;

public interface ScanTclDecoder
{
    public Scan createScan(TclParams tclParams) throws TclParseException;
}
