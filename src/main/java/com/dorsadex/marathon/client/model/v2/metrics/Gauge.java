/*
 * Holds one gauge read from the metrics answer; its value stays untyped as an Object, so callers
 * cast it themselves.
 */
package com.dorsadex.marathon.client.model.v2.metrics;

/**
 * One gauge of the Marathon metrics.
 */
public class Gauge {
    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
