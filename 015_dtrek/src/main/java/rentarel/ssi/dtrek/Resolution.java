/*
 * Holds an immutable resolution choice for d*TREK runs: one of two presets, corner or edge, or a
 * custom pair of numbers. For the presets, getMax scales the detector's resolutions for the source
 * by betaStar, while a custom pair returns its stored numbers. Both kinds write themselves into
 * command-line argument lists and round-trip through toString and valueOf.
 */
package rentarel.ssi.dtrek;

import java.beans.PropertyEditorManager;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import rentarel.ssi.dtrek.swing.ResolutionPropertyEditor;
import rentarel.ssi.jdtrektools.Detector;
import rentarel.ssi.jdtrektools.Source;

public class Resolution {
	private static final String CORNER_STR = "corner";
	private static final String EDGE_STR = "edge";

	static {
		// Runs when the class is initialized, so the property editor is registered before any
		// Resolution is edited as a bean property.
		PropertyEditorManager.registerEditor(Resolution.class, ResolutionPropertyEditor.class);
	}
	
	public static Resolution cornerInstance() {
		return new Resolution(CORNER);
	}
	
	public static Resolution edgeInstance() {
		return new Resolution(EDGE);
	}
	
	public static Resolution customInstance(double min, double max) {
		return new Resolution(min, max);
	}
	
	/**
	 * Accepts "corner", "edge" or two whitespace-separated numbers; for example "20 1.5" gives min
	 * 20.0 and max 1.5. Tokens past the second are ignored, and a missing or non-numeric token
	 * becomes an IllegalArgumentException.
	 */
	public static Resolution valueOf(String res) throws IllegalArgumentException {
		Resolution reso = null;
		
		if (res.equals(CORNER_STR)) {
			reso = new Resolution(CORNER);
		} else if (res.equals(EDGE_STR)) {
			reso = new Resolution(EDGE);
		} else {
			StringTokenizer st = new StringTokenizer(res);
			try {
				double min = Double.parseDouble(st.nextToken());
				double max = Double.parseDouble(st.nextToken());
				reso = new Resolution(min, max);
			} catch (NoSuchElementException nse) {
				throw new IllegalArgumentException(nse.getMessage());
			} catch (NumberFormatException nfe) {
				throw new IllegalArgumentException(nfe.getMessage());
			}
		}
		
		return reso;
	}
	
	/**
	 * Marker objects compared by identity; only the two constants below exist.
	 */
	private static class Preset {
		private final String name;
		
		private Preset(String name) {
			this.name = name;
		}
	}

	private static final Preset CORNER = new Preset(CORNER_STR);
	private static final Preset EDGE = new Preset(EDGE_STR);
	
	private final Preset preset;
	private final double min;
	private final double max;
	
	/**
	 * Preset instances store -1 for both bounds, which only equals and hashCode read.
	 */
	private Resolution(Preset preset) {
		this.preset = preset;
		this.min = -1;
		this.max = -1;
	}
	
	private Resolution(double min, double max) {
		this.preset = null;
		this.min = min;
		this.max = max;
	}
	
	public boolean isCorner() {
		return preset == CORNER;
	}
	
	public boolean isEdge() {
		return preset == EDGE;
	}
	
	/**
	 * Presets return the fixed 9999 whatever the inputs; a custom value returns its stored min and
	 * ignores all three arguments.
	 */
	public double getMin(Detector detector, Source source, double betaStar) {
		if (preset == CORNER) {
			return 9999;
		} else if (preset == EDGE) {
			return 9999;
		}
		
		return min;
	}
	
	/**
	 * For presets, betaStar scales the detector's max or edge resolution at the source's S0;
	 * custom values ignore all three arguments.
	 */
	public double getMax(Detector detector, Source source, double betaStar) {
		if (preset == CORNER) {
			return betaStar * detector.getResolutions(source.getS0()).max;
		} else if (preset == EDGE) {
			return betaStar * detector.getResolutions(source.getS0()).edge;
		}
		
		return max;
	}
	
	/**
	 * Corner adds nothing, edge adds -reso edge, and a custom value adds -reso followed by both
	 * numbers.
	 */
	public void addToArgList(List args) {
		if (preset == CORNER) {
		} else if (preset == EDGE) {
			args.add("-reso");
			args.add("edge");
		} else {
			// Uses the US locale with at most four fraction digits and no grouping, e.g.
			// 1.23456 becomes "1.2346". The decimal separator is always a period.
			NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
			nf.setMaximumFractionDigits(4);
			nf.setGroupingUsed(false);
			args.add("-reso");
			args.add(nf.format(min));
			args.add(nf.format(max));
		}
	}

	/**
	 * Always adds three tokens: reso, = and the value. A custom pair is quoted as one token, so
	 * min 20.0 and max 1.5 become "20 1.5" with the quotes included.
	 */
	public void addToRankArgList(List args) {
		if (preset == CORNER) {
			args.add("reso");
			args.add("=");
			args.add("corner");
		} else if (preset == EDGE) {
			args.add("reso");
			args.add("=");
			args.add("edge");
		} else {
			NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
			nf.setMaximumFractionDigits(4);
			nf.setGroupingUsed(false);
			args.add("reso");
			args.add("=");
			args.add("\"" + nf.format(min) + " " + nf.format(max) + "\"");
		}
	}
	
	/**
	 * Presets match by identity and custom bounds by exact double equality.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Resolution)) {
			return false;
		}
		
		Resolution reso = (Resolution) obj;
		return (this.preset == reso.preset) 
				&& (this.min == reso.min)
				&& (this.max == reso.max);
	}
	
	/**
	 * Bounds enter as hundredths truncated to int. For example, custom 20.0 and 1.5 give
	 * 17*37=629, then 629*37+2000=25273, then 25273*37+150=935251. Equal objects have identical
	 * bounds, so they always hash alike.
	 */
	public int hashCode() {
		int result = 17;
		result = 37 * result + (this.preset == null ? 0 : this.preset.hashCode());
		result = 37 * result + (int) (this.min * 100);
		result = 37 * result + (int) (this.max * 100);
		return result;
	}

	public String toString() {
		if (preset == CORNER) {
			return CORNER_STR;
		} else if (preset == EDGE) {
			return EDGE_STR;
		}

		// Uses Double.toString, giving for example "20.0 1.5", which valueOf parses back to the
		// same values.
		return min + " " + max;
	}
	
	
}
