/*
 * Converts scans to and from Tcl parameter sets, adding the dezinger and bin mode settings to what
 * the default codec handles. Bin modes travel as integers: toTcl writes BinMode.getValue() and
 * createScan reads them back through BinMode.valueOf(int).
 */
package rentarel.ssi.adsc;

import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.instrument.BinMode;
import rentarel.ssi.instrument.DefaultScanTclCodec;

public class AdscScanTclCodec extends DefaultScanTclCodec {

    private final AdscScanFactory adscScanFactory;
    
    public AdscScanTclCodec(final AdscScanFactory adscScanFactory) {
        super(adscScanFactory);
        this.adscScanFactory = adscScanFactory;
    }
    
    public Scan createScan(final TclParams params) throws TclParseException {
        
        final Scan scan = super.createScan(params);
        
        // The base codec builds the scan first, and these two properties then overwrite the
        // factory defaults. A missing key throws TclParseException.
        scan.setProperty(AdscScanFactory.DEZINGER_PROPERTY, params.getBoolean(
                "DezingerMode"));
        
        scan.setProperty(AdscScanFactory.BIN_MODE_PROPERTY, BinMode.valueOf(
                params.getInt("BinMode")));
        
        return scan;
    }
    
    
    
    public TclParams toTcl(final Scan scan) {
        final TclParams params = super.toTcl(scan);
        // The three crystal translation axis entries written by the base codec are dropped from
        // the outgoing parameters.
        params.remove("NumCrysTransAxes");
        params.remove("CrysTransAxisNames");
        params.remove("CrysTransAxisPositions");
        params.putObject("DezingerMode", scan.getProperty(
                AdscScanFactory.DEZINGER_PROPERTY));
        // The cast assumes the property holds a BinMode, as set by the factory or by createScan.
        params.putInt("BinMode", ((BinMode) scan.getProperty(
                AdscScanFactory.BIN_MODE_PROPERTY)).getValue());
        
        return params;
    }

}
