/*
 * Carries the action's name into GATrackingHelper, which writes it into the logged hit.
 */
package com.zalralor.ga;

/**
 * A user action named in the analytics hits.
 */
public class GAAction {

    private final String name;

    public GAAction(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
