package rentarel.ssi.core.util;

import Jama.Matrix;

import java.awt.geom.Point2D;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;

/**
 * Static helpers over plain arrays and Jama matrices. Apart from copy, they return new arrays and
 * leave their inputs unchanged.
 */
public class ArrayMath
{
    /**
     * Starting points for getMax/getMin on Double arrays. An empty array yields -Double.MAX_VALUE
     * or Double.MAX_VALUE, not an infinity.
     */
    private static final Double MIN_DOUBLE = new Double( -Double.MAX_VALUE );
    private static final Double MAX_DOUBLE = new Double( Double.MAX_VALUE );

    /**
     * Main method for simple testing.
     */
    public static void main( String[] args )
    {
        StringWriter str = new StringWriter();
        PrintWriter pw = new PrintWriter( str );

        double[] v1 = {0.0, 0.0, -1.0};
        double[] v2 = {0.0, 0.0, -1.0};
        double[] v3 = {0.0, 0.0, -1.0};
        Matrix mat3d;
        mat3d = ArrayMath.convRotVec3DMat3D(90.0, v1);
        
        mat3d.print( pw, 8, 5 );

        Matrix pointX = new Matrix( new double[]{1.0, 0.0, 0.0}, 3 );
        mat3d.times( pointX ).print( pw, 8, 5 );

        mat3d = ArrayMath.conv3Rot3Vec3DMat3D( 90.0, 90.0, 0.0, v1, v2, v3 );
        mat3d.print( pw, 8, 5 );
        mat3d.times( pointX ).print( pw, 8, 5 );

        // Jama packs this array by columns, so the rows are (1,0,0), (0,1,0) and (1,2,1). The
        // product with p = (1,1,2) prints as [1.0, 1.0, 5.0].
        Matrix Jmat = new Matrix( new double[]{1.0, 0.0, 1.0, 0.0, 1.0, 2.0, 0.0, 0.0, 1.0}, 3 );
        double[] p = {1.0, 1.0, 2.0};

        pw.println( toString( ArrayMath.mulMat3DVec3D( Jmat, p ) ) );
        System.out.print( str.toString() );
    }

    /**
     * Convert 3x3 matrix and 3-d point to a 3-d point.
     *
     * @param Jmat 3x3 array
     * @param p 3-d array
     * @return converted point
     */
    public static double[] mulMat3DVec3D( Matrix Jmat, double[] p )
    {
        // A length-3 p becomes a 3x1 column. A length that is not a multiple of 3 makes Jama throw
        // IllegalArgumentException.
        Matrix mat2d = new Matrix( p, 3 );
        Matrix pp2d = Jmat.times( mat2d );

        return pp2d.getColumnPackedCopy();
    }

    /**
     * Rotate objects about the specified rotational axis.
     * Origin is fixed.
     * 
     * @param rot rotation angle in degree
     * @param ea rotational axis
     *
     * @return created rotation matrix
     */
    public static Matrix convRotVec3DMat3D( double rot, double[] ea )
    {
        // Rodrigues rotation matrix: a right-handed rotation by rot degrees about an axis through
        // the origin. It is a true rotation only when ea has unit length. Example: 90 degrees
        // about (0,0,-1) gives c = 0 and s = 1, and maps (1,0,0) to (0,-1,0), as main prints.
        Matrix mat3d = new Matrix( 3, 3 );
        double rad = Math.toRadians( rot );
        double c = Math.cos( rad );
        double s = Math.sin( rad );
        double v = 1.0 - c;
        mat3d.set( 0, 0, v * ea[0] * ea[0] + c );
        mat3d.set( 1, 0, v * ea[1] * ea[0] + s * ea[2] );
        mat3d.set( 2, 0, v * ea[2] * ea[0] - s * ea[1] );
        mat3d.set( 0, 1, v * ea[0] * ea[1] - s * ea[2] );
        mat3d.set( 1, 1, v * ea[1] * ea[1] + c );
        mat3d.set( 2, 1, v * ea[2] * ea[1] + s * ea[0] );
        mat3d.set( 0, 2, v * ea[0] * ea[2] + s * ea[1] );
        mat3d.set( 1, 2, v * ea[1] * ea[2] - s * ea[0] );
        mat3d.set( 2, 2, v * ea[2] * ea[2] + c );

        return mat3d;
    }

    /**
     * Rotate objects about the specified rotational axee.
     * Origin is fixed.
     *
     * In this routine, rotations are made in the order ea, eb then ec.
     *
     * @param rota rotation angle in degree
     * @param ea 1st rotational axis
     * @param rotb rotation angle in degree
     * @param eb 2nd rotational axis
     * @param rotc rotation angle in degree
     * @param ec 3rd rotational axis
     *
     * @return created rotation matrix
     */
    public static Matrix conv3Rot3Vec3DMat3D( double rota, double rotb, double rotc, double[] ea, double[] eb, double[] ec )
    {
        Matrix mat3d;
        Matrix mat3d_temp;

        mat3d = ArrayMath.convRotVec3DMat3D( rota, ea );
        mat3d_temp = ArrayMath.convRotVec3DMat3D( rotb, eb );
        // The product Rc·Rb·Ra applied to a column vector performs Ra first, so operand order sets
        // the rotation order. All three axes stay fixed and are not carried along by earlier
        // rotations.
        return ArrayMath.convRotVec3DMat3D( rotc, ec ).times( mat3d_temp ).times( mat3d );
    }


    /**
     * copy the contents of array 'from' into array 'to'.
     * the two arrays should be the same length.
     */
    public static void copy(double[] from, double[] to)
    {
        // Copies from.length elements. A shorter 'to' throws ArrayIndexOutOfBoundsException, and a
        // longer one keeps its remaining elements.
        for (int i=0; i<from.length; i++)
        {
            to[i] = from[i];
        }
    }

    /**
     * multiplies each element of the given array by factor
     */
    public static double[] multiply(double[] a, double factor)
    {
        double[] result = new double[a.length];
        for (int i=0; i<result.length; i++)
        {
            result[i] = a[i] * factor;
        }
        return result;
    }

    /**
     * Adds the elements of the two given arrays into a new array.
     * Throws an IllegalArgumentException if the arrays are not of equal size.
     */
    public static double[] add(double[] a, double[] b)
    {
        if (a.length != b.length)
        {
            throw new IllegalArgumentException();
        }
        else
        {
            double[] result = new double[a.length];
            for (int i=0; i<a.length; i++)
            {
                result[i] = a[i] + b[i];
            }
            return result;
        }
    }

    /**
     * Subtracts the coordinates of a2 from a1.
     * The result is a new 3D array whose z component is 0.
     */
    public static double[] subtract(Point2D a1, Point2D a2)
    {
        //make it 3D to work with vector operations
        double[] res3D = new double[3];
        res3D[0] = a1.getX() - a2.getX();
        res3D[1] = a1.getY() - a2.getY();
        // With z = 0, cross() of two such differences gives a vector along z whose sign tells the
        // turn direction.
        res3D[2] = 0.0;
        return res3D;
    }

    /**
     * Subtracts the elements of a2 from a1 into a new array.
     * Throws an IllegalArgumentException if the arrays are not of equal size.
     */
    public static double[] subtract(double[] a1, double[] a2)
    {
        if (a1.length != a2.length)
        {
            throw new IllegalArgumentException();
        }
        else
        {
            double[] result = new double[a1.length];
            for (int i=0; i<a1.length; i++)
            {
                result[i] = a1[i] - a2[i];
            }
            return result;
        }
    }

    /**
     * Sum of element products for equal-length arrays of any size. Unequal lengths throw
     * IllegalArgumentException.
     */
    public static double dot(double[] a, double[] b)
    {
        if (a.length != b.length)
        {
            throw new IllegalArgumentException();
        }
        else
        {
            double sum = 0;
            //can be 2-dimensional or 3-dimensional
            for (int i=0; i<a.length; i++)
            {
                sum = sum + (a[i] * b[i]);
            }
            return sum;
        }
    }

    /**
     * Returns the angle between the two given vectors, with point c as a common point.
     */
    public static double angle(double[] a, double[] b, double[] c)
    {
        if (a.length != b.length || a.length != c.length)
        {
            throw new IllegalArgumentException();
        }
        else
        {
            //get unit vectors c->a and c->b
            double[] cToA = normalized(subtract(a,c));
            double[] cToB = normalized(subtract(b,c));
            // The result is in radians, from 0 to π. If a or b equals c, normalizing the zero
            // vector gives NaN components and the angle is NaN.
            return Math.acos(dot(cToA,cToB));
        }
    }

    /**
     * Returns a cross product vector.  For example, a 3D vector could be:  x, y, z
     */
    public static double[] cross(double[] a, double[] b)
    {
            // Reads only elements 0 to 2 of each array, so both inputs need at least three. 2-D
            // points need the z = 0 form from subtract(Point2D, Point2D).
            double[] result = new double[3];
            result[0] = (a[1] * b[2]) - (a[2] * b[1]);
            result[1] = (a[2] * b[0]) - (a[0] * b[2]);
            result[2] = (a[0] * b[1]) - (a[1] * b[0]);
            return result;
    }

    public static double length(double[] a)
    {
        return Math.sqrt(dot(a,a));
    }

    public static double[] normalized(double[] a)
    {
        // A zero vector gives mag 0 and every component NaN (0/0).
        double mag = length(a);
        double[] nV = new double[a.length];
        for (int i=0; i<nV.length ; i++)
        {
            nV[i] = a[i] / mag;
        }
        return nV;
    }

    public static String toString( double[] vec )
    {
        StringBuffer buf = new StringBuffer();
        buf.append( '[' );
        for( int i = 0; i < vec.length; i++ )
        {
            if( i < (vec.length - 1) )
                buf.append( vec[i] + ", " );
            else
                buf.append( vec[i] );
        }
        buf.append( ']' );
        return buf.toString();
    }

    public static String toString( int[] vec )
    {
        StringBuffer buf = new StringBuffer();
        buf.append( '[' );
        for( int i = 0; i < vec.length; i++ )
        {
            if( i < (vec.length - 1) )
                buf.append( vec[i] + ", " );
            else
                buf.append( vec[i] );
        }
        buf.append( ']' );
        return buf.toString();
    }

    public static String toString( String[] vec )
    {
        StringBuffer buf = new StringBuffer();
        buf.append( '[' );
        for( int i = 0; i < vec.length; i++ )
        {
            if( i < (vec.length - 1) )
                buf.append( vec[i] + ", " );
            else
                buf.append( vec[i] );
        }
        buf.append( ']' );
        return buf.toString();
    }

    /**
     * Null elements throw NullPointerException. Double.compareTo orders NaN above every value, so
     * a NaN element becomes the maximum here. getMax(double[]) skips NaN because its comparison is
     * false.
     */
    public static Double getMax( Double[] vec )
    {
        Double max = MIN_DOUBLE;
        for( int i = 0; i < vec.length; i++ )
            max = (vec[i].compareTo( max ) > 0) ? vec[i] : max;
        return max;
    }

    /**
     * Empty input returns -Double.MAX_VALUE.
     */
    public static double getMax( double[] vec )
    {
        double max = -Double.MAX_VALUE;
        for( int i = 0; i < vec.length; i++ )
            max = (vec[i] > max) ? vec[i] : max;
        return max;
    }

    /**
     * Empty input returns Integer.MIN_VALUE.
     */
    public static int getMax( int[] vec )
    {
        int max = Integer.MIN_VALUE;
        for( int i = 0; i < vec.length; i++ )
            max = (vec[i] > max) ? vec[i] : max;
        return max;
    }

    /**
     * Compares through BigDecimal(toString()), so mixed Number types compare exactly. The result
     * is a BigDecimal, not the element's own type. NaN or infinite elements make the BigDecimal
     * constructor throw NumberFormatException.
     */
    public static Number getMax( Number[] vec )
    {
        if( vec.length == 0 )
            throw new IllegalArgumentException();

        BigDecimal max = new BigDecimal( vec[0].toString() );

        for( int i = 1; i < vec.length; i++ )
        {
            BigDecimal val = new BigDecimal( vec[i].toString() );
            max = (val.compareTo( max ) > 0) ? val : max;
        }
        return max;
    }

    /**
     * Empty input returns Double.MAX_VALUE. NaN elements are skipped because the comparison is
     * false.
     */
    public static double getMin( double[] vec )
    {
        double min = Double.MAX_VALUE;
        for( int i = 0; i < vec.length; i++ )
            min = (vec[i] < min) ? vec[i] : min;
        return min;
    }

    /**
     * Empty input returns Double.MAX_VALUE. NaN never becomes the minimum, since compareTo places
     * it above all values.
     */
    public static Double getMin( Double[] vec )
    {
        Double min = MAX_DOUBLE;
        for( int i = 0; i < vec.length; i++ )
            min = (vec[i].compareTo( min ) < 0) ? vec[i] : min;
        return min;
    }

    /**
     * Empty input returns Integer.MAX_VALUE.
     */
    public static int getMin( int[] vec )
    {
        int min = Integer.MAX_VALUE;
        for( int i = 0; i < vec.length; i++ )
            min = (vec[i] < min) ? vec[i] : min;
        return min;
    }

    public static Number getMin( Number[] vec )
    {
        if( vec.length == 0 )
            throw new IllegalArgumentException();

        BigDecimal min = new BigDecimal( vec[0].toString() );

        for( int i = 1; i < vec.length; i++ )
        {
            BigDecimal val = new BigDecimal( vec[i].toString() );
            min = (val.compareTo( min ) < 0) ? val : min;
        }
        return min;
    }

    public static double getSum( double[] vec )
    {
        double sum = 0;
        for( int i = 0; i < vec.length; i++ )
        {
            sum += vec[i];
        }

        return sum;
    }

    public static double getSum( Double[] vec )
    {
        double sum = 0;
        for( int i = 0; i < vec.length; i++ )
        {
            sum += vec[i];
        }

        return sum;
    }

    /**
     * An empty array gives 0.0 / 0, which is NaN. Null elements throw on unboxing.
     */
    public static double getAverage( Double [] vec )
    {   
        return getSum(vec)/vec.length;
    }
    
    public static double getAverage( double[] vec )
    {
        return getSum( vec ) / vec.length;
    }

    /**
     * Sample standard deviation (divides by n - 1). Example {1, 2, 3}: mean 2, squared deviations
     * sum to 2, 2 / 2 = 1, result 1.0. An empty array also yields 0, because sqrt of the -0.0
     * quotient is not above the threshold.
     */
    public static double getStdDev(double[] vec)
    {
        double sumOfSquares = 0;
        double stdDev = 0;
        double ave = getAverage(vec);
        for(int i=0;i < vec.length;i++ )
        {
            sumOfSquares +=  (vec[i]-ave)*(vec[i]-ave);               
        }
        stdDev = Math.sqrt(sumOfSquares/(vec.length-1));
        // tiny values and NaN (single element) are reported as 0
        if(!(stdDev > 1e-10))stdDev = 0;
        return stdDev;
    }
    
    public static double getStdDev(Double[] vec)
    {
        double sumOfSquares = 0;
        double stdDev = 0;
        double ave = getAverage(vec);
        for(int i=0;i < vec.length;i++ )
        {
            sumOfSquares +=  (vec[i]-ave)*(vec[i]-ave);               
        }
        stdDev = Math.sqrt(sumOfSquares/(vec.length-1));
        if(!(stdDev > 1e-10))stdDev = 0;
        return stdDev;
    }
    
    /**
     * Same calculation as getStdDev(Double[]), but the sum is computed once and reused for the
     * average.
     */
    public static SimpleStatistics getStatistics(Double[] vec)
    {
        double sumOfSquares = 0;
        double stdDev = 0;
        double sum = getSum(vec);
        double ave = sum/vec.length;
        for(int i=0;i < vec.length;i++ )
        {
            sumOfSquares +=  (vec[i]-ave)*(vec[i]-ave);               
        }
        stdDev = Math.sqrt(sumOfSquares/(vec.length-1));
        if(!(stdDev > 1e-10))stdDev = 0;
        return new SimpleStatistics(vec.length, sum, ave, stdDev);
    }
    
    
    /**
     * Immutable result of getStatistics. Its private constructor means only ArrayMath can create
     * one.
     */
    public static class SimpleStatistics
    {

        private final int length;
        private final double sum;
        private final double average;        
        private final double stdDev;
        private SimpleStatistics(int l, double s, double ave, double stdDev)
        {
            this.length = l;
            this.sum    = s;
            this.average = ave;
            this.stdDev = stdDev;
        }
        
        public double getAverage()
        {
            return average;
        }

        public int getLength()
        {
            return length;
        }

        public double getStdDev()
        {
            return stdDev;
        }

        public double getSum()
        {
            return sum;
        }
        
    }
}
