/*
 * Combines encoding and decoding of schedules to and from XML in one type.
 */
package rentarel.ssi.corex.singlextal;

public interface ScanXmlCodec extends ScanXmlEncoder, ScanXmlDecoder
{
}
