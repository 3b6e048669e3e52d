/*
 * Client contract: choose a server URL from the service's alive servers, reload that list, and
 * report per-URL response times.
 */
package com.eltevel.utils.client.seesaw;

import com.eltevel.utils.client.seesaw.entity.ServerInfo;
import com.eltevel.utils.client.seesaw.lbstrategy.LBStrategy;

import java.util.List;

public interface SeesawClientInitializer {

    String getAccessUrl();

    List<ServerInfo> getAvailableServers(boolean refresh) throws Exception;

    void init() throws Exception;

    void recordAccessTime(String url, long time);

    void setLBStrategy(LBStrategy strategy);

}
