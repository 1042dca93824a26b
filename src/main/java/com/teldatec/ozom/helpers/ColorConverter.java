/*
 * Converts between RGB components in 0 to 255 and xy chromaticity scaled by 65536, using a color
 * triangle taken from a device map or from built-in primaries, and also offers two small hex
 * helpers. rgbToXy and xyToRgb each call getPrimaries with the device map and build the same 3×3
 * RGB-to-XYZ matrix from the primaries and a fixed 0.33 reference point. rgbToXy applies that
 * matrix and xyToRgb applies its inverse, so the two directions only match when they are given the
 * same map. xyToRgbFromMap reads x and y from a light map and passes that same map on as the
 * source of primaries. Each method recomputes everything from its arguments.
 */
package com.teldatec.ozom.helpers;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ColorConverter {
    private static boolean cachedFlagOne = false;
    private static boolean cachedFlagTwo = false;

    /**
     * Parses the string as base-16 digits, so "FF" gives 255.0. BigInteger.longValue keeps only
     * the low 64 bits of a longer value, and a non-hex string throws NumberFormatException.
     */
    public static Double parseHex(String decimal) {
        BigInteger bi = new BigInteger(decimal, 16);
        long octal = bi.longValue();
        return Double.valueOf(octal);
    }

    /**
     * Returns the value as uppercase hex, zero-padded to at least four digits: 255 gives "00FF",
     * and 70000 gives "11170" with nothing cut off.
     */
    public static String toHex4(long decimal) {
        String first = String.format("%04X", Math.round(decimal));
        String second = Long.toHexString(decimal);
        return first;
    }

    /**
     * Expects each component in 0 to 255 and returns a two-element list [x, y], with each
     * chromaticity coordinate multiplied by 65536.
     */
    public static List<Double> rgbToXy(float red, float green, float blue ,HashMap<String, Object> device) {
        // This is float division, so 255 maps to 1.0 and 128 to about 0.502.
        double r = red / 255;
        double g = green / 255;
        double b = blue / 255;

        double[] rgbPrimaries = getPrimaries(device);
        double primaryRedX = rgbPrimaries[0];
        double primaryRedY = rgbPrimaries[1];
        double primaryGreenX = rgbPrimaries[2];
        double primaryGreenY = rgbPrimaries[3];
        double primaryBlueX = rgbPrimaries[4];
        double primaryBlueY = rgbPrimaries[5];

        // The three coordinates of a chromaticity point sum to 1, so z is derived from x and y.
        double primaryRedZ = 1 - primaryRedX - primaryRedY;
        double primaryGreenZ = 1 - primaryGreenX - primaryGreenY;
        double primaryBlueZ = 1 - primaryBlueX - primaryBlueY;


        // The weights below make full red, green and blue map back to this point. With r = g = b =
        // 1 the matrix gives X = Y = 1 and Z = 0.34 / 0.33, so the result is x = y = 0.33 × 65536
        // ≈ 21627.
        double referencePointX = 0.33;
        double referencePointY = 0.33;
        double referencePointZ = 0.33;

        // The cross product of the red-minus-blue and green-minus-blue edges, which is twice the
        // signed area of the triangle. It is zero when the three primaries are collinear, and the
        // divisions that follow then yield infinities or NaN.
        double divisor = (primaryRedX - primaryBlueX) * (primaryGreenY - primaryBlueY) - (primaryRedY - primaryBlueY) * (primaryGreenX - primaryBlueX);
        // factorRed, factorGreen and factorBlue are the barycentric weights of the reference point
        // inside the primaries' triangle, found by Cramer's rule, so the three always sum to 1.
        double factorRed = ((referencePointX - primaryBlueX) * (primaryGreenY - primaryBlueY) - (referencePointY - primaryBlueY) * (primaryGreenX - primaryBlueX)) / divisor;
        double factorGreen = ((primaryRedX - primaryBlueX) * (referencePointY - primaryBlueY) -  (referencePointX - primaryBlueX) * (primaryRedY - primaryBlueY)) / divisor;
        double factorBlue = 1 - factorRed - factorGreen;

        double[][] conversionMatrix = new double[3][3];

        // Each column holds one primary's (x, y, z), multiplied by that primary's weight and
        // divided by 0.33, so the matrix maps linear rgb straight to XYZ.
        conversionMatrix[0][0] = (primaryRedX / referencePointX) * factorRed;
        conversionMatrix[0][1] = (primaryGreenX / referencePointY) * factorGreen;
        conversionMatrix[0][2] = (primaryBlueX / referencePointZ) * factorBlue;
        conversionMatrix[1][0] = (primaryRedY / referencePointX) * factorRed;
        conversionMatrix[1][1] = (primaryGreenY / referencePointY) * factorGreen;
        conversionMatrix[1][2] = (primaryBlueY / referencePointZ) * factorBlue;
        conversionMatrix[2][0] = (primaryRedZ / referencePointX) * factorRed;
        conversionMatrix[2][1] = (primaryGreenZ / referencePointY) * factorGreen;
        conversionMatrix[2][2] = (primaryBlueZ / referencePointZ) * factorBlue;


        // Multiplies the matrix by the (r, g, b) column to get XYZ.
        double resultX = conversionMatrix[0][0] * r + conversionMatrix[0][1] * g + conversionMatrix[0][2] * b;
        double resultY = conversionMatrix[1][0] * r + conversionMatrix[1][1] * g + conversionMatrix[1][2] * b;
        double resultZ = conversionMatrix[2][0] * r + conversionMatrix[2][1] * g + conversionMatrix[2][2] * b;

        // Dividing by X + Y + Z gives chromaticity. A black input (0, 0, 0) makes that sum zero,
        // so both results become NaN.
        double cx = resultX / (resultX + resultY + resultZ);
        double cy = resultY / (resultX + resultY + resultZ);
        double cz = resultZ / (resultX + resultY + resultZ);


        // Scales to the 0–65536 range, which xyToRgb divides back out.
        double positionX = cx * 65536;
        double positionY = cy * 65536;
        List<Double> result = new ArrayList<>();
        result.add(Double.valueOf(positionX));
        result.add(Double.valueOf(positionY));
        return result;
    }

    /**
     * Reverses rgbToXy. It takes x and y on the 0–65536 scale and returns [r, g, b] on the 0–255
     * scale, at full brightness Y = 1.
     */
    public static  List<Float> xyToRgb(float x, float y, HashMap<String, Object> device) {
        double range = 65536;
        double normalizedX = x / range;
        double normalizedY = y / range;

        double[] rgbPrimaries = getPrimaries(device);
        double primaryRedX = rgbPrimaries[0];
        double primaryRedY = rgbPrimaries[1];
        double primaryGreenX = rgbPrimaries[2];
        double primaryGreenY = rgbPrimaries[3];
        double primaryBlueX = rgbPrimaries[4];
        double primaryBlueY = rgbPrimaries[5];
        double primaryRedZ = 1 - primaryRedX - primaryRedY;
        double primaryGreenZ = 1 - primaryGreenX - primaryGreenY;
        double primaryBlueZ = 1 - primaryBlueX - primaryBlueY;


        double referencePointX = 0.33;
        double referencePointY = 0.33;
        double referencePointZ = 0.33;

        // Uses the same primaries, weights and matrix as rgbToXy, so the inverse below undoes that
        // method's mapping for the same device map.
        double divisor = (primaryRedX - primaryBlueX) * (primaryGreenY - primaryBlueY) - (primaryRedY - primaryBlueY) * (primaryGreenX - primaryBlueX);
        double factorRed = ((referencePointX - primaryBlueX) * (primaryGreenY - primaryBlueY) - (referencePointY - primaryBlueY) * (primaryGreenX - primaryBlueX)) / divisor;
        double factorGreen = ((primaryRedX - primaryBlueX) * (referencePointY - primaryBlueY) -  (referencePointX - primaryBlueX) * (primaryRedY - primaryBlueY)) / divisor;
        double factorBlue = 1 - factorRed - factorGreen;


        double[][] conversionMatrix = new double[3][3];

        conversionMatrix[0][0] = (primaryRedX / referencePointX) * factorRed;
        conversionMatrix[0][1] = (primaryGreenX / referencePointY) * factorGreen;
        conversionMatrix[0][2] = (primaryBlueX / referencePointZ) * factorBlue;
        conversionMatrix[1][0] = (primaryRedY / referencePointX) * factorRed;
        conversionMatrix[1][1] = (primaryGreenY / referencePointY) * factorGreen;
        conversionMatrix[1][2] = (primaryBlueY / referencePointZ) * factorBlue;
        conversionMatrix[2][0] = (primaryRedZ / referencePointX) * factorRed;
        conversionMatrix[2][1] = (primaryGreenZ / referencePointY) * factorGreen;
        conversionMatrix[2][2] = (primaryBlueZ / referencePointZ) * factorBlue;

        double divisorConversion = 0;

        // Computes the determinant by cofactor expansion along the first row. Each inverse entry
        // below is the matching adjugate entry divided by this value.
        divisorConversion = conversionMatrix[0][0] * (conversionMatrix[1][1] * conversionMatrix[2][2] - conversionMatrix[2][1] * conversionMatrix[1][2])
                - conversionMatrix[0][1] * (conversionMatrix[1][0] * conversionMatrix[2][2] - conversionMatrix[1][2] * conversionMatrix[2][0])
                + conversionMatrix[0][2] * (conversionMatrix[1][0] * conversionMatrix[2][1] - conversionMatrix[1][1] * conversionMatrix[2][0]);

        double[][] inverseConversionMatrix = new double[3][3];

        inverseConversionMatrix[0][0] =  (conversionMatrix[1][1] * conversionMatrix[2][2] - conversionMatrix[2][1] * conversionMatrix[1][2]) / divisorConversion;
        inverseConversionMatrix[0][1] = -(conversionMatrix[0][1] * conversionMatrix[2][2] - conversionMatrix[0][2] * conversionMatrix[2][1]) / divisorConversion;
        inverseConversionMatrix[0][2] =  (conversionMatrix[0][1] * conversionMatrix[1][2] - conversionMatrix[0][2] * conversionMatrix[1][1]) / divisorConversion;
        inverseConversionMatrix[1][0] = -(conversionMatrix[1][0] * conversionMatrix[2][2] - conversionMatrix[1][2] * conversionMatrix[2][0]) / divisorConversion;
        inverseConversionMatrix[1][1] =  (conversionMatrix[0][0] * conversionMatrix[2][2] - conversionMatrix[0][2] * conversionMatrix[2][0]) / divisorConversion;
        inverseConversionMatrix[1][2] = -(conversionMatrix[0][0] * conversionMatrix[1][2] - conversionMatrix[1][0] * conversionMatrix[0][2]) / divisorConversion;
        inverseConversionMatrix[2][0] =  (conversionMatrix[1][0] * conversionMatrix[2][1] - conversionMatrix[2][0] * conversionMatrix[1][1]) / divisorConversion;
        inverseConversionMatrix[2][1] = -(conversionMatrix[0][0] * conversionMatrix[2][1] - conversionMatrix[2][0] * conversionMatrix[0][1]) / divisorConversion;
        inverseConversionMatrix[2][2] =  (conversionMatrix[0][0] * conversionMatrix[1][1] - conversionMatrix[1][0] * conversionMatrix[0][1]) / divisorConversion;


        // Brightness is fixed at Y = 1, so X = x / y and Z = (1 − x − y) / y. For x = y = 0.33
        // this gives X = 1 and Z ≈ 1.03. normalizedY has to be nonzero for these divisions.
        double color = 1;
        double xx = (normalizedX / normalizedY) * color;
        double zz = ((1 - normalizedX - normalizedY) / normalizedY) * color;
        double yy = color;


        // Multiplies the inverse matrix by XYZ to get linear rgb. A point outside the primaries'
        // triangle produces a negative component.
        double R = inverseConversionMatrix[0][0] * xx + inverseConversionMatrix[0][1]  * yy + inverseConversionMatrix[0][2] * zz;
        double G = inverseConversionMatrix[1][0] * xx + inverseConversionMatrix[1][1]  * yy + inverseConversionMatrix[1][2] * zz;
        double B = inverseConversionMatrix[2][0] * xx + inverseConversionMatrix[2][1]  * yy + inverseConversionMatrix[2][2] * zz;

        // Scale down by the largest component if it exceeds 1
        if(R > B && R > G && R > 1) {
            // Dividing by the largest component keeps the ratios: R = 2, G = 1 becomes R = 1, G =
            // 0.5.
            G = G / R;
            B = B / R;
            R = 1;
        } else if(G > B && G > R && G > 1) {
            R = R / G;
            B = B / G;
            G = 1;
        } else if(B > R && B > G && B > 1) {
            R = R / B;
            G = G / B;
            B = 1;
        }

        // Negative components are clipped to 0 after the rescale.
        if(R < 0) {
            R = 0;
        }
        if(G < 0) {
            G = 0;
        }
        if(B < 0) {
            B = 0;
        }

        List<Float> result = new ArrayList<>();
        // The cast applies to the component before the multiplication, so each value is a float in
        // 0 to 255 and is not rounded.
        result.add((float)R * 255);
        result.add((float)G * 255);
        result.add((float)B * 255);

        return result;
    }

    /**
     * The light map supplies x and y here and, through xyToRgb, the primaries as well. Returns
     * null for a null map or for a map missing either key. Both values must be Double, or the
     * casts throw ClassCastException.
     */
    public static List<Float> xyToRgbFromMap(HashMap<String, Object> light) {
        if(light != null && light.containsKey("x") && light.containsKey("y")) {
            float x = ((Double)light.get("x")).floatValue();
            float y = ((Double)light.get("y")).floatValue();
            return xyToRgb(x, y, light);
        } else {
            return null;
        }
    }

    /**
     * Returns {redX, redY, greenX, greenY, blueX, blueY}. The built-in values are kept unless all
     * six primary keys are present, in which case each stored Double is divided by 65536, so 32768
     * becomes 0.5. A partial set of keys is ignored entirely.
     */
    public static double[] getPrimaries(HashMap<String, Object> light) {
        int range = 65536;

        double primaryRedX = 0.6799774169921875;
        double primaryRedY = 0.3099822998046875;
        double primaryGreenX = 0.1099853515625;
        double primaryGreenY = 0.819976806640625;
        double primaryBlueX = 0.1299896240234375;
        double primaryBlueY = 0.0399932861328125;

        if(light != null && light.containsKey("xPrimaryOne") && light.containsKey("yPrimaryOne")  && light.containsKey("xPrimaryTwo") && light.containsKey("yPrimaryTwo") && light.containsKey("xPrimaryThree") && light.containsKey("yPrimaryThree")) {
            primaryRedX = ((Double)light.get("xPrimaryOne")) / range;
            primaryRedY = ((Double)light.get("yPrimaryOne")) / range;
            primaryGreenX = ((Double)light.get("xPrimaryTwo")) / range;
            primaryGreenY = ((Double)light.get("yPrimaryTwo")) / range;
            primaryBlueX = ((Double)light.get("xPrimaryThree")) / range;
            primaryBlueY = ((Double)light.get("yPrimaryThree")) / range;
        }

        double[] rgbPrimaries = new double[6];
        rgbPrimaries[0] = primaryRedX;
        rgbPrimaries[1] = primaryRedY;
        rgbPrimaries[2] = primaryGreenX;
        rgbPrimaries[3] = primaryGreenY;
        rgbPrimaries[4] = primaryBlueX;
        rgbPrimaries[5] = primaryBlueY;

        return rgbPrimaries;
    }
}
