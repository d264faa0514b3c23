/*
 * Metric subclass whose constructor hands two empty strings to the parent.
 */
package com.eltenix.push.data.metrics;

import com.eltenix.core.data.metrics.Metric;

public class EmptyMetricA extends Metric {

    public EmptyMetricA() {
        super("", "");
    }

}
