/*
 * Joins any number of strings with one StringBuilder; "comments", "_", "music" gives
 * "comments_music".
 */
package com.zalralor.helpers;

public class Strings {

    /**
     * Joins the parts in order; a null part adds "null".
     */
    public static String build(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
