/*
 * Exposes a SequenceString for reading and setting; setSeq may reject a value with
 * IllegalArgumentException.
 */
package rentarel.ssi.dtrek;

import rentarel.ssi.core.util.SequenceString;

public interface SequenceModel {
	public void setSeq(SequenceString seq) throws IllegalArgumentException;
	public SequenceString getSeq();

}
