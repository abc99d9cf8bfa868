package com.weldero.mobile.android.helpers;

import java.util.List;
import java.util.Map;

/**
 * A helper class for the downloading of files
 */
public class DownloadHelper {
    public static final String CONTENT_DISPOSITION = "Content-Disposition";
    public static final String CD_FILENAME = "filename";


    public static boolean hasContentDisposition(Map<String, List<String>> headers) {
        if (headers.containsKey(CONTENT_DISPOSITION)) {
            if (headers.get(CONTENT_DISPOSITION).size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Call hasContentDisposition first; without the header, get returns null and this throws
     * NullPointerException.
     */
    public static String getContentDisposition(Map<String, List<String>> headers) {
        return headers.get(CONTENT_DISPOSITION).get(0);
    }

    /**
     * Takes the value of the first part containing '=', whatever its key, and strips quotes and
     * backslashes. For example, 'attachment; filename="a.pdf"' gives a.pdf. A value that itself
     * contains '=' keeps it.
     */
    public static String getFilenameAttribute(String contentDisposition) {
        String[] dispositionParts = contentDisposition.split(";");
        for (String part : dispositionParts) {
            String[] kvp = part.split("=", 2);
            if (kvp.length > 1) {
                return kvp[1].replaceAll("\"", "").replaceAll("\\\\","");
            }
        }
        return null;
    }
}
