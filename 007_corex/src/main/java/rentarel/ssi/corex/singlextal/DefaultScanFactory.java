/*
 * Creates Scan objects, either fresh ones bound to the crystal and detector goniometer
 * configurations given at construction, or from an existing Scan passed in.
 */
package rentarel.ssi.corex.singlextal;

import rentarel.ssi.corex.instr.GonioConfig;

public class DefaultScanFactory implements ScanFactory
{
    private final GonioConfig crysGonio;
    private final GonioConfig detGonio;

    public DefaultScanFactory(GonioConfig cg, GonioConfig dg)
    {
        this.crysGonio = cg;
        this.detGonio = dg;
    }

    public Scan createScan()
    {
        return new Scan(crysGonio, detGonio);
    }

    public Scan createScan(Scan s)
    {
        return new Scan(s);
    }
}
