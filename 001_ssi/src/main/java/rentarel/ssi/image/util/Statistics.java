/*
 * Accumulates a running count, sum, sum of squares, minimum and maximum of numbers fed one at a
 * time through add. Mean, sample variance, standard deviation and range are derived from these on
 * demand. The static process methods walk a short array or band 0 of a raster, optionally through
 * a RentarelPacking, and the array constructors feed every element. The normalize methods use the
 * collected minimum and range to rescale values onto 0 to 1, or onto 0 to a given maximum.
 */
package rentarel.ssi.image.util;

import java.awt.image.Raster;

import rentarel.ssi.image.RentarelPacking;

/**
 * Container for collecting basic statistics on data.
 */
public final class Statistics {

        /*-----------------------
        Instance Data
        -----------------------*/
        private double sum = 0;
        private double sumOfSq = 0;
        
        private int numValues = 0;
        /**
         * With these starting extremes the first add replaces both. With no values added, min
         * stays above max and getRange gives negative infinity.
         */
        private double max = -Double.MAX_VALUE;
        private double min = Double.MAX_VALUE;
        
        /**
         * These are the only two RoundingMode instances, since its constructor is private, and
         * normalize compares them by identity.
         */
        public final static RoundingMode ROUND_DOWN = new RoundingMode("Down");
        public final static RoundingMode ROUND_HALF_UP = new RoundingMode("Half up");
        
        
        /*-----------------------
        Operations on Raster
        -----------------------*/
        public static Statistics process(short[] data) {
                Statistics stats = new Statistics();
                for (short pixel : data) {
                        // Masking treats each short as unsigned, so (short)-1 counts as 65535.
                        stats.add(pixel & 0xFFFF);
                }
                return stats;
        }
        
        public static Statistics process(Raster raster) {
                Statistics stats = new Statistics();
                int width = raster.getWidth();
                int height = raster.getHeight();
                // Only band 0 is read, column by column; the visiting order does not change the
                // result.
                for (int x=0; x<width; x++) {
                        for (int y=0; y<height; y++) {
                                stats.add( raster.getSample(x,y,0));
                        }
                }
                return stats;
        }
                
        public static Statistics process(short[] data, RentarelPacking packer) {
                if (!packer.isPacking()) {
                        return process(data);
                } else {
                        // When packing is on, the whole computation is handed to the packer.
                        return packer.getStatistics(data);
                }
        }
        
        public static Statistics process(Raster raster, RentarelPacking packer) {
                if (!packer.isPacking()) {
                        return process(raster);
                } else {
                        Statistics stats = new Statistics();
                        int width = raster.getWidth();
                        int height = raster.getHeight();
                        for (int x=0; x<width; x++) {
                                for (int y=0; y<height; y++) {
                                        int pixel = raster.getSample(x,y,0);
                                        // Only pixels the packer marks as packed are unpacked; the
                                        // others are used as they are.
                                        if (packer.isPacked(pixel)) {
                                                pixel = packer.unpack(pixel);
                                        }
                                        stats.add(pixel);
                                }
                        }
                        return stats;
                }
        }

        /*-----------------------
        Construction 
        -----------------------*/
        /**
         * Constructs an empty set of statistics that can be added to via 
         * add() calls.
         */
        public Statistics() {
        }
        
        /**
         * Constructs a statistics object from a data set.
         * @param data
         */
        public Statistics(short[] data) {
                // Unlike process(short[]), elements are added here as signed values, so (short)-1
                // counts as -1.
                this();
                for (int i=0; i<data.length; i++) {
                        add(data[i]);
                }
        }

        public Statistics(int[] data) {
                this();
                for (int i=0; i<data.length; i++) {
                        add(data[i]);
                }
        }

        public Statistics(float[] data) {
                this();
                for (int i=0; i<data.length; i++) {
                        add(data[i]);
                }
        }

        public Statistics(double[] data) {
                this();
                for (int i=0; i<data.length; i++) {
                        add(data[i]);
                }
        }
        
        public final void add(double value) {
                sum += value;
                sumOfSq += (value * value);
                
                max = max > value ? max : value;
                min = min < value ? min : value;
                
                numValues++;
        }
        
        /*-----------------------
        Access
        -----------------------*/
        /**
         * Gets the variance of the data.
         */
        public double getVariance() {
                // Uses the one-pass formula for the sample variance, dividing by n-1. For 1, 2 and
                // 3 the sum is 6 and the sum of squares 14, giving (14 - 36/3) / 2 = 1. With one
                // value or none the result is NaN.
                return (sumOfSq - (sum * sum) / numValues) / (numValues - 1);
        }
        
        /**
         * Gets the standard deviation of the data.
         */
        public double getStandardDeviation() {
                // The result passes through float, so it carries only float precision even though
                // the method returns double.
                return (float) Math.sqrt(getVariance());
        }
        
        /**
         * Gets the mean of the data.
         */
        public double getMean() {
                // With no values this is 0/0, which gives NaN.
                return sum / numValues;
        }
        
        /**
         * Gets the max of the data.
         */
        public double getMax() {
                return max;
        }

        /**
         * Gets the min of the data.
         */
        public double getMin() {
                return min;
        }

        /**
         * Gets the range of the data (max - min).
         */
        public double getRange() {
                return max-min;
        }
                
        /**
         * Linearly normalizes (on the range 0.0 - 1.0) a value between the min
         * and max of the set of statistics.
         * @param value         a value between the min and max
         */
        public final double normalize(double value) {
                // Values outside min and max map below 0 or above 1. When all data were equal, the
                // range is 0 and the division gives NaN or an infinity.
                return (value-min) / (max-min);
        }
        
        /**
         * Linearly interpolates a new set of data using the specified max range
         * (i.e. converts a 32768 pixel grayscale image to an 8 pixel grayscale 
         * image).
         * @param max           the max value in the normalized dataset
         */
        public final void normalize(int[] data, double max, RoundingMode rounding) {
                // A null rounding mode leaves the array untouched, since neither branch matches.
                if (rounding==ROUND_DOWN) {
                        normalizeDown(data,max);
                } else if (rounding==ROUND_HALF_UP) {
                        normalizeHalfUp(data,max);
                }
        }
        
        private final void normalizeDown(int[] data, double max) {
                double range = getRange();
                for (int i=0; i<data.length; i++) {
                        // The cast truncates toward zero. With min 0, range 1000 and max 255, a
                        // value of 500 gives 127.5 and becomes 127.
                        data[i] = (int)((((data[i]-min)/range)*max));
                }                
        }
        
        private final void normalizeHalfUp(int[] data, double max) {
                double range = getRange();
                for (int i=0; i<data.length; i++) {
                        // Adding 0.5 before the cast rounds halves upward for non-negative
                        // results, so the same 127.5 becomes 128.
                        data[i] = (int)(((((data[i]-min)/range)*max))+0.5);
                }                
        }
        
        /*-----------------------
        Presentation
        -----------------------*/
        public String toString() {
                StringBuffer buff = new StringBuffer();
                buff.append("Statistics: ");
                buff.append("[num = ");
                buff.append(numValues).append(" ");
                buff.append("min = ");
                buff.append(min).append(" ");
                buff.append("max = "); 
                buff.append(max).append(" ");
                buff.append("mean = ");
                buff.append(getMean()).append(" ");
                buff.append("sd = ");
                // The mean and standard deviation are computed at call time. sd prints as NaN with
                // fewer than two values, and the mean with none.
                buff.append(getStandardDeviation());
                return buff.toString();
        }
        
        public static class RoundingMode {
                private final String name; 
                private RoundingMode(String name) {
                        this.name = name;
                }
                
                public String toString() {
                        return name;
                }
        }
}
