/*
 * Converts between detector pixel coordinates and millimetre positions relative to the beam
 * centre. It uses parameters read from a DtHeader, with keywords prefixed by the DETECTOR_NAMES
 * value. init reads the 2x2 distortion vectors and precomputes their inverse, then accepts only
 * the "Simple_spatial" distortion type; the other types end in DtFormatException. pixel2mm applies
 * the direction vectors and mm2Pixel applies the inverse, each with an extra cylindrical step for
 * R-AXIS-CS detectors. setBeamPos changes the beam centre in memory and writes it back into the
 * same header so the two stay consistent.
 */
package rentarel.ssi.jdtrektools;

import Jama.Matrix;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Logger;

public class Spatial {
	private static final Logger LOGGER=Logger.getLogger(Spatial.class);
	
	/**
	 * Type and Geometry instances exist only as the public constants below and are compared by
	 * reference with ==; toString gives the display name.
	 */
	private static class Type{
		private final String name;
		private Type(String name){
			this.name=name;
		}
		public String toString(){
			return name;
		}
	}
	
	public static final Type UNKNOWN_TYPE=new Type("Unknown");
	public static final Type SIMPLE_TYPE=new Type("Simple");
	public static final Type COMPLEX_TYPE=new Type("Complex");
	public static final Type INTERP_TABLE_TYPE=new Type("InterpTable");
	

	private static class Geometry{
		private final String name;
		private Geometry(String name){
			this.name=name;
		}
		public String toString(){
			return name;
		}
	}
	public static final Geometry CYLINDRICAL_GEOMETRY=new Geometry("Cylindrical");
	public static final Geometry FLAT_GEOMETRY=new Geometry("Flat");
	
	
	// Type can be Unknown or Simple_spatial or Interp_spatial or Complex_spatial
	private Type type=UNKNOWN_TYPE;
	
	//geometry - can be cylindrical or flat
	private Geometry geometry=FLAT_GEOMETRY;
	
	// 2-D vector showing computed/input beam center as array elements in pixels[0],pixels[1]
	private double[] beamPos={0.0,0.0};
	
	// 2-D vector showing nominal pixel size as array elements in pixels[0],pixels[1]
	private double[] nominalPxSize={.1,.1};
	// 2-D vector showing maximum pixel values in pixels[0],pixels[1]
	private double[] maxPixels={3071,3071};
	
	/**
	 * Cylinder radius, set from the goniometer distance only for cylindrical geometry; it stays 0
	 * for flat detectors.
	 */
	private double radius=0;
	
	/**
	 * Jama fills the 2x2 matrix column by column, so {1,0,0,1} is the identity; the header value
	 * is packed the same way.
	 */
	private Matrix dirVectors=new Matrix(new double[] {1.,0.,0.,1.},2);		/*spatial distortion direction vectors*/
	/**
	 * invert() keeps this in step with dirVectors; mm2Pixel uses it to undo the mapping that
	 * pixel2mm applies.
	 */
	private Matrix m_a2x2fInvVec=new Matrix(new double[] {1.,0.,0.,1.},2); //inverse of distortion vectors
	
	private String m_sFileset_name="distor";
	private String m_sDescription="No spatial distortion information";
	
	private DtHeader m_poCalpar;
	
	/**
	 * The header is retained so setBeamPos can write a new beam position back into it.
	 */
	private final DtHeader header;
	
	public Spatial(DtHeader header) throws DtFormatException{
		this.header=header;
		try{
			init(header);			
		}catch(Exception e){
			throw new DtFormatException("Failed to read spatial information from header",e);
		}
	}
	
	private void init(DtHeader header) throws DtFormatException{
		
		String preKeyword="";
		if(preKeyword.length()==0){
			String keyword="DETECTOR_NAMES";
			if( header.containsKey(keyword)){
				// When present, the DETECTOR_NAMES value becomes the prefix of every spatial
				// keyword; without it, the keywords are used bare.
				preKeyword= header.get(keyword);
			}
		}
		
		String keyword=preKeyword+"SPATIAL_DISTORTION_VECTORS";
		if( header.containsKey(keyword)){
			dirVectors=new Matrix(header.getDoubleArray(keyword),2);
		}	
		// The inverse is computed before the type checks, so it reflects the header vectors, or
		// the identity default, whichever branch follows.
		invert();
		keyword=preKeyword+"SPATIAL_DISTORTION_TYPE";
		if( header.containsKey(keyword)){
			String s= header.get(keyword);
			if(s.equals("Unknown")){
				type=UNKNOWN_TYPE;
				throw new DtFormatException("Spatial type is unknown");
			}else if(s.equals("Simple_spatial")){
				type=SIMPLE_TYPE;
				keyword=preKeyword+"SPATIAL_DISTORTION_INFO";
				if( header.containsKey(keyword)){
					
					//beam center in pixels followed by the pixel spacing in mm
					float[] ft= header.getFloatArray(keyword);
					// Entries 0 and 1 are the beam centre and entries 2 and 3 are the pixel sizes.
					// A zero or negative size is rejected because mm2Pixel divides by it.
					if(ft[2]<=0 || ft[3]<=0){
						throw new DtFormatException("Pixel size is non-positive");						
					}
					beamPos[0]=ft[0];
					beamPos[1]=ft[1];
					nominalPxSize[0]=ft[2];
					nominalPxSize[1]=ft[3];
					// The pixel bounds come from the header's image dimensions and override the
					// 3071 defaults.
					maxPixels[0]=header.getSize1();
					maxPixels[1]=header.getSize2();
					type=SIMPLE_TYPE;
					m_sDescription="Simple pixel scaling spatial distortion";
							
				}else{
					throw new DtFormatException("Unable to read spatial distoration info in header");
				}
				keyword=preKeyword+"SPATIAL_BEAM_POSITION";
				if( header.containsKey(keyword)){
					// An explicit beam position overrides the centre taken from the distortion
					// info. Because type is already SIMPLE_TYPE here, a missing keyword keeps that
					// centre instead of throwing.
					beamPos = header.getDoubleArray(keyword).clone();
				}else{
					if(SIMPLE_TYPE!=type){
						throw new DtFormatException("There is no "+keyword+" keyword in the header");
					}
				}
				keyword="DETECTOR_TYPE";
				// The match ignores case because the value is upper-cased before the substring
				// search.
				if(header.containsKey(keyword) && header.get(keyword).toUpperCase().indexOf("R-AXIS-CS")!=-1){
					Goniometer gon=new Goniometer(header,false);
					radius = gon.getDistance();
					geometry=CYLINDRICAL_GEOMETRY;
				}
			}else if(s.equals("Complex_spatial")){
				type=COMPLEX_TYPE;
				throw new DtFormatException("Don't know how to create complex spatial object");
			}else if(s.equals("Interp_spatial")){
				type=INTERP_TABLE_TYPE;
				keyword=preKeyword+"SPATIAL_DISTORTION_INFO";
				if( header.containsKey(keyword)){
					header.get(keyword);
					//TODO actually read the distortion file
					throw new DtFormatException("Don't know how to read spatial distortion files");
				}else{
					throw new DtFormatException("Unable to read spatial distoration info in header");
				}
							
			}else{
				throw new DtFormatException("Unexpected value \""+s+"\" for spatial distortion type");
			}
		}else{
			throw new DtFormatException("There is no "+keyword+" keyword in the header");
		}
	}
	
	private void invert() {
		// temp is the determinant of the 2x2 direction matrix, and the inverse below is the
		// adjugate divided by it. Example: vectors [[0,1],[1,0]] give temp -1 and an inverse equal
		// to the same swap matrix.
		double temp =0.0f;
		temp = ( (dirVectors.get(0,0)) * (dirVectors.get(1,1)) -
					(dirVectors.get(1,0)) * (dirVectors.get(0,1)) );
		// A determinant other than ±1 only logs a warning; the inverse is still computed from it.
		if( temp != 1.0 && temp != -1.0 ) {
			LOGGER.warn("Cspatial WARNING: problem with spatial distortion vectors: temp = " + temp);
		}
		if( temp != 0.0 ) {
			m_a2x2fInvVec.set(0,0,(dirVectors.get(1,1))/temp);
			m_a2x2fInvVec.set(1,0,-(dirVectors.get(1,0))/temp);
			m_a2x2fInvVec.set(0,1,-(dirVectors.get(0,1))/temp);
			m_a2x2fInvVec.set(1, 1,(dirVectors.get(0,0))/temp);
		}else{
			LOGGER.warn("Cspatial WARNING: problem with spatial distortion vectors: temp = " + temp);
		}
	}

	public Geometry getGeometry(){
		return geometry;
	}
	
	public double[] getBeamPos(){
		// Returns a copy so callers cannot change the stored centre.
		return beamPos.clone();
	}
	
	public void setBeamPos(double[] newBeamPos){
		beamPos=newBeamPos.clone();
		
		try{
			String preKeyword="";
			String keyword="DETECTOR_NAMES";
			if( header.containsKey(keyword)){
				preKeyword= header.get(keyword);
			}
			keyword=preKeyword+"SPATIAL_BEAM_POSITION";
			// The value is written under the same prefixed keyword that init reads, so a Spatial
			// rebuilt from this header picks up the new centre.
			header.putDoubleArray(keyword, beamPos);
			
			
			keyword=preKeyword+"SPATIAL_DISTORTION_TYPE";
			if( header.containsKey(keyword)){
				String s= header.get(keyword);	
				if(s.equals("Simple_spatial")){
					type=SIMPLE_TYPE;
					keyword=preKeyword+"SPATIAL_DISTORTION_INFO";
					if( header.containsKey(keyword)){
						double[] d= header.getDoubleArray(keyword);
						if(d[2]<=0 || d[3]<=0){
							throw new DtFormatException("Pixel size is non-positive");						
						}
						// Only the beam-centre entries are replaced; the pixel sizes in entries 2
						// and 3 are kept.
						d[0]=beamPos[0];
						d[1]=beamPos[1];
						header.putDoubleArray(keyword,d);
					}
				}
			}
			
		}catch(DtFormatException dfe){
		}
		
		
		
	}
	
	public void setMaxPixels(int x, int y){
		maxPixels[0]=x;
		maxPixels[1]=y;
	}
	
	
	public double[] pixel2mm( double fHrzt, double fVert){
		
		//check both coordinates are within bounds
		if (fHrzt < 0.0 || fVert <0.0 || fHrzt> maxPixels[0] || fVert > maxPixels[1] ) {
			// A pixel exactly at 0 or at maxPixels passes; only values beyond those limits return
			// null.
			return null;
		}
		// vector from beam center to the input pixel, in mm
		double[] vMM={-1.0f, -1.0f, -1.0f};
		if( type == SIMPLE_TYPE ) {
			// Offsets from the beam centre are scaled to mm and then mapped through the direction
			// vectors. Example: beam centre (1535,1535), 0.1 mm pixels and identity vectors turn
			// pixel (1545,1535) into (1.0, 0.0, 1.0).
			double hrzt = (fHrzt - beamPos[0]) * nominalPxSize[0];
			double vert = (fVert - beamPos[1]) * nominalPxSize[1];
			double x = dirVectors.get(0,0) * hrzt + dirVectors.get(0, 1) * vert;
			double y = dirVectors.get(1,0) * hrzt + dirVectors.get(1, 1) * vert;
			double z = 1.0f;

			if( geometry==CYLINDRICAL_GEOMETRY) {
				// On a cylinder, y is treated as arc length and y/radius as the angle. y becomes
				// radius·sin(angle) and z becomes cos(angle), a unit cosine rather than a length.
				double temp = y/radius;
				y = radius * Math.sin(temp);
				z = Math.cos(temp);
				
			}

			vMM[0] = x;
			vMM[1] = y;
			vMM[2] = z;

		} else if (type==INTERP_TABLE_TYPE){
			throw new RuntimeException("Unsupported spatial distortion type: "+type);
		}else {
			throw new RuntimeException("Unsupported spatial distortion type: "+type);
		}

		//vMM[2] is the z component
		return vMM;
	}
	
	//mm to detector pixel
	public double[] mm2Pixel(double y, double z, double cosPolar, boolean bAllowOutside) {

		// The inputs y and z take the roles of pixel2mm's first two outputs; cosPolar is read only
		// for cylindrical geometry.
		double[] uv={0.0f, 0.0f};

		if( type == SIMPLE_TYPE ) {
			if( geometry==CYLINDRICAL_GEOMETRY ) {
				// cosPolar is clamped to [-1,1] so acos never returns NaN. acos times radius gives
				// the arc length, and the sign of z picks the side of the cylinder.
				double len = Math.max(-1.0,Math.min(1.0,cosPolar));
				double temp = Math.acos(len)*radius;
				z = temp*((z> 0)?1.0f:-1.0f);
			}

			double hrzt = m_a2x2fInvVec.get(0,0) * y + m_a2x2fInvVec.get(0, 1) * z;
			double vert = m_a2x2fInvVec.get(1,0) * y + m_a2x2fInvVec.get(1, 1) * z;

			// Reverses the pixel2mm example: y=1.0 and z=0, with identity vectors, 0.1 mm pixels
			// and centre (1535,1535), give u=1545 and v=1535.
			double u = hrzt/nominalPxSize[0]+beamPos[0];
			double v = vert/nominalPxSize[1]+beamPos[1];

			boolean bIsOut=false;
			// Each coordinate is clamped into [0, maxPixels], and bIsOut records whether any
			// clamping happened.
			if( 0 > u) {
				bIsOut=true;
				u = 0;
			}
			if( u> maxPixels[0]) {
				bIsOut=true;
				u = maxPixels[0];
			}
			if( 0 > v) {
				bIsOut=true;
				v = 0;
			}
			if( v> maxPixels[1]) {
				bIsOut=true;
				v = maxPixels[1];
			}
			// A clamped point gives null unless bAllowOutside is set; in that case the clamped
			// edge pixel is returned.
			if( bIsOut && ! bAllowOutside ) {
				return null;
			}
			uv[0] = u;
			uv[1] = v;
		} else if( type == INTERP_TABLE_TYPE ) {
			throw new UnsupportedOperationException();
		} else {
			throw new IllegalStateException("Unsupported spd type");
		}

		return uv;
	}
	
	@Override
	public String toString(){
		StringWriter sw=new StringWriter();
		PrintWriter pw=new PrintWriter(sw);
		pw.println("Dir vectors:");
		dirVectors.print(pw, 8, 5);
		pw.println("Inv vectors:");
		m_a2x2fInvVec.print(pw, 8, 5);
		pw.println("Radius:");
		pw.println(radius);
		pw.println("Description:");
		pw.println(this.m_sDescription);
		
		return sw.toString();
	}
}
