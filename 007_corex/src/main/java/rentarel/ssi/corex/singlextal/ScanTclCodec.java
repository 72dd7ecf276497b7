/*
 * Combines scan Tcl encoding and decoding into one interface to implement.
 */
package rentarel.ssi.corex.singlextal;

public interface ScanTclCodec extends ScanTclEncoder, ScanTclDecoder
{
}
