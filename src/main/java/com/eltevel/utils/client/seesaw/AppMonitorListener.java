/*
 * Callback ordered by compareTo, receiving AppMonitor's read-only map of throttled keys.
 */
package com.eltevel.utils.client.seesaw;

import java.util.Map;

public interface AppMonitorListener extends Comparable<Object> {

    void process(Map<String,DegradationInfo> stopQueue) throws Exception;

    String whoAmI();
    
}
