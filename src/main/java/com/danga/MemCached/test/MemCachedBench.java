/*
 * Benchmarks a memcached client that uses a pool named "test", which is built once when the class
 * loads. main first times 1000 sequential sets, overwrites, gets, one multi-get and deletes. It
 * then runs 100000 set-and-get pairs across 50 threads and prints the throughput. A second
 * multi-threaded routine loops forever, issuing random sets or gets through a thread pool and
 * reporting progress and get-error counts every 1000 tasks.
 */
package com.danga.MemCached.test;

import com.danga.MemCached.ErrorHandler;
import com.danga.MemCached.MemCachedClient;
import com.danga.MemCached.SockIOPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.junit.Test;

public class MemCachedBench {
    private static Logger log = Logger.getLogger(MemCachedBench.class.getName());
    /**
     * Shared by every routine and every worker thread, and assigned only in the static block
     * below.
     */
    private static MemCachedClient mc = null;
    static {
        // Runs when the class loads, before main, so the pool is initialized by the time mc is
        // first used. Servers come from the comma-separated memcached.servers property, which
        // defaults to one local server.
        BasicConfigurator.configure();

        // server list
        String[] servers = System.getProperty("memcached.servers", "127.0.0.1:11211").split(",");

        // get the named pool instance
        SockIOPool pool = SockIOPool.getInstance("test");

        pool.setServers(servers);
        pool.setInitConn(10);
        pool.setMinConn(10);
        pool.setMaxConn(40);
        // sleep time of the maintenance thread
        pool.setMaintSleep(1000);
        pool.setNagle(true);

        // initialize pool
        pool.initialize();
        // The name must match the pool instance configured above, so that this client draws its
        // connections from that pool.
        mc = new MemCachedClient("test");
        mc.setCompressEnable(true);
    }

    public static void main(String[] args) {
        singleThread();

        try {
            testMuiltiThread2(100000);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * measure single-thread performance. gets results in a variety of ways.
     */
    private static void singleThread() {
        long startMillis = System.currentTimeMillis();
        int testsize = 1000;
        // loop adding by separate params
        for (int i = 10; i < 10 + testsize; i++) {
            mc.set("testKey" + i, "what is" + "what is" + "what is" + "what is"
                    + "what is" + "what is" + "what is" + "what is");
        }
        long endMillis = System.currentTimeMillis();
        long elapsedMillis = endMillis - startMillis;
        System.out.println( testsize + " sets: " +
                elapsedMillis + "ms" );

        startMillis = System.currentTimeMillis();
        // Sets the same 1000 keys again, so this pass times overwriting existing entries.
        for (int i = 10; i < 10 + testsize; i++) {

            mc.set("testKey" + i, "what is" + "what is" + "what is" + "what is"
                    + "what is" + "what is" + "what is" + "what is");

        }
        endMillis = System.currentTimeMillis();
        elapsedMillis = endMillis - startMillis;
        System.out.println( testsize + " sets: " +
                elapsedMillis + "ms" );


        // loop getting by separate params
        startMillis = System.currentTimeMillis();
        for (int i = 10; i < 10 + testsize; i++) {
            // The cast holds because only String values were stored under these keys.
            String o = (String) mc.get("testKey" + i);

        }
        endMillis = System.currentTimeMillis();
        elapsedMillis = endMillis - startMillis;
        System.out.println( + testsize + " gets: " + elapsedMillis + "ms" );

        // collect the keys for a single getMulti call
        String[] keys = new String[testsize];
        // Array slots start at 0 while key suffixes start at 10, hence the separate counter.
        int c = 0;

        for (int i = 10; i < 10 + testsize; i++) {

            keys[c] = "testKey" + i;
            c++;
        }

        startMillis = System.currentTimeMillis();
        mc.getMulti(keys);
        endMillis = System.currentTimeMillis();
        elapsedMillis = endMillis - startMillis;
        System.out.println(  testsize + " getMulti: " + elapsedMillis + "ms" );

        startMillis = System.currentTimeMillis();
        for (int i = 10; i < 10 + testsize; i++) {
            // Removing the keys means the next run starts without them on the server.
            mc.delete("testKey" + i);
        }
        endMillis = System.currentTimeMillis();
        elapsedMillis = endMillis - startMillis;
        System.out.println( testsize +" deletes: " + elapsedMillis + "ms" );
    }

    @Test
    public static void testMuiltiThread(int size, final boolean set) {
        ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(size);

        int i = 0;
        final long timestart = System.currentTimeMillis();
        // Counts only get failures reported through the handler; the other handler methods ignore
        // their errors.
        final AtomicLong error = new AtomicLong();
        ErrorHandler errorHandler = new ErrorHandler() {

            public void handleErrorOnFlush(MemCachedClient client, Throwable e) {

            }

            public void handleErrorOnGet(MemCachedClient client, Throwable e, String cacheKey) {
                error.incrementAndGet();

            }

            public void handleErrorOnGet(MemCachedClient client, Throwable e, String[] cacheKeys) {
                error.incrementAndGet();

            }

            public void handleErrorOnDelete(MemCachedClient client, Throwable e, String cacheKey) {

            }

            public void handleErrorOnInit(MemCachedClient client, Throwable e) {

            }

            public void handleErrorOnSet(MemCachedClient client, Throwable e, String cacheKey) {

            }

            public void handleErrorOnStats(MemCachedClient client, Throwable e) {

            }
        };
        mc.setErrorHandler(errorHandler);
        // Never exits, because tasks are submitted forever; the method ends only if an exception
        // escapes or the thread is stopped.
        while (true) {
            exec.execute(new Runnable() {
                public void run() {
                    try {
                        // Keys fall between co_tm_0 and co_tm_9999, and each value is a number
                        // from 0 to 99 followed by aab, for example co_tm_42 holding 7aab.
                        int k = new Random().nextInt(10000);
                        int v = new Random().nextInt(100);
                        String key = "co_tm_" + k;

                        if (set) {
                            mc.set(key, v + "aab");

                        } else {

                            String str = (String) mc.get(key);
                        }

                    } catch (Exception e) {

                    }

                }
            });
            i++;
            // Every 1000 submissions, it spins until the completed-task count reaches the
            // submitted count, so the printed time covers finished work.
            if (i % 1000 == 0) {
                // wait until every submitted task has finished
                while (exec.getCompletedTaskCount() < i) {
                    try {
                        Thread.yield();
                    } catch (Exception e) {

                    }
                }
                System.out.println("tasks:"
                        + i
                        + " ,error:"
                        + error.get()
                        + " time cost:"
                        + (System.currentTimeMillis() - timestart) / 1000.0F
                );

            }

        }
    }

    @Test
    public static void testMuiltiThread2(final int ops) throws Exception {
        List<Thread> threads = new ArrayList();
        // Shared work counter: each getAndIncrement hands out a distinct index, so indices 0 to
        // ops-1 are each processed exactly once across all threads.
        final AtomicInteger ind=new AtomicInteger();

        long start = System.currentTimeMillis();
        for (int i = 0; i < 50; i++) {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    for (;;) {
                        int i=ind.getAndIncrement();
                        // Each thread stops at the first index it draws that is at or past ops;
                        // those overshooting indices are dropped.
                        if(i>=ops)
                            break;
                        try {
                            String s = "foo" + i;
                            mc.set(s, s);
                            mc.get(s);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            threads.add(thread);
            thread.start();
        }
        // Joining every thread before reading the clock makes t cover all operations.
        for(Thread thread:threads){
            thread.join();
        }
        long t = System.currentTimeMillis() - start;

        // Each index does one set and one get, so ops*2 operations take t ms, and multiplying by
        // 1000 gives operations per second. For example, 100000 indices in 4000 ms prints 50000.
        System.out.println((ops * 2000) / (t) + " ops");
    }
}
