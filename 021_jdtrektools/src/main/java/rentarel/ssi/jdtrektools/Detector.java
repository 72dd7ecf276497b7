package rentarel.ssi.jdtrektools;

import Jama.Matrix;

import java.io.PrintWriter;
import java.io.StringWriter;

import rentarel.ssi.core.util.ArrayMath;

/**
 *  Detector - detector geometry read from a header
 *
 */

public class Detector
{

    /**
     * Limits returned by getResolutions. min holds the largest 1/|S| value found and max holds the
     * smallest.
     */
    public static class Resolutions {
    	
    	public final double min;
    	public final double max;
    	public final double edge;
    	
    	public Resolutions( final double min, final double max, final double edge ) {
    		this.min = min;
    		this.max = max;
    		this.edge = edge;
    	}
    }

    /**
     * Starting value for the search for the smallest value. It is also returned for a zero-length
     * scattering vector, and used as the worst value when the reversed beam hits the detector.
     */
    private static final double MIN_RESLN = 9999.0;

    /**
     * The spatial of the Detector.
     */
    private Spatial spatial;
    
    /**
     * The goniometer for the Detector.
     */
    private Goniometer goniometer;

    /**
     * Number of pixels in direction 0 (x) and 1 (y).
     * WARNING, these are not equal to the maxxpixels or maxypixels
     */
    private int[] m_a2nDim = new int[2]; // read from header (nDim)

    /**
     * Detector size in mm.
     */
    private double[] m_a2fSize = new double[2]; // read from header

    /**
     * Array of two unit vectors, which show direction along the columns of
     * pixels (0) and along the rows of pixels (1).
     */
    private double[][] m_a2x3fVector = new double[2][3]; // set in the constructor

    /**
     * 3x3 matrix whose columns are the rotated fast pixel vector, the rotated
     * slow pixel vector and the rotated translation vector of the detector.
     */
    private Matrix m_a3x3fDD = Matrix.identity(3,3); // calculated by nCalcGetDDDN
    /**
     * Kept by nCalcDDDNRotMat. The cylindrical branch of nScaleSOnPlate reads it, so it is current
     * only after nCalcGetDDDN has run.
     */
    private Matrix m_a3x3fDDRot = Matrix.identity(3,3); // calculated by nCalcDDDNRotMat

    /**
     * Vector normal to detector plate.
     */
    private double[] m_a3fDN = new double[3]; // calculated by nCalcGetDDDN
    /**
     * Overwritten by every getResolution call, so toString shows the last pixel evaluated.
     */
    private double[] m_a3fS = new double[3]; // set in getResolution()

    private String m_sDescription; // read from header DETECTOR_DESCRIPTION


    /**
     * Spatial must exist before init, because init sets its max pixels. Any failure while reading
     * is rethrown as DtFormatException.
     */
    public Detector(DtHeader pHdr) throws DtFormatException {
    	
    	try {
    		spatial = new Spatial(pHdr);
    		goniometer = new Goniometer(pHdr, false);
    		init(pHdr);
    	} catch (final Exception e) {
    		throw new DtFormatException("Failed to read spatial information from header",e);
    	}
    	
        // default vectors for AXIS_TWO_THETA = 0
        for( int i=0; i<3; i++ ) { 
            m_a2x3fVector[0][i] = 0.0;
            m_a2x3fVector[1][i] = 0.0;
        }
        m_a2x3fVector[0][0] = 1.0;
        m_a2x3fVector[1][1] = 1.0;

        // Must follow the vector setup, because the DD matrix is built from these vectors.
        updateDDDN();

    }
    
    public Spatial getSpatial() {
    	return spatial;
    }

    private void init( DtHeader pHdr) throws DtFormatException {
        String sBase = "";
        // get name(basename) for this piece of detector
        if (sBase.length() == 0) {
            final String sBaseName = "DETECTOR_NAMES";
            if (pHdr.containsKey(sBaseName)) {
                sBase = pHdr.get(sBaseName);
            }
        }
        // Keywords get the DETECTOR_NAMES value as a prefix when that keyword is present.
        final String sName = sBase + "DETECTOR_DIMENSIONS";
        if (pHdr.containsKey(sName)) {
        	m_a2nDim = pHdr.getIntArray(sName);       	
        	// Max pixel indices are one less than the dimensions, e.g. 1024 x 1024 gives 1023,
        	// 1023.
        	spatial.setMaxPixels(m_a2nDim[0]-1,m_a2nDim[1]-1);
        } else {
            throw new DtFormatException("There is no " + sName + " keyword in the header");
        }

        final  String sSize = sBase + "DETECTOR_SIZE";
        if (pHdr.containsKey(sSize)) {
            m_a2fSize = pHdr.getDoubleArray(sSize);
        } else {
            throw new DtFormatException("There is no " + sSize + " keyword in the header");
        }

        // The description is optional. When it is absent, toString prints "null".
        final String sDescription = sBase + "DETECTOR_DESCRIPTION";
        if (pHdr.containsKey(sDescription)) {
            m_sDescription = pHdr.get(sDescription);
        }

    }

    private void updateDDDN() {
        nCalcGetDDDN(m_a3x3fDD, m_a3fDN);
    }

    /**
     * As a side effect, also stores a copy of the rotation in m_a3x3fDDRot.
     */
    private Matrix nCalcDDDNRotMat() {
    	
        final double[] a3fDatum = goniometer.getDatum(); // Theta_det, Eps_det, Azi_det

        final double[][] a2x3fRotation = goniometer.getVectors2D();

        final Matrix a3x3fRotMat = ArrayMath.conv3Rot3Vec3DMat3D(
            a3fDatum[0],a3fDatum[1],a3fDatum[2],
            a2x3fRotation[0],a2x3fRotation[1],a2x3fRotation[2]);

        m_a3x3fDDRot = a3x3fRotMat.copy();
        
        return a3x3fRotMat;
    }

    /**
     * Fills the given matrix and vector in place. DN is the rotation applied to (0, 0, T_z), so
     * only the z part of the translation vector sets the normal.
     */
    private void nCalcGetDDDN( Matrix a3x3fDD, double[] a3fDN ) {
		
        final double[] a3fTransVectorLab = new double[3];
        final double[] a3fT = new double[3];

        final Matrix a3x3fRotMat = new Matrix(3, 3);
        final double a2x3fV[][] = new double[2][3];

        System.arraycopy(goniometer.getTransVector(),0,a3fTransVectorLab,0,3); // T_lab vector
        
        for (int n = 0; n < 2; n++) {
            for (int i = 0; i < 3; i++) {
                a2x3fV[n][i] = m_a2x3fVector[n][i];
            }
        }
        a3fT[0] = 0.0;
        a3fT[1] = 0.0;
        a3fT[2] = a3fTransVectorLab[2];

        final Matrix v = nCalcDDDNRotMat(); // calculation Rotation Matrix from rotation angles
        // it is DDRot 
        final double[] a3fLabPixX = ArrayMath.mulMat3DVec3D(v, a2x3fV[0]);
        final double[] a3fLabPixY = ArrayMath.mulMat3DVec3D(v, a2x3fV[1]);
        final double[] a3fLabPixZ = ArrayMath.mulMat3DVec3D(v, a3fTransVectorLab);
        
        for (int i = 0; i < 3; i++) {
            a3x3fDD.set(i, 0, a3fLabPixX[i]);
            a3x3fDD.set(i, 1, a3fLabPixY[i]);
            a3x3fDD.set(i, 2, a3fLabPixZ[i]);
        }
        final double[] a3fN = ArrayMath.mulMat3DVec3D(v, a3fT);
        ArrayMath.copy(a3fN,a3fDN);
        
    }


    /**
     * Computes the resolution limits of the detector for the given beam vector.
     * Every row and every column is scanned from both ends up to the first pixel
     * with a valid resolution; the edge resolution is the smallest resolution
     * found along the lines through the beam center.
     * @param a3fLaserVec beam vector
     * @return the min, max and edge resolutions
     */
    public Resolutions getResolutions( double[] a3fLaserVec ) {

    	double fResEdge = 0.0;
    	double fResLo0 = MIN_RESLN;
    	double fResHi0 = 0.0;

        // Rebuilt first so that goniometer changes made since construction are picked up.
        nCalcGetDDDN(m_a3x3fDD, m_a3fDN);
        
        double fResln;
        // Each row is scanned from both ends only until the first pixel with a positive
        // resolution. Only the outermost valid pixels of each row are sampled.
        for ( int ypixel=0; ypixel < m_a2nDim[1]; ypixel ++ ) {
            fResln=-1;
            for ( int xpixel=0; xpixel < m_a2nDim[0] && fResln < 0.0; xpixel++ ) {
                fResln = getResolution(xpixel, ypixel, a3fLaserVec);
                if (0.0 < fResln) {
                	if (fResHi0 < fResln) {
                        fResHi0 = fResln;
                    }
                    if (fResln < fResLo0) {
                        fResLo0 = fResln;
                    }
                }
            } // for xpixel
            fResln=-1;
            for ( int xpixel=m_a2nDim[0]-1; 0 <= xpixel && fResln < 0.0; xpixel-- ) {                
                fResln = getResolution(xpixel, ypixel, a3fLaserVec);
                if (0.0 < fResln) {
                	if (fResHi0 < fResln) {
                        fResHi0 = fResln;
                    }
                    if (fResln < fResLo0) {
                        fResLo0 = fResln;
                    }
                }
            } //for xpixel
        } // for ypixel

        // Same scan along columns, so the top and bottom borders are sampled too.
        for ( int xpixel = 0; xpixel < m_a2nDim[0]; xpixel++ ) {

            fResln = -1;
            for ( int ypixel = 0; ypixel < m_a2nDim[1] && fResln < 0.0; ypixel++ ) {
                fResln = getResolution(xpixel, ypixel, a3fLaserVec);
                if (0.0 < fResln) {
                    if (fResHi0 < fResln) {
                        fResHi0 = fResln;
                    }
                    if (fResln < fResLo0) {
                        fResLo0 = fResln;
                    }
                }
            } //ypixel
            
            fResln = -1;
            for ( int ypixel = m_a2nDim[1]-1; 0 <= ypixel && fResln < 0.0; ypixel-- ) {
                fResln = getResolution(xpixel, ypixel, a3fLaserVec);
                if (0.0 < fResln) {
                    if (fResHi0 < fResln) {
                        fResHi0 = fResln;
                    }
                    if (fResln < fResLo0) {
                        fResLo0 = fResln;
                    }
                }
            } //ypixel
           
         } // for xpixel

        // If the -a3fLaserVec hits the detector the above doesn't work,
        // so set the max to something large
        
        final double[] a3fPixel = new double[3];
        for ( int n = 0; n < 3; n++ ) {
        	a3fPixel[n] = -a3fLaserVec[n];
        }
        
        final double[] yfDetCoord = calcDetCoords(a3fPixel, a3fLaserVec);
        // calcDetCoords returns null when the point lies behind a flat detector, so a non-null
        // result means the reversed beam lands on it.
        if( yfDetCoord != null ) {
        	fResHi0 = MIN_RESLN; // worst possible
        }

        // Calc part of edge resolution
        fResEdge=fResHi0;
        // Margin in pixels kept clear of the borders. The beam center line is clamped into [10,
        // dim - 10]; with 1024 rows, a center at y = 3 uses row 10 and a center at 1020 uses row
        // 1014.
        int nWidth=10;

        double[] a2fBeamCenter = spatial.getBeamPos();

        // Try first along x
        int nTmp=(int)a2fBeamCenter[1];
        if (nTmp<nWidth) nTmp=nWidth;
        if (nTmp>=m_a2nDim[1]-nWidth) nTmp=m_a2nDim[1]-nWidth;
        // Only pixels 10 to dim - 11 are scanned. fResEdge starts at fResHi0 and keeps the
        // smallest valid value on the line.
        for (int xpixel=nWidth; xpixel<m_a2nDim[0]-nWidth; xpixel++) {
            // calculate resolution of the pixel
            fResln = getResolution(xpixel, nTmp, a3fLaserVec); 

            if (0.0 < fResln) {   // Valid
                if (fResln < fResEdge) {
                    fResEdge = fResln;
                }
            }
        } 

        // Now along y
        nTmp = (int)a2fBeamCenter[0];
        if (nTmp<nWidth) nTmp=nWidth;
        if (nTmp>=m_a2nDim[0]-nWidth) nTmp=m_a2nDim[0]-nWidth;
        for (int ypixel=nWidth; ypixel<m_a2nDim[1]-nWidth; ypixel++) {

            // calculate resolution of the pixel
            fResln = getResolution(nTmp, ypixel, a3fLaserVec);

            if (0.0 < fResln) {   // Valid
                if (fResln < fResEdge) {
                    fResEdge = fResln;
                }
            }
        }

        // Happens when no pixel gave a positive resolution, because fResHi0 then stays 0 and
        // fResLo0 stays 9999.
        if( fResHi0 < fResLo0 ) {
        	throw new RuntimeException("Error calculating min and max resolution");
        }
        
        return new Resolutions(fResHi0,fResLo0,fResEdge);
    }
    

    public double getResolution( double xpixel, double ypixel, double[] a3fLaserVec ) {
    	return getResolution(xpixel, ypixel, a3fLaserVec, null, null);
    }

    /**
     * Calculates the resolution of a pixel from the scattering vector
     * (unit scattered direction scaled by the beam vector length plus the
     * beam vector).
     * @param xpixel
     * @param ypixel
     * @param a3fLaserVec beam vector
     * @param a3fLo if not null, receives the scattering vector
     * @param a3fHi must be null, chi is not supported
     * @return pixel resolution, or -1 if the pixel has no mm position
     */
    public double getResolution( double xpixel, double ypixel, double[] a3fLaserVec, double[] a3fLo, double[] a3fHi ) {

    	final double a2fWavelength[] = new double[3];
    	final double a3fK[] = new double[3];
        final double a3fPkXVec[] = new double[3];
        final double a3fPkXVecRot[] = new double[3];

        System.arraycopy(a3fLaserVec,0,a2fWavelength,0,3);
        
        final double fWL = ArrayMath.length(a2fWavelength);

        final double[] a3fPkXTmp = spatial.pixel2mm(xpixel, ypixel);
        if( null == a3fPkXTmp ) {
            return -1.0;
        }

        System.arraycopy(ArrayMath.mulMat3DVec3D(m_a3x3fDD, a3fPkXTmp), 0, a3fPkXVec, 0, a3fPkXVec.length);
        final double[] a3fSUnit = ArrayMath.normalized(a3fPkXVec);
        System.arraycopy(a3fSUnit, 0, m_a3fS, 0, a3fSUnit.length);

        if (null != a3fHi) {
            throw new RuntimeException("Chi not yet supported");
        }

        // Unit S times |beam| plus the beam. For example, beam (1, 0, 0) and unit S (0, 1, 0) give
        // (1, 1, 0), of length 1.414, and a resolution of 0.707.
        final double[] a3fPkVec = ArrayMath.add(ArrayMath.multiply(a3fSUnit, fWL), a2fWavelength);

        if (null != a3fLo) {
            a3fLo[0] = a3fPkVec[0];
            a3fLo[1] = a3fPkVec[1];
            a3fLo[2] = a3fPkVec[2];
        }

        final double fLength = ArrayMath.length(a3fPkVec);
        double fResln;
        // A zero-length vector (S opposite to the beam) gets MIN_RESLN instead of a division by
        // zero.
        if (fLength == 0.0) {
            fResln = MIN_RESLN;
        } else {
            fResln = 1.0 / fLength;
        }

        return fResln;
    }

    /**
     * Projects a3fPkXVec0 - a3fOffset onto the detector surface and returns its pixel coordinates.
     * For a flat detector it returns null when a3fPkXVec0 lies on the near side of a3fOffset along
     * DN.
     */
    public double[] calcDetCoords( double[] a3fPkXVec0, double[] a3fOffset ) {

        double[] a3fPkVec = new double[3];
        
        // Refreshes DD, DN and DDRot, which the inverse and nScaleSOnPlate depend on.
        updateDDDN();
        
        final Matrix inverseDD = m_a3x3fDD.inverse(); // recalculation DD matrix to get pixel coordinates

        /* Scalar product of a3fPkXVec and a3fDN, scalar product must be the same sign */
        final double fDetPlaneRef = ArrayMath.dot(a3fPkXVec0, m_a3fDN);
        final double fDetOrigRef  = ArrayMath.dot(a3fOffset, m_a3fDN);

        if( spatial.getGeometry() == Spatial.FLAT_GEOMETRY
        ) {

            // Only the flat geometry applies this side test. Cylindrical input is always
            // projected.
            if (fDetPlaneRef < fDetOrigRef) {
                return null;
            }

        }

        // Detector coordinates of the point where the vector hits the detector
        a3fPkVec = nScaleSOnPlate(ArrayMath.subtract(a3fPkXVec0,a3fOffset)); // a3fPkXVec - a3fOffset
        a3fPkVec = ArrayMath.mulMat3DVec3D(inverseDD,a3fPkVec);

        final double xmm = a3fPkVec[0];
        final double ymm = a3fPkVec[1];
        final double zmm = a3fPkVec[2];

       return spatial.mm2Pixel(xmm, ymm, zmm, false);
    }


    /**
     * Scales the vector a3fSInp so that it ends on the detector surface.
     * For a flat detector the scale is dist * dist / (a3fSInp . DN).
     * For a cylindrical detector the vector is rotated back by the transposed
     * DDRot matrix and the scale is dist divided by the length of its y,z part.
     * @param a3fSInp input vector
     * @return scaled vector
     */
    public double[] nScaleSOnPlate( double[] a3fSInp ) {

    	final double[] a3fS = new double[3];
        final double[] a3fSScaledLabCoord = new double[3];
        double s;
        
        // Detector distance:
        final double dist = goniometer.getDistance();

        if( spatial.getGeometry() == Spatial.FLAT_GEOMETRY
        ) {

            final double fTmp = ArrayMath.dot(a3fSInp, m_a3fDN);

            // A vector parallel to the plate never meets it.
            if (fTmp == 0.0) {
                throw new IllegalArgumentException();
            }

            // With DN = (0, 0, 100) and dist 100, input (10, 0, 50) gives dot 5000, scale 2 and
            // (20, 0, 100), which lies at z = dist.
            s = dist * dist / fTmp;

        } else if( spatial.getGeometry() == Spatial.CYLINDRICAL_GEOMETRY
        ) {

            final double[] a3fSDet = ArrayMath.mulMat3DVec3D(m_a3x3fDDRot.copy().transpose(), a3fSInp);
            final double z = a3fSDet[2];
            final double y = a3fSDet[1];

            final double fLen = Math.sqrt( y * y + z * z );

            // A vector along x has no y,z part, so it cannot reach the surface.
            if (fLen == 0.0) {
                throw new IllegalArgumentException();
            }

            // y = 30, z = 40 and dist 100 give length 50 and scale 2. x is left free along the
            // cylinder axis.
            s = dist / fLen;

        } else {
            // Only flat and cylindrical geometries are handled.
            throw new IllegalStateException();
        }

        return ArrayMath.multiply(a3fSInp, s);
    }

    @Override
    public String toString() {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        pw.println("Description:");
        pw.println("\t" + m_sDescription);

        pw.println("Dimensions:");
        pw.println("\t" + ArrayMath.toString(m_a2nDim));

        pw.println("Size:");
        pw.println("\t" + ArrayMath.toString(m_a2fSize));

        pw.println("Fast pixel vector:");
        pw.println("\t" + ArrayMath.toString(m_a2x3fVector[0]));

        pw.println("Slow pixel vector:");
        pw.println("\t" + ArrayMath.toString(m_a2x3fVector[1]));

        pw.println("DD matrix (with DDRot applied):");
        m_a3x3fDD.print(pw, 8, 5);
        
        pw.println("DD rotation matrix:");
        m_a3x3fDDRot.print(pw, 8, 5);
        
        pw.println("DN vector:");
        pw.println("\t" + ArrayMath.toString(m_a3fDN));

        pw.println("Scattered S vector:");
        pw.println("\t" + ArrayMath.toString(m_a3fS));

        return sw.toString();
    }
    

}
