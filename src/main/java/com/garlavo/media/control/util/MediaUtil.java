/*
 * Turns a pipe-separated list of name=count pairs into a compact MultiCDNBytes array, keeping only
 * entries with a non-empty name and a count that parses as a long.
 */
package com.garlavo.media.control.util;

import com.garlavo.media.control.MultiCDNBytes;

public class MediaUtil {

    private MediaUtil() {
    }

    /**
     * Parses "cdn=bytes|cdn=bytes", as MediaControl.getMultiCDNBytesString gives it. Null gives
     * null; entries without a byte count are skipped.
     */
    public static MultiCDNBytes[] parseMultiCDNBytes(String multiCDNBytes) {
        if (multiCDNBytes == null) {
            return null;
        }
        String[] entries = multiCDNBytes.split("\\|");
        MultiCDNBytes[] result = new MultiCDNBytes[entries.length];
        int count = 0;
        for (String entry : entries) {
            // lastIndexOf lets a name contain '=': "a=b=5" gives name "a=b" and 5, while "=5"
            // (split 0) and "a" (split -1) are skipped.
            int split = entry.lastIndexOf('=');
            if (split > 0) {
                try {
                    result[count] = new MultiCDNBytes(entry.substring(0, split),
                            Long.parseLong(entry.substring(split + 1).trim()));
                    count++;
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // Trims the array to the entries kept, so "" or "x|y" gives an empty array rather than
        // null.
        MultiCDNBytes[] parsed = new MultiCDNBytes[count];
        System.arraycopy(result, 0, parsed, 0, count);
        return parsed;
    }
}
