/*
 * Maps each gauge name to its Gauge. The setter stores the given map reference and the getter
 * returns that same reference, without copying it.
 */
package com.dorsadex.marathon.client.model.v2.metrics;

import java.util.Map;

/**
 * Answer of GET /metrics; the gauges by name.
 */
public class Metrics {
    private Map<String, Gauge> gauges;

    public Map<String, Gauge> getGauges() {
        return gauges;
    }

    public void setGauges(Map<String, Gauge> gauges) {
        this.gauges = gauges;
    }
}
