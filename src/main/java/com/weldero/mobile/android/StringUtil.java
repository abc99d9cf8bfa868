package com.weldero.mobile.android;

/**
 * String checks shared across the app.
 */
public class StringUtil {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Also true for the text "null", which is what a JSON null or a null written into a
     * preference reads back as.
     */
    public static boolean isNullEmptyOrNullValue(String value) {
        return isNullOrEmpty(value) || "null".equals(value);
    }
}
