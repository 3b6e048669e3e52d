/*
 * Per-key throttle state kept in AppMonitor's stopQueue: the current level, the cooldown start in
 * epoch milliseconds, and the number of downgrades. canAdjust turns false once the state is pinned
 * at the lowest level.
 */
package com.eltevel.utils.client.seesaw;

import java.io.Serializable;

class DegradationInfo implements Serializable {

    private static final long serialVersionUID = 1116902363791222102L;

    private AppMonitor.DegradationLevel level;

    private int adjustTimes = 0;

    private boolean canAdjust = true;

    private long stopStartTime;

    public DegradationInfo(AppMonitor.DegradationLevel level, long stopStartTime) {
        this.level = level;
        this.stopStartTime = stopStartTime;
    }

    public int getAdjustTimes() {
        return adjustTimes;
    }

    public AppMonitor.DegradationLevel getLevel() {
        return level;
    }

    public long getStopStartTime() {
        return stopStartTime;
    }

    public void incAdjustTimes() {
        adjustTimes++;
    }

    public boolean isCanAdjust() {
        return canAdjust;
    }

    public void setAdjustTimes(int adjustTimes) {
        this.adjustTimes = adjustTimes;
    }

    public void setCanAdjust(boolean canAdjust) {
        this.canAdjust = canAdjust;
    }

    public void setLevel(AppMonitor.DegradationLevel level) {
        this.level = level;
    }

    public void setStopStartTime(long stopStartTime) {
        this.stopStartTime = stopStartTime;
    }

    /**
     * Example from Percent50Flow: the first call gives Percent10Flow (count 1) and the second
     * gives Percent0Flow (count 2). The third stays at Percent0Flow, reaches count 3 and pins the
     * level, after which neither downgrades nor upgrades change it.
     */
    public void toDownLevel() {
        
        if(canAdjust) {
            level = level.downLevel();
            incAdjustTimes();
            
            if(adjustTimes >= 3) {
                toLowestLevel();
            }
        }
    }

    public void toLowestLevel() {
        level = AppMonitor.DegradationLevel.Percent0Flow;
        canAdjust = false;
    }

    @Override
    public String toString() {
        return "DI[level=" + level + ", adjustTimes=" + adjustTimes + ", canAdjust=" + canAdjust + "]";
    }

    /**
     * Upgrades do not lower adjustTimes, so downgrades count toward pinning across up and down
     * moves.
     */
    public void toUpLevel() {
        if(canAdjust){
            level = level.upLevel();
        }
    }
    
    

}
