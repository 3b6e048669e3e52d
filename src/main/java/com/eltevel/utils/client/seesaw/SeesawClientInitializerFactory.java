/*
 * Builds a client that loads a service's alive servers from ZooKeeper, keeps them current through
 * watches, and picks URLs with a load-balancing strategy. init loads the servers, arms the
 * watches, creates an ephemeral client node and registers the client with the shared AppMonitor,
 * using the socket timeout as the slowness threshold. getAccessUrl skips URLs that the monitor is
 * holding back. After each monitor check, the client writes the map of throttled URLs to its own
 * node.
 */
package com.eltevel.utils.client.seesaw;

import com.eltevel.utils.client.seesaw.entity.ServerInfo;
import com.eltevel.utils.client.seesaw.entity.ZkData;
import com.eltevel.utils.client.seesaw.lbstrategy.LBStrategy;
import com.eltevel.utils.client.seesaw.lbstrategy.RoundRobinStrategy;
import com.eltevel.utils.json.JsonTool;

import java.net.InetAddress;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

public final class SeesawClientInitializerFactory{

    /**
     * init runs before the client is returned, so this throws if ZooKeeper lists no alive servers.
     */
    public static SeesawClientInitializer newSeesawClientInitializer(String appService, int sotimeoutMillis) throws Exception {
        SeesawClientInitializerImpl initializerImpl = new SeesawClientInitializerImpl(appService,sotimeoutMillis);
        initializerImpl.init();
        return initializerImpl;
    }

    private static final class SeesawClientInitializerImpl implements SeesawClientInitializer,AppMonitorListener {

        private static final Logger logger = Logger.getLogger(SeesawClientInitializerFactory.class);

        /**
         * Replaced as a whole on each reload, never changed in place, so the strategy keeps its
         * old list until setServers passes the new one.
         */
        private List<ServerInfo> availableServers = new LinkedList<ServerInfo>();

        private String serviceName = null;

        private String serverPath = null;

        private String clientPath = null;

        private LBStrategy stragegy = null;

        /**
         * Stays "" until init; whoAmI returns it, and regListener rejects a blank value, so it
         * must be set before registration.
         */
        private String clientKey = "";

        private AppMonitor appMonitor = null;

        /**
         * Passed to AppMonitor as the slowness threshold in ms.
         */
        private long soTimeout = 1000L;

        /**
         * One watcher for every watch: ZooKeeper keeps a watcher once per path, so a watch not yet
         * fired is not doubled when the watches are set again.
         */
        private final ServerWatcher serverWatcher = new ServerWatcher();

        /**
         * For the service "order", the paths are "/seesaw/order/server" and
         * "/seesaw/order/client".
         */
        public SeesawClientInitializerImpl(String serviceName,int sotimeout) {
            if (StringUtils.isBlank(serviceName)) {
                throw new NullPointerException("Service is null!");
            }
            this.serviceName = serviceName;

            this.soTimeout = sotimeout;
            
            this.serverPath = "/seesaw/" + this.serviceName + "/server";
            this.clientPath = "/seesaw/" + this.serviceName + "/client";
        }

        /**
         * Retries through the strategy while the monitor refuses the URL, with round running from
         * 0 to 10, so there are at most 11 getUrl calls before it gives up with null. Each
         * canGoing call also advances that URL's counter, so asking again can give a different
         * answer.
         */
        private String getAccessUrl(int round) {

            if (stragegy == null) {
                setLBStrategy(new RoundRobinStrategy());
            }

            String accessUrl = stragegy.getUrl();

            if (!appMonitor.canGoing(accessUrl)) {
                if (round >= 10) {
                    return null;
                }
                return getAccessUrl(round + 1);
            }

            return accessUrl;
        }

        /**
         * ZooKeeper watches fire once, so they are set again after each event: the child watch
         * catches servers joining or leaving, and a data watch on each known server catches its
         * status changes.
         */
        private void setWatchers() {
            ZkOpUtils.setChildWatch(serverPath, serverWatcher);
            for (ServerInfo si : availableServers) {
                ZkOpUtils.setWatch(serverPath + "/" + si.getPath(), serverWatcher);
            }

        }

        @Override
        public int compareTo(Object o) {
            // AppMonitor's listener set uses this order, so two clients with the same key count as
            // one.
            return whoAmI().compareTo(((AppMonitorListener) o).whoAmI());
        }

        @Override
        public String getAccessUrl() {
            String accessUrl = null;

            try {

                accessUrl = getAccessUrl(0);

            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                accessUrl = null;
            }

            return accessUrl;
        }

        @Override
        public List<ServerInfo> getAvailableServers(boolean refresh) throws Exception {
            // Without refresh, returns the cached list and does not touch ZooKeeper.
            if (!refresh) {
                return availableServers;
            }
            List<ServerInfo> aliveServers = new LinkedList<ServerInfo>();

            List<String> servers = ZkOpUtils.getChildern(serverPath);
            if (servers == null || servers.isEmpty()) {
                throw new Exception("Failed to load ServerList,from zk!");
            }

            for (String node : servers) {
                ServerInfo serverInfo = new ServerInfo();

                ZkData zkData = ZkOpUtils.getData(serverPath + "/" + node);

                serverInfo.map2Obj(JsonTool.readValue2Map(zkData.getData(), String.class, String.class));

                serverInfo.setVersion(zkData.getStat().getVersion());

                // Status "0" (ServerStatusEnum.OK) or "ok", in any case, marks a server as alive;
                // all others are left out.
                if (StringUtils.equalsIgnoreCase(serverInfo.getStatus(), ServerStatusEnum.OK.getStatus())
                        || StringUtils.equalsIgnoreCase(serverInfo.getStatus(), "ok")) {
                    aliveServers.add(serverInfo);
                }
            }

            logger.info("Force to load available servers["+aliveServers.size()+"]........");
            
            // Throwing here keeps the previous list, so a read that finds no alive servers does
            // not empty it.
            if (aliveServers.isEmpty()) {
                throw new Exception("Failed to load ServerList, no alive Servers!");
            } else {
                availableServers = aliveServers;
            }
            return availableServers;
        }

        @Override
        public void init() throws Exception {

            // Servers load first, because setWatchers needs their paths.
            getAvailableServers(true);

            setWatchers();

            clientKey = InetAddress.getLocalHost().getHostAddress() + "_" + System.currentTimeMillis();

            LinkedList<String> lst = new LinkedList<String>();
            // An ephemeral node, holding an empty JSON list until the first listener write;
            // ZooKeeper removes it when the session ends.
            ZkOpUtils.createNodeEPH(clientPath+"/"+clientKey, JsonTool.writeValueAsString(lst).getBytes());
            
            // The instance is shared, so each client's init overwrites the threshold, and the last
            // client initialized sets it for all.
            appMonitor = AppMonitor.getInstance(this.soTimeout);
            appMonitor.set阀值毫秒(this.soTimeout);
            appMonitor.regListener(this);
        }

        @Override
        public void process(Map<String, DegradationInfo> stopQueue) throws Exception {
            // A version of -1 tells ZooKeeper to update regardless of the node's current version.
            ZkOpUtils.updateNode(clientPath+"/"+clientKey, JsonTool.writeValueAsString(stopQueue).getBytes(), -1);
        }

        @Override
        public void recordAccessTime(String url, long time) {
            // Samples reported before init are dropped.
            if (appMonitor != null) {
                appMonitor.add4time(url, time);
            }
        }

        @Override
        public void setLBStrategy(LBStrategy stragegy) {
            this.stragegy = stragegy;
            // The strategy gets the current list; later reloads hand it the new list through the
            // watcher.
            this.stragegy.setServers(availableServers);
        }

        @Override
        public String whoAmI() {
            return clientKey;
        }

        private final class ServerWatcher implements Watcher {
            @Override
            public void process(WatchedEvent watchedEvent) {

                // None events report connection state rather than node changes and do not use up a
                // watch, so there is nothing to reload or set again.
                if (watchedEvent.getType() == Event.EventType.None) {
                    return;
                }

                try {

                    getAvailableServers(true);

                    if (stragegy != null) {
                        stragegy.setServers(availableServers);
                    }

                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                } finally {
                    // In finally, so the watches are set again even when the reload fails.
                    setWatchers();
                }

            }
        }
    }
}
