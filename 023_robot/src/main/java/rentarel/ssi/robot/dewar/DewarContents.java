/*
 * Holds an ordered list of dewar samples plus the samples-per-magazine count. It is built either
 * as a default grid of empty positions or by parsing the Tcl-style text that toString writes.
 * Indexes are zero-based list positions, while each sample carries its own magazine/position pair.
 */
package rentarel.ssi.robot.dewar;

import java.util.ArrayList;

import rentarel.ssi.actor.robot.Position;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;

public class DewarContents {

	/**
	 * Fills magazines 1..magCount and positions 1..magSize in magazine-major order, so with
	 * magSize 10, index 0 is (1,1), index 9 is (1,10) and index 10 is (2,1).
	 */
	public static DewarContents createDefaultDewarContents(int magCount, int magSize) {
		DewarContents contents = new DewarContents(magCount * magSize, magSize);
		for (int i = 1; i <= magCount; i++) {
			for (int j = 1; j <= magSize; j++) {
				DewarSample sample = new DewarSample();
				sample.setPosition(new Position(i, j));
				contents.contents.add(sample);
			}
		}
		return contents;
	}
	
	private final int samplesPerMagazine;
	/**
	 * Raw list whose elements are all DewarSample; getSample casts each one on read.
	 */
	private final ArrayList contents;
	
	private DewarContents(int sampleCount, int samplesPerMagazine) {
		this.samplesPerMagazine = samplesPerMagazine;
		contents = new ArrayList(sampleCount);
	}
	
	/**
	 * Wraps every source sample in a new DewarSample, so replacing entries in the copy does not
	 * touch the source list.
	 */
	public DewarContents(DewarContents contents) {
		this(contents.getSampleCount(), contents.getSamplesPerMagazine());
		for (int i = 0; i < contents.getSampleCount(); i++) {
			this.contents.add(new DewarSample(contents.getSample(i)));
		}
	}
	
	public int getSampleCount() {
		return contents.size();
	}
	
	public int getSamplesPerMagazine() {
		return samplesPerMagazine;
	}
	
	public DewarSample getSample(int index) {
		return (DewarSample)contents.get(index);
	}
	
	public void setSample(int index, DewarSample sample) {
		contents.set(index, sample);
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("SamplesPerMagazine = ");
		sb.append(samplesPerMagazine);
		sb.append(" Samples = { ");
		for (int i = 0; i < getSampleCount(); i++) {
			sb.append(getSample(i));
			sb.append(' ');
		}
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Expects the SamplesPerMagazine and Samples keys that toString writes; the sample count comes
	 * from the parsed array length, not from any magazine arithmetic.
	 */
	public static DewarContents fromString(String string) throws TclParseException {
		TclParams args = new TclParams(string);
		int samplesPerMagazine = args.getInt("SamplesPerMagazine");
		String[] samples = args.getStringArray("Samples");
		
		DewarContents contents = new DewarContents(samples.length, samplesPerMagazine);
		for (int i = 0; i < samples.length; i++) {
			contents.contents.add(DewarSample.fromString(samples[i]));
		}
		return contents;
	}
	
}
