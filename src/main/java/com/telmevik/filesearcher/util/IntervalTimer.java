/*
 * Holds an interval value fixed at construction.
 */
package com.telmevik.filesearcher.util;

public class IntervalTimer {

    private final long interval;

    public IntervalTimer (long interval) {
        this.interval = interval;
    }
}
