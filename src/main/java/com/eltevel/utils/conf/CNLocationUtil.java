/*
 * Keeps a sorted map from numeric area code to area name, loaded from an HTTP properties file of
 * code=name lines and reloaded every 360 seconds by a single-thread scheduler that the static
 * initializer starts. getAreaName looks up one code. getNextAreasByCode picks the child level from
 * the code's trailing zeros, and findAreaData scans a key range of the sorted map for that level.
 * reload swaps in a whole new map, so each read uses one complete map.
 */
package com.eltevel.utils.conf;

import com.eltevel.utils.client.HTTPLongClient;
import com.eltevel.utils.lang.TudouUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 中国地区代码
 */
public class CNLocationUtil
{
    private static final Logger         logger       = Logger.getLogger(CNLocationUtil.class);
    private static final String         URL_TEST     = "http://conftest.corp.example/common/areacode.properties";
    private static final String         URL_WWW      = "http://conf.dc.example/common/areacode.properties";
    /**
     * Replaced as a whole by reload(). It stays empty until a load yields at least one entry.
     */
    private static volatile TreeMap<Integer, String>    locationMap  = new TreeMap<Integer, String>();

    /**
     * 区域对象
     */
    public static class Area
    {
        /**
         * Plain holder for one lookup result; toString gives e.g. "220100:name".
         */
        public int    areacode;
        public String name;

        @Override
        public String toString()
        {
            return areacode + ":" + name;
        }
    }

    static
    {
        // The first load runs during class initialization, so a successful fetch fills the map
        // before any lookup can run; later loads start after a 360-second delay.
        reload();
        ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);
        executorService.scheduleAtFixedRate(new Runnable()
        {
            @Override
            public void run()
            {
                reload();
            }
        }, 360, 360, TimeUnit.SECONDS);
    }

    /**
     * 查询子区域列表项
     * 
     * @param startCode
     * @param level 区域等级 0：省份、1：城市、2：地区
     * @param range
     * @param areas
     */
    private static void findAreaData(int startCode, int level, int range, List<Area> areas)
    {
        // subMap is half-open: for startCode 220000 and range 9999 it covers keys 220000 through
        // 229998.
        SortedMap<Integer, String> subMap = locationMap.subMap(startCode, startCode + range);
        Set<Map.Entry<Integer, String>> eSet = subMap.entrySet();

        for (Map.Entry<Integer, String> e : eSet)
        {
            // The parent code itself and entries with no name are not listed as children.
            if (e.getValue() == null || e.getKey() == startCode)
            {
                continue;
            }

            if (level == 0)
            {
                // Level 0 keeps only codes that are multiples of 10000, e.g. 220000 when the whole
                // map is scanned.
                if (e.getKey() % (10000) == 0)
                {
                    Area a = new Area();
                    a.name = e.getValue();
                    a.areacode = e.getKey();
                    areas.add(a);
                }
            }
            else if (level == 1)
            {
                // Level 1 keeps multiples of 100 within the parent's range, e.g. 220100 under
                // 220000.
                if (e.getKey() % (100) == 0)
                {
                    Area a = new Area();
                    a.name = e.getValue();
                    a.areacode = e.getKey();
                    areas.add(a);
                }
            }
            else if (level == 2)
            {
                // Level 2 keeps every code in the range: for 220100 with range 99, the codes
                // 220101 through 220198.
                Area a = new Area();
                a.name = e.getValue();
                a.areacode = e.getKey();
                areas.add(a);
            }
        }
    }

    /**
     * 获取区域名称
     * 
     * @param areacode
     * @return 区域名称
     */
    public static String getAreaName(int areacode)
    {
        // Returns null for an unknown code and for any code while no load has yet succeeded.
        return locationMap.get(areacode);
    }

    /**
     * 根据区域代码，查询下级区域列表
     * 
     * @param areacode 区域代码
     * @return 下级区域对象列表
     */
    public static List<Area> getNextAreasByCode(int areacode)
    {

        List<Area> areas = new LinkedList<Area>();

        int level = 0;
        int range = 0;

        // Example: 0 gives level 0 over [0, 999999); 220000 gives level 1 over [220000, 229999);
        // 220100 gives level 2 over [220100, 220199).
        if (areacode == 0)
        {
            level = 0;
            range = 999999;
        }
        else if (areacode % (10000) == 0)
        {
            level = 1;
            range = 9999;
        }
        else if (areacode % (100) == 0)
        {
            level = 2;
            range = 99;
        }
        else
        {
            // A code that is not a multiple of 100, e.g. 220183, gets an empty list without any
            // map lookup.
            return areas;
        }

        findAreaData(areacode, level, range, areas);

        return areas;
    }

    public static void main(String[] args)
    {
        List<Area> areas = CNLocationUtil.getNextAreasByCode(0);
        for (Area c : areas)
        {
            System.out.println(c.toString());
        }
        areas = CNLocationUtil.getNextAreasByCode(220000);
        for (Area c : areas)
        {
            System.out.println(c.toString());
        }
        areas = CNLocationUtil.getNextAreasByCode(220100);
        for (Area c : areas)
        {
            System.out.println(c.toString());
        }

        areas = CNLocationUtil.getNextAreasByCode(220183);
        for (Area c : areas)
        {
            System.out.println(c.toString());
        }
        System.out.println("=======" + CNLocationUtil.getAreaName(220183));
    }

    private static void reload()
    {
        TreeMap<Integer, String> tempMap = new TreeMap<Integer, String>();
        String url = URL_WWW;
        if (TudouUtil.isTestEnv())
        {
            url = URL_TEST;
        }
        // The system property areacode.url, if set, overrides the URL chosen by the
        // test-environment check.
        url = System.getProperty("areacode.url", url);
        try
        {
            String content = HTTPLongClient.getUrlContent(url, true, "utf-8");
            String[] lines = content.split("\n");
            for (String line : lines)
            {
                if (StringUtils.isEmpty(line))
                {
                    continue;
                }
                // trim() also strips a trailing carriage return from CRLF lines; a line that is
                // blank after trimming, or one with no '=' or more than one '=', splits into a
                // different number of parts and is skipped.
                String[] parts = line.trim().split("=");
                if (parts.length == 2)
                {
                    // A non-numeric code throws NumberFormatException, which ends this reload and
                    // keeps the previous map.
                    Integer code = Integer.valueOf(parts[0].trim());
                    String name = parts[1].trim();
                    tempMap.put(code, name);
                }
            }
            // An empty or fully unparsable response keeps the previous map.
            if (tempMap.size() > 0)
            {
                locationMap = tempMap;
            }
        }
        catch (Throwable th)
        {
            // The Throwable is caught here rather than escaping run(), so one failed reload does
            // not stop the scheduled reloads.
            logger.error("", th);
        }
    }
}
