/*
 * Metric subclass constructed by handing two empty strings to Metric.
 */
package com.eltenix.push.data.metrics;

import com.eltenix.core.data.metrics.Metric;

public class EmptyMetricC extends Metric {

    public EmptyMetricC() {
        super("", "");
    }
}
