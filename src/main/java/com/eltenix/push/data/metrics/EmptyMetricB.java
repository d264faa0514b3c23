/*
 * Metric subclass whose constructor passes two empty strings to its parent.
 */
package com.eltenix.push.data.metrics;

import com.eltenix.core.data.metrics.Metric;

public class EmptyMetricB extends Metric {

    public EmptyMetricB() {
        super("", "");
    }
}
