/*
 * Declares one callback reporting a changed Sample field and which of two status flags changed.
 */
package rentarel.ssi.director.event;

import rentarel.ssi.director.Sample;

public interface SampleChangeListener {
	
	public void sampleChanged(Sample sample, int field, boolean readyStateChanged, boolean badValueChanged);
}
