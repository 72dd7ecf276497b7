/*
 * Creates Scan objects, either new ones or ones built from an existing scan.
 */
package rentarel.ssi.corex.singlextal;

public interface ScanFactory {
    public Scan createScan();
    public Scan createScan(Scan scan);
}
