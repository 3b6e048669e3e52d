/*
 * Turns a server list into one URL per server and hands the URLs out in a fixed repeating order.
 * getUrl returns null until setServers has been called. Each call to setServers builds a new
 * rotation that starts again from the first server.
 */
package com.eltevel.utils.client.seesaw.lbstrategy;

import com.eltevel.utils.client.seesaw.entity.ServerInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 轮询负载均衡策略
 */
public class RoundRobinStrategy implements LBStrategy{
	/**
	 * Per instance: each service's initializer keeps its own rotation.
	 */
	private RoundRobin urls = null;
	private Iterator<String> it = null;
	
	/**
	 * Three servers whose ip, port and context are all "0", "1" and "2", so the 1000 printed URLs
	 * repeat in the order 0, 1, 2.
	 */
	public static void main(String[] args) {
		LBStrategy strategy = new RoundRobinStrategy();
		
		List<ServerInfo> list = new ArrayList<ServerInfo>();
		for (int i=0; i<3; i++) {
			ServerInfo info = new ServerInfo();
			info.setIp(i+"");
			info.setPort(i+"");
			info.setContext(i+"");
			list.add(info);
		}
		
		strategy.setServers(list);
		int i=0;
		while(i++ < 1000) {
			System.out.println(strategy.getUrl());
		}
	}


	@Override
	public String getUrl() {
		if (urls != null && it != null) {
			return it.next();
		}
		return null;
	}

	@Override
	public void setServers(List<ServerInfo> servers) {
		urls = new RoundRobin(servers);
		it = urls.iterator();
	}
	
	
    private static class RoundRobin implements Iterable<String> {
        private final ArrayList<String> coll = new ArrayList<String>();

        public RoundRobin(List<ServerInfo> servers) {
            for (ServerInfo s : servers) {
                coll.add("http://" + s.getIp() + ":" + s.getPort() + "/" + s.getContext() + "/");
            }
            System.out.println(coll);
        }

        @Override
        public Iterator<String> iterator() {
            return new Iterator<String>() {
                private int index = 0;

                public boolean hasNext() {
                    // The cycle has no end, so next can be called any number of times.
                    return true;
                }

                public String next() {
                    // The index is wrapped before each read, so after the last URL the next one is
                    // the first again. An empty server list makes this modulo throw
                    // ArithmeticException.
                    index %= coll.size();
                    final String url = coll.get(index);
                    index++;
                    return url;
                }

                public void remove() {
                    throw new IllegalArgumentException("remove not allowd");
                }
            };
        }

    }

}
