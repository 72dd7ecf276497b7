/*
 * Reads the Miller indices, intensity, sigma and resolution of one reflection record. The
 * constructor looks up the matching header fields once, and each getter then asks the record for a
 * typed value through them. The header and the record must therefore belong to the same list.
 */
package rentarel.ssi.image.tools.refln;

import rentarel.ssi.jdtrektools.refln.HeaderField;
import rentarel.ssi.jdtrektools.refln.Refln;
import rentarel.ssi.jdtrektools.refln.ReflnlistHeader;

public class ReflnProps {

        /*-----------------
        Instance Data
        -----------------*/
        private final HeaderField hField; 
        private final HeaderField kField; 
        private final HeaderField lField; 
        private final HeaderField intField; 
        private final HeaderField sigmaField;
        private final HeaderField reslnField;

        private final Refln refln;

        /*-----------------
        Operations
        -----------------*/

        /*----------------------------
        Construction
        ----------------------------*/
        public ReflnProps(ReflnlistHeader header, Refln refln) {
                this.refln = refln;
                hField = header.getField("nH");
                kField = header.getField("nK");
                lField = header.getField("nL");
                intField = header.getField("fIntensity");
                sigmaField = header.getField("fSigmaI");
                // Resolution prefers the fDetResolution column and falls back to fResolution. If
                // the header has neither, the field stays null and getResolution reports 0.
                HeaderField resField = header.getField("fDetResolution");
                if (resField == null) {
                        resField = header.getField("fResolution");
                }
                reslnField = resField;
        }
        
        /*-----------------------
        Access
        ----------------------------*/
        public int getH() {
                return refln.getInt(hField);
        }
        
        public int getK() {
                return refln.getInt(kField);
        }
        
        public int getL() {
                return refln.getInt(lField);
        }

        public float getIntensity() {
                return refln.getFloat(intField);
        }
        
        public float getSigma() {
                return refln.getFloat(sigmaField);
        }
        
        /**
         * Plain float division: intensity 100 and sigma 20 give 5. A sigma of 0 gives an infinite
         * value, or NaN when the intensity is also 0.
         */
        public float getISig() {
                return getIntensity() / getSigma();
        }
        
        public float getResolution() {
                if (reslnField != null) {
                        return refln.getFloat(reslnField);
                } else {
                        return 0;
                }
        }
}
