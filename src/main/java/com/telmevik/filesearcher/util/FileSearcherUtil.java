/*
 * Formats a byte count as a short string with base-1024 units and at most two decimals.
 */
package com.telmevik.filesearcher.util;

import java.text.DecimalFormat;

public class FileSearcherUtil {


    public static String byteSizeFormatter(long size){
        if (size == 0){
            return "0B";
        }
        String[] unit = new String[]{"B", "KB", "MB", "GB"};
        double longBase = Math.log10(1024);
        double l = Math.log10(size);
        // The base-1024 logarithm picks the unit: for 1536, log ≈ 1.06 gives index 1, so 1536/1024
        // prints as "1.5KB".
        int unitIndex = (int) (l / longBase);
        double pow = Math.pow(1024, unitIndex);
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        String s = decimalFormat.format(size / pow);
        return s + unit[unitIndex];
    }
}
