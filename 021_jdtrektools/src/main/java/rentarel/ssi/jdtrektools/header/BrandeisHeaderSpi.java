/*
 * Converts a header that carries PHIST and PHIINC keywords into a d*TREK header. It uses the
 * file's own DETNAME value as the prefix for detector keywords. supports() caches the first 512
 * bytes of the stream as text and looks for the two rotation keywords. create() reads the keyword
 * map, adds computed entries directly into it and only then builds the DtHeader. Distance, swing,
 * image size, rotation start and increment and wavelength come from the file; the other keywords
 * are fixed.
 */
package rentarel.ssi.jdtrektools.header;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.stream.ImageInputStream;

import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;

public class BrandeisHeaderSpi implements DtHeaderSpi {


/**
 * Holds the text of the last 512 bytes read by supports(); each call on the same instance replaces
 * it.
 */
private String headerData = null;  //cached value

@Override
public boolean supports(ImageInputStream stream) {
    
    stream.mark();

    // A stream shorter than 512 bytes leaves the rest of the buffer as zero bytes, which cannot
    // match either keyword.
    byte [] byteBuffer = new byte[512];
    
    try {
        stream.read(byteBuffer);

        stream.reset();
    } catch (IOException ex){
        ex.printStackTrace();
        try {
            stream.reset();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    
    headerData = new String(byteBuffer);

    return headerData.indexOf("PHIST") != -1 && headerData.indexOf("PHIINC") != -1;
}




    
    public DtHeader create(ImageInputStream stream) throws DtFormatException {
    Map headerMap;

    try {
        headerMap = DtHeaderReader.readHeader(stream);
    } catch (Exception e) {
        throw new DtFormatException("Unable to read d*TREK header",e);
    }

    // create header, allowing the use of null-valued keywords
    headerMap = new LinkedHashMap(headerMap);
    // DETNAME supplies the prefix for each per-detector key, so the detector keywords are written
    // under whatever name the file gives.
    String detector_name = (String) headerMap.get("DETNAME");
    headerMap.put("Data_type",headerMap.get("TYPE"));

    // detector names
    headerMap.put("DETECTOR_NAMES",detector_name);

    // detector number
    headerMap.put("DETECTOR_NUMBER",new Integer(1));
    
    // detector gonio
    headerMap.put(detector_name + "GONIO_NAMES",
        "RotZ RotX/Swing RotY TransX TransY TransZ/Dist");
    headerMap.put(detector_name + "GONIO_NUM_VALUES",new Integer(6));
    headerMap.put(detector_name + "GONIO_UNITS",
        "deg deg deg mm mm mm");
    headerMap.put(detector_name + "GONIO_VECTORS",
        "0 0 1  "+  // counterclockwise +
        "1 0 0 0 1 0 "+
        "1 0 0 0 1 0 "+
          "0 0 -1");

    // Value Array:  rotz, swing, roty, transx, transy, transz/distance

    float[] value_array = new float[10];
    // value_array is a reusable scratch buffer of 10 floats; each section below refills it and
    // copies out only the slots it needs.
    value_array[0] = 0.0f;
    value_array[1] = 0.0f;
    value_array[2] = 0.0f;
    value_array[3] = 0.0f;
    value_array[4] = 0.0f;
    value_array[5] = 100.0f;

    // distance from detector to crystal
    value_array[5] = Float.parseFloat((String)headerMap.get("DIST"));

    // swing ( could be non-zero for imaging plate )
    value_array[1] =  Float.parseFloat((String)headerMap.get("THETA")); 

    float[] gonio = new float[6];
    System.arraycopy(value_array, 0, gonio, 0, 6);
    headerMap.put(detector_name + "GONIO_VALUES",gonio);

    // beam center
    value_array[6] = Float.parseFloat((String)headerMap.get("SIZE1"));
    value_array[7] = Float.parseFloat((String)headerMap.get("SIZE2"));

    // pixel sizes
    value_array[8] = 0.0f;
    value_array[9] = 0.0f;
    // Pixel size is always 0.1 mm here, because both slots are zeroed just above.
    if(0.0 >= value_array[8] ) value_array[8] = 0.1f;
    if(0.0 >= value_array[9] ) value_array[9] = 0.1f;

    // beam pos 
    value_array[0] = value_array[7]*0.5f;
    value_array[1] = value_array[6]*0.5f;
    float temp     = value_array[0];
    value_array[0] = value_array[1];
    value_array[1] = temp;

    // distortion info
    value_array[2] = value_array[8];
    value_array[3] = value_array[9];
    
    float[] beampos = new float[4];
    float dsize[] = new float[2];
    System.arraycopy(value_array, 0, beampos, 0, 4);
    System.arraycopy(value_array, 0, dsize, 0, 2);
    headerMap.put(detector_name+"SPATIAL_DISTORTION_INFO", beampos);

    // detector description
    headerMap.put(detector_name+"DETECTOR_DESCRIPTION",detector_name+" conversion");

    int[] dimsize = new int[10];
    dimsize[0] = 2048;
    dimsize[1] = 2048;
    // The 2048 defaults are overwritten by SIZE1 and SIZE2, so both keys must be present and parse
    // as integers.
    dimsize[0] = Integer.parseInt((String)headerMap.get("SIZE1"));
    dimsize[1] = Integer.parseInt((String)headerMap.get("SIZE2"));
    int dsize2[] = new int[2];
    System.arraycopy(dimsize, 0, dsize2, 0, 2);
    headerMap.put(detector_name+"DETECTOR_DIMENSIONS", dsize2);

    // The physical size is pixel count times 0.1 mm, e.g. 3000 pixels become 300 mm. This
    // overwrites the beam values that were copied into dsize earlier.
    value_array[0] = value_array[9] * dimsize[0] ;
    value_array[1] = value_array[9] * dimsize[1] ;
    System.arraycopy(value_array, 0, dsize, 0, 2);
    headerMap.put(detector_name+"DETECTOR_SIZE", dsize);

    // detector force orthogonal
    headerMap.put(detector_name+"DETECTOR_VECTORS",
        new String("1 0 0 0 1 0"));

    // non-uniformity type
    headerMap.put(detector_name+"NONUNF_TYPE","Simple_mask");
    headerMap.put(detector_name+"NONUNF_INFO","$(FirstScanImage)");

    // spatial distortion type
    headerMap.put(detector_name+"SPATIAL_DISTORTION_TYPE","Simple_spatial");
    headerMap.put(detector_name+"SPATIAL_DISTORTION_VECTORS",
            new String("1 0 0 -1"));

    // orientation
    headerMap.put("DTDISPLAY_ORIENTATION","-X+Y");

    // gonio
    value_array[0] = 0.0f ;
    value_array[1] = 0.0f ;
    value_array[2] = 0.0f ;
    float[] cryst_gonio = new float[3];
    System.arraycopy(value_array, 0, cryst_gonio, 0, 3);
    
    headerMap.put("CRYSTAL_GONIO_VALUES",cryst_gonio);
    headerMap.put("CRYSTAL_GONIO_NUM_VALUES",new Integer(3));

    headerMap.put("CRYSTAL_GONIO_NAMES","Omega Kappa Phi");
    headerMap.put("CRYSTAL_GONIO_UNITS","deg deg deg");

    headerMap.put("CRYSTAL_GONIO_DESCRIPTION","Kappa 3-circle");
    // The kappa axis vector is fixed in the X-Z plane, and the crystal angles are all left at
    // zero.
    headerMap.put("CRYSTAL_GONIO_VECTORS",
              "1 0 0"+
          " 0.6427876 0 -0.7660444"+ // kappa set to -50
          " 1 0 0");

    value_array[0] = 0.0f;  // start angle
    value_array[1] = 0.5f ; // stop angle
    value_array[2] = 0.5f ; // angle incre
    value_array[3] = 5.0f ;             // accu time
    value_array[4] = 1.0f;             // slices
    value_array[5] = 0.0f ;             // 2 theta
    value_array[6] = 0.0f ;             // robot
    value_array[7] = 0.0f;             // mosaicity
    value_array[8] = 0.0f;             // Resolution
    value_array[9] = 0.0f;             // volume

    // The end angle is PHIST plus PHIINC; the exposure time stays at the 5.0 s default. For
    // example, PHIST 30 and PHIINC 1 give {30, 31, 1, 5, 1, 0, 0, 0, 0, 0}. The array is cloned
    // because value_array is reused below.
    value_array[0] = Float.parseFloat((String)headerMap.get("PHIST"));
    value_array[2] = Float.parseFloat((String)headerMap.get("PHIINC"));
    value_array[1] = value_array[0]+value_array[2];
    float[] rotation = value_array.clone();
    headerMap.put("SCAN_ROTATION",rotation);
    headerMap.put("ROTATION",rotation);

    String rot_axis = ((String)headerMap.get("ROT_AXIS"));

    // The rotation vector is set to 1 0 0; ROT_AXIS supplies only the axis name.
    value_array[0] = 1.0f;
    value_array[1] = 0.0f;
    value_array[2] = 0.0f;
    if("omega" != rot_axis.toLowerCase()) {
    }

    cryst_gonio = new float[3];
    System.arraycopy(value_array, 0, cryst_gonio, 0, 3);

    headerMap.put("SCAN_ROTATION_AXIS_NAME",rot_axis);
    headerMap.put("SCAN_ROTATION_VECTOR",cryst_gonio);
    headerMap.put("ROTATION_VECTOR",cryst_gonio);
      
    headerMap.put("SCAN_FIELDS", "RotStart RotEnd RotInc RotTime");
    headerMap.put("ROTATION_FIELDS", "RotStart RotEnd RotInc RotTime");

    headerMap.put("SOURCE_INTENSITY","1.0");
    
    value_array[0] = 1.0f;
    value_array[1] = 1.0f;

    // SOURCE_WAVELENGTH is stored as {1.0, WAVE}, and WAVE must be present for parseFloat to
    // succeed.
    value_array[1] = Float.parseFloat((String)headerMap.get("WAVE")); 
    value_array[0] = 1.0f; 

    // source wavelength
    dsize = new float[2];
    System.arraycopy(value_array, 0, dsize, 0, 2);
    headerMap.put("SOURCE_WAVELENGTH",dsize);

    // crossfire <x,y> full width (mrad) in x and y,
       // crossfire mosaicity (mrad) and resolution(Angstroms)
    headerMap.put("SOURCE_CROSSFIRE","0.0002 0.0002 0.0 0.0");
    // xy fractional polarize, xy angular polarize
    headerMap.put("SOURCE_POLARZ","0.95 0 1 0");
    // field mask, sv, sh, greensv, greensh
    headerMap.put("SOURCE_SIZE","0.0 0.0 0.0 0.0");
    // source mosaicity(deg), res(Angs), traj(deg), angdiv(deg)
    headerMap.put("SOURCE_SPECTRAL_DISPERSION","0.0002 0.0002");
    // axial source: x, y, z, inplane, outofplane, vertical, tilt-in-plane, tilt-out-of-plane
    headerMap.put("SOURCE_VECTORS","0 0 1 0 1 0 1 0 0");
    headerMap.put("SOURCE_VALUES","0 0");

    // Only now is the map turned into a DtHeader, so any DtFormatException from that constructor
    // propagates to the caller.
    return new DtHeader(headerMap);
    
}

}
