/*
 * Integer fixed-point math on plain ints and on two-element int arrays used as 2D vectors, where
 * scale, divide, dot and solveQuadratic treat 1024 as 1.0. isqrt turns a lookup in sqrtTable into
 * an integer square root and refines larger inputs with Newton steps. length, sqrt, sqrtScaled and
 * solveQuadratic build on isqrt, and normalize builds on length and divide. Vector methods write
 * into a result array the caller supplies, so no call allocates.
 */
package unnamed;

public final class FixedMath
{
    public static final byte[] sqrtTable;

    static
    {
        // The first three tables are built but never used
        byte[] sineTable =
        {
            0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 
            83, 87, 91, 95, 100, 104, 108, 112, 116, 120, 124, -128, -125, -121, -117, -113, -110, -106, -102, -99, -95, -92, -89, -85, -82, -79, -75, -72, -69, -66, -63, -60, -58, -55, -52, -49, -47, -44, -42, -39, -37, -35, -33, -30, -28, -26, -24, -23, -21, -19, -18, -16, -14, -13, -12, -10, -9, -8, -7, -6, 
            -5, -4, -4, -3, -2, -2, -1, -1, -1, -1, -1
        };

        int[] arcSineTable =
        {
            0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 15, 16, 17, 18, 19, 21, 22, 23, 24, 26, 27, 28, 30, 31,
            32, 34, 35, 36, 38, 39, 41, 42, 44, 46, 47, 49, 51, 53, 55, 57, 59, 61, 64, 66, 70, 73, 78, 90
        };

        int[] angleTable =
        {
            180, 167, 162, 158, 155, 152, 150, 147, 145, 143, 141, 139, 137, 135, 133, 
            131, 130, 128, 126, 125, 123, 122, 120, 119, 117, 116, 114, 113, 112, 110, 
            109, 108, 106, 105, 104, 102, 101, 100, 98, 97, 96, 95, 93, 92, 91, 89, 88, 
            87, 86, 84, 83, 82, 81, 79, 78, 77, 75, 74, 73, 71, 70, 69, 67, 66, 65, 63,
            62, 60, 59, 57, 56, 54, 53, 51, 49, 48, 46, 44, 42, 40, 38, 36, 34, 32, 29, 
            27, 24, 21, 17, 12, 0
        };

        // Entries are read unsigned through toUnsigned. isqrt only indexes this table with values
        // from 0 to 255, after shifting its input down into that range.
        sqrtTable = new byte[]
        {
            0, 16, 22, 27, 32, 35, 39, 42, 45, 48, 50, 53, 55, 57, 59, 61, 64, 65, 67, 69, 71, 73, 75, 76,
            78, 80, 81, 83, 84, 86, 87, 89, 90, 91, 93, 94, 96, 97, 98, 99, 101, 102, 103, 104, 106, 107, 108, 109,
            110, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, -128, -128, -127, -126,
            -125, -124, -123, -122, -121, -120, -119, -118, -117, -116, -115, -114, -113, -112, -112, -111, -110,
            -109, -108, -107, -106, -106, -105, -104, -103, -102, -101, -101, -100, -99, -98, -97, -96, -96, -95,
            -94, -93, -93, -92, -91, -90, -89, -89, -88, -87, -86, -86, -85, -84, -83, -83, -82, -81, -80, -80, -79,
            -78, -78, -77, -76, -75, -75, -74, -73, -73, -72, -71, -71, -70, -69, -69, -68, -67, -67, -66, -65, -64,
            -64, -63, -63, -62, -61, -61, -60, -59, -59, -58, -57, -57, -56, -55, -55, -54, -53, -53, -52, -52, -51,
            -50, -50, -49, -48, -48, -47, -47, -46, -45, -45, -44, -44, -43, -42, -42, -41, -41, -40, -39, -39, -38,
            -38, -37, -37, -36, -35, -35, -34, -34, -33, -32, -32, -31, -31, -30, -30, -29, -29, -28, -27, -27, -26,
            -26, -25, -25, -24, -24, -23, -22, -22, -21, -21, -20, -20, -19, -19, -18, -18, -17, -16, -16, -15, -15,
            -14, -14, -13, -13, -12, -12, -11, -11, -10, -10, -9, -9, -8, -8, -7, -7, -6, -6, -5, -5, -4, -4, -3,
            -3, -2, -2, -1
        };
    }

    /**
     * Picks a shift from the size of value so the table index stays below 256, looks up an
     * estimate, and shifts it back up by half that amount. For example, 70000 falls in the 65536
     * to 262143 band, so it indexes entry 70000 >> 10 = 68 and shifts the result left by 1. value
     * must not be negative: a negative value lands in the value < 256 branch and indexes below
     * zero, which throws ArrayIndexOutOfBoundsException.
     */
    public static final int isqrt(int value)
    {
        boolean smallValue = false;
        boolean mediumValue = false;
        int root;
        if(value >= 65536)
        {
            if(value >= 16777216)
            {
                if(value >= 268435456)
                {
                    if(value >= 1073741824)
                        root = toUnsigned(sqrtTable[value >> 24]) << 8;
                    else
                        root = toUnsigned(sqrtTable[value >> 22]) << 7;
                } else
                if(value >= 67108864)
                    root = toUnsigned(sqrtTable[value >> 20]) << 6;
                else
                    root = toUnsigned(sqrtTable[value >> 18]) << 5;
            } else
            {
                if(value >= 1048576)
                {
                    if(value >= 4194304)
                        root = toUnsigned(sqrtTable[value >> 16]) << 4;
                    else
                        root = toUnsigned(sqrtTable[value >> 14]) << 3;
                } else
                if(value >= 262144)
                    root = toUnsigned(sqrtTable[value >> 12]) << 2;
                else
                    root = toUnsigned(sqrtTable[value >> 10]) << 1;
                // Inputs from 65536 up to 16777215 get one Newton step below; larger inputs get
                // two.
                mediumValue = true;
            }
        } else
        {
            // Below 256 the table entry is returned after a shift, so neither refinement nor the
            // final check runs.
            if(value < 256)
                return toUnsigned(sqrtTable[value]) >> 4;
            if(value >= 4096)
            {
                if(value >= 16384)
                    root = (toUnsigned(sqrtTable[value >> 8]) >> 0) + 1;
                else
                    root = (toUnsigned(sqrtTable[value >> 6]) >> 1) + 1;
            } else
            if(value >= 1024)
                root = (toUnsigned(sqrtTable[value >> 4]) >> 2) + 1;
            else
                root = (toUnsigned(sqrtTable[value >> 2]) >> 3) + 1;
            // Inputs under 65536 skip Newton refinement, and the final check can pull the
            // +1-adjusted estimate down by one.
            smallValue = true;
        }
        // Refine the table estimate with one or two Newton steps
        if(!smallValue)
        {
            if(mediumValue)
                root = root + 1 + value / root >> 1;
            else
            {
                int estimate;
                root = (estimate = root + 1 + value / root >> 1) + 1 + value / estimate >> 1;
            }
        }
        // Only one decrement is applied, so the estimate must already be at most one above the
        // true root.
        if(root * root > value)
            --root;
        return root;
    }

    public static final int sqrt(final int value) {
        return isqrt(value);
    }

    /**
     * The integer root is multiplied by 32.
     */
    public static final int sqrtScaled(final int value) {
        return sqrt(value) << 5;
    }
    
    
    
    // Solve for x in  x^2 * A + x * B + C = 0
    public static final boolean solveQuadratic(int[] result, int A, int B, int C)
    {
        boolean solved = false;
        // With A of zero the equation is linear, x = -C / B. C is shifted up by 5 and B down by 5,
        // so the ratio comes out in 1024 units, and both result slots get the same value. B from 0
        // to 31 shifts to zero, so the method returns false and leaves result untouched.
        if(A == 0)
        {
            int scaledB;
            if((scaledB = B >> 5) == 0)
                return false;
            result[0] = result[1] = -(C << 5) / scaledB;
            solved = true;
        } else
        {
            int discriminant;
            // Each coefficient is shifted right 5 before multiplying, which keeps b² - 4ac from
            // overflowing for larger inputs. A negative discriminant returns false and leaves
            // result unchanged.
            if((discriminant = (B >> 5) * (B >> 5) - ((A >> 5) * (C >> 5) << 2)) >= 0)
            {
                solved = true;
                // The root is shifted back up by 5 to match B's scale. Both roots (-B ± root) / 2A
                // come out in 1024 units, and result[0] takes the + root.
                int root = isqrt(discriminant) << 5;
                result[0] = (-B + root << 10) / (A << 1);
                result[1] = (-B - root << 10) / (A << 1);
            }
        }
        return solved;
    }
    
    
    public static final void clear(int[] vector){
        vector[1] = 0;
        vector[0] = 0;
    }

    public static final void set(int[] vector, int x, int y) {
      vector[0] = x;
      vector[1] = y;
    }
    
    /**
     * Copies vectorB into vectorA; the destination comes first.
     */
    public static final void copy(int[] vectorA, int[] vectorB) {
        vectorA[0] = vectorB[0];
        vectorA[1] = vectorB[1];
     }

    /**
     * result may be the same array as either input, because each component is read before that
     * component is written.
     */
    public static final void add(int[] result, int[] vector, int[] vector2)
    {
        result[0] = vector[0] + vector2[0];
        result[1] = vector[1] + vector2[1];
    }

    public static final void subtract(int[] result, int[] vector, int[] vector2)
    {
        result[0] = vector[0] - vector2[0];
        result[1] = vector[1] - vector2[1];
    }

    public static final void scale(int[] result, int[] vector, int alpha)
    {
        // alpha is in 1024 units, so 512 halves the vector. vector * alpha must fit in an int
        // before the shift.
        result[0] = vector[0] * alpha >> 10;
        result[1] = vector[1] * alpha >> 10;
    }
    
    public static final void divide(int[] result, int[] vector, int alpha)
    {
        // alpha is a 1024-unit divisor; zero throws ArithmeticException.
        result[0] = (vector[0] << 10) / alpha;
        result[1] = (vector[1] << 10) / alpha;
    }
    

    public static final void normalize(int[] result, int[] vector)
    {        
        // Example: (3072, 4096) has length 5120, which gives (3145728 / 5120, 4194304 / 5120) =
        // (614, 819).
        int length = length(vector);
        if(length != 0)
            divide(result, vector, length);
        else
        {
            // A zero length yields a zero vector instead of dividing by zero. For example, (31, 0)
            // shifts both components to zero.
            result[1] = 0;
            result[0] = 0;
        }
    }

    public static final int length(int[] vector) {
        // Dropping 5 bits from each component lets larger components square without overflowing
        // int, at some cost in precision. For example, (3072, 4096) gives 96² + 128² = 25600,
        // whose root 160 shifted back up is 5120.
        int x = vector[0] >> 5;
        int y = vector[1] >> 5;

        return isqrt(x * x + y * y) << 5;
    }

    public static final int dot(int[] vector, int[] vector2)
    {
        // Each product is shifted down separately, so the result is in 1024 units when the inputs
        // are.
        return (vector[0] * vector2[0] >> 10) + (vector[1] * vector2[1] >> 10);
    }
    
    // Convert signed to unsigned
    public static final int toUnsigned(byte n)
    {
        // Adding 256 before the modulo maps -128..-1 to 128..255 and leaves 0..127 unchanged; for
        // example, -128 becomes 128.
        return ((n + 256)) % 256;
    }
}
