/*
 * Holds the wavelength values read from a DtHeader under a type-specific keyword prefix, and
 * writes changes to the nominal value back into that header. The header array's first entry is
 * dropped on read and left unchanged on write, so wavelength[0] is the nominal value.
 */
package rentarel.ssi.jdtrektools;

public class Wavelength {
	private static float[] knownKa1Ka2Values={1.5405f,1.5443f,0.70926f,0.71354f,1.936f,1.9399f,2.2896f,2.2935f};
	
	/**
	 * Type pairs a display name with a keyword prefix; SOURCE gives the key "SOURCE_WAVELENGTH".
	 */
	public static class Type{
		private final String name;
		private final String prefix;
		private Type(String name, String prefix){
			this.name=name;
			this.prefix=prefix;
		}
		public String getName(){
			return name;
		}
		public String getPrefix(){
			return prefix;
		}
		public String toString(){
			return name;
		}
	}
	
	public static final Type SOURCE=new Type("Source","SOURCE_");
			
	private final DtHeader header;
	private final Type type;
	private float[] wavelength;
	
	public Wavelength(DtHeader header, Type type) throws DtFormatException{
		this.header=header;
		this.type=type;
		try{
			init(header,type.getPrefix());			
		}catch(Exception e){
			throw new DtFormatException("Failed to read wavelength information from header",e);
		}
	}
	
	private void init(DtHeader header, String preKeyword) throws DtFormatException{
		final String keyWord=preKeyword+"WAVELENGTH";
		if( header.containsKey(keyWord)){
			float[] ft= header.getFloatArray(keyWord);
			// The first header entry is skipped and the rest are copied; for example, header
			// values 1, 1.5418 give {1.5418}. An empty array makes the length negative, and the
			// constructor rethrows that failure as DtFormatException.
			wavelength=new float[ft.length-1];
			System.arraycopy(ft, 1, wavelength, 0, wavelength.length);
		}else{
			throw new DtFormatException("There is no "+keyWord+" keyword in the header");
		}
	}
	
	private void verifyKa1Ka2Information(){
		if(wavelength.length==1){
			float w=wavelength[0];
			for(int i=0;i<knownKa1Ka2Values.length-1;i+=2){				
				float minKa1Ka2Value=knownKa1Ka2Values[i];
				float maxKa1Ka2Value=knownKa1Ka2Values[i+1];
				
				if((minKa1Ka2Value-0.0001)<=w && (maxKa1Ka2Value+0.0001)>=w){
					//found matching kalpha kalpha 2 value
					wavelength=new float[3];
					wavelength[0]=w;
					wavelength[1]=minKa1Ka2Value;
					wavelength[2]=maxKa1Ka2Value;
				}
			}
			
		}
	}
	
	public double getNominal(){
		return wavelength[0];
	}
	public void setNominal(double v){
		wavelength[0]=(float)v;
		final String key=type.getPrefix()+"WAVELENGTH";	
		// This default is used when the key is absent or unreadable; the copy below leaves its
		// first entry in place.
		float[] arr={1f,0f,0f,0f,0f};
		if(header.containsKey(key)){
			try {
				arr= header.getFloatArray(key);
			} catch (DtFormatException e) {
			}
		}
		// The copy length comes from arr, so wavelength must hold at least arr.length-1 values.
		// With header values 1, 1.5418, setNominal(1.54) writes 1, 1.54 back.
		System.arraycopy(wavelength, 0, arr, 1, arr.length-1);
		header.putFloatArray(key, arr);
	}
	
	@Override
	public String toString(){
		StringBuffer sb=new StringBuffer("Wavelength: [");
		for(int i=0;i<wavelength.length;++i){
			sb.append(wavelength[i]+", ");
		}
		// Removes the trailing ", " after the last value.
		sb.setLength(sb.length()-2);
		sb.append("]");
		return sb.toString();
	}
}
