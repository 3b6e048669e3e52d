package com.eltevel.utils.client.seesaw.lbstrategy;

import com.eltevel.utils.client.seesaw.entity.ServerInfo;

import java.util.List;

/**
 * 负载均衡策略接口
 */
public interface LBStrategy {
    /**
     * 根据servers选择一个服务URL
     * @return
     */
    public String getUrl();

    /**
     * 设置servers
     * @param servers
     */
    public void setServers(List<ServerInfo> servers);

}
