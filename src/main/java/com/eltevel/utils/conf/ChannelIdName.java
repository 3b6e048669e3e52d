/*
 * Holds channel records (id, name, domain, keywords) parsed from an HTTP properties file decoded
 * as GBK, kept in a static map keyed by id. The map is built during class initialization and
 * rebuilt every 60 seconds by a single-thread scheduler. reload groups keys by the number before
 * the first underscore, so keys 12, 12_domain and 12_keywords fill one record. The static lookups
 * read the current map reference, which reload replaces as a whole.
 */
package com.eltevel.utils.conf;

import com.eltevel.utils.lang.BaseObject;
import com.eltevel.utils.lang.StrUtils;
import com.eltevel.utils.lang.TudouUtil;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ChannelIdName extends BaseObject<ChannelIdName>
{

    private static final long           serialVersionUID = 4565306838770084481L;
    private static final String         urlTest          = "http://conftest.corp.example/cmssrv/channel_id_name.properties";
    private static final String         urlWww           = "http://conf.dc.example/cmssrv/channel_id_name.properties";
    private static final String         urlWwwTest       = "http://conftest.dc.example/cmssrc/channel_id_name.properties";
    private static final Logger         log              = Logger.getLogger(ChannelIdName.class);
    /**
     * Resolved once at class initialization: the channel.url system property if set, otherwise the
     * test or production URL, so a later change to the property has no effect.
     */
    private static final String         urlChannelIdName = System.getProperty("channel.url", TudouUtil.isTestEnv() ? urlTest : urlWww);
    /**
     * The initial map is empty, so lookups return null until a reload succeeds.
     */
    private static volatile Map<Integer, ChannelIdName> map              = new HashMap<Integer, ChannelIdName>(100);                                                                        // 频道信息表，默认100项

    /**
     * Static initializers run in textual order, so this block must stay after the fields that
     * reload() uses, such as log, urlChannelIdName and map.
     */
    static
    {
        reload();
        ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);
        executorService.scheduleAtFixedRate(new Runnable()
        {
            @Override
            public void run()
            {
                reload();
            }
        }, 60, 60, TimeUnit.SECONDS);
    }

    /********************************* 一下为普通成员变量 ************************************/
    /* 频道名字 */
    private String                      name = "";

    /* 频道域名(程序调用) */
    private String                      domain = "";

    /* 频道关键字 */
    private String                      keywords = "";

    /* 频道ID */
    private int                         id;

    public ChannelIdName()
    {
    }

    public ChannelIdName(int id)
    {
        this.id = id;
    }

    /**
     * Returns the current map itself; a caller holding it keeps the old map after the next reload
     * replaces the reference.
     */
    public static Map<Integer, ChannelIdName> getAllChannelIdNameMap()
    {
        return map;
    }

    public static String getDomainById(int channelId)
    {
        // Returns null for an unknown id; a known channel with no _domain key gives the empty
        // string.
        ChannelIdName channel = map.get(channelId);
        return channel == null ? null : channel.getDomain();
    }

    public static String getKeywordsById(int channelId)
    {
        ChannelIdName channel = map.get(channelId);
        return channel == null ?  null : channel.getKeywords();
    }

    public static String getNameById(int channelId)
    {
        ChannelIdName channel = map.get(channelId);
        return channel == null ? null : channel.getName() ;
    }

    public static void main(String[] args)
    {
        for (Entry<Integer, ChannelIdName> entry : getAllChannelIdNameMap().entrySet())
        {
            System.out.println(entry.getKey() + "," + entry.getValue());
        }
    }

    private static void reload()
    {
        log.info("ChannelIdName reload begin:" + urlChannelIdName);
        HttpURLConnection conn = null;
        try
        {
            URL url = new URL(urlChannelIdName);
            conn = (HttpURLConnection) url.openConnection();
            conn.addRequestProperty("host", url.getHost());
            conn.addRequestProperty("referer", url.getHost());
            conn.setDoInput(true);

            // Both timeouts are one second, so a slow server fails this reload instead of blocking
            // the scheduler thread for long.
            conn.setReadTimeout(1000);
            conn.setConnectTimeout(1000);

            Properties properties = new Properties();
            // Properties read from a Reader take their characters from the GBK decoding, so
            // non-ASCII names and keywords are loaded as-is.
            properties.load(new InputStreamReader(conn.getInputStream(), "GBK"));

            Map<Integer, ChannelIdName> newMap = new HashMap<Integer, ChannelIdName>(properties.size());

            ChannelIdName channel = null;
            for (Entry<Object, Object> entry : properties.entrySet())
            {
                String value = (String) entry.getValue();
                // Entries whose value ends with 废弃 are skipped and add nothing to the channel's
                // record.
                if(value.endsWith("废弃"))
                {
                    continue;
                }
                
                String key = (String) entry.getKey();
                
                int splitIndex = key.indexOf('_');
                // Example: "12_domain" gives id 12, and "12" with no underscore gives 12 as well;
                // a non-numeric prefix throws NumberFormatException, which aborts the whole
                // reload.
                int id =Integer.parseInt( splitIndex == -1 ? key:key.substring(0, splitIndex) ); 
              
                // Several keys for the same id update one shared record, whatever order Properties
                // returns them in.
                channel = newMap.get(id);
                if (channel == null)
                {
                    channel = new ChannelIdName(id);
                    newMap.put(id, channel);
                }

                if (key.endsWith("_domain"))
                {
                    channel.setDomain(value);
                }
                else if (key.endsWith("_keywords"))
                {
                    channel.setKeywords(value);
                }
                else
                {
                    // Any key without the _domain or _keywords suffix sets the name, including
                    // keys with other suffixes.
                    channel.setName(value);
                }
            }
            // Published only after every entry is parsed. On an IOException or a key whose prefix is
            // not a number the old map stays.
            map = newMap;
        }
        catch (Exception e)
        {
            // Failures are logged at info level only, and the previous map stays in use.
            log.info(StrUtils.ex2Str(e));
        }
        finally
        {
            if (conn != null)
            {
                // The connection is released whether or not parsing succeeded.
                conn.disconnect();
            }
        }
        log.info("ChannelIdName reload suucess!");
    }

    public String getDomain()
    {
        return domain;
    }

    public int getId()
    {
        return id;
    }

    public String getKeywords()
    {
        return keywords;
    }

    public String getName()
    {
        return name;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public void setKeywords(String keywords)
    {
        this.keywords = keywords;
    }

    public void setName(String name)
    {
        this.name = name;
    }

}
