package com.weldero.mobile.android.helpers;

import java.util.ArrayList;

/**
 * A helper class to verify application version
 */
public class AppCompareHelper {
    // Compare two app versions, returns true if versionA is newer than versionB
    public static boolean isNewerVersion(String versionA, String versionB) {
        boolean result = false;

        // Every dot-separated part must be a plain integer; a part such as "2b" makes parseInt
        // throw NumberFormatException.
        ArrayList<Integer> versionAParts = stringArrayToIntegerList(versionA.split("\\."));
        ArrayList<Integer> versionBParts = stringArrayToIntegerList(versionB.split("\\."));

        int maxSize = versionAParts.size() > versionBParts.size() ? versionAParts.size() : versionBParts.size();

        for (int i = 0; i < maxSize; i++) {

            // If one version has run out of parts, the longer one is newer
            if(versionAParts.size() <= i || versionBParts.size() <= i)
            {
                // All shared parts were equal, so the version with more parts wins: "1.2.1" is
                // newer than "1.2", and so is "1.2.0".
                result = versionAParts.size() > i;
                break;
            }

            int versionALevel = versionAParts.get(i);
            int versionBLevel = versionBParts.get(i);

            if (versionALevel > versionBLevel) {
                //versionA is greater than versionB
                result = true; // versionA is newer
                break;
            } else if(versionALevel < versionBLevel)
            {
                //versionA is less than versionB
                result = false; // versionB is newer
                break;
            }
        }

        // Equal versions return false, e.g. "2.0" against "2.0".
        return result;
    }


    private static ArrayList<Integer> stringArrayToIntegerList(String[] array)
    {
        ArrayList<Integer> intArray = new ArrayList<Integer>();

        for(Integer i = 0; i < array.length; i++)
            intArray.add(Integer.parseInt(array[i]));

        return intArray;
    }
}
