/*
 * Stand-in for the Anyline SDK (OCR engine and camera view), which is not served by any registry:
 * number conversions of reported values.
 */
package at.bravalia.anyline.util;

public class NumUtil {

    public static double asDouble(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
    }

    public static float asFloat(Object value) {
        return (float) asDouble(value);
    }

    public static int asInteger(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
    }
}
