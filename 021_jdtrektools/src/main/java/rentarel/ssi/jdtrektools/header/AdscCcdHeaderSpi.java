/*
 * Turns an ADSC CCD image header into a d*TREK header using the fixed "A4_" detector prefix.
 * supports() reads the header-length field at byte 15 and scans that many bytes for the required
 * scan and serial keys. create() reads the raw keyword map with DtHeaderReader and wraps it in a
 * DtHeader. It then overwrites or adds detector, goniometer, scan and source keywords. Several
 * choices depend on the detector serial number: the gonio vectors, the crystal goniometer type,
 * and the rotation axis name and vector.
 */
package rentarel.ssi.jdtrektools.header;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.stream.ImageInputStream;

import org.apache.log4j.Logger;

import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;

public class AdscCcdHeaderSpi implements DtHeaderSpi {

    
    /**
     *  @return a {@link DtHeader} built from the header in this 
     *          <code>ImageInputStream</code>.<br>
     *       
     */
    public DtHeader create(ImageInputStream stream) throws DtFormatException {
        
        // The raw keywords must yield the distance, beam centre, pixel size, oscillation and
        // WAVELENGTH values used below; only a missing WAVELENGTH is reported as a
        // DtFormatException.
        Map headerMap;

        try {
            headerMap = DtHeaderReader.readHeader(stream);
        } catch (Exception e) {
            throw new DtFormatException("Unable to read d*TREK header",e);
        }

        // create header, allowing the use of null-valued keywords
        headerMap = new LinkedHashMap(headerMap);
        headerMap.put("DIM","2");
        headerMap.put("BYTE_ORDER","little_endian");

        DtHeader header = null;
        try {
            header = new DtHeader(headerMap);
        } catch (DtFormatException x) {
            // The DtFormatException from the constructor is rethrown unchecked here, unlike the
            // read failure above.
            throw new RuntimeException(x);
        }

        // detector names
        header.put("DETECTOR_NAMES",DET);

        // detector number
        header.put("DETECTOR_NUMBER","1");
        
        // detector gonio
        header.put(DET + "GONIO_NAMES","RotZ RotX/Swing RotY TransX "+   
            "TransY TransZ/Dist");
        header.put(DET + "GONIO_NUM_VALUES","6");
        header.put(DET + "GONIO_UNITS","deg deg deg mm mm mm");
        header.put(DET + "GONIO_VECTORS","0 0 1 "+  // counterclockwise +
            "-1 0 0 0 1 0 "+
            "1 0 0 0 1 0 "+
            "0 0 -1"); // dist into detector +

        // Serial numbers 416 and 443 get a second gonio vector of "1 0 0" in place of "-1 0 0";
        // every other serial keeps the vectors just set.
        int sn = header.getInt(DETECTOR_SN);
        if (416 == sn || 443 == sn) {
            header.put(DET + "GONIO_VECTORS", "0 0 1 "+  // counterclockwise +
                    "1 0 0 0 1 0 "+ // rotx is opposite q315 !
                    "1 0 0 0 1 0 "+
                    "0 0 -1");
        }

        float distance = 100.0f;
        float swing = 0.0f;
        float rotx = 0.0f;
        float roty = 0.0f;
        float rotz = 0.0f;
        float transx = 0.0f;
        float transy = 0.0f;

	    
        // The array copies the float values at this point, so later assignments to distance or
        // swing must also write gonio[5] and gonio[1]. The slot order is RotZ, RotX/Swing, RotY,
        // TransX, TransY, Dist, matching GONIO_NAMES.
        float[] gonio = {rotz,rotx,roty,transx,transy,distance};

        // distance from detector to crystal
        if (header.containsKey("DISTANCE")) {
            distance = header.getFloat("DISTANCE");
            gonio[5] = distance;
        } else {
            Logger.getLogger(AdscCcdHeaderSpi.class).warn("DISTANCE keyword "+
                "not found in ADSC header");
        }
       	
        if (header.containsKey("TWOTHETA")) {
            swing = header.getFloat("TWOTHETA");
            gonio[1] = swing;
        } else {
            Logger.getLogger(AdscCcdHeaderSpi.class).warn("TWOTHETA keyword "+
                "not found in ADSC header");
        }
	    
        header.putFloatArray(DET + "GONIO_VALUES",gonio);

        // beam center from file (in mm)
        float beamx = header.getFloat("BEAM_CENTER_X");
        float beamy = header.getFloat("BEAM_CENTER_Y");
        
        float psize = header.getFloat("PIXEL_SIZE");
        // A non-positive PIXEL_SIZE is replaced by 0.0816 mm so the divisions and products below
        // stay finite and positive.
        if (psize <= 0.0f) {
            psize = 0.0816f;
        }
        
        // beam center in pixels
        float[] beampos = {beamy/psize,beamx/psize};
        float[] distinf = {beamy/psize,beamx/psize,psize,psize};

        header.putFloatArray(DET + "SPATIAL_BEAM_POSITION",beampos);    
        header.putFloatArray(DET + "SPATIAL_DISTORTION_INFO",distinf);

        // detector description
        header.put(DET + "DETECTOR_DESCRIPTION", DET + " conversion");

        // The size defaults to 2304 x 2304 pixels unless SIZE1 or SIZE2 is present. The physical
        // size multiplies each count by psize, e.g. 2304 * 0.0816 = 188.0064 mm.
        int[] ndim = {2304,2304};
        if (header.containsKey("SIZE1")) {
            ndim[0] = header.getInt("SIZE1");
        }
        if (header.containsKey("SIZE2")) {
            ndim[1] = header.getInt("SIZE2");
        }
        
        header.putIntArray(DET + "DETECTOR_DIMENSIONS",ndim);

        float[] dsize = {ndim[0] * psize, ndim[1] * psize};
        header.putFloatArray(DET + "DETECTOR_SIZE",dsize);

        header.put(DET + "DETECTOR_VECTORS","1 0 0 0 1 0");
        header.put(DET + "NONUNF_TYPE","Simple_mask");
        header.put(DET + "NONUNF_INFO","$(FirstScanImage)");
        header.put(DET + "SPATIAL_DISTORTION_TYPE","Simple_spatial");
        header.put(DET + "SPATIAL_DISTORTION_VECTORS","1 0 0 -1");

        // saturated value 
        int saturation = 65535;
        // Saturation falls back to 65535 when the header gives no CCD_IMAGE_SATURATION.
        if (header.containsKey("CCD_IMAGE_SATURATION")) {
            saturation = header.getInt("CCD_IMAGE_SATURATION");
        }
        header.putInt("SATURATED_VALUE",saturation);
 
        // orientation
        header.put("DTDISPLAY_ORIENTATION","-X+Y");


        // Conventional crystal gonio

        float[] cryst = {0.0f,0.0f,0.0f};
        // DATUM replaces the zero crystal angles only when it holds exactly three values; any
        // other length keeps {0, 0, 0}.
        if (header.containsKey("DATUM")) {
            float[] datum = header.getFloatArray("DATUM");
            if (3 == datum.length) {
                cryst = datum;
            }
        }

        header.putFloatArray("CRYSTAL_GONIO_VALUES",cryst);
        header.putInt("CRYSTAL_GONIO_NUM_VALUES",3);

        // Serial 903 gets a kappa goniometer whose second axis is tilted in the X-Z plane. All
        // other serials get an Eulerian omega/chi/phi set.
        if (903 != sn) {
            header.put("CRYSTAL_GONIO_NAMES","Omega Chi Phi");
            header.put("CRYSTAL_GONIO_UNITS","deg deg deg");

            header.put("CRYSTAL_GONIO_DESCRIPTION","Eulerian 3-circle");
            header.put("CRYSTAL_GONIO_VECTORS","1 0 0 0 1 0 1 0 0");

        } else {
            header.put("CRYSTAL_GONIO_NAMES","Omega Kappa Phi");
            header.put("CRYSTAL_GONIO_UNITS","deg deg deg");

            header.put("CRYSTAL_GONIO_DESCRIPTION",
            "Crystal Logic Kappa orienter for Q315");

            header.put("CRYSTAL_GONIO_VECTORS",
                   "1.0 0.0 0.0 " + "0.64279" + " 0.0 " + "0.76604" +
                   " 1.0 0.0 0.0");

        }


        // scan rotation
        float  start = header.getFloat(OSC_START);
        // The oscillation values are moved to A4_-prefixed keys and the originals are removed.
        // This is why supports() rejects any header that already contains A4_OSC_START.
        float range = header.getFloat(OSC_RANGE);

        header.putFloat("A4_OSC_START", start);        
        header.putFloat("A4_OSC_RANGE",range);
        header.remove(OSC_START);
        header.remove(OSC_RANGE);

        float acqTime = 10.0f;
        if (header.containsKey("TIME")) {
            acqTime = header.getFloat("TIME");
        }
	        
        // The end angle is start plus range. For example, start 10 and range 0.5 with the default
        // 10 s TIME give {10, 10.5, 0.5, 10, 1, 0, 0, 0, 0, 0}.
        float last = start + range;

        // start, end, incr, acTime, increment between slices
        float[] rotation = {start,last,range,acqTime,1.0f,0.0f,0.0f,0.0f,0.0f,0.0f};
        header.putFloatArray("SCAN_ROTATION",rotation);
        header.putFloatArray("ROTATION",rotation);

        // rotation axis + vector
        if (443 == sn) {
          header.put("SCAN_ROTATION_AXIS_NAME","Phi");
          header.put("ROTATION_AXIS_NAME","Phi");
        } else {
          header.put("SCAN_ROTATION_AXIS_NAME","Omega");
          header.put("ROTATION_AXIS_NAME","Omega");
        }

        if (418 == sn ) {
            header.put("SCAN_ROTATION_VECTOR","0 1 0");
            header.put("ROTATION_VECTOR", "0 1 0");
        } else if (414 == sn || 415 == sn ) {
            header.put("SCAN_ROTATION_VECTOR",
                "-1 0 0");
            header.put("ROTATION_VECTOR", "-1 0 0");
        } else {
            header.put("SCAN_ROTATION_VECTOR", "1 0 0");
            header.put("ROTATION_VECTOR", "1 0 0");
        }

        header.put("SCAN_FIELDS", 
	    "RotStart RotEnd RotInc RotTime");
        header.put("ROTATION_FIELDS", 
	    "RotStart RotEnd RotInc RotTime");

        // source
        header.put("SOURCE_INTENSITY","1.0");
	    
        float[] wave = {1.0f,1.0f};

        // SOURCE_WAVELENGTH is stored as {1.0, WAVELENGTH}. Without that keyword, conversion stops
        // with a DtFormatException after the earlier keys have already been written.
        if (header.containsKey("WAVELENGTH")) {
            wave[1] = header.getFloat("WAVELENGTH");
            header.putFloatArray("SOURCE_WAVELENGTH",wave);
        } else {
            throw new DtFormatException("Keyword WAVELENGTH"+ 
                " not found in ADSC CCD header");
        }

        header.put("SOURCE_CROSSFIRE","0.0002 0.0002 0.0 0.0");
        header.put("SOURCE_POLARZ","0.95 0 1 0");
        header.put("SOURCE_SIZE","0.0 0.0 0.0 0.0");
        header.put("SOURCE_SPECTRAL_DISPERSION","0.0002 0.0002");
        header.put("SOURCE_VECTORS","0 0 1 0 1 0 1 0 0");
        header.put("SOURCE_VALUES","0 0");

        return header;
        
    }
    
    /**
     * DET is the prefix for every per-detector keyword this class writes, including the renamed
     * oscillation keys.
     */
    private static final String DET  = "A4_";
    private static final String OSC_START  = "OSC_START";
    private static final String OSC_RANGE  = "OSC_RANGE";
    private static final String DETECTOR_SN  = "DETECTOR_SN";

    @Override
    public boolean supports(ImageInputStream stream) {

        boolean support = true;

        // The mark lets both reset() calls return the stream to where the caller left it, so the
        // caller can read it again after this probe.
        stream.mark();
        
        //first field is always header length
        int lengthOfHeader;
        
        try {
            stream.seek(15);
            String line = stream.readLine();
            stream.reset();

            
            if (line == null) {
                return false;
            }
            // Only the text before the first ';' is parsed. For example, "  512;" at offset 15
            // gives a length of 512, and a non-numeric field makes this method return false.
            line = line.split(";",2)[0].trim();
            
            lengthOfHeader = Integer.parseInt(line);

        } catch (IOException x) {
            return false;
        } catch (NumberFormatException x2) {
            return false;
        }
        
        if (lengthOfHeader < 0) {
            return false;
        }

        try {
            long streamLength = stream.length();
            if (streamLength >= 0) {
                // The length is clamped to the bytes left after the reset position. For example, a
                // declared 512 with 300 bytes remaining reads 300. When the stream length is
                // unknown (negative), the declared length is used as is.
                long remaining = Math.max(0L,
                        streamLength - stream.getStreamPosition());
                lengthOfHeader = (int) Math.min(lengthOfHeader, remaining);
            }
        } catch (IOException x) {
            return false;
        }
        
        byte [] byteBuffer = new byte[lengthOfHeader];
        
        try {
            stream.read(byteBuffer);
        } catch (IOException x) {
            return false;
        }

        try {
            stream.reset();
        } catch (IOException ex){
            ex.printStackTrace();
        }
        
        
        String headerData = new String(byteBuffer);

        // A4_OSC_START contains OSC_START, so the negative test is needed to tell a raw ADSC
        // header from one already converted by create().
        support = headerData.indexOf("OSC_RANGE") != -1 && 
                headerData.indexOf("OSC_START") != -1 && 
                headerData.indexOf("A4_OSC_START") == -1 && 
                headerData.indexOf("DETECTOR_SN") != -1;

        return support;
    }

}
