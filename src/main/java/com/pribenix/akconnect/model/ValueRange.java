/*
 * Integer range with a step, where max is raised to min when given lower.
 */
package com.pribenix.akconnect.model;

/**
 * Range of values
 */
public class ValueRange {

    private int min = 0;
    private int max = 0;
    private int step = 1;

    public ValueRange(int min, int max, int step) {
        super();
        set(min, max, step);
    }

    public int getMin() {
        return min;
    }

    public void set(int min, int max, int step) {
        this.min = min;
        // E.g. set(10, 5, 1) stores min 10 and max 10; step is stored unchecked, even zero or
        // negative.
        this.max = Math.max(min, max);
        this.step = step;
    }

    public int getMax() {
        return max;
    }

    public int getStep() {
        return step;
    }
}
