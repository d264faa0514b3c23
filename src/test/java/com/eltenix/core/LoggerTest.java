package com.eltenix.core;

import com.eltenix.UnityTestBase;
import com.eltenix.core.utils.Logger;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The switch for every message under the tag ElteNix. */
public class LoggerTest extends UnityTestBase {

    @Test
    public void switchSilencesAndRestoresLogging() {
        try {
            Logger.setLogEnabled(false);
            Logger.d("d");
            Logger.e("e %s", "x");
            Logger.r("r");
            assertTrue(ShadowLog.getLogsForTag("ElteNix").isEmpty());
        } finally {
            Logger.setLogEnabled(true);
        }
        Logger.e("shown %d", 1);
        assertEquals("shown 1", ShadowLog.getLogsForTag("ElteNix").get(0).msg);
    }
}
