/*
 * Reads a light-source description from a DtHeader, using keywords prefixed with "SOURCE_", and
 * keeps the wavelength, three direction vectors, rotation values and several column-packed Jama
 * matrices. The constructor runs init once. The vectors and rotation values are optional and keep
 * their defaults; the polarization, spectral dispersion, crossfire and size entries are required.
 * getS0 later combines the rotation values with the vectors to give a unit direction, and toString
 * prints every field.
 */
package rentarel.ssi.jdtrektools;

import Jama.Matrix;

import java.io.PrintWriter;
import java.io.StringWriter;

import rentarel.ssi.core.util.ArrayMath;

public class Source {
	private double[] rot=new double[2];
	/**
	 * The defaults are the three unit axes, with vec[0] along z; getS0 rotates vec[0].
	 */
	private double[][] vec = { { 0, 0, 1. }, { 0, 1., 0 }, { 1., 0, 0 } };
	private Matrix spd=new Matrix(2, 1);		/*spectral dispersion*/
	private Matrix crossfire=new Matrix(4, 1);
	private Matrix polarz=new Matrix(new double[]{0.5, 1, 0, 0},4);				/*Polarisation parameters*/
	private float intensity=0f;
	private Matrix size=new Matrix(4,1);
	private Wavelength wavelength;
	
	
	/**
	 * Any exception from init, including array-bounds errors from short header arrays, is rethrown
	 * as DtFormatException, so callers see a single failure type.
	 */
	public Source(DtHeader header) throws DtFormatException{	
		try{
			init(header);			
		}catch(Exception e){
			throw new DtFormatException("Failed to read source information from header",e);
		}
	}
	
	private void init(DtHeader header) throws DtFormatException{
		// The wavelength is read first, so a missing SOURCE_WAVELENGTH aborts before any other
		// keyword is looked at.
		wavelength=new Wavelength(header,Wavelength.SOURCE);
		final String preKeyword="SOURCE_";
		
		String keyWord=preKeyword+"VECTORS";
		if( header.containsKey(keyWord)){
			double[] v= header.getDoubleArray(keyWord);
			// The array needs at least nine values: three consecutive triples fill vec[0], vec[1]
			// and vec[2] in turn.
			System.arraycopy(v,0,vec[0],0,3);
			System.arraycopy(v,3,vec[1],0,3);
			System.arraycopy(v,6,vec[2],0,3);
		}
		
		keyWord=preKeyword+"VALUES";
		if( header.containsKey(keyWord)){
			// The header array replaces rot outright; getS0 reads rot[0] and rot[1], so it needs
			// at least two entries.
			rot= header.getDoubleArray(keyWord);
		}
		
		keyWord=preKeyword+"POLARZ";
		if( header.containsKey(keyWord)){
			// Jama packs the flat array by columns into a 4-row matrix, so the value count must be
			// a multiple of four.
			polarz= new Matrix(header.getDoubleArray(keyWord),4);	
		}else{
			throw new DtFormatException("There is no "+keyWord+" keyword in the header");
		}
		
		keyWord=preKeyword+"SPECTRAL_DISPERSION";
		if( header.containsKey(keyWord)){
			spd= new Matrix(header.getDoubleArray(keyWord),2);	
		}else{
			throw new DtFormatException("There is no "+keyWord+" keyword in the header");
		}
		
		keyWord=preKeyword+"CROSSFIRE";
		if( header.containsKey(keyWord)){
			crossfire= new Matrix(header.getDoubleArray(keyWord),4);	
		}else{
			throw new DtFormatException("There is no "+keyWord+" keyword in the header");
		}
	
		keyWord=preKeyword+"SIZE";
		if( header.containsKey(keyWord)){
			size= new Matrix(header.getDoubleArray(keyWord),4);	
		}else{
			throw new DtFormatException("There is no "+keyWord+" keyword in the header");
		}
		
	}
	
	
	public double[] getS0(){
		// Builds a rotation from the two stored rotation values and a zero third value, about axes
		// passed in the order vec[1], vec[2], vec[0]. It then applies that rotation to vec[0] and
		// normalizes the result to unit length.
		Matrix mRot=ArrayMath.conv3Rot3Vec3DMat3D(rot[0], rot[1], 0, vec[1], vec[2], vec[0]);
		double[] s0=ArrayMath.mulMat3DVec3D(mRot, vec[0]);
		return ArrayMath.normalized(s0);
	}
	
	public Wavelength getWavelength(){
		return wavelength;
	}
	
	@Override
	public String toString(){
		StringWriter sw=new StringWriter();
		PrintWriter pw=new PrintWriter(sw);
		pw.println("Source:");
		pw.println(wavelength);
		
		pw.println("Rotation:");
		pw.println("\t"+ArrayMath.toString(rot));
		pw.println("Vectors:");
		pw.println("\t"+ArrayMath.toString(vec[0]));
		pw.println("\t"+ArrayMath.toString(vec[1]));
		pw.println("\t"+ArrayMath.toString(vec[2]));
		pw.println("spectralDispersion:");
		spd.print(pw, 8, 5);
		pw.println("crossfire:");
		crossfire.print(pw, 8, 5);
		pw.println("polarz:");
		polarz.print(pw, 8, 5);
		pw.println("Intensity: "+intensity);
		pw.println("size:");
		size.print(pw, 8, 5);
		return sw.toString();
	}
	
}
