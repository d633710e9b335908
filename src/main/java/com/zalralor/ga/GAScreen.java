/*
 * Carries a screen name such as "music detail" into GATrackingHelper's comment hit.
 */
package com.zalralor.ga;

/**
 * A screen named in the analytics hits.
 */
public class GAScreen {

    private final String name;

    public GAScreen(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
