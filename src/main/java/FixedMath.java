/**
 * Integer fixed-point helpers: table-driven sine and square root, plus small vector operations on
 * int arrays. sin folds any whole-degree angle into 0..90 and reads sineTable, scaling so that
 * sin(90) returns 1024; cos reuses sin. sqrt picks a sqrtTable index by magnitude and refines
 * large inputs with Newton steps. vectorLength and normalize build on sqrt after shifting
 * components down by 5 bits so the squares fit in an int. cross and divide shift by 10 bits,
 * matching the 1024 unit that sin returns, and the vector methods write into a caller-supplied
 * dest array and return it.
 */
public final class FixedMath
{
    /**
     * Indexed by whole degrees 0..89. Entries are stored as signed bytes and must be read through
     * unsignedByte to get 0..255.
     */
    public static final byte[] sineTable =
    {
        0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74,
        79, 83, 87, 91, 95, 100, 104, 108, 112, 116, 120, 124, -128, -125, -121, -117, -113,
        -110, -106, -102, -99, -95, -92, -89, -85, -82, -79, -75, -72, -69, 
        -66, -63, -60, -58, -55, -52, -49, -47, -44, -42, -39, -37, -35, 
        -33, -30, -28, -26, -24, -23, -21, -19, -18, -16, -14, -13, -12, 
        -10, -9, -8, -7, -6, -5, -4, -4, -3, -2, -2, -1, -1, 
        -1, -1, -1
    };
    
    /**
     * Read through unsignedByte. sqrt only indexes it with 0..255, because every branch shifts its
     * input into that range.
     */
    public static final byte[] sqrtTable;
    
    static 
    {
        int[] angleSteps =
        {
            0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 15, 16, 17, 
            18, 19, 21, 22, 23, 24, 26, 27, 28, 30, 31, 32, 34, 35, 36, 
            38, 39, 41, 42, 44, 46, 47, 49, 51, 53, 55, 57, 59, 61, 
            64, 66, 70, 73, 78, 90
        };

        int[] arcTable =
        {
        		180, 167, 162, 158, 155, 152, 150, 147, 145, 143, 141, 139, 137, 135, 133, 131, 
            130, 128, 126, 125, 123, 122, 120, 119, 117, 116, 114, 113, 112, 110, 109, 108, 
            106, 105, 104, 102, 101, 100, 98, 97, 96, 95, 93, 92, 91, 89, 
            88, 87, 86, 84, 83, 82, 81, 79, 78, 77, 75, 74, 73, 71, 
            70, 69, 67, 66, 65, 63, 62, 60, 59, 57, 56, 54, 53, 51, 
            49, 48, 46, 44, 42, 40, 38, 36, 34, 32, 29, 27, 24, 21, 
            17, 12, 0
        };
       
        sqrtTable = new byte[]
        {
            0, 16, 22, 27, 32, 35, 39, 42, 45, 48, 50, 53, 55, 57, 59, 61, 
            64, 65, 67, 69, 71, 73, 75, 76, 78, 80, 81, 83, 84, 86, 87, 89, 
            90, 91, 93, 94, 96, 97, 98, 99, 101, 102, 103, 104, 106, 107, 108, 109, 
            110, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, 
            -128, -128, -127, -126, -125, -124, -123, -122, -121, -120, -119, -118, -117, -116, -115, -114, 
            -113, -112, -112, -111, -110, -109, -108, -107, -106, -106, -105, -104, -103, -102, -101, -101, 
            -100, -99, -98, -97, -96, -96, -95, -94, -93, -93, -92, -91, -90, -89, -89, -88, 
            -87, -86, -86, -85, -84, -83, -83, -82, -81, -80, -80, -79, -78, -78, -77, -76, 
            -75, -75, -74, -73, -73, -72, -71, -71, -70, -69, -69, -68, -67, -67, -66, -65, 
            -64, -64, -63, -63, -62, -61, -61, -60, -59, -59, -58, -57, -57, -56, -55, -55, 
            -54, -53, -53, -52, -52, -51, -50, -50, -49, -48, -48, -47, -47, -46, -45, -45, 
            -44, -44, -43, -42, -42, -41, -41, -40, -39, -39, -38, -38, -37, -37, -36, -35, 
            -35, -34, -34, -33, -32, -32, -31, -31, -30, -30, -29, -29, -28, -27, -27, -26, 
            -26, -25, -25, -24, -24, -23, -22, -22, -21, -21, -20, -20, -19, -19, -18, -18, 
            -17, -16, -16, -15, -15, -14, -14, -13, -13, -12, -12, -11, -11, -10, -10, -9, 
            -9, -8, -8, -7, -7, -6, -6, -5, -5, -4, -4, -3, -3, -2, -2, -1
        };
    }
    
    /**
     * Returns the table entry scaled by 4, so 90 gives 256 << 2 = 1024 and 270 gives -1024.
     * Example: -210 becomes 210 with negative set, then 150 with flip set, then 30. The two sign
     * changes cancel, so the result is positive.
     */
    public static final int sin(int angle)
    {
        int negative = 0;
        boolean flip = false;
        
        // Uses sin(-a) = -sin(a): the sign is taken off here and put back at the end.
        if (angle < 0)
        {
            angle = -angle;
            negative = 1;
        }

        if (angle >= 360)
        {
            // Only reached for 360 and above, which leaves 0..359.
            angle %= 360;
        }

        // Uses sin(360 - a) = -sin(a) to map 181..359 onto 1..179.
        if (angle > 180)
        {
            angle = 360 - angle;
            flip = true;
        }

        if ((angle > 90) && (angle <= 180))
        {
            // Uses sin(180 - a) = sin(a) to fold 91..180 onto 0..89; 90 itself stays as it is.
            angle = 180 - angle;
        }

        if (angle < 90)
        {
            angle = unsignedByte(sineTable[angle]);
        }
        else
        {
            // Exactly 90 lies past the table, so the peak value 256 is used directly.
            angle = 256;
        }

        if (flip)
        {
            angle *= -1;
        }

        if (negative == 1)
        {
            angle *= -1;
        }

        // Scales 0..256 up to 0..1024.
        return (angle << 2);
    }
    
    public static final int cos(int angle)
    {
        // Shifts the angle by a quarter turn; sin handles the reduction, including negative and
        // large angles.
        return sin(angle + 90);
    }
    
    /**
     * Integer square root; a negative input returns 0xFFFF. Inputs below 256 are a direct table
     * read shifted right by 4. Larger inputs pick a shift 2k so that n >> 2k lands in 64..255,
     * read the table there and scale by 2^k, since sqrt(n) = sqrt(n / 4^k) * 2^k. For example, n =
     * 2^30 uses index 64 and a left shift of 8.
     */
    public static final int sqrt(int n)
    {
        boolean small = false;
        boolean medium = false;
        
        int s = 0;
        
        if (n < 0)
        {
            return 0xFFFF;
        }
        
        if (n >= 65536)
        {
            if (n >= 16777216)
            {
                if (n >= 268435456)
                {
                    if (n >= 1073741824)
                    {
                        // An int is below 2^31, so n >> 24 stays within 64..127 here.
                        s = unsignedByte(sqrtTable[(n >> 24)]);
                        s = s << 8;
                    }
                    else
                    {
                        s = unsignedByte(sqrtTable[(n >> 22)]);
                        s = s << 7;
                    }
                }
                else
                {
                    if (n >= 67108864)
                    {
                        s = unsignedByte(sqrtTable[(n >> 20)]);
                        s = s << 6;
                    }
                    else
                    {
                        s = unsignedByte(sqrtTable[(n >> 18)]);
                        s = s << 5;
                    }
                }
            }
            else
            {
                if (n >= 1048576)
                {
                    if (n >= 4194304)
                    {
                        s = unsignedByte(sqrtTable[(n >> 16)]);
                        s = s << 4;
                    }
                    else
                    {
                        s = unsignedByte(sqrtTable[(n >> 14)]);
                        s = s << 3;
                    }
                }
                else
                {
                    if (n >= 262144)
                    {
                        s = unsignedByte(sqrtTable[(n >> 12)]);
                        s = s << 2;
                    }
                    else
                    {
                        s = unsignedByte(sqrtTable[(n >> 10)]);
                        s = s << 1;
                    }
                }

                // Marks 65536..16777215, which gets one Newton step; inputs above that get two.
                medium = true;
            }
        }
        else
        {
            if (n < 256)
            {
                return unsignedByte(sqrtTable[n]) >> 4;
            }
            else
            {
                if (n >= 4096)
                {
                    if (n >= 16384)
                    {
                        // In 256..65535 the index shifts 8, 6, 4 and 2 pair with right shifts of
                        // 0, 1, 2 and 3 on the table value. The +1 rounds up, since the closing
                        // check can only step the result down.
                        s = (unsignedByte(sqrtTable[(n >> 8)]) >> 0) + 1;
                    }
                    else
                    {
                        s = (unsignedByte(sqrtTable[(n >> 6)]) >> 1) + 1;
                    }
                }
                else
                {
                    if (n >= 1024)
                    {
                        s = (unsignedByte(sqrtTable[(n >> 4)]) >> 2) + 1;
                    }
                    else
                    {
                        s = (unsignedByte(sqrtTable[(n >> 2)]) >> 3) + 1;
                    }
                }

                // Marks 256..65535, which skips Newton refinement.
                small = true;
            }
        }
        
        // Newton steps refine the table estimate for the larger ranges
        if (!small)
        {
            if (medium)
            {
                // One Newton step: it averages the estimate with n / s and rounds up, giving (s +
                // n/s + 1) / 2.
                s = (s + 1 + (n / s)) >> 1;
            }
            else
            {
                s = (s + 1 + (n / s)) >> 1;
                s = (s + 1 + (n / s)) >> 1;
            }
        }
        
        // Lowers the estimate by one when its square passes n.
        if ((s * s) > n)
        {
            s--;
        }
        
        return s;
    }
    
    /**
     * Writes only the x and y components. Each component is read before the same slot of dest is
     * written, so dest may alias lhs or rhs.
     */
    public static final void subtract(int[] dest, int[] lhs, int[] rhs)
    {
        dest[0] = lhs[0] - rhs[0];
        dest[1] = lhs[1] - rhs[1];
    }

    public static final int vectorLength(int[] v)
    {
        // Gives the length of the x, y part only. Components lose their low 5 bits before squaring
        // to keep the sum inside an int, and the root is shifted back by 5. For example, (96, 128)
        // becomes (3, 4), the squares sum to 25, and the root of 25 is multiplied by 32.
        return (sqrt(((v[0] >> 5) * (v[0] >> 5)) + ((v[1] >> 5) * (v[1] >> 5))) << 5);
    }
    
    public static final int unsignedByte(byte b) 
    {
        // Maps a signed byte back to 0..255: -128 gives 128, -1 gives 255, and non-negative values
        // are unchanged.
        return ((b + 256) % 256);
    }
    
    public static final int floorToKilo(int value)
    {
        // Clears the low 10 bits, rounding toward negative infinity to a multiple of 1024. For
        // example, 1500 gives 1024 and -1 gives -1024.
        return value & ~0x3FF;
    }
    
    /**
     * Returns dest so that calls can be chained, as setVector also does.
     */
    public static final int[] clearVector(int[] dest)
    {
        dest[0] = 0;
        dest[1] = 0;
        dest[2] = 0;
        return dest;
    }
    
    public static final int[] setVector(int[] dest, int x, int y, int z) 
    {
        dest[0] = x;
        dest[1] = y;
        dest[2] = z;
        return dest;
    }
    
    /**
     * Produces a vector of length 1024 in the same units. The 5-bit scaling is undone on the
     * components before dividing, so they share units with len. A zero length yields zeros instead
     * of a division by zero; this includes every vector whose components all lie in 0..31. v is
     * copied into scaled first, so dest may be v.
     */
    public static final int[] normalize(int[] dest, int[] v) 
    {
        int[] scaled = new int[3];
        int len = 0;

        scaled[0] = v[0] >> 5;
        scaled[1] = v[1] >> 5;
        scaled[2] = v[2] >> 5;

        len = sqrt((scaled[0] * scaled[0]) + (scaled[1] * scaled[1]) + (scaled[2] * scaled[2]));
        len = len << 5;

        scaled[0] = scaled[0] << 5;
        scaled[1] = scaled[1] << 5;
        scaled[2] = scaled[2] << 5;

        if (len != 0) 
        {
            divide(dest, scaled, len);
        } 
        else 
        {
            clearVector(dest);
        }

        return dest;
    }

    /**
     * Cross product at the 1024 scale: each product of two 1024-scaled values is shifted right by
     * 10 to return to that scale. All six products are computed before dest is written, so dest
     * may alias v1 or v2.
     */
    public static final int[] cross(int[] dest, int[] v1, int[] v2) 
    {
        int yz = (v1[1] * v2[2]) >> 10;

        int zy = (v1[2] * v2[1]) >> 10;
        int zx = (v1[2] * v2[0]) >> 10;
        int xz = (v1[0] * v2[2]) >> 10;
        int xy = (v1[0] * v2[1]) >> 10;
        int yx = (v1[1] * v2[0]) >> 10;

        dest[0] = yz - zy;
        dest[1] = zx - xz;
        dest[2] = xy - yx;

        return dest;
    }

    public static final int[] divide(int[] dest, int[] v, int divisor) 
    {
        // Each component becomes v * 1024 / divisor, the ratio at the 1024 scale; for example, 512
        // over 1024 gives 512. A zero divisor throws ArithmeticException, which normalize avoids
        // by checking len first.
        dest[0] = (v[0] << 10) / divisor;
        dest[1] = (v[1] << 10) / divisor;
        dest[2] = (v[2] << 10) / divisor;

        return dest;
    }
}
