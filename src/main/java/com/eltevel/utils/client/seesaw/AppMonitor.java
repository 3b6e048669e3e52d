/*
 * Tracks response times per key (a URL, in the client) and throttles keys whose average is too
 * slow. Callers report samples through add4time and ask canGoing before each call. A single daemon
 * scheduler runs check every 15 seconds after a 60 second delay: it swaps out the sample map,
 * averages each key, and moves slow keys into stopQueue or up and down its levels. A key leaves
 * stopQueue once its cooldown has run out, and canGoing then admits it again. After each check,
 * registered listeners get a read-only view of stopQueue on a separate daemon thread; all maps are
 * static and shared by the one instance and its callers.
 */
package com.eltevel.utils.client.seesaw;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AppMonitor {

    /**
     * 1 * 60 * 2 * 1000 = 120000 ms, so a key stays throttled for two minutes after its last
     * downgrade; release is only checked every 15 seconds, so it can come up to one period late.
     */
    private static final long 冷却时间 = 1 * 60 * 2 * 1000L;
    private static final Logger logger = Logger.getLogger("AppMonitor");

    /**
     * Volatile because check replaces the whole map each cycle while request threads keep reading
     * it in add4time.
     */
    private static volatile Map<String, List<Long>> timeQueue = new ConcurrentHashMap<String, List<Long>>();

    /**
     * Keys now throttled, with their level and cooldown start; check adds and removes a key here
     * together with its calMap counter.
     */
    private static final Map<String, DegradationInfo> stopQueue = new ConcurrentHashMap<String, DegradationInfo>();

    /**
     * Per-key call counter read by canGoing; every level change puts a fresh counter, so each
     * level starts its ten-call cycle at round 1.
     */
    private static final Map<String, AtomicInteger> calMap = new ConcurrentHashMap<String, AtomicInteger>();

    private static ScheduledExecutorService job = null;

    private static ExecutorService listenerJob = null;

    private static Set<AppMonitorListener> appMonitorListeners = new ConcurrentSkipListSet<AppMonitorListener>();

    /**
     * Average latency in ms at or above which a key is degraded; 1000 until set阀值毫秒 changes it.
     */
    private long 阀值毫秒 = 1000;

    private AppMonitor() {
        init();
    }

    /**
     * Example: samples 800, 1500 and 1300 give sum 3600 and avg 1200, which is at least 1000, so a
     * new key goes to Percent50Flow and an already throttled key drops a level and restarts its
     * cooldown. A throttled key averaging below the threshold is raised a level. Keys with no
     * samples this cycle only face the cooldown pass.
     */
    private void check() {

        Map<String, List<Long>> bakQueue = timeQueue;

        // New samples go into a fresh map, so each cycle averages only what came in since the last
        // one.
        timeQueue = new ConcurrentHashMap<String, List<Long>>();

        logger.info("AM_Degradation===================");

        for (Map.Entry<String, List<Long>> item : bakQueue.entrySet()) {
            long sum = 0;
            long avg;
            // A caller that read timeQueue before the swap may still append; the list's lock
            // holds it off while the samples are summed.
            synchronized (item.getValue()) {
                for (Long i : item.getValue()) {
                    sum += i;
                }
                // Never divides by zero: add4time puts a list only together with its first sample.
                avg = sum / item.getValue().size();
            }
            logger.info("AM_Degradation-[" + item.getKey() + "]:avg:[" + avg + "]:times:[" + item.getValue().size()
                    + "]");

            if (avg >= 阀值毫秒) {

                if (stopQueue.containsKey(item.getKey())) {
                    toDownLevel(item.getKey());
                    logger.info("[SHIT]>>>AM_Degradation-[" + item.getKey() + "]["
                            + String.valueOf(stopQueue.get(item.getKey())) + "],is closed and downLevel!......");
                } else {
                    firstToDegrate(item.getKey());
                    logger.info("[SHIT]>>>AM_Degradation-[" + item.getKey() + "], is closed!......");
                }
            } else {

                if (stopQueue.containsKey(item.getKey())) {
                    toUpLevel(item.getKey());
                    logger.info("[SHIT]>>>AM_Degradation-[" + item.getKey() + "]["
                            + String.valueOf(stopQueue.get(item.getKey())) + "],is closed and upLevel!......");
                }
            }
        }

        // The cooldown pass runs after the level changes, so a key degraded in this cycle has a
        // fresh start time and is not released now; removing entries while iterating a
        // ConcurrentHashMap is allowed.
        long now = System.currentTimeMillis();

        for (Map.Entry<String, DegradationInfo> entry : stopQueue.entrySet()) {
            logger.info("[SHIT]>>>AM_Degradation-[" + entry.getKey() + "] is closed,[" + entry.getValue() + "] ["
                    + getItemTotalTime(冷却时间 - (now - entry.getValue().getStopStartTime())) + "] to go!.....");
            if (now - entry.getValue().getStopStartTime() >= 冷却时间) {
                release(entry.getKey());
                logger.info("[YEP~]>>>AM_Degradation-[" + entry.getKey() + "] is released!....");
            }
        }

    }

    /**
     * A newly slow key starts at Percent50Flow, with its cooldown starting now and its counter at
     * 0.
     */
    private void firstToDegrate(String key) {

        stopQueue.put(key, new DegradationInfo(DegradationLevel.Percent50Flow, System.currentTimeMillis()));

        calMap.put(key, new AtomicInteger(0));

    }

    /**
     * Returns the shared instance, built on first use; the threshold is set separately through
     * set阀值毫秒.
     */
    public static AppMonitor getInstance(long 阀值毫秒) {
        return SingletonHolder.instance;
    }

    /**
     * Formats a span of milliseconds, dropping the leftover ms, as h:mm:ss from one hour up,
     * otherwise mm:ss. Example: 125000 ms is 125 s, so m=2 and s=5 give "02:05"; 3725000 ms gives
     * "1:02:05".
     */
    private static String getItemTotalTime(long diff) {
        String val;
        diff = diff / 1000;
        if (diff >= 3600) {
            long h = diff / 3600;
            long m = (diff - h * 3600) / 60;
            long s = diff - h * 3600 - m * 60;

            val = h + ":" + (m > 9 ? m : ("0" + m)) + ":" + (s > 9 ? s : ("0" + s));
        } else if (diff >= 60 && diff < 3600) {
            long m = diff / 60;
            long s = diff - m * 60;

            val = (m > 9 ? m : ("0" + m)) + ":" + (s > 9 ? s : ("0" + s));
        } else {
            val = "00:" + (diff > 9 ? diff : ("0" + diff));
        }

        return val;
    }

    /**
     * A read-only view over the live map, so a listener holding it also sees later changes.
     */
    public static Map<String, DegradationInfo> getStopQueue() {
        return Collections.unmodifiableMap(stopQueue);
    }

    /**
     * An exception from one listener is logged, and the remaining listeners still run.
     */
    private void notifyListeners() {
        for (AppMonitorListener listener : appMonitorListeners) {
            try {
                listener.process(getStopQueue());
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Once removed, canGoing finds no entry and lets every call for the key through.
     */
    private void release(String key) {
        stopQueue.remove(key);
        calMap.remove(key);
    }

    /**
     * DegradationInfo may pin the key to Percent0Flow on its third downgrade; resetting
     * stopStartTime gives the key another full two minutes from now.
     */
    private void toDownLevel(String key) {
        stopQueue.get(key).toDownLevel();
        stopQueue.get(key).setStopStartTime(System.currentTimeMillis());
        calMap.put(key, new AtomicInteger(0));
    }

    /**
     * Raising the level leaves stopStartTime alone, so the running cooldown is not extended.
     */
    private void toUpLevel(String key) {
        stopQueue.get(key).toUpLevel();
        calMap.put(key, new AtomicInteger(0));
    }

    /**
     * ConcurrentHashMap rejects null keys, so a null key is dropped here instead of throwing. The
     * lists are synchronized and put only if absent, as request threads report concurrently.
     */
    public void add4time(String key, long time) {
        if (key == null) {
            return;
        }
        List<Long> items = timeQueue.get(key);
        if (items == null) {
            items = Collections.synchronizedList(new LinkedList<Long>());
            items.add(time);
            items = timeQueue.putIfAbsent(key, items);
        }
        // null when the new list was put; otherwise the list found or put by another thread
        if (items != null) {
            items.add(time);
        }

    }

    /**
     * Unthrottled keys always pass. For a throttled key the counter yields rounds 1 to 10, going
     * back to 0 after round 10, and the level's canGo picks which rounds pass; Percent50Flow
     * admits rounds 2, 4, 6, 8 and 10, so 5 of every 10 calls. All threads share one counter per
     * key, so the ratio holds across callers.
     */
    public boolean canGoing(String url) {
        boolean can = true;

        try {
            DegradationInfo status = stopQueue.get(url);

            if (status == null) {
                return true;
            }

            // If check releases the key between these two lookups, cal is null and the catch below
            // lets the call through.
            AtomicInteger cal = calMap.get(url);
            cal.incrementAndGet();

            can = status.getLevel().canGo(cal.get());
            if (cal.get() >= 10) {
                cal.set(0);
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            if (calMap.get(url) != null) {
                calMap.get(url).set(0);
            }
            return true;
        }

        return can;
    }

    /**
     * Remaining cooldown for a throttled key, formatted by getItemTotalTime; keys that are not
     * throttled give "00:00".
     */
    public String getRemainTime(String url) {

        long now = System.currentTimeMillis();

        DegradationInfo status = stopQueue.get(url);

        if (status == null) {
            return "00:00";
        }

        Long stoptime = status.getStopStartTime();

        if (stoptime == null || stoptime < 1000) {
            return "00:00";
        } else {
            return getItemTotalTime(冷却时间 - (now - status.getStopStartTime()));
        }

    }

    public long get阀值毫秒() {
        return 阀值毫秒;
    }

    /**
     * Runs from the constructor; the null checks keep each executor from being created more than
     * once.
     */
    public void init() {

        // Daemon threads, so the monitor does not keep the JVM alive.
        ThreadFactory daemons = r -> {
            Thread t = new Thread(r, "AppMonitor");
            t.setDaemon(true);
            return t;
        };
        if (listenerJob == null) {
            listenerJob = Executors.newSingleThreadExecutor(daemons);
        }

        if (job == null) {
            job = Executors.newScheduledThreadPool(1, daemons);

            // A task run by scheduleAtFixedRate gets no further runs once it throws, so every
            // exception is caught inside run.
            job.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    try {
                        check();
                        if (appMonitorListeners != null && !appMonitorListeners.isEmpty()) {
                            // Listeners run on their own thread so that slow listener work, such
                            // as the client's ZooKeeper write, does not hold up the next check.
                            listenerJob.execute(new Runnable() {
                                public void run() {
                                    notifyListeners();
                                }
                            });
                        }

                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            }, 60, 15, TimeUnit.SECONDS);
            logger.info("AM_Degradation start...........................===================");
        }

    }

    /**
     * The skip-list set orders and deduplicates by compareTo, so a listener that compares equal to
     * one already registered is rejected with an exception.
     */
    public void regListener(AppMonitorListener appMonitorListener) throws Exception {
        if (appMonitorListener == null || StringUtils.isBlank(appMonitorListener.whoAmI()))
            throw new NullPointerException();
        if (!appMonitorListeners.add(appMonitorListener)) {
            throw new Exception("appMonitorListener is already exists!");
        }
    }

    public void set阀值毫秒(long 阀值毫秒) {
        this.阀值毫秒 = 阀值毫秒;
    }

    /**
     * The JVM initializes this holder class on the first getInstance call, so the instance and its
     * scheduler are created once, lazily.
     */
    private static class SingletonHolder {
        private static AppMonitor instance = new AppMonitor();
    }

    /**
     * Throttle levels; each maps a round from 1 to 10 to pass or refuse and names its neighbours.
     * Upgrades go 0p, 10p, 50p, 70p, 90p and stay at 90p; downgrades from 90p, 70p or 50p go to
     * 10p, and from 10p to 0p. Every constant overrides all three methods.
     */
    enum DegradationLevel {

        Percent0Flow("0p") {
            @Override
            public boolean canGo(int round) {
                return false;
            }

            @Override
            public DegradationLevel downLevel() {
                return Percent0Flow;
            }

            @Override
            public DegradationLevel upLevel() {
                return Percent10Flow;
            }

        },

        Percent10Flow("10p") {
            @Override
            public boolean canGo(int round) {
                // Only round 1 passes, so 1 call in 10.
                return round == 1;
            }

            @Override
            public DegradationLevel downLevel() {
                return Percent0Flow;
            }

            @Override
            public DegradationLevel upLevel() {
                return Percent50Flow;
            }

        },

        Percent50Flow("50p") {
            @Override
            public boolean canGo(int round) {
                return round % 2 == 0;
            }

            @Override
            public DegradationLevel downLevel() {
                return Percent10Flow;
            }

            @Override
            public DegradationLevel upLevel() {
                return Percent70Flow;
            }

        },

        Percent70Flow("70p") {
            @Override
            public boolean canGo(int round) {
                // Rounds 1 to 7 pass, so 7 calls in 10.
                return round <= 7;
            }

            @Override
            public DegradationLevel downLevel() {
                return Percent10Flow;
            }

            @Override
            public DegradationLevel upLevel() {
                return Percent90Flow;
            }

        },

        Percent90Flow("90p") {
            @Override
            public boolean canGo(int round) {
                // Rounds 1 to 9 pass, so only round 10 is refused.
                return round <= 9;
            }

            public DegradationLevel downLevel() {
                return Percent10Flow;
            }

            public DegradationLevel upLevel() {
                return Percent90Flow;
            }

        };

        private final String level;

        DegradationLevel(String level) {
            this.level = level;
        }

        public boolean canGo(int round) {
            return false;
        }

        public DegradationLevel downLevel() {
            return null;
        }

        public String getLevel() {
            return level;
        }

        public DegradationLevel upLevel() {
            return null;
        }
    }
}
